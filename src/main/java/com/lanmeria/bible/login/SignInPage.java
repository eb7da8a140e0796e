/*
 * Signs a user in with email and password, and in a second mode sends a password recovery request
 * for an email. The sign-in button checks the input, then starts RecoverTask when the password
 * field is hidden and LoginTask otherwise. The forgot button switches to recovery mode, and a
 * successful RecoverTask switches back. A successful login stores the account and, once the user
 * confirms, runs SyncTask, which forces a sync and then asks the LogInListener to close the login
 * flow. All three tasks run on AppSingleton's executor and show its busy dialog while they work.
 */
package com.lanmeria.bible.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.util.Locale;

//--------------------------------------------------
public class SignInPage extends Fragment {

	ImageButton btn_back;
	Button btn_signIn;
	Button btn_forgot;
	EditText etEmail;
	EditText etPassword;
	LogInListener _listener;

	TextView title;
	TextView description;

	//--------------------------------------------------
	private void hideSoftKeyboard(View view) {

		// Null views are skipped; the tapped view's window token is used to close the keyboard.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	//--------------------------------------------------
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.login_signin, null);

		btn_back = (ImageButton) result.findViewById(R.id.btn_back);
		btn_signIn = (Button) result.findViewById(R.id.bSignIn);
		btn_forgot = (Button) result.findViewById(R.id.bForgot);
		etEmail = (EditText) result.findViewById(R.id.etEmail);
		etPassword = (EditText) result.findViewById(R.id.etPwd);

		title = (TextView) result.findViewById(R.id.tvTitle);
		description = (TextView) result.findViewById(R.id.tvDesc);

		// Pages are stacked with add(), so swallowing touches stops them falling through to the
		// page beneath.
		result.setOnTouchListener((view, motionEvent) -> true); // event handled, don't pass along

		btn_back.setOnClickListener(v -> {

			hideSoftKeyboard(v);
			// Go back to create account page
			getActivity().onBackPressed();
		});

		btn_signIn.setOnClickListener(view -> {

			String email = etEmail.getText().toString().toLowerCase(Locale.ENGLISH);
			if (!User.validEmail(email)) {
				AppSingleton.createMsgDialog(getActivity(), getActivity().getString(R.string.email_error),
					getActivity().getString(R.string.email_error_msg));
				return;
			}

			// A hidden password field means recovery mode, so only the email is sent and the
			// password checks below are skipped.
			if (etPassword.getVisibility() == View.GONE) {
				new RecoverTask(email).executeOnExecutor(AppSingleton.getExecutor());
				return;
			}

			// Passwords under four characters are refused before any request: "abc" shows the
			// error, "abcd" goes on.
			if (etPassword.getText().toString().length() < 4) {
				AppSingleton.createMsgDialog(getActivity(), getActivity().getString(R.string.pwd_error),
					getActivity().getString(R.string.pwd_error_msg));
				return;
			}

			FireBaseEvents.logEvent(getActivity(), "settings", "sign-in", "");
			new LoginTask(email, etPassword.getText().toString()).executeOnExecutor(AppSingleton.getExecutor());
		});

		btn_forgot.setOnClickListener(view -> {

			FireBaseEvents.logScreen(getActivity(), "settings", "reset-password");

			// Recovery mode hides the password field and this button and relabels the sign-in
			// button; the success dialog in RecoverTask restores all of it.
			etPassword.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
			btn_signIn.setText(getString(R.string.recover_password));

			title.setText(getString(R.string.forgot_password));
			description.setText(getString(R.string.forgot_pwd_msg));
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
			public void onAnimationEnd(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				arg0.setStartOffset(3000);
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});

		View ivArrows = result.findViewById(R.id.ivArrows);
		ivArrows.startAnimation(rotationAnimation);

		return result;
	}

	//--------------------------------------------------
	public void setListener(LogInListener listener) {

		_listener = listener;
	}

	/**
	 * Called from the OK button of the login success dialog.
	 */
	public void syncnow() {

		SyncTask syncTask = new SyncTask();
		syncTask.executeOnExecutor(AppSingleton.getExecutor());
	}

	//--------------------------------------------------
	class RecoverTask extends AsyncTask<Void, Void, Integer> {

		String email;

		public RecoverTask(String email) {
			// The reset event is logged when the task is built on the click, before onPreExecute
			// shows the busy dialog.
			FireBaseEvents.logEvent(getActivity(), "settings", "reset-password", "");
			this.email = email;
		}

		@Override
		protected void onPreExecute() {

			AppSingleton.showBusyDialog(getActivity(), getString(R.string.pwd_recovering));
		}

