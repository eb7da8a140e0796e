/*
 * Describes a volume license that may be limited to a sub-range given by a start and a length, and
 * that carries modified and expiry dates; Gson maps each field from a one-letter JSON key.
 */
package com.lanmeria.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class License
{
	@SerializedName("a")
	public long identifier;

	@SerializedName("b")
	public int volumeId;
	
	@SerializedName("c")
	public boolean isSubVolumeLicense;
	
	@SerializedName("d")
	public int subVolumeRangeStart;
	
	@SerializedName("e")
	public int subVolumeRangeLength;

	@SerializedName("f")
	public Date modified;

	@SerializedName("g")
	public Date expires;

	public License()
	{
		identifier = 0L;
	}
}
