/*
 * Decides on a background thread whether the user may play audio for a book, and reports the
 * result to a ConfirmAudioListener on the UI thread. confirm picks the volume from the audio
 * preferences and starts one task at a time, using the static running flag that onPostExecute
 * clears. doInBackground sets daysLeft and error from the license checks, from the static
 * validAudioLicenses map or from the trial-day lookup. onPostExecute turns those into a grant, an
 * error dialog, or a dialog that offers the Library or a high quality TTS purchase.
 */
package com.lanmeria.bible.audio;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.SparseIntArray;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.main.BaseFragmentActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Price;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.util.ArrayList;

public class ConfirmAudioAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Volume id for the high quality text-to-speech service. Ids above it are treated as product
     * volumes, both when naming the volume and when choosing the purchase route.
     */
    private final static int HQ_TTS_IDENTIFIER = 8000;

    private Activity activity;
    private int volumeId;
    private int bookId;

    /**
     * Shared by every task and keyed by volume id. A positive entry lets doInBackground skip the
     * trial-day lookup and reuse the stored day count.
     */
    private static SparseIntArray validAudioLicenses = new SparseIntArray();

    private int daysLeft = 0;
    private boolean error = false;

    private ConfirmAudioListener listener;

    /**
     * Set by confirm and cleared in onPostExecute, so a confirm call made while a task is pending
     * returns at once and its listener never hears back.
     */
    private static boolean running = false;

    private ConfirmAudioAsyncTask(Activity activity, int volume, int bookId, ConfirmAudioListener listener) {
        this.activity = activity;
        // volumeId holds the result of AppSingleton.getVolumeID, not the raw value that was passed
        // in.
        this.volumeId = AppSingleton.getVolumeID(volume);
        this.bookId = bookId;
        this.listener = listener;
    }

    public static void confirm(final Activity activity, int bookId, ConfirmAudioListener listener) {
        if(running) return;
        running = true;
        int volume = 0;

        // With audio_selection set to 1, the stored audio_volume is checked; any other setting
        // checks the high quality TTS id.
        if(Prefs.intGet("audio_selection") == 1) {
            //audio
            volume = Prefs.intGet("audio_volume");
        } else {
            volume = HQ_TTS_IDENTIFIER;
        }

        (new ConfirmAudioAsyncTask(activity, volume, bookId, listener))
                .executeOnExecutor(AppSingleton.getExecutor());
    }

    private void confirmAudioResult(final boolean bAccess, boolean bPurchase) {
        // Posting through runOnUiThread keeps the listener on the UI thread, whichever caller
        // reaches here.
        activity.runOnUiThread(() -> {
                listener.confirmAudioResult(bAccess,bPurchase);
        });
    }

    /**
     * Builds a temporary Volume for the TTS id with a product id chosen by store, hands it to the
     * hosting activity for purchase, and reports no access. The activity must be a
     * BaseFragmentActivity or the cast fails.
     */
    private void purchaseHQTTS() {
        Volume volume = new Volume(volumeId);
        String appStoreProductID = "";
        if(AppSingleton.INAPP_STORE == 3) {
            appStoreProductID = "inapp." + volumeId;
        } else if(AppSingleton.INAPP_STORE == 1
                && Volumes.products() != null) {
            // derive the product id from the first product that is for sale
            Volume premium = null;
            // The loop stops at the first product that has a price whose appStoreID does not start
            // with not-for-sale. Skipped entries reset premium to null so the loop goes on.
            for(int i = 0; premium == null && i < Volumes.products().size(); i++) {
                premium = Volumes.products().get(i);
                if(premium.getPrice() == null) {
                    premium = null;
                    continue;
                }
                if(premium.getPrice().appStoreID.startsWith("not-for-sale")) {
                    premium = null;
                }
            }
            if(premium != null) {
                // Every occurrence of the dot and product id is swapped for the target id, e.g.
                // com.app.1234 for product 1234 with volumeId 8000 becomes com.app.8000.
                appStoreProductID = premium.getPrice().appStoreID.replace("." + premium.identifier, "." + volumeId);
            }
        }
        volume.addPrice(new Price(appStoreProductID, "$1.99", false));
        ((BaseFragmentActivity) activity).requestPurchase(volume);
        confirmAudioResult(false, false);
    }

    @Override
    protected Void doInBackground(Void... unused) {

        //audio
        Volume volume = Volumes.getProduct(volumeId);
        // Access is granted outright for an unlimited license, a premium license on a premium
        // volume or on the TTS id, or a paid or free license for this volume and book. Setting
        // daysLeft to 1 only marks the result as positive.
        if(Licenses.hasUnlimitedAccess() ||
                (Licenses.hasPremiumAccess() && ((volume != null && volume.isPremium()) || volumeId == HQ_TTS_IDENTIFIER))
                || Licenses.hasAccessToVolume(volumeId, bookId)
                || Licenses.hasFreeAccessToVolumeWithId(volumeId, bookId)) {

            // mean than we have bundled audio for all books, or audio enabled for premium users
            // or we have bundled audio for requested book
            daysLeft = 1;

        } else if(validAudioLicenses.get(volumeId, -1) > 0) {
            // A cached positive day count skips the trial lookup.
            daysLeft = validAudioLicenses.get(volumeId);
        } else {
            try {
                // Only entry 0 (days left) and entry 2 (failure flag) are read. Any exception,
                // including a list that is too short, counts as a failed check with no days left.
                ArrayList< Integer > array = AppSingleton.getTrialDays(activity, volumeId, false);
                daysLeft = array.get(0);

                // the third entry flags a failed license check
                if(array.get(2) == 1) {
                    error = true;
                }
            } catch(Exception e) {
                daysLeft = 0;
                error = true;
            }
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void unused) {
        // Cleared first, so a new confirm can start even while the dialogs below are still open.
        running = false;
        String name = "High Quality TTS";
        // Ids above the TTS id use the product's name when the product is found; the rest keep the
        // TTS label.
        if(volumeId > HQ_TTS_IDENTIFIER) {
            Volume volume = Volumes.getProduct(volumeId);
            if (volume != null) name = volume.name;
        }
        // A failed license check shows only an OK dialog, which reports no access when it is
        // dismissed.
        if(error) {
            AppSingleton.showMsgDialog(
                activity,
                null,
                "Sorry, we're unable to contact the license server for " + name + ".  Please check your Internet connection and try again :(",
                new String[]{activity.getString(R.string.ok)},
                new LanmeriaDialogOnClickListener[] {
                        dialog -> {
                                        dialog.dismiss();
                                        confirmAudioResult(false, false);
                        }
                },
                false);
        } else {
            if (daysLeft == 0) {
                String message;
                if(volumeId == HQ_TTS_IDENTIFIER) {
                    // An empty list of valid licenses gives the expired text; otherwise the
                    // thank-you text is used.
                    message = Licenses.getValidLicenses(volumeId).size() == 0 ? "Your High Quality Text-to-Speech service access has expired." : "Thanks for trying our High Quality Text-to-Speech service.";
                    message += " To continue using the service you may purchase a 1-Year access or you may use default TTS.";
                } else {
                    message = "Sorry, you do not have access to the " + name + " for this book. Would you like to view it in the Library?";
                }
                AppSingleton.showMsgDialog(
                    activity,
                    null,
                    message,
                    new String[]{
                            activity.getString(R.string.not_now),
                            activity.getString(R.string.details)
                    },
                    new LanmeriaDialogOnClickListener[] {
                                dialog -> {
                                    dialog.dismiss();
                                    confirmAudioResult(false, false);
                                },
                                dialog -> {
                                    dialog.dismiss();

                                    FireBaseEvents.logEvent(activity, "library", "purchasing", volumeId + "");
                                    // Product volumes are shown in the Library from MainActivity,
                                    // after the listener is told the user is buying. The TTS id
                                    // goes to an in-app purchase instead.
                                    if (volumeId > HQ_TTS_IDENTIFIER) {
                                        if (activity instanceof MainActivity) {
                                            confirmAudioResult(false, true);
                                            ((MainActivity) activity).showProduct(volumeId);
                                        }
                                    } else {
                                        purchaseHQTTS();
                                    }
                                }
                    },
                    false
                );
            } else {
                if(validAudioLicenses.get(volumeId, -1) > 0) {
                    validAudioLicenses.put(volumeId, daysLeft);
                }
                // A positive daysLeft, whether from a license, the cache or a trial, grants
                // playback.
                confirmAudioResult(true, false);
            }
        }
    }
}
