/*
 * Single-method callback that receives the Dialog it acts on.
 */
package com.lanmeria.bible.widgets;

import android.app.Dialog;

public interface LanmeriaDialogOnClickListener {

	public void OnClickListener(Dialog dialog);
}
