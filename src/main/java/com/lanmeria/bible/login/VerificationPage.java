/*
 * Shows the email-verification step of the login flow and waits until the stored email and
 * password authenticate. A LoginTask reschedules itself every 3 seconds while onScreen is true,
 * until User.authenticate returns 200 and verified() switches the layout; the fifth failure
 * reveals the retry button. Pausing ends that loop, and the next resume runs one VerifyTask whose
 * reminder dialog restarts it. Tapping the verified button runs SyncTask, which then closes the
 * login through the listener from setListener.
 */
package com.lanmeria.bible.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

public class VerificationPage extends Fragment {
	Button btn_verified, btn_DidNotWork;
	ImageButton btn_close;
	TextView tvEmail, tvDesc, tvNote;
	/**
	 * Set through setListener; the close and start-over actions call it without a null check, so
	 * it must be set before the user can tap.
	 */
	LogInListener _listener;
	boolean _needsFreeDownload;
	String strVerified;

	/**
	 * Counts failed polls since the page was created; only the fifth failure reveals
	 * btn_DidNotWork.
	 */
	int loginAttempts = 0;
	/**
	 * onScreen starts true, so the first onResume runs no VerifyTask; dialogVisible stops
	 * VerifyTask from stacking reminder dialogs.
	 */
	boolean onScreen = true, dialogVisible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_email_verification, null);

		btn_close = view.findViewById(R.id.btn_close);
		btn_verified = view.findViewById(R.id.bVerified);
		btn_DidNotWork = view.findViewById(R.id.bDidNotWork);
		tvEmail = view.findViewById(R.id.tvEmail);
		tvDesc = view.findViewById(R.id.tvDesc);
		tvNote = view.findViewById(R.id.tvNote);

		// Consumes every touch so it does not fall through to views beneath this page.
		view.setOnTouchListener((view1, motionEvent) -> true);

		tvEmail.setText(String.format(getString(R.string.sent_email_to), Prefs.stringGet("email")));

		btn_close.setOnClickListener(v -> _listener.closeLogIn(true, false));
		btn_verified.setOnClickListener(v -> syncnow());
		btn_DidNotWork.setOnClickListener(v -> AppSingleton.showOptionsDialog(getActivity(), getString(R.string.didnt_work),
				new String[]{ getString(R.string.resend_email), getString(R.string.start_over) },
				new LanmeriaDialogOnClickListener[]{
						dlg -> {
							dlg.dismiss();

							// Resends to the address in preferences at click time.
							new ResendEmailTask(Prefs.stringGet("email")).executeOnExecutor(AppSingleton.getExecutor());
						},
						dlg -> {
							dlg.dismiss();

							// Reset the account
							User.clearAccount();
							_listener.closeLogIn(true, true);
						}
				}));

		// Spins the arrows a full turn about their centre, 1000 ms per turn, the first after 500
		// ms; from the first repeat on the start offset becomes 3000 ms, giving a longer pause
		// between later turns.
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
		strVerified = getString(R.string.account_verified);

		// Check to see if we're already verified
		if(Prefs.stringGet("externalId") != null)
			verified();

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing this ends the LoginTask chain at its next result and makes the next onResume
		// run VerifyTask.
		onScreen = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!onScreen)
			(new VerifyTask()).executeOnExecutor(AppSingleton.getExecutor());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Log the user in using email and password
		if(Prefs.stringGet("externalId") == null) // Don't log in if already verified
			loginTask();
	}

	public void setListener(LogInListener listener, boolean loadFreeBook) {
		_listener = listener;
		_needsFreeDownload = loadFreeBook;
	}

	/**
	 * Leaves only btn_verified showing and puts the cached strVerified text into tvDesc.
	 */
	private void verified() {
		btn_verified.setVisibility(View.VISIBLE);
		btn_DidNotWork.setVisibility(View.INVISIBLE);
		tvEmail.setVisibility(View.INVISIBLE);
		tvDesc.setText(strVerified);
		tvNote.setVisibility(View.INVISIBLE);
	}

	public void loginTask() {
		(new LoginTask()).executeOnExecutor(AppSingleton.getExecutor());
	}

	public void syncnow() {
		(new SyncTask()).executeOnExecutor(AppSingleton.getExecutor());
	}

	class LoginTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// With no stored email it returns 400 without authenticating; onPostExecute then
			// neither counts the attempt nor schedules another.
			if(Prefs.stringGet("email") != null)
				return User.authenticate(Prefs.stringGet("email"),
						Prefs.stringGet("password"));
			return 400;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result == 200) {
				// We have verified!
				verified();
			} else {
				if(Prefs.stringGet("email") != null) {
					// The pre-increment makes this true only at exactly the fifth failure;
					// attempts 1 to 4 leave the button hidden and later ones never test it again.
					if(++loginAttempts == 5 && btn_DidNotWork.getVisibility() == View.INVISIBLE)
						btn_DidNotWork.setVisibility(View.VISIBLE);
					if(onScreen) {
						Log.d("ReaderApp", "checking for email verification...");
						// postDelayed runs the retry on the main thread 3 s later, where loginTask
						// starts a fresh background task.
						tvDesc.postDelayed(() -> loginTask(), 3000);
					}
				}
			}
		}
	}

	class VerifyTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			if(Prefs.stringGet("email") != null)
				return User.authenticate(Prefs.stringGet("email"),
						Prefs.stringGet("password"));
			return 400;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result == 200) {
				// We have verified!
				verified();
			} else {
				if(btn_DidNotWork.getVisibility() == View.INVISIBLE)
					btn_DidNotWork.setVisibility(View.VISIBLE);

				if(!dialogVisible) {
					String ok;
					// getString throws when the fragment is no longer attached, so a fixed label
					// is used then.
					try {
						ok = getString(R.string.ok);
					} catch (Exception e) {
						e.printStackTrace();
						ok = "Ok";
					}
					AppSingleton.showMsgDialog(getActivity(), "ReaderApp Account",
							"Check your email for the activation link.", new String[]{ ok }, new LanmeriaDialogOnClickListener[]{
								dlg -> {
									dlg.dismiss();
									// Setting onScreen back to true lets the LoginTask chain
									// started next keep rescheduling itself.
									onScreen = true;
									dialogVisible = false;
									loginTask();
								}
						});
					dialogVisible = true;
				}
			}
		}
	}

	class ResendEmailTask extends AsyncTask<Void, Void, Integer> {
		String email;

		public ResendEmailTask(String email) {
			this.email = email;
		}

		@Override
		protected void onPreExecute() {
			AppSingleton.showBusyDialog(getActivity(), getString(R.string.resending_verification));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return User.resendEmail(email);
		}

		@Override
		protected void onPostExecute(Integer result) {
			AppSingleton.dismissBusyDialog();
			if(result == 200) {
				AppSingleton.createMsgDialog(getActivity(), null, getString(R.string.email_sent));
			} else {
				AppSingleton.createMsgDialog(getActivity(), getActivity().getString(R.string.email_not_found), User.resultToString(result));
			}
		}
	}

	class SyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			AppSingleton.showBusyDialog(getActivity(), getString(R.string.checking_changes));

			// Reset the last sync time
			Prefs.longSet("time_last_sync", 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			// An empty string signals success; on an exception its message becomes the error text
			// shown by onPostExecute.
			String error = "";
			try {
				return Sync.sync(true);
			} catch(Exception e) {
				error = e.getMessage();
				Log.e("ReaderApp", "Sync error - "+error);
			}
			return error;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any non-empty string, including one returned by Sync.sync itself, is treated as an
			// error message.
			if(result.length() > 0 ) {
				// Display error
				AppSingleton.dismissBusyDialog();
				AppSingleton.createMsgDialog(getActivity(), getString(R.string.sync_failed), result);
			} else {
				// No error
				AppSingleton.updateBusyDialogMessage(getString(R.string.sync_complete));

				// Reload products after sync
				AppSingleton.parseProducts(getActivity(), true);
				// The busy dialog, showing the completion text, is dismissed only after
				// parseProducts returns.
				AppSingleton.dismissBusyDialog();

				if(_listener != null) {
					_listener.closeLogIn(true, false);
					// The volume download starts only when setListener was given loadFreeBook
					// true.
					if(_needsFreeDownload)
						_listener.startVolumeDownload();
				}
			}
		}
	}
}
