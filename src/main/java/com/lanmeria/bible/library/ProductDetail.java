/*
 * Shows a detail panel for one Bible or commentary volume and turns its buttons into download,
 * stream, trial, purchase or remove actions. The owning LibraryFragment passes the volume in
 * through setVolume, and setUpView then works out the state of the buy and try buttons from
 * licenses, price and local presence. Background tasks then fill in the trial label and the remote
 * description, and the description task later builds one row per sub-volume. Store prices come
 * back asynchronously through updatePrice or the inventory listeners, which rewrite button text in
 * place. Every action ends by removing this fragment from the library's child fragment manager.
 */
package com.lanmeria.bible.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.amazon.device.iap.PurchasingService;
import com.google.billing.util.IabHelper;
import com.google.billing.util.SkuDetails;
import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.main.BaseFragmentActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Price;
import com.lanmeria.bible.model.SubVolume;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.NetworkImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Fragment displays a Bible or Commentary and allows user to download or purchase it.
 */
@SuppressWarnings("deprecation")
public class ProductDetail extends Fragment {

    /**
     * The volume being shown; setVolume may swap it for the catalog product entry instead of the
     * local copy.
     */
    private Volume volume;
    private LibraryFragment libraryFragment;

    /**
     * Views cached by setUpView so the async tasks and price callbacks can update them after the
     * view is built.
     */
    private TextView txtDescription, trialLabel;
    private Button tryButton, buyButton;
    private TextView txtNotesOnlyMsg=null;
    private LinearLayout llSubVolumes;

    /**
     * free is also set for premium-licensed volumes, so the buy click downloads and the store
     * price lookup is skipped; localButNotOwned marks a bundled default volume the user has no
     * full license for.
     */
    private boolean free = false, localButNotOwned = false;

    /**
     * Filled by addSubVolumeButtons and searched by updatePrice and getSubVolume to match store
     * price replies to rows.
     */
    private ArrayList<SubVolume> subVolumesArray;

    /**
     * Picks the night-mode layout from prefs; when no volume has been set yet, the view is hidden
     * so that a later setVolume can finish setting it up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (Prefs.boolGet("night_mode")) {
            view = inflater.inflate(R.layout.product_detail_nightmode, container, false);
        } else {
            view = inflater.inflate(R.layout.product_detail, container, false);
        }

        if (volume == null) {
            view.setVisibility(View.GONE);
        } else {
            setUpView(view);
        }

        return view;
    }

    /**
     * Must run before the view is shown to pick the volume; if the view already exists but was
     * hidden for lack of a volume, it is set up here instead.
     */
    void setVolume(Volume volume, LibraryFragment libraryFragment) {
        // A bundled default or default study volume without a license for the whole volume is
        // replaced by its catalog product, so the panel offers it for sale while the local copy
        // stays usable for trial.
        if (AppSingleton.BUNDLED_VOLUME_NOT_LICENSED && (volume.identifier == AppSingleton.getDefaultVolume() || volume.identifier == AppSingleton.getDefaultStudyVolume()) &&
                !Licenses.hasAccessToEntireVolume(volume.identifier)) {
            this.volume = Volumes.getProduct(volume.identifier);
            localButNotOwned = true;
        } else {
            this.volume = volume;
        }

        this.libraryFragment = libraryFragment;

        // Only a hidden view is set up again, which keeps a visible panel from having its
        // listeners and async tasks created twice.
        if (getView() != null && getView().getVisibility() == View.GONE) {
            setUpView(getView());
        }
    }



    /**
     * Needs setUpView to have run, since it writes buyButton; it copies a pending update flag from
     * the catalog product onto the shown volume and switches the button to download.
     */
    void updateButtons() {
        Volume refVol = Volumes.getProduct(volume.identifier);
        if (refVol != null && refVol.updateAvailable && !volume.updateAvailable) {
            volume.updateAvailable = true;
            buyButton.setText(getString(R.string.download));
        }
    }

