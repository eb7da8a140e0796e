/*
 * Registers a new account through User.register, run in CreateAccountTask. The details come either
 * from the email and password form, or from an Intent passed to setData that holds a name, an
 * email and an external id. On the form path the user first confirms the email in a no/yes dialog;
 * the Intent path skips the form, and onViewCreated starts the task. On success the page pushes a
 * VerificationPage carrying the listener and download flag given to setListener. On failure it
 * shows the text for the result code.
 */
package com.lanmeria.bible.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.util.Locale;

//--------------------------------------------------
public class SignUpPage extends Fragment {
	
	ImageButton btn_back;
	Button btn_signup;

	
	EditText email;
	EditText password;
	LogInListener _listener;
	TextView title;
	TextView description;
	/**
	 * Passed unchanged to VerificationPage once registration succeeds.
	 */
	boolean _needsFreeDownload;
    /**
     * Non-null only after setData received an Intent, and then onViewCreated starts registration
     * on its own.
     */
    UserInfo userInfo = null;

	//--------------------------------------------------
	private void hideSoftKeyboard(View view)
	{
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	//--------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View result = inflater.inflate(R.layout.login_signup_email, null);
		FireBaseEvents.logScreen(getActivity(), "settings", "create-new-account");
		
		btn_back = (ImageButton) result.findViewById(R.id.btn_back);
		btn_signup = (Button) result.findViewById(R.id.bSignUp);


		email = (EditText) result.findViewById(R.id.etEmail);
		password = (EditText) result.findViewById(R.id.etPassword);

		title = (TextView) result.findViewById(R.id.tvTitle);
		description = (TextView) result.findViewById(R.id.tvDesc);
		
		// Swallows touches so they do not reach pages stacked beneath this one.
		result.setOnTouchListener((view, motionEvent) -> true); // event handled, don't pass along
		
		btn_back.setOnClickListener(v -> {
			
			hideSoftKeyboard(v);
			getActivity().onBackPressed(); // Go back to create account page			
		});
		
		btn_signup.setOnClickListener(view -> {

			// Lowercased with a fixed English locale so the result is the same on every device.
			String _email = email.getText().toString().toLowerCase(Locale.ENGLISH);
			if (!User.validEmail(_email))
				AppSingleton.createMsgDialog(getActivity(), getActivity().getString(R.string.email_error), getActivity().getString(R.string.email_error_msg));
			else if (password.getText().toString().length() < 4)
				AppSingleton.createMsgDialog(getActivity(), getActivity().getString(R.string.pwd_error), getActivity().getString(R.string.pwd_error_msg));
			else {
				// Button labels and listeners pair by index. No dismisses and puts focus back on
				// the email field after 300 ms; Yes registers with the lowercased email and the
				// current password.
				AppSingleton.showMsgDialog(getActivity(),
					getString(R.string.confirm_email),
					_email,
					new String[]{getActivity().getString(R.string.no), getActivity().getString(R.string.yes)},
					new LanmeriaDialogOnClickListener[]{
						dialaog -> {
							dialaog.dismiss();
							// reset focus
							email.postDelayed(() -> setFocus(), 300);
						},
						dialaog -> {
							dialaog.dismiss();
							// create the account
							new CreateAccountTask(_email, password.getText().toString()).executeOnExecutor(AppSingleton.getExecutor());

						}});
			}

		});
		
		// The big blue arrows rotating around each other
		Animation rotationAnimation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF,
		 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotationAnimation.setDuration(1000);
		rotationAnimation.setStartOffset(500);
		rotationAnimation.setRepeatCount(Animation.INFINITE);
		rotationAnimation.setRepeatMode(Animation.RESTART);
		rotationAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		rotationAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) { arg0.setStartOffset(3000); }
			@Override
			public void onAnimationStart(Animation arg0) {}
		});
		
		View ivArrows = result.findViewById(R.id.ivArrows);
		ivArrows.startAnimation(rotationAnimation);
		
		return result;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Started here, not in setData, because onPostExecute touches the email and password
        // views, which exist only after onCreateView.
        if (userInfo != null) {
            new CreateAccountTask(userInfo).executeOnExecutor( AppSingleton.getExecutor());
        }
    }

    public void setData(Intent data) {

		// Has an effect only if called before the view is created. No password extra is read, so
		// Intent accounts register with a null password.
		if (data != null) {

            userInfo = new UserInfo();

            userInfo.first = data.getExtras().getString("first");
            userInfo.last = data.getExtras().getString("last");
            userInfo.email = data.getExtras().getString("email");
            userInfo.externalId = data.getExtras().getString("externalId");
		}
	}

	public void setFocus() {

		email.requestFocus();

		// The keyboard request is skipped once the fragment is detached, because the delayed call
		// may run after the page has gone.
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	//--------------------------------------------------
	public void setListener(LogInListener listener, boolean needsFreeDownload) {
		
		_listener = listener;
		_needsFreeDownload = needsFreeDownload;
	}
	
	//--------------------------------------------------
	class CreateAccountTask extends AsyncTask<Void, Void, Integer> {

        UserInfo userInfo;

		/**
		 * Form path: first, last and externalId stay null.
		 */
		public CreateAccountTask(String email, String password) {
		    UserInfo userInfo = new UserInfo();
            userInfo.email = email;
            userInfo.password = password;
            this.userInfo = userInfo;
		}

		/**
		 * Intent path: the object from setData is used as it is, with password null.
		 */
		public CreateAccountTask( UserInfo userInfo ) {
		    this.userInfo = userInfo;
        }

		@Override
		protected void onPreExecute() {
			
			AppSingleton.showBusyDialog(getActivity(), getActivity().getString(R.string.preparing_sync));
			FireBaseEvents.logEvent(getActivity(), "settings", "create-account", "");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			return User.register(userInfo.email, userInfo.password, userInfo.first, userInfo.last, userInfo.externalId);
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			AppSingleton.dismissBusyDialog();
			if (result == 200) { // account is created
				FireBaseEvents.logEvent(getActivity(), "settings", "create-account-succeeded", "");

				// Making both fields unfocusable drops the keyboard before the verification page
				// covers this one.
				email.setFocusable(false); // Take away keyboard
				password.setFocusable(false);

				// show the verification page
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				if (!AppSingleton.isTablet())
					fragmentTransaction.setCustomAnimations(R.anim.pull_left, R.anim.hold, R.anim.hold,
							R.anim.push_right);
				else
					fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold,
							R.anim.fade_out);

				// If adding the page throws, the error is printed and the user stays on this page.
				try{

				VerificationPage verificationPage = new VerificationPage();
				verificationPage.setListener(_listener, _needsFreeDownload);
				fragmentTransaction.add(R.id.loginFrame, verificationPage);

				// Add this transaction to the back stack so the user can return.
				fragmentTransaction.addToBackStack(null);

				// Activate movements.
				fragmentTransaction.commit();

				}catch (Exception e)
				{
					e.printStackTrace();
				}

			} else
				AppSingleton.createMsgDialog(getActivity(),
						getActivity().getString(R.string.sign_up_error),
						User.resultToString(result));
		}
	}

}
//--------------------------------------------------

/** eof **/
