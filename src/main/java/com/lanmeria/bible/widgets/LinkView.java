/*
 * Shows HTML pages in a WebView and talks to their scripts through a queue that runs one
 * JavaScript expression at a time and gets each result back through the JAVA bridge in
 * jsCommandComplete, which acts on it by item type. Taps on in-page links arrive as intercepted
 * URLs and go to onClick, which routes them to verse navigation, images, resources, store items or
 * an external viewer. Long presses and text-selection action modes ask the page for the link under
 * the tap, and processXrefs then shows Strongs or cross-reference dialogs for it. When scrolling
 * settles, the view asks the page for the current verse. loadDataWithBaseURL must be used to load
 * pages, because it installs the clients on first use and drops commands meant for the old page.
 */
package com.lanmeria.bible.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Completed;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.studymode.ActionDialog;
import com.lanmeria.bible.studymode.ActionModeCallbackBeforeM;
import com.lanmeria.bible.studymode.XrefAdapter;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class LinkView extends WebView {
	/**
	 * Downloads a remote image into a local file off the main thread, then replays the original
	 * click with the full href so onClick takes the same branch again and now finds the file; if
	 * the file still does not exist afterwards, a connection error toast is shown instead.
	 */
	class DownloadFileTask extends AsyncTask<Void, Void, Void> {
		String url;
		File file;
		String href;

		public DownloadFileTask(String href, String url, File file) {
			this.url = url;
			this.file = file;
			this.href = href;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Success is judged only by whether the file exists in onPostExecute, not by anything
			// returned here.
			Http.getFile(url, file);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			if (file.exists()) {
				onClick(href);
			} else {
				AppSingleton.toastMessage(getContext(), getContext().getString(R.string.error_connection_toast));
			}
		}
	}

	/**
	 * One pending script: type chooses how jsCommandComplete handles the result, and retriesLeft
	 * counts how often a console message may re-run it before it is completed with an empty
	 * result.
	 */
	private class JSQueueItem {
		String jsCommand;
		QueueItemType type;
		int retriesLeft = 2;
	}

	enum QueueItemType {
		QT_NOTHING,
		QT_CURRENT_VERSE,
		QT_COPY,
		QT_SEARCH,
		QT_SHARE,
		QT_GET_LINK_PRESS
	}

	LinkViewListener _linkViewListener = null;
	long lastScrollTime = 0;

	/**
	 * True while a scroll-settle poll is pending, so at most one poll runnable exists at a time.
	 */
	boolean waitingForScrollComplete = false;

	GestureDetector _detector;
	ActionMode actionMode = null;
	boolean showXrefNotActionMode = false;
	/**
	 * Link target under the last press, as returned by the page's getLink(); read by the action
	 * menu callbacks and processXrefs, which clears it unless it shows the cross-reference list.
	 */
	String href = null;

	boolean initialized = false;

	/**
	 * SparseArray keeps keys sorted and ids only grow, so keyAt(0) is always the oldest pending
	 * command, the one running in the page.
	 */
	SparseArray<JSQueueItem> jsQueue = new SparseArray<>();;
	int jsQueueId = 0;

	/**
	 * View-pixel position of the last down event and the scroll offset at that moment; used for
	 * getLink() coordinates and to place the floating toolbar.
	 */
	int tapX = 0, tapY = 0, tapScrollOffset = 0;

	public LinkView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		if (isInEditMode())
			return;

		GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Recorded only while no action mode is open, so touches on an open selection keep
				// the earlier anchor.
				if (actionMode == null) {
					tapX = (int) e.getX();
					tapY = (int) e.getY();
					tapScrollOffset = getScrollY();
				}

				return super.onDown(e);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float SWIPE_MAX_OFF_PATH = AppSingleton.getRealPixels(100);
				float SWIPE_MIN_DISTANCE = AppSingleton.getRealPixels(120);
				float SWIPE_THRESHOLD_VELOCITY = 200;

				// A fling counts as a swipe only when it is mostly horizontal, drifts vertically
				// less than the converted 100, travels horizontally more than the converted 120,
				// and is faster than 200 horizontally; negative velocityX (leftward) means
				// swipeLeft.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH &&
						Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE &&
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
					{
						if (_linkViewListener != null) {
							if (velocityX < 0)
								_linkViewListener.swipeLeft();
							else
								_linkViewListener.swipeRight();
						}
					}
				}
				// Returning false leaves the fling unconsumed; the WebView gets the event anyway,
				// because onTouchEvent forwards it to super.
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Long presses are handled here only below LOLLIPOP_MR1 and when getDeviceType()
				// returns 1; in other cases a link lookup is queued from startActionMode.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 || AppSingleton.getDeviceType() != 1)
					return;

				queueJavascript(pressQueueItem());
			}
		};
		_detector = new GestureDetector(context, gestureListener);

		setHapticFeedbackEnabled(false);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		// Page scripts reach this view's @JavascriptInterface methods as the global JAVA;
		// executeQueueItem depends on that name to return results.
		addJavascriptInterface(this, "JAVA");
	}

	/**
	 * Shared by both callback classes. Copy, share and search are queued before mode.finish(), so
	 * they sit ahead of the selection-clearing script that onDestroyActionMode queues later on
	 * pre-M devices.
	 */
	private boolean custom_onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.select_action_menu_copy:
				queueJavascript(copyQueueItem());
				mode.finish();
				break;
			case R.id.select_action_menu_link:
				// Follows the link found by the last press through the same routing as a tap.
				onClick(href);
				mode.finish();

				queueJavascript("window.getSelection().removeAllRanges()");
			// Cross-reference and Strongs items both go to processXrefs, which picks the dialog
			// from the href prefix.
			case R.id.select_action_menu_crossreference:
			case R.id.select_action_menu_strongs:
				processXrefs();

				mode.finish();

				queueJavascript("window.getSelection().removeAllRanges()");
				break;
			case R.id.select_action_menu_select_all:
				// The mode stays open so the user can act on the enlarged selection.
				queueJavascript("selectAll()");
				break;
			case R.id.select_action_menu_share:
				queueJavascript(shareQueueItem());
				mode.finish();
				break;
			case R.id.select_action_menu_web_search:
				queueJavascript(searchQueueItem());
				mode.finish();
				break;
			default:
				break;
		}

		return true;
	}

	private boolean custom_onCreateActionMode(ActionMode mode, Menu menu) {
		// Prohibit adding actions where the listener is a dialog
		if (href != null && _linkViewListener != null && _linkViewListener instanceof Dialog) {
			// Returning true without inflating still starts the mode, only with an empty menu.
			return true;
		}

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.select_action_menu, menu);
		return true;
	}

	/**
	 * On pre-M the selection is cleared 100 ms after the mode closes, through the queue, so it
	 * runs after any selection-reading command already queued.
	 */
	private void custom_onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		//noinspection NewApi
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			postDelayed(new Runnable() {
				@Override
				public void run() {
					queueJavascript("window.getSelection().removeAllRanges()");
				}
			}, 100);
	};

	/**
	 * Runs the queue head by loading a javascript: URL that evaluates the command and passes its
	 * value with the id to JAVA.jsCommandComplete; that callback removes the item and starts the
	 * next, so commands run one at a time in id order.
	 */
	private void executeQueueItem() {
		if (jsQueue.size() <= 0)
			return;

		final int id = jsQueue.keyAt(0);
		final JSQueueItem item = jsQueue.get(id);
		if (item != null && item.jsCommand != null)
		{
			// loadUrl has to run on the UI thread, so the runnable checks the current thread and
			// re-posts itself otherwise.
			post(new Runnable() {
				public void run() {
					// If we're in the main thread...
					if (Looper.getMainLooper().getThread() == Thread.currentThread())
					{
						// Use the traditional JS interface
						loadUrl("javascript:JAVA.jsCommandComplete(" + id + ", " + item.jsCommand + ")");
					}
					else
					{
						// Run this in the main thread...
						post(this);
					}
				}
			});
		}
		else
		{
			// An item with no command is finished at once with a null result, which also moves on
			// to the next item.
			jsCommandComplete(id, null);
		}
	}

	/**
	 * Parses the "chapter,verse" string from getVerse(); a missing or unparsable part stays 0.
	 * Example: "12,4" gives scrollComplete(12, 4), "12" gives scrollComplete(12, 0), and a chapter
	 * of 0 sends nothing.
	 */
	private void getCurrentVerse(String result) {
		int chapter = 0;
		int verse = 0;
		String[] values = result.split(",");

		try {
			chapter = Integer.parseInt(values[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			verse = Integer.parseInt(values[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (chapter > 0) {
			if (_linkViewListener != null && _linkViewListener.needScrollNotices()) {
				_linkViewListener.scrollComplete(chapter, verse);
			}
		}
	}

	private void onClick(String href) {
		if (href == null || href.equalsIgnoreCase("not_found"))
			return;

		try {
			// Decoded before the suffix checks so percent-encoded targets match; if decoding
			// fails, the raw string is used.
			href = URLDecoder.decode(href, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.d("Lanmeria", "Unable to decode href: " + e.getMessage());
		}

		boolean handled = false;
		if (href.endsWith(":http"))
		{
			// fullHref keeps the ":http" suffix so DownloadFileTask can replay the click through
			// this branch.
			final String fullHref = href;
			// ":http" is five characters, e.g. "1/2/3:http" becomes "1/2/3".
			href = href.substring(0, href.length() - 5);

            if (href.compareTo("complete") == 0)
            {
				handled = true;

                // Toggles completion for the listener's current item, then updates the page mark
                // and the branding fragment to match.
                int identifier = _linkViewListener.getItem().identifier;
				boolean completed = Completed.toggleDevoCompleted(_linkViewListener.getItem().volumeIdentifier, identifier);
				if (completed)
					queueJavascript("markComplete(1)");
				else
					queueJavascript("markComplete(0)");

				BrandingFragment brandingFragment = ((MainActivity) getContext()).getBrandingFragment();
				if (brandingFragment != null)
					brandingFragment.setCompleted(identifier, completed);

                queueJavascript("window.scrollTo(0, document.body.scrollTop - 1) || window.scrollTo(0, document.body.scrollTop + 1)");
            }

			if (!handled)
			{
				// Keeps only the part before the first ';', e.g. "1/2/3;4/5/6" becomes "1/2/3"; a
				// ';' at position 0 is left in place.
				if (href.indexOf(';') > 0)
					href = href.substring(0, href.indexOf(';'));

				// Suffixes are only stripped for the book/chapter/verse match
				String bcvTarget = href;
				// Example: "40/5/3_a" and "40/5/3-7" both match as "40/5/3", while href keeps its
				// suffix for the checks below.
				if (bcvTarget.indexOf('_') > 0)
					bcvTarget = bcvTarget.substring(0, bcvTarget.indexOf('_'));
				if (bcvTarget.indexOf('-') > 0)
					bcvTarget = bcvTarget.substring(0, bcvTarget.indexOf('-'));

				// Needs exactly three numeric parts; the volume is taken from the current app
				// reference.
				Matcher bcv_href = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$", 32).matcher(bcvTarget);
				if (bcv_href.find())
				{
					if (_linkViewListener != null)
					{
						int bookNumber = Integer.parseInt(bcv_href.group(1));
						int chapterNumber = Integer.parseInt(bcv_href.group(2));
						int verseNumber = Integer.parseInt(bcv_href.group(3));

						Reference reference = Reference.referenceWithBookChapterVerseVolume(
											bookNumber, chapterNumber, verseNumber,
											AppSingleton.getReference().volume);

						_linkViewListener.modeNavigateTo(reference);
					}

					// Marked handled even without a listener, so a verse path never reaches the
					// external viewer.
					handled = true;
				}
			}

			// Local volumes read storagePath + identifier + "/urlbase/" + href; remote volumes
			// cache the image in the temp folder, e.g. identifier 5 and "img/map.png" give
			// "5-img-map.png".
			if (!handled && (href.endsWith(".jpg") || href.endsWith(".png")))
			{
				final Volume studyVolume = AppSingleton.getStudyVolume();

				File imageFile;
				if (studyVolume.isRemote())
				{
					imageFile = new File(Disk.getTempFolder(), studyVolume.identifier + "-" + href.replace("/", "-"));
				}
				else
				{
					String storagePath = Prefs.stringGet("storagePath");
					imageFile = new File(storagePath + studyVolume.identifier + "/urlbase/" + href);
				}

				if (imageFile.exists())
				{
					Intent intent = new Intent().setClass(getContext(), ImageResourceActivity.class);
					Bundle bundle    = new Bundle();
					bundle.putString("filename",      imageFile.getPath() );
					bundle.putString("title",         "");
					bundle.putString("caption",       "");
					intent.putExtras(bundle);

					getContext().startActivity(intent);

					handled = true;
				}
				else if (studyVolume.isRemote())
				{
					// A missing remote image is downloaded and the click replayed when it
					// finishes; returning skips the external fallback. A missing local image falls
					// through to the checks below.
					new DownloadFileTask(fullHref, AppSingleton.REMOTE_BASEPATH + '/' + String.valueOf(studyVolume.identifier) + "/urlbase/" + href, imageFile).executeOnExecutor(AppSingleton.getExecutor(), new Void[0]);
					return;
				}
			}

			if (!handled)
			{
				if (href.startsWith("res://"))
				{
					int resourceId = Integer.parseInt(href.substring(6));
					if (_linkViewListener != null)
					{
						handled = true;
						_linkViewListener.showResource(resourceId);
					}
				}

				if (href.startsWith("store://"))
				{
					handled = true;
					MainActivity.getMainActivity().showProduct(Integer.parseInt(href.substring(8)));
				}
			}

			if (!handled)
			{
				// Last resort: opens href in any app that can view it, and does nothing if none
				// resolves.
				Intent i = new Intent(Intent.ACTION_VIEW);

				i.setData(Uri.parse(href));

				Context context = getContext();
				if (context != null && i.resolveActivity(context.getPackageManager()) != null)
					context.startActivity(i);
			}
		}
		else if (Prefs.boolGet("xrefs") && Prefs.intGet("lp_warning") < 2 && href != null) {
			if (href.endsWith(":fnot") || href.endsWith(":xref"))
			{
				MessageDialog.show(getContext(), getContext().getString(R.string.xref_press_hold_msg));
				Prefs.intSet("lp_warning", Prefs.intGet("lp_warning") + 1);
			}
		}
	}

	private void processXrefs() {
		if (href != null) {
			if (Prefs.boolGet("xrefs"))
			{
				// When the character is found after position 0, only the part before it is kept;
				// otherwise, or with xrefs off, href is just cleared.
				int loc = href.indexOf(95);
				if (loc > 0) {
					href = href.substring(0, loc);

					// Strongs numbers start with G or H; they are shown in the listener if it is a
					// StrongsDialog, otherwise in a new dialog posted to the UI thread.
					if (href.startsWith("G") || href.startsWith("H")) {
						if (_linkViewListener != null && StrongsDialog.class.isInstance(_linkViewListener))
							((StrongsDialog) _linkViewListener).show(href);
						else {
							final String strongsHref = href;
							post(new Runnable() {
								@Override
								public void run() {
									new StrongsDialog(LinkView.this.getContext(), strongsHref, AppSingleton.getReference().volume).show();
								}
							});
						}
					} else {
						// Otherwise the part is a ';'-separated list of verse paths; entries that
						// do not match or fail to parse are skipped, e.g. "1/1/1;43/3/16" gives
						// two references.
						String[] hrefs = href.split(";");

						ArrayList<Reference> references = new ArrayList<>();
						Volume volume = Volumes.getVolumeWithVerses();

						for (String s : hrefs) {
							try {
								Matcher bcv_href = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$", 32).matcher(s);
								if (bcv_href.find())
								{
									int bookNumber = Integer.parseInt(bcv_href.group(1));
									int chapterNumber = Integer.parseInt(bcv_href.group(2));
									int verseNumber = Integer.parseInt(bcv_href.group(3));

									references.add(Reference.referenceWithBookChapterVerseVolume(bookNumber, chapterNumber, verseNumber, volume));
								}
							} catch (Exception e) {
							}
						}

						final Reference[] arr = references.toArray(new Reference[0]);

						if (arr != null && arr.length > 0) {
							final LanmeriaDialog dialog = new LanmeriaDialog(getContext());
							dialog.setContentView(R.layout.xrefs_dialog);
							ListView listView = (ListView) dialog.findViewById(R.id.listView);

							XrefAdapter adapter = new XrefAdapter(getContext(), R.layout.xref_row, arr);
							listView.setAdapter(adapter);
							// Choosing a row closes the dialog, then navigates to that reference.
							listView.setOnItemClickListener((parent, view, position, id) -> {
								Reference reference = (Reference) parent.getAdapter().getItem(position);

								dialog.dismiss();

								if (_linkViewListener != null) {
									_linkViewListener.modeNavigateTo(reference);
								}
							});
							dialog.show();
							// Returning keeps href while the list is open; every other path clears
							// it below.
							return;
						}
					}
				}
			}
			href = null;
		}
	}

	/**
	 * Wraps a plain script in a QT_NOTHING item, so its result is ignored.
	 */
	private int queueJavascript(String js) {
		JSQueueItem item = new JSQueueItem();
		item.type = QueueItemType.QT_NOTHING;
		item.jsCommand = js;
		return queueJavascript(item);
	}

	JSQueueItem copyQueueItem() {
		JSQueueItem item = new JSQueueItem();
		item.type = QueueItemType.QT_COPY;
		item.jsCommand = "window.getSelection().toString()";
		return item;
	}

	JSQueueItem cvQueueItem() {
		JSQueueItem item = new JSQueueItem();
		item.type = QueueItemType.QT_CURRENT_VERSE;
		// Passes the horizontal centre and the current scroll offset, both converted with getDIPs.
		item.jsCommand = "getVerse(" + AppSingleton.getDIPs(getMeasuredWidth() / 2) + "," + AppSingleton.getDIPs(getScrollY())+ ", 1)";
		return item;
	}

	/**
	 * Called from page scripts through the bridge, or directly for empty or exhausted items. It
	 * handles the result by type, removes the item, then starts the next; an unknown id only
	 * advances the queue. View work is posted because bridge calls arrive off the UI thread.
	 */
	@JavascriptInterface
	public void jsCommandComplete(int id, String result) {
		JSQueueItem item = jsQueue.get(id);
		if (item != null)
		{
			switch (item.type)
			{
				case QT_CURRENT_VERSE:
					getCurrentVerse(result);
					break;

				case QT_COPY:
					queueJavascript("window.getSelection().removeAllRanges()");
					// An empty selection copies nothing.
					if (result.length() > 0) {
						ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setPrimaryClip(ClipData.newPlainText("text", result));
						AppSingleton.toastMessage(getContext(), getContext().getString(R.string.copied_to_clipboard));
					}
					break;

				case QT_SEARCH:
					queueJavascript("window.getSelection().removeAllRanges()");
					if (result.length() > 0) {
						try {
							// A single word is searched with a "define: " prefix, e.g. "grace"
							// becomes "define: grace", while "living water" is searched as is; the
							// query is UTF-8 encoded.
							String url = "https://www.google.com/search?q="+ URLEncoder.encode(!result.trim().contains(" ") ? "define: "+result: result, "UTF-8");
							Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
							if (i.resolveActivity(getContext().getPackageManager()) != null)
								getContext().startActivity(i);
						} catch (Exception e) {
							AppSingleton.toastMessage(getContext(), "Error starting web search :(");
						}
					}
					break;

				case QT_SHARE:
					queueJavascript("window.getSelection().removeAllRanges()");

					if (result.length() > 0)
					{
						final String text = result;
						post(new Runnable() {
							@Override
							public void run() {
								ActionDialog.show(getContext(), text);
							}
						});
					}
					break;

				case QT_GET_LINK_PRESS:
					// No link under the press: href is cleared and the menu refreshed so link
					// items drop out.
					if (result == null || result.length() == 0 || result.equalsIgnoreCase("not_found"))
					{
						href = null;
						if (actionMode != null)
							post(new Runnable() {
								@Override
								public void run() {
									actionMode.invalidate();
								}
							});
					}
					else
					{
						// Inside a dialog listener, the mode closes and the link opens directly;
						// otherwise the menu is refreshed. Without an action mode (the old
						// long-press path), the selection is cleared and processXrefs runs 100 ms
						// later.
						href = result;

						if (actionMode != null) {
							post(new Runnable() {
								@Override
								public void run() {
									if (_linkViewListener != null && _linkViewListener instanceof Dialog) {
										if (actionMode != null)
											actionMode.finish();

										processXrefs();
									} else {
										if (actionMode != null)
											actionMode.invalidate();
									}
								}
							});
						}
						else
						{
							queueJavascript("window.getSelection().removeAllRanges()");
							postDelayed(new Runnable() {
								@Override
								public void run() {
									processXrefs();
								}
							}, 100);
						}
					}

					break;
			}

			jsQueue.remove(id);
		}

		// This chaining is what drains the queue after queueJavascript started the first item.
		if (jsQueue.size() > 0)
			executeQueueItem();
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// Each load starts at the top; clients are installed only once, and pending commands are
		// dropped because they belong to the old page.
		super.scrollTo(0, 0);

		if (!initialized) {
			initialized = true;

			setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					// Any console message while a command is pending counts as that command
					// failing: with retriesLeft 2 it re-runs twice, then completes with "".
					Log.d("Lanmeria", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());

					if (jsQueue != null && jsQueue.size() > 0) {
						if (jsQueue.get(jsQueue.keyAt(0)).retriesLeft-- > 0) {
							executeQueueItem();
						} else {
							jsCommandComplete(jsQueue.keyAt(0), "");
						}

						return true;
					}

					return false;
				}
			});

			//noinspection deprecation
			setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Each new page needs addClickHandlers() again, and the completed mark is
					// restored if the item is already done.
					queueJavascript("addClickHandlers()");

					if (_linkViewListener != null)
					{
						ResourceItem item = _linkViewListener.getItem();
						if (item != null && Completed.isDevoCompleted(item.volumeIdentifier, item.identifier))
							queueJavascript("markComplete(1)");

						_linkViewListener.pageLoadFinished();
					}
				}

				@TargetApi(21)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					// Before LOLLIPOP, href stays "" and nothing happens; the String overload
					// below serves older releases.
					String href = "";
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						href = request.getUrl().toString();

					if (href.startsWith("http://l/l.htm?")) {
						onClick(href.substring(15));
					}

					return true;
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String href) {
					if (href.startsWith("http://l/l.htm?")) {
						onClick(href.substring(15));
					}

					return true;
				}
			});
		}

		Log.d("Lanmeria", "queue has " + jsQueue.size() + " items in it...");
		jsQueue.clear();

		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// On M and above, the floating toolbar is repositioned through onGetContentRect as the
		// page scrolls.
		if (actionMode != null)
			//noinspection NewApi
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				actionMode.invalidateContentRect();

		if (!waitingForScrollComplete)
		{
			waitingForScrollComplete = true;
			// Polls every 100 ms until 250 ms pass without a scroll event, then asks for the
			// current verse once. Example: scrolls at 0, 80 and 160 ms keep the poll running until
			// about 500 ms.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean scrollStopped = (System.currentTimeMillis() - lastScrollTime >= 250);
					if (!scrollStopped) {
						postDelayed(this, 100);
					} else {
						if (_linkViewListener != null && _linkViewListener.needScrollNotices()) {
							queueJavascript(cvQueueItem());
						}
						waitingForScrollComplete = false;
					}
				}
			}, 100);
		}
		// Set after scheduling, so each poll measures from the latest event.
		lastScrollTime = System.currentTimeMillis();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, and super still handles it so scrolling and
		// selection keep working.
		_detector.onTouchEvent(event);
		return super.onTouchEvent(event);

	}

	JSQueueItem pressQueueItem() {
		JSQueueItem item = new JSQueueItem();
		// Coordinates come from the last recorded down event, converted with getDIPs.
		item.jsCommand = "getLink(" + AppSingleton.getDIPs(tapX) + "," + AppSingleton.getDIPs(tapY) + ")";
		item.type = QueueItemType.QT_GET_LINK_PRESS;
		return item;
	}

	JSQueueItem searchQueueItem() {
		JSQueueItem item = new JSQueueItem();
		item.type = QueueItemType.QT_SEARCH;
		item.jsCommand = "window.getSelection().toString()";
		return item;
	}

	public void setListener(LinkViewListener linkViewListener) {
		_linkViewListener = linkViewListener;
	}

	JSQueueItem shareQueueItem() {
		JSQueueItem item = new JSQueueItem();
		item.type = QueueItemType.QT_SHARE;
		item.jsCommand = "window.getSelection().toString()";
		return item;
	}

	/**
	 * On M and above, starts the mode with Callback2 so it can float near the tap, and queues the
	 * link lookup whose result updates the menu.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		ViewParent parent = getParent();
		if (parent == null) {
			return null;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			actionMode = parent.startActionModeForChild(this, new CustomActionModeCallback2(), type);
			queueJavascript(pressQueueItem());
		}
		return actionMode;
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		ViewParent parent = getParent();
		if (parent == null) {
			return null;
		}
		// Uses the pre-M callback, whose menu depends on href.
		actionMode = parent.startActionModeForChild(this, new CustomActionModeCallback());

		// This call will finish with a call to jsCommandComplete (passed in the String parameter)
		queueJavascript(pressQueueItem());
		return actionMode;
	}

	/**
	 * Ids start at 1 and only grow. Execution starts only when the new item is alone in the queue;
	 * otherwise jsCommandComplete reaches it in turn. Returns the assigned id.
	 */
	private int queueJavascript(JSQueueItem item) {
		jsQueue.append(++jsQueueId, item);
		if (jsQueue.size() == 1)
			executeQueueItem();

		return jsQueueId;
	}

	/**
	 * Callbacks for the primary mode type; menu preparation goes to ActionModeCallbackBeforeM
	 * along with the current href.
	 */
	class CustomActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return custom_onActionItemClicked(mode, item);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return custom_onCreateActionMode(mode, menu);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			custom_onDestroyActionMode(mode);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return ActionModeCallbackBeforeM.onPrepareActionMode(getContext(), mode, menu, href);
		}
	}

	/**
	 * Same handlers, plus onGetContentRect so the floating toolbar sits at the pressed point.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	class CustomActionModeCallback2 extends ActionMode.Callback2 {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return custom_onActionItemClicked(mode, item);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return custom_onCreateActionMode(mode, menu);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			custom_onDestroyActionMode(mode);
		};

		@Override
		public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
			// Moves the tap point by the scroll since the press, e.g. tapY 300 at offset 1000 with
			// scrollY now 1100 gives 200; the rectangle extends the converted 20 on each side.
			int pseudoY = tapY + (tapScrollOffset - getScrollY());
			int UI_PAD = AppSingleton.getRealPixels(20);

			outRect.set(tapX - UI_PAD, pseudoY - UI_PAD, tapX + UI_PAD, pseudoY + UI_PAD);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return ActionModeCallbackBeforeM.onPrepareActionMode(getContext(), mode, menu, href);
		}
	}
}
