/*
 * Shows the first screen of the account flow. From here the user can start an email sign-up, open
 * FBActivity for a Facebook login, close the screen, or open the terms and privacy pages in a
 * browser. Sign-up pushes a SignUpPage onto the login frame in a back-stacked fragment
 * transaction. That page receives the LogInListener given through setListener, so setListener has
 * to run before the user taps sign-up.
 */
package com.lanmeria.bible.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.facebook.FBActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;

//--------------------------------------------------
public class CreateAccountPage extends Fragment {

	/**
	 * Only passed on to the SignUpPage built in signUp; it stays null if setListener is never
	 * called.
	 */
	LogInListener _listener = null;
	ImageButton btn_close;
	Button btn_facebook;
	Button btn_createAccount;
	Button btn_terms;
	Button btn_policy;
	Button btn_hccpPolicy;

	//--------------------------------------------------
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.login_create_account, null);
		// Pages are stacked with add(), so earlier pages stay live underneath; consuming each
		// touch keeps taps from reaching them.
		result.setOnTouchListener((view, motionEvent) -> {

			return true; // event handled, don't pass along
		});

		btn_close = (ImageButton) result.findViewById(R.id.btn_close);
		btn_facebook = (Button) result.findViewById(R.id.bFacebook);
		btn_createAccount = (Button) result.findViewById(R.id.bCreatAccount);
		btn_terms = (Button) result.findViewById(R.id.bTerms);
		btn_policy = (Button) result.findViewById(R.id.bPolicy);
		btn_hccpPolicy = (Button) result.findViewById(R.id.bPolicyHCCP);

		btn_close.setOnClickListener(view -> getActivity().onBackPressed());

		btn_facebook.setOnClickListener(view -> {

			Intent in = new Intent(getActivity(), FBActivity.class);
			in.putExtra("login", "yes");
			((MainActivity) getActivity()).startActivityForResult(in, 130);

		});

		// Null data makes SignUpPage open with an empty form instead of registering at once.
		btn_createAccount.setOnClickListener(view -> signUp(null));

		// Opens in an outside viewer through ACTION_VIEW, with AppSingleton's prefix added as the
		// app query value.
		btn_terms.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW,
			Uri.parse("http://bible-app.example/Home/Terms.html?app=" + AppSingleton.getPrefix()))));

		btn_policy.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW,
			Uri.parse("http://bible-app.example/Home/Privacy.html?app=" + AppSingleton.getPrefix()))));

		// A listener is attached only when the layout leaves this button shown.
		if (btn_hccpPolicy.getVisibility() != View.GONE)
			btn_hccpPolicy.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://publisher.example/privacy/"))));

		// two big arrows spin around each other to indicate rotate
		Animation rotationAnimation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotationAnimation.setDuration(1000);
		rotationAnimation.setStartOffset(500);
		rotationAnimation.setRepeatCount(Animation.INFINITE);
		rotationAnimation.setRepeatMode(Animation.RESTART);
		rotationAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		rotationAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				// The first spin starts 500 ms after the view appears; from the first repeat on,
				// the offset becomes 3000 ms, so each later 1000 ms turn follows a 3 s pause.
				arg0.setStartOffset(3000);
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});

		ImageView ivArrows = (ImageView) result.findViewById(R.id.ivArrows);
		ivArrows.startAnimation(rotationAnimation);

		return result;
	}

	//--------------------------------------------------
	public void setListener(LogInListener listener) {

		_listener = listener;
	}

	//--------------------------------------------------
	public void signUp(Intent data) {

		// Non-null data carries extras that SignUpPage.setData reads, which makes the new page
		// register as soon as its view exists.
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Phones slide the page in and push it right on back, tablets fade it; hold keeps the page
		// beneath still.
		if (!AppSingleton.isTablet())
			fragmentTransaction.setCustomAnimations(R.anim.pull_left, R.anim.hold, R.anim.hold,
				R.anim.push_right);
		else
			fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold,
				R.anim.fade_out);

		SignUpPage signUpPage = new SignUpPage();
		signUpPage.setData(data);
		// true is the needsFreeDownload flag, forwarded to the VerificationPage shown after
		// registration.
		signUpPage.setListener(_listener, true);
		fragmentTransaction.add(R.id.loginFrame, signUpPage);

		// Add this transaction to the back stack so the user can return.
		fragmentTransaction.addToBackStack(null);

		// Activate movements.
		fragmentTransaction.commit();
	}

}
//--------------------------------------------------

/** eof CreateAccountPage.java **/
