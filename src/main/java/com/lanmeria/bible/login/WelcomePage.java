/*
 * Builds the first login screen, whose buttons branch the flow: close goes back, one starts
 * FBActivity for a result, two stack the sign-in or sign-up page into loginFrame, and the legal
 * buttons open pages in a browser. The listener from setListener is handed to each page pushed
 * here, so it should be set before those buttons are tapped.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.facebook.FBActivity;
import com.lanmeria.bible.model.AppSingleton;

public class WelcomePage extends Fragment {
	Button btn_facebook, btn_signin, btn_createAccount, btn_terms, btn_policy, btn_hccpPolicy;
	ImageButton btn_close;
	LogInListener _listener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_welcome, null);
		
		// Consumes every touch so taps do not reach views under this page.
		view.setOnTouchListener((view1, motionEvent) -> true);

		btn_close = view.findViewById(R.id.btn_close);
		btn_facebook = view.findViewById(R.id.bFacebook);
		btn_signin = view.findViewById(R.id.bLanmeriaAccount);
		btn_createAccount = view.findViewById(R.id.bCreatAccount);
		btn_terms = view.findViewById(R.id.bTerms);
		btn_policy = view.findViewById(R.id.bPolicy);
		btn_hccpPolicy = view.findViewById(R.id.bPolicyHCCP);

		btn_close.setOnClickListener(v -> getActivity().onBackPressed());
		btn_facebook.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), FBActivity.class);
			intent.putExtra("login", "yes");
			// Started from the activity, so the result for request code 130 goes to the activity's
			// onActivityResult, not to this fragment.
			getActivity().startActivityForResult(intent, 130);
		});
		btn_signin.setOnClickListener(v -> {
			FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
			// Phones slide the page, tablets fade it; the four animations are enter, exit, pop
			// enter and pop exit.
			if(!AppSingleton.isTablet())
				fm.setCustomAnimations(R.anim.pull_left, R.anim.hold, R.anim.hold, R.anim.push_right);
			else
				fm.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold, R.anim.fade_out);
			SignInPage su = new SignInPage();
			su.setListener(_listener);
			// Added over this page rather than replacing it; with the back-stack entry, back
			// removes the sign-in page and shows this one again.
			fm.add(R.id.loginFrame, su);
			fm.addToBackStack(null);
			fm.commit();
		});
		btn_createAccount.setOnClickListener(v -> signUp(null));
		btn_terms.setOnClickListener(v -> {
			// The app prefix is sent as the app query parameter.
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://reader-app.example/Home/Terms.html?app="+AppSingleton.getPrefix())));
		});
		btn_policy.setOnClickListener(v -> {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://reader-app.example/Home/Privacy.html?app="+AppSingleton.getPrefix())));
		});
		// The listener is attached only when the layout leaves this button VISIBLE or INVISIBLE; a
		// GONE button gets none.
		if(btn_hccpPolicy.getVisibility() != View.GONE) {
			btn_hccpPolicy.setOnClickListener(v -> {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.publisher.example/privacy/")));
			});
		}

		// Same spin as the verification page: 1000 ms turns, 500 ms before the first, 3000 ms
		// start offset from the first repeat on.
		Animation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		anim.setDuration(1000);
		anim.setStartOffset(500);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.RESTART);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {}
			
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {
				animation.setStartOffset(3000);
			}
		});

		view.findViewById(R.id.ivArrows).startAnimation(anim);

		return view;
	}
	
	public void setListener(LogInListener listener) {
		_listener = listener;
	}

	/**
	 * Also callable from outside; the create-account button passes null, and the intent goes to
	 * SignUpPage.setData before the page is stacked with the same animations and back-stack entry
	 * as sign-in.
	 */
	public void signUp(Intent intent) {
		FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
		if(!AppSingleton.isTablet())
			fm.setCustomAnimations(R.anim.pull_left, R.anim.hold, R.anim.hold, R.anim.push_right);
		else
			fm.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold, R.anim.fade_out);
		SignUpPage su = new SignUpPage();
		su.setData(intent);
		su.setListener(_listener, false);
		fm.add(R.id.loginFrame, su);
		fm.addToBackStack(null);
		fm.commit();
	}
}