    /**
     * Set up the view.
     */
    private void setUpView(View view) {
        view.setVisibility(View.VISIBLE);

        ImageButton btnClose = view.findViewById(R.id.btn_close);
        if (btnClose != null) {
            AppSingleton.setButtonColor(getResources(), btnClose, R.drawable.close_x);
            btnClose.setOnClickListener( view1 -> libraryFragment.okToClose());
        }

        if (Prefs.boolGet("night_mode")) {
            // Night mode overrides the header and name backgrounds with fixed ARGB colour values.
            view.findViewById(R.id.detailTitle).setBackgroundColor(-13421773);
            view.findViewById(R.id.name).setBackgroundColor(-11184811);
        }

        TextView name = view.findViewById(R.id.name);
        name.setText(volume.name);

        TextView publisher = view.findViewById(R.id.publisher);
        publisher.setText(volume.publisher);

        txtDescription = view.findViewById(R.id.description);
        // Cleared first so text from an earlier volume never shows while LoadDetailsTask fetches
        // the new description.
        if (txtDescription != null) { txtDescription.setText(""); }

        txtNotesOnlyMsg = view.findViewById(R.id.notesOnlyMsg);

        // llSubVolumes is only looked up for volumes with sub-volume purchases, and
        // LoadDetailsTask only touches it under the same condition.
        if (volume.hasSubVolumeInApps) {
            llSubVolumes = view.findViewById(R.id.subVolumeLayout);
        }

        if (volume.author == null || volume.author.length() == 0) {
            view.findViewById(R.id.author).setVisibility(View.GONE);
        } else {
            TextView author = view.findViewById(R.id.author);
            author.setText(getString(R.string.by_author) + " " + volume.author);
        }

        Price price = volume.getPrice();
        buyButton = view.findViewById(R.id.buyButton);
        // Store 1 shows its own purchase text as the default; the state chain below or the price
        // lookup may replace it.
        buyButton.setTag(this);

        if (AppSingleton.INAPP_STORE == 1) { buyButton.setText(getString(R.string.purchase_from_amazon)); }

        // The branches run in priority order: pending update, free price ID, premium license,
        // already local, not on sale. A volume matching none keeps the purchase text until the
        // price lookup below fills it in.
        if (volume.updateAvailable) {
            if (volume.isAudioBible()) {
                buyButton.setVisibility(View.GONE);
            } else {
                buyButton.setText(getString(R.string.download));
            }
        } else if (price != null && price.appStoreID.toLowerCase(Locale.ENGLISH).startsWith("free")) {
            free = true;
            if (volume.volumeType == Volume.VolumeType.AudioBible) {
                buyButton.setText(getString(R.string.tts_start_reading));
            } else {
                if (volume.isLocal()) {
                    buyButton.setText(getString(R.string.owned));
                } else {
                    buyButton.setText(getString(R.string.download));
                }
            }
        } else if (Licenses.hasPremiumOrUnlimitedAccess() && Licenses.isVolumeIdLicensed(volume.identifier) && !volume.isAudioBible()) {
            if (volume.isLocal()) {
                buyButton.setText(getString(R.string.premium));//sets premium text
            } else {
                buyButton.setText(getString(R.string.download));
            }
            // Setting free here also makes the price block further down skip this volume.
            free = true;//just for simplification of coding!
        } else if (volume.isLocal()) {
            buyButton.setText(getString(R.string.owned));
        } else if (!volume.isOnSale()) {
            buyButton.setVisibility(View.GONE);
        }

        // The click is dispatched on the button's current text, so "owned" and "premium" labels
        // turn the click into removal of the local volume; every branch then closes the panel.
        buyButton.setOnClickListener(view1 -> {
            if (!buyButton.getText().equals(getString(R.string.owned)) && !buyButton.getText().equals(getString(R.string.premium))) {
                if (free && volume.isAudioBible()) {
                    libraryFragment.selectedVolume(volume);
                } else if (free) {
                    // Premium or unlimited users already have access, so a per-volume license is
                    // only added for others before downloading.
                    if (!Licenses.hasPremiumOrUnlimitedAccess()) {
                        Licenses.addLicenseByVolumeId(volume.identifier);
                    }
                    libraryFragment.addToRecents(volume.identifier);
                    libraryFragment.downloadNow(volume.identifier);
                } else if (volume.updateAvailable) {
                    libraryFragment.downloadNow(volume.identifier);
                } else {
                    // The activity is captured before the 100 ms delay; the null check inside
                    // covers the panel having been detached by then.
                    BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

                    buyButton.postDelayed(() -> {
                        FireBaseEvents.logEvent(activity, "library", "purchasing", "" + volume.identifier);
                        if (activity != null) {
                            activity.requestPurchase(volume);
                        }
                    }, 100L);
                }
            } else {
                libraryFragment.removeLocalVolume(volume);
            }

            closeProductDetail(false);
        });

        trialLabel = view.findViewById(R.id.trialLabel);
        tryButton = view.findViewById(R.id.tryButton);

        // The try and stream controls only apply to streamable volumes that are not stored
        // locally, or that are local but not owned.
        if (volume.isStreamable() && (localButNotOwned || Volumes.getLocal(volume.identifier) == null)) {
            if (!free && (!volume.isStreamable() || !volume.updateAvailable)) {
                if (volume.isStreamable()) {
                    // The try button stays hidden and the label invisible until TrialAsyncTask
                    // reports the trial length and decides what to show.
                    tryButton.setVisibility(View.GONE);
                    // Only identifiers below 1000 get the stream caption; others keep the layout's
                    // text.
                    if (volume.identifier < 1000) {
                        tryButton.setText(getString(R.string.stream));
                    }
                    trialLabel.setVisibility(View.INVISIBLE);
                    new TrialAsyncTask().executeOnExecutor(AppSingleton.getExecutor());
                }
            } else {
                tryButton.setText(getString(R.string.stream));
                trialLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            tryButton.setVisibility(View.GONE);
            trialLabel.setVisibility(View.INVISIBLE);
        }

        // Volumes that need an account for a trial send unverified users to login and leave the
        // panel open; otherwise the panel closes before the volume is opened.
        tryButton.setOnClickListener(view1 -> {
            if (volume.acctRequiredForTrial() && !User.isVerified()) {
                ((MainActivity) getActivity()).onLogIn(false);
            } else {
                FireBaseEvents.logEvent(getActivity(), "library", "try", "" + volume.identifier);
                closeProductDetail(false);
                // A bundled but unowned volume is opened at its initial book, chapter 1, verse 1
                // instead of the last saved position.
                if (localButNotOwned) {
                    Prefs.intSet("book", AppSingleton.INIT_WITH_BOOK);
                    Prefs.intSet("chapter", 1);
                    Prefs.intSet("verse", 1);
                }
                libraryFragment.selectedVolume(volume);
            }
        });

        NetworkImageView networkImageView = view.findViewById(R.id.image);
        // Thumbnails are cached in the temp folder as "<id>-thumbnail-image.png"; when missing,
        // the image is fetched from the server's icons path and saved to that same file.
        File file = new File(Disk.getTempFolder(), volume.identifier + "-thumbnail-image.png");
        if (file.exists()) {
            networkImageView.setVisibility(View.VISIBLE);
            networkImageView.setImageDrawable(new BitmapDrawable(getResources(), file.getPath()));
        } else {
            networkImageView.loadNetworkImage(view, AppSingleton.REMOTE_SERVER_URL + "icons/" + volume.identifier + ".png", file, 8);
        }

        view.setOnTouchListener( (view12, motionEvent) -> {
            // Do nothing, just to keep events from getting to the
            // shelf/results fragment underneath
            return true;
        });

        // Only volumes that still need buying get a price: a price exists, the volume is not free
        // or premium-licensed, and it has no update pending and is not local.
        if (price != null && !free && !(volume.updateAvailable || volume.isLocal())) {
            int store = AppSingleton.INAPP_STORE;

            // Store 1 uses the PurchasingService library; when the price is not cached yet, a
            // product data request is sent and the reply is handled outside this method.
            if (store == 1) {
                if (price.price != null) {
                    buyButton.setText(getPriceLabel(volume,price));
                } else {
                    Set<String> productSkus = new HashSet<>();
                    productSkus.add(price.appStoreID);
                    PurchasingService.getProductData(productSkus);
                }
            } else if (store == 3) {
                if (price.price != null) {
                    buyButton.setText(getPriceLabel(volume, price));
                } else {
                    IabHelper playHelper = ((BaseFragmentActivity) getActivity()).getPlayHelper();

                    if (playHelper != null) {
                        final ArrayList<String> moreItems = new ArrayList<String>();
                        moreItems.add(price.appStoreID);

                        final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = (result, inventory) -> {
                            if (result.isSuccess()) {
                                SkuDetails mTempdetails = inventory.getSkuDetails(price.appStoreID);
                                if (mTempdetails != null) {
                                    updatePrice(volume.identifier, mTempdetails.getPrice(), null);
                                }
                            }
                        };

                        // If the query throws, the thread waits 3 seconds and tries once more,
                        // then only logs the second failure.
                        try {
                            playHelper.queryInventoryAsync(true, moreItems, queryInventoryFinishedListener);
                        } catch (Exception ex) {
                            try {
                                Thread.sleep(3000);
                                playHelper.queryInventoryAsync(true, moreItems, queryInventoryFinishedListener);
                            } catch (Exception ex2) {
                                Log.d("Lanmeria", "Error getting price - " + ex2.getMessage());
                            }
                        }
                    } else {
                        // With no billing helper available, the button falls back to the plain buy
                        // text without a price.
                        buyButton.setText(getContext().getString(R.string.buy));
                    }
                }
            }
        }

        // Started last so the description task sees the views and the free flag set above.
        new LoadDetailsTask().executeOnExecutor(AppSingleton.getExecutor());
    }

    /**
     * Ignores replies for other volumes. A non-null subVolumeId updates the matching sub-volume
     * row; otherwise the main button gets the price, with a "$" prefix only for bare numbers, so
     * "4.99" becomes "<buy> $4.99" and "€4,99" stays "<buy> €4,99". An empty string throws on
     * charAt and is logged by the catch.
     */
    public void updatePrice(int volumeId, String newPriceValue, String subVolumeId) {
        if (volumeId == volume.identifier) {
            try {
                if (subVolumeId != null && subVolumesArray != null && subVolumesArray.size() > 0) {
                    for (int i = 0; i < subVolumesArray.size(); i++) {
                        SubVolume subVolume = subVolumesArray.get(i);
                        if (subVolumeId.equalsIgnoreCase(subVolume.identifier)) {
                            updateSubVolumePrice(newPriceValue, subVolume);
                            break;
                        }
                    }
                } else if (newPriceValue == null) {
                    buyButton.setText(getString(R.string.buy));
                } else if (newPriceValue.charAt(0) >= '0' && newPriceValue.charAt(0) <= '9') {
                    buyButton.setText(getString(R.string.buy) + " $" + newPriceValue);
                } else {
                    buyButton.setText(getString(R.string.buy) + " " + newPriceValue);
                }
            } catch (Exception ex) {
                Log.d("Lanmeria", "Error updating price - " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds "<buy> <retail> <price>" when the volume's retail label differs from the current
     * price, e.g. retail "$9.99" and price "$4.99" give "<buy> $9.99 $4.99"; otherwise just "<buy>
     * <price>", or "<buy>" with no price.
     */
    private Spannable getPriceLabel(Volume volume, Price price) {
        String label;
        String retailPriceLabel;

        retailPriceLabel = volume.getRetailPriceLabel();
        String currency = Prefs.stringGet("currency");

        if (price != null && retailPriceLabel != null && price.price != null && !price.price.equalsIgnoreCase(retailPriceLabel)) {
            label = getString(R.string.buy) + " " + retailPriceLabel + " " + price.price;

            // Along with a discounted label, a note explains why: a sale message, or a notes-only
            // message naming the licensed volume this one is tied to.
            if (txtNotesOnlyMsg != null) {
                String message = null;
                if (volume.isSalePrice()) {//sale
                    message = getString(R.string.sale_msg);
                } else if (volume.associatedWithPurchase && Licenses.isVolumeIdLicensed(volume.associatedVolumeId)) {// licensed
                    Volume info = Volumes.getProduct(volume.associatedVolumeId);
                    if (info != null) {
                        message = String.format(getString(R.string.notes_only_msg), info.name);
                    }
                }
                if (message != null) {
                    txtNotesOnlyMsg.setVisibility(View.VISIBLE);
                    txtNotesOnlyMsg.setText(message);
                }
            }
        } else {
            // Emptying the retail label here is what stops the strike-through below for plain
            // prices.
            retailPriceLabel = "";
            if (price != null) {
                label = getString(R.string.buy) + " " + price.price;
            } else {
                label = getString(R.string.buy);
            }
        }

        Spannable spannable = new SpannableString(label);

        // The retail part is struck through and recoloured only for USD; indexOf finds its first
        // occurrence in the label, which follows the buy text.
        if (currency != null && currency.equalsIgnoreCase("USD") && retailPriceLabel.length() > 0) {
            int i = label.indexOf(retailPriceLabel);
            spannable.setSpan(new StrikethroughSpan(), i, i + retailPriceLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(-327675), i, i + retailPriceLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Reads the trial length off the UI thread and then sets the try button and label; if the
     * lookup throws, both counts stay 0 and both views are hidden.
     */
    private class TrialAsyncTask extends AsyncTask<Void, Void, Void> {
        int daysLeft = 0, totalDays = 0;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The returned list holds the days left at index 0 and the total trial days at
                // index 1.
                ArrayList<Integer> trialDays = AppSingleton.getTrialDays(getActivity(), volume.identifier, true);
                daysLeft = trialDays.get(0);
                totalDays = trialDays.get(1);
            } catch (Exception ex) {
                Log.d("Lanmeria", "Error getting trial days - " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            if (trialLabel != null && tryButton != null) {
                // A total of -1 shows the try button with no label, and a total of 0 means no
                // trial, so both are hidden.
                if (totalDays == -1) {
                    tryButton.setVisibility(View.VISIBLE);
                    trialLabel.setVisibility(View.GONE);
                } else if (totalDays == 0) {
                    tryButton.setVisibility(View.GONE);
                    trialLabel.setVisibility(View.GONE);
                } else {
                    String label;
                    int buttonVisibility;
                    // Fewer days left than the total means the trial has started: 3 of 7 gives "(3
                    // days left in trial)", and 0 left gives the expired text and hides the
                    // button. Otherwise it has not started and the full length is shown.
                    if (daysLeft < totalDays) {
                        if (daysLeft == 0) {
                            label = "(Trial period has expired.)";
                            buttonVisibility = View.GONE;
                        } else {
                            label = "(" + daysLeft + " " + (daysLeft == 1 ? "day" : "days") + " left in trial)";
                            buttonVisibility = View.VISIBLE;
                        }
                    } else {
                        label = "(Trial period is " + daysLeft+" days.)";
                        buttonVisibility = View.VISIBLE;
                        tryButton.setVisibility(View.VISIBLE);
                    }
                    trialLabel.setText(label);
                    // For a bundled but unowned volume the label text is set but left hidden.
                    if (!localButNotOwned) {
                        trialLabel.setVisibility(View.VISIBLE);
                    }
                    tryButton.setVisibility(buttonVisibility);
                }
            }
        }
    }

    /**
     * Downloads the volume's description off the UI thread, then shows it and schedules the
     * sub-volume rows.
     */
    private class LoadDetailsTask extends AsyncTask<Void, Void, Void> {
        String desc= null;

        @Override
        protected Void doInBackground(Void... voids) {
            String url;

            // The address has the form "<base>/products-desc/<FIRE_ or PLAY_><app
            // prefix>.<id>.json.gz", e.g. "…/products-desc/PLAY_<prefix>.42.json.gz" for volume 42
            // on a store other than 1.
            url = AppSingleton.REMOTE_BASEPATH+"/products-desc/";

            url += AppSingleton.INAPP_STORE == 1 ? "FIRE_" : "PLAY_";

            url += AppSingleton.APP_PREFIX + "." + volume.identifier + ".json.gz";

            desc = (String) Http.getJSON(url);
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            if (txtDescription != null) {
                // A failed download shows an error text and hides both buttons, so no purchase or
                // trial starts from an unloaded panel.
                if (desc == null) {
                    desc = "Unable to load product description :(";
                    tryButton.setVisibility(View.INVISIBLE);
                    buyButton.setVisibility(View.INVISIBLE);
                }

                txtDescription.setText(desc);
            }

            if (volume.hasSubVolumeInApps) {
                // Sub-volume rows are built 500 ms later on the UI thread from the volume's
                // sub-volume JSON; llSubVolumes is non-null here because it was looked up under
                // the same hasSubVolumeInApps check.
                llSubVolumes.postDelayed(() -> {
                    JSONObject subVolumesJSONObject = volume.getSubVolumesJson(true);
                    if (subVolumesJSONObject != null) {
                        addSubVolumeButtons(subVolumesJSONObject);
                    }
                }, 500L);
            }
        }
    }

    /**
     * Removes the fragment in the productDetail container only when it is a ProductDetail. A swipe
     * close on a phone in portrait slides it down; every other close slides it right.
     */
    private void closeProductDetail(boolean swipe) {// close the detail fragment
        Fragment fragment = libraryFragment.getChildFragmentManager().findFragmentById(R.id.productDetail);
        if (fragment != null && fragment.getClass() == ProductDetail.class) {
            FragmentTransaction transaction = libraryFragment.getChildFragmentManager().beginTransaction();
            if (swipe && !AppSingleton.isTablet() && !AppSingleton.isLandscape()) {
                transaction.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
            } else {
                transaction.setCustomAnimations(R.anim.hold, R.anim.push_right);
            }
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    /**
     * Adds one row per sub-volume that is on sale, provided the parent volume has a price. Any
     * JSON error stops the loop, but rows already added stay.
     */
    private void addSubVolumeButtons(JSONObject volumeJson) {
        try {
            JSONArray jArray = volumeJson.getJSONArray("subVolumeInApps");

            if (llSubVolumes != null && jArray != null && jArray.length() > 0) {
                Price price = volume.getPrice();

                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                subVolumesArray = new ArrayList<>();
                ArrayList<SubVolume> subVolumesToQueryForPrice = new ArrayList<>();

                for (int i = 0, m = jArray.length(); i < m; i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    if (jObject.getBoolean("onSale") && price != null) {
                        View subVolumeLayout = inflater.inflate(R.layout.subvolume_row, llSubVolumes,false);

                        boolean subVolumeIsFree = jObject.getBoolean("isFree");
                        SubVolume subVolume = new SubVolume(jObject.getString("name"), jObject.getInt("rangeStart"), jObject.getInt("rangeLength"), subVolumeIsFree,
                                jObject.getString("price"), jObject.getString("retailPrice"), price.appStoreID);

                        Button btnBuy = subVolumeLayout.findViewById(R.id.btBuy);
                        // The row's tag holds the sub-volume identifier, which getSubVolumeButton
                        // uses to find the row when a price arrives.
                        subVolumeLayout.setTag(subVolume.identifier);

                        subVolumesArray.add(subVolume);

                        // The button's tag holds its action: "download", "owned", "buy", or "" for
                        // free rows, whose click falls through to the subVolumeIsFree branch.
                        btnBuy.setTag("");

                        if (subVolumeIsFree) {
                            btnBuy.setText(getString(R.string.free));
                        } else if (Licenses.hasAccessToVolume(volume.identifier, jObject.getInt("rangeStart"), jObject.getInt("rangeLength"))) {
                            if (!volume.isAudioBible() && (volume.updateAvailable || !volume.isLocal())) {
                                btnBuy.setText(R.string.download);
                                btnBuy.setTag("download");
                            } else {
                                btnBuy.setText(getString(R.string.tts_start_reading));
                                btnBuy.setTag("owned");
                            }
                        } else {
                            btnBuy.setText(getString(R.string.buy));
                            btnBuy.setTag("buy");
                            // Only unowned, non-free rows are queued for a store price lookup.
                            subVolumesToQueryForPrice.add(subVolume);
                        }

                        btnBuy.setOnClickListener( view -> {
                            // The panel closes with the swipe animation before the action runs.
                            closeProductDetail(true);

                            if (btnBuy.getTag().equals("download")) {
                                libraryFragment.downloadNow(volume.identifier);
                            } else if (btnBuy.getTag().equals("buy")) {
                                FireBaseEvents.logEvent(getActivity(), "library", "purchasing", "subvolume-" + subVolume.identifier);
                                ((BaseFragmentActivity) getActivity()).requestPurchase(volume, subVolume.identifier);
                            } else if (btnBuy.getTag().equals("owned")) {
                                libraryFragment.selectedVolume(volume);
                            } else if (subVolumeIsFree) {
                                if (volume.isAudioBible()) {
                                    libraryFragment.selectedVolume(volume);
                                } else {
                                    libraryFragment.downloadNow(volume.identifier);
                                }
                            }
                        });

                        TextView title = subVolumeLayout.findViewById(R.id.tvTitle);
                        title.setText(subVolume.name);
                        if (Prefs.boolGet("night_mode")) {
                            title.setTextColor(Color.WHITE);
                        }

                        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        llSubVolumes.addView(subVolumeLayout, newParams);
                    }
                }

                // Prices are requested only after all rows exist, so every reply can find its
                // button.
                updateSubVolumePrices(subVolumesToQueryForPrice);

                if (llSubVolumes.getChildCount() > 0) {
                    llSubVolumes.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Case-insensitive linear search over subVolumesArray, so it needs addSubVolumeButtons to have
     * filled that list.
     */
    private SubVolume getSubVolume(String identifier) {
        SubVolume subVolume = null;

        for (int i = 0; i < subVolumesArray.size(); i++) {
            subVolume = subVolumesArray.get(i);
            if (subVolume.identifier.equalsIgnoreCase(identifier)) {
                break;
            }
        }

        return subVolume;
    }

    /**
     * Matches row tags set in addSubVolumeButtons; returns null when there are no rows or no tag
     * matches.
     */
    private View getSubVolumeButton(String subVolumeIdentifier) {
        if (llSubVolumes != null && llSubVolumes.getChildCount() > 0) {
            for (int j = 0, k = llSubVolumes.getChildCount(); j < k; j++) {
                View btSubVolume = llSubVolumes.getChildAt(j);
                String identifier = (String) btSubVolume.getTag();
                if (identifier != null && identifier.equalsIgnoreCase(subVolumeIdentifier)) {
                    return btSubVolume;
                }
            }
        }

        return null;
    }

    /**
     * For USD prices starting with "$", the stored retail price gets a "$" too so the two can be
     * compared. For example, "$1.99" with retail "2.99" becomes "$2.99 $1.99", and the first part
     * is struck through and recoloured.
     */
    private void updateSubVolumePrice(String price, SubVolume subVolume) {
        View button = getSubVolumeButton(subVolume.identifier);
        if (button != null) {
            String retailPriceLabel = subVolume.retailPrice;
            String currency = Prefs.stringGet("currency");

            if (currency != null && currency.equalsIgnoreCase("USD") && price.startsWith("$")) {
                retailPriceLabel = "$" + retailPriceLabel;
            }

            if (price != null && !price.equalsIgnoreCase(retailPriceLabel) && currency != null && currency.equalsIgnoreCase("USD")) {
                price = retailPriceLabel + " " + price;
            } else {
                retailPriceLabel = "";
            }

            Spannable priceLabel = new SpannableString(price);

            if (price != null && retailPriceLabel.length() > 0) {
                int i = price.indexOf(retailPriceLabel);
                priceLabel.setSpan(new StrikethroughSpan(), i, i + retailPriceLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceLabel.setSpan(new ForegroundColorSpan(-327675), i, i + retailPriceLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            try {
                Button btnBuy = button.findViewById(R.id.btBuy);
                btnBuy.setText(priceLabel);
            } catch (Exception ex) {
                Log.d("Lanmeria", "Error updating sub-volume price - " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends one store query for all queued sub-volume identifiers and does nothing when the queue
     * is empty.
     */
    private void updateSubVolumePrices(ArrayList<SubVolume> subVolumesToQueryForPrice) {
        if (subVolumesToQueryForPrice.size() == 0) {
            return;
        }

        final ArrayList<String> moreSubVolumeItems = new ArrayList<>();
        for (SubVolume subVolume : subVolumesToQueryForPrice) {
            moreSubVolumeItems.add(subVolume.identifier);
        }

        int store = AppSingleton.INAPP_STORE;

        // Store 1 sends a product data request for the whole set; the replies are handled outside
        // this method.
        if (store == 1) {
            PurchasingService.getProductData(new HashSet<String>(moreSubVolumeItems));
        } else if (store == 3) {
            BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            IabHelper playHelper = null;
            if (activity != null) {
                playHelper = activity.getPlayHelper();
            }
            if (playHelper != null) {
                // Each reply is matched back to its SubVolume by identifier and rewrites only that
                // row's button.
                final IabHelper.QueryInventoryFinishedListener mGotSubVolumePricesFinishedListener = (result, inventory) -> {
                    if (result.isSuccess()) {
                        for (String moreSubVolumeItem : moreSubVolumeItems) {
                            SkuDetails skuDetails = inventory.getSkuDetails(moreSubVolumeItem);
                            SubVolume subVolume = getSubVolume(moreSubVolumeItem);
                            if (skuDetails != null && subVolume != null) {
                                updateSubVolumePrice(skuDetails.getPrice(), subVolume);
                            }
                        }
                    }
                };

                // As with the main price, a thrown query is tried once more after 3 seconds, and a
                // second failure is only logged.
                try {
                    playHelper.queryInventoryAsync(true, moreSubVolumeItems, mGotSubVolumePricesFinishedListener);
                } catch (Exception ex) {
                    try {
                        Thread.sleep(3000);
                        playHelper.queryInventoryAsync(true, moreSubVolumeItems, mGotSubVolumePricesFinishedListener);
                    } catch (Exception ex2) {
                        Log.d("Lanmeria", "Error getting price - " + ex2.getMessage());
                    }
                }
            }
        }
    }
}
