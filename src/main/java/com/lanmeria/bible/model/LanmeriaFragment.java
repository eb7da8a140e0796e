/*
 * Lets fragments react through one pair of hooks, hide and show, called on hidden-state changes
 * and around pause and resume. Those lifecycle methods are final, so subclasses override hide and
 * show instead.
 */
package com.lanmeria.bible.model;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;

public abstract class LanmeriaFragment extends Fragment {
	@SuppressWarnings("EmptyMethod")
	public void hide() {
	}

	@SuppressWarnings("EmptyMethod")
	public void show() {
	}
	

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden)
			hide();
		else
			show();
	}

	@CallSuper
	@Override
	public final void onPause() {
		hide();
		super.onPause();
	}

	@CallSuper
	@Override
	public final void onResume() {
		super.onResume();
		show();
	}
}