		@Override
		protected Integer doInBackground(Void... params) {

			return User.recover(email);
		}

		@Override
		protected void onPostExecute(Integer result) {

			AppSingleton.dismissBusyDialog();

			// Code 200 means the mail was sent, and its OK button returns the page to sign-in mode
			// with focus on the email field. 401 shows the not-found message, and any other code
			// is turned into text by User.resultToString.
			if (result == 200)
				AppSingleton.showMsgDialog(getActivity(),
					getString(R.string.pwd_resent),
					getString(R.string.pwd_resent_msg),
					new String[]{getString(R.string.ok)},
					new LanmeriaDialogOnClickListener[]{dialaog -> {

						dialaog.dismiss();

						etPassword.setVisibility(View.VISIBLE);
						btn_forgot.setVisibility(View.VISIBLE);
						btn_signIn.setText(getString(R.string.sign_in));

						title.setText(getString(R.string.lanmeria_account_title));
						description.setText(getString(R.string.welcome_desc));

						etEmail.requestFocus();

					}});

			else if (result == 401)
				AppSingleton.createMsgDialog(getActivity(),
					getString(R.string.email_not_found),
					getString(R.string.email_not_found_msg));

			else
				AppSingleton.createMsgDialog(getActivity(),
					getString(R.string.email_not_found),
					User.resultToString(result));
		}
	}

	//--------------------------------------------------
	class LoginTask extends AsyncTask<Void, Void, Integer> {

		String email;
		String password;

		public LoginTask(String email, String password) {

			this.email = email;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {

			AppSingleton.showBusyDialog(getActivity(), getString(R.string.signing_in) + "...");
		}

		@Override
		protected Integer doInBackground(Void... params) {

			return User.authenticate(email, password);
		}

		@Override
		protected void onPostExecute(Integer result) {

			AppSingleton.dismissBusyDialog();
			if (result == 200)
			{
				FireBaseEvents.logEvent(getActivity(), "settings", "sign-in-succeeded", "");
				// The account is stored before the dialog appears, so it is kept even if OK is
				// never tapped; the sync starts only from OK.
				User.setAccount(email, password, null);

				AppSingleton.showMsgDialog(getActivity(), null,
					getActivity().getString(R.string.sign_in_success),
					new String[]{getActivity().getString(R.string.ok)},
					new LanmeriaDialogOnClickListener[]{dialog -> {
						
						dialog.dismiss();
						syncnow();
					}});

			} else if (result == 423) {
				// The account is still stored, and VerificationPage gets false for
				// needsFreeDownload, while CreateAccountPage's sign-up path passes true.
				User.setAccount(email, password, null);

				// they haven't verified them email, explain that they need to do that now
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				// Same phone slide or tablet fade transitions as the other login pages.
				if (!AppSingleton.isTablet())
					fragmentTransaction.setCustomAnimations(R.anim.pull_left, R.anim.hold, R.anim.hold,
						R.anim.push_right);
				else
					fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold,
						R.anim.fade_out);

				VerificationPage verificationPage = new VerificationPage();
				verificationPage.setListener(_listener, false);
				fragmentTransaction.add(R.id.loginFrame, verificationPage);

				// Add this transaction to the back stack so the user can return.
				fragmentTransaction.addToBackStack(null);

				// Activate movements.
				fragmentTransaction.commit();

			} else
				AppSingleton.createMsgDialog(getActivity(),
					getActivity().getString(R.string.sign_in_failed),
					User.resultToString(result));
		}
	}

	class SyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {

			AppSingleton.showBusyDialog(getActivity(), getString(R.string.checking_changes));
			//for forced sync
			Prefs.longSet("time_last_sync", 0);

		}

		@Override
		protected String doInBackground(Void... params) {

			// An exception is returned as its message, so onPostExecute reads a non-empty string
			// as failure and an empty one as success.
			try {
				return Sync.sync(true);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("BibleApp", "Sync error " + e.getMessage());
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String errors) {

			if (errors.length() > 0) {
				AppSingleton.dismissBusyDialog();
				AppSingleton.createMsgDialog(getActivity(), getString(R.string.sync_failed), errors);
			} else {
				// On success the busy dialog shows the completion text while products are parsed
				// again. The listener then closes login with syncedAnyNotes true and
				// startDownloadNow false.
				AppSingleton.updateBusyDialogMessage(getString(R.string.sync_complete));
				AppSingleton.parseProducts(getActivity(), true);

				// close sign in behind me
				if (_listener != null)
					_listener.closeLogIn(true, false);

				AppSingleton.dismissBusyDialog();

			}
		}
	}

}
//--------------------------------------------------

/** eof **/
