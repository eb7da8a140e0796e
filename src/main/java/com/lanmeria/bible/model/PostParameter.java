package com.lanmeria.bible.model;

import java.net.URLEncoder;

public class PostParameter {

	/** The name. */
	private final String name;

	/** The value. */
	private final String value;

	/**
	 * Constructor.
	 * @param name the name.
	 * @param value the value.
	 */
	public PostParameter(final String name, final String value) {
		super();
		// Only the name is required; value may be null.
		if (name == null) {
			throw new IllegalArgumentException("Name may not be null");
		}
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the name.
	 * @return String name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the value.
	 * @return String value
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// A null value renders as the bare name with no '='.
		if (this.value == null) {
			return this.name;
		}
		final StringBuilder buffer = new StringBuilder();
		buffer.append(this.name);
		buffer.append("=");
		if (this.value != null) {
			buffer.append(this.value);
		}
		return buffer.toString();
	}

	/**
	 * Encodes both parts as UTF-8 form data, so a null value gives "name=". If encoding throws,
	 * the exception message is returned in place of the pair.
	 */
	public String toURLEncodedString() {
		try {
			final StringBuilder buffer = new StringBuilder();
			buffer.append(URLEncoder.encode(this.name, "UTF-8"));
			buffer.append("=");
			if (this.value != null) {
				buffer.append(URLEncoder.encode(this.value, "UTF-8"));
			}
			return buffer.toString();
		} catch (Exception exp) {
			return exp.getMessage();
		}
	}
}
