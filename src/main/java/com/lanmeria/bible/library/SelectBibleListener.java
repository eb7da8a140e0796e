/*
 * Callback that receives the volume to switch to.
 */
package com.lanmeria.bible.library;

import com.lanmeria.bible.model.Volume;

public interface SelectBibleListener {
	public void changeVolume(Volume volume);
}
