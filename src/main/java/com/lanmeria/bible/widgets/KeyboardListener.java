/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.lanmeria.bible.widgets;

public interface KeyboardListener {
}
