/*
 * Base activity that runs shared startup and owns in-app purchase handling, license reconciliation
 * and the keep-screen-on timeout for its subclasses. init must be called first: it sets the
 * layout, registers with the Amazon store or sets up Google Play billing, and starts the screen
 * timer. Purchases go through requestPurchase, which records the requested store id in purchases;
 * addInAppVolume then grants the license and removes that id. _playHelper stays null until the
 * Play inventory query succeeds, so purchase requests before then fall back to the web store.
 */
package com.lanmeria.bible.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.amazon.billing.AmazonListener;
import com.amazon.device.iap.PurchasingService;
import com.google.billing.util.IabHelper;
import com.google.billing.util.IabResult;
import com.google.billing.util.Inventory;
import com.google.billing.util.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.HasAnalytics;
import com.lanmeria.bible.home.HomeFragment;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.library.LoadProductsTask;
import com.lanmeria.bible.library.ProductDetail;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.License;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.network.DownloadService;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.FrameLayoutNotifier;
import com.lanmeria.bible.widgets.LayoutListener;
import com.lanmeria.bible.widgets.MessageDialog;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseFragmentActivity extends FragmentActivity implements LayoutListener, HasAnalytics {

    static final int PLAYSTORE_REQUEST_CODE = 10001;

    /**
     * Store ids requested during this session and not yet granted; addInAppVolume treats an id
     * found here as a fresh purchase and removes it.
     */
    ArrayList<String> purchases = new ArrayList<>();
    FrameLayoutNotifier _fln;
    Timer screenTimer;
    /**
     * Time in milliseconds of the last updateScreenLock call; the screen timer compares against
     * it.
     */
    long lastTouchTime = 0;
    AmazonListener _amazonListener;
    /**
     * Non-null only after Play setup and the first inventory query both succeed; null again after
     * a setup failure or onDestroy.
     */
    IabHelper _playHelper;
    /**
     * Products task registered by setProductsTask; setFirePrices forwards prices only while it is
     * set.
     */
    LoadProductsTask lpTask = null;

    protected static FirebaseAnalytics analytics;
    protected HomeFragment mHome = null;
    protected LibraryFragment _libraryFragment = null;

    /**
     * Ends only because addInAppVolume removes the head id it is given, since that id is always in
     * purchases; each pass shrinks the list by one.
     */
    public void addAllPurchases() {
        while (purchases != null && purchases.size() > 0) {
            addInAppVolume(purchases.get(0));
        }
    }

    /**
     * The license is added first; the purchases check then decides between a fresh purchase (mark
     * purchased, license any associated volume, start the download or turn off ads) and a restored
     * one, which only gets the associated volume's license.
     */
    public void addInAppVolume(String appStoreId) {
        License lic = Licenses.addLicenseFromAppStoreId(appStoreId, true);
        // The volume may be missing from the installed list, so the product catalogue is tried
        // next.
        Volume vol = Volumes.get(lic.volumeId);
        if (vol == null) {
            vol = Volumes.getProduct(lic.volumeId);
        }

        if (purchases.contains(appStoreId)) {
            purchases.remove(appStoreId);
            if (vol != null) {
                Prefs.boolSet("purchased", true);
                if (vol.associatedWithPurchase) {
                    Licenses.addLicenseByVolumeId(vol.associatedVolumeId);
                }
                if (_libraryFragment != null) {
                    Log.d("Lanmeria", "Downloading purchased volume " + lic.volumeId);
                    _libraryFragment.downloadNow(lic.volumeId);
                } else {
                    Log.d("Lanmeria", "Unable to find library frame for purchased volume " + lic.volumeId);
                }
            } else if (lic.volumeId == AppSingleton.NO_ADS_VOLUME_ID) {
                Prefs.boolSet("purchased", true);
                if (mHome != null) mHome.noAdsPurchased();
            }
        } else if (vol != null && vol.associatedWithPurchase) {
            Licenses.addLicenseByVolumeId(vol.associatedVolumeId);
        }

    }

    public void clearProductsTask() {
        lpTask = null;
    }

    public void productsLoaded() {
    }

    public AmazonListener getAmazonListener() {
        return _amazonListener;
    }

    @Override
    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public IabHelper getPlayHelper() {
        return _playHelper;
    }

    /**
     * Any failure reading the current reference volume shows a dialog whose OK button closes the
     * activity, and setup stops there.
     */
    protected void init(int layout) {
        Volume av;
        try {
            av = AppSingleton.getReference().volume;
        } catch (Exception ex) {
            String okLabel = getString(R.string.ok);
            AppSingleton.showMsgDialog(this, null, "Unable to start, check your internet connection!", new String[]{okLabel}, new LanmeriaDialogOnClickListener[]{(bsd) -> {
                bsd.dismiss();
                finish();
            }});
            return;
        }
        // usingBible turns false when the study volume is tied to a remote reference volume,
        // except for volume 2107; the reference volume then does not get its own streaming count.
        boolean usingBible = true;
        Volume sv = AppSingleton.getStudyVolume();
        if (sv != null && av != null
                && av.isRemote() && sv.associatedVolumeId == av.identifier
                && sv.identifier != 2107) {
            usingBible = false;
        }

        // Each launch adds one to a per-volume counter for every remote volume in use, keyed by
        // volume identifier.
        if (sv != null && sv.isRemote()) {
            String ckey = "streaming_counter_" + sv.identifier;
            int ic = Prefs.intGet(ckey);
            Prefs.intSet(ckey, ic + 1);
        }

        if (usingBible && av != null && av.isRemote()) {
            String ckey = "streaming_counter_" + av.identifier;
            int ic = Prefs.intGet(ckey);
            Prefs.intSet(ckey, ic + 1);
        }

        // Counts launches up to five and sets the review flag once: starts 4 becomes 5 and sets
        // review; after that the count stays at 5 and nothing more is written.
        int starts = Prefs.intGet("starts-4");
        if (starts < 5) {
            Prefs.intSet("starts-4", ++starts);
            if (starts == 5) {
                Prefs.boolSet("review", true);
            }
        }
        // Stores the first launch time once; a stored zero means it was never set.
        long syncCounter = Prefs.longGet("show_sync_counter");
        if (syncCounter == 0) {
            Prefs.longSet("show_sync_counter", System.currentTimeMillis());
        }

        setContentView(layout);
        _fln = findViewById(R.id.topFrame);
        _fln.setListener(this);

        // Store code 1 selects the Amazon listener and 3 selects Google Play; with no store
        // neither is created.
        if (AppSingleton.NO_STORE) {
            _playHelper = null;
        } else {
            Log.d("Lanmeria", "Using store " + AppSingleton.INAPP_STORE);
            if (AppSingleton.INAPP_STORE == 1) {
                _amazonListener = new AmazonListener(this);
                PurchasingService.registerListener(getApplicationContext(), _amazonListener);
                PurchasingService.getUserData();
            } else if (AppSingleton.INAPP_STORE == 3) {
                String key = AppSingleton.PLAY_PUBLIC_KEY;
                // the stored key has its first two 5-character blocks swapped
                if (key.length() > 20) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(key.substring(5, 10));
                    sb.append(key.substring(0, 5));
                    sb.append(key.substring(10));
                    key = sb.toString();
                }
                // phelper is kept local and copied into _playHelper only after a successful
                // inventory query, so callers never see a half-ready helper.
                final IabHelper phelper = new IabHelper(this, key);
                IabHelper.OnIabSetupFinishedListener sfl = new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (result == null || !result.isSuccess()) {
                            Log.d("Lanmeria", "Problem setting up In-app Billing: " + (result == null ? "" : result));
                            // Clears the helper five seconds later on the UI thread rather than at
                            // once.
                            _fln.postDelayed(() -> _playHelper = null, 5000);
                        } else {
                            try {
                                IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                                    public void onQueryInventoryFinished(IabResult queryResult, Inventory inventory) {
                                        if (queryResult.isSuccess()) {
                                            final ArrayList<Purchase> consumePurchases = new ArrayList<>();
                                            // Each owned SKU either becomes a license (kept in ids
                                            // for the license cleanup below) or is queued for
                                            // consumption.
                                            List<String> skus = inventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
                                            List<String> ids = new ArrayList<>();
                                            boolean wasVerified = Licenses.isCurrentReferenceLicensed();
                                            boolean all;
                                            File test;
                                            Purchase p;
                                            String newSku;
                                            for (String sku : skus) {
                                                if (sku != null) {
                                                    test = new File(Environment.getExternalStorageDirectory()
                                                            .getPath(), "noPurchases");
                                                    all = false;
                                                    // When a noPurchases directory exists on external
                                                    // storage, every owned SKU is consumed and the
                                                    // purchased flag is cleared instead of granting
                                                    // licenses.
                                                    if (test.exists() && test.isDirectory()) {
                                                        all = true;
                                                        Prefs.boolSet("purchased", false);
                                                    }

                                                    if (!all && sku.compareTo("android.test.purchased") != 0) {
                                                        p = inventory.getPurchase(sku);
                                                        // Only purchase state 0 grants a license; other
                                                        // states are skipped and are not consumed either.
                                                        if (p.getPurchaseState() != 0) continue;
                                                        ids.add(sku);
                                                        // updateMissing can return the SKU of an associated
                                                        // volume, which is added so the cleanup below keeps
                                                        // that volume's license too.
                                                        newSku = updateMissing(sku, new Date(p.getPurchaseTime()));
                                                        if (newSku != null && !ids.contains(newSku)) {
                                                            ids.add(newSku);
                                                        }
                                                        continue;
                                                    }
                                                    consumePurchases.add(inventory.getPurchase(sku));
                                                }
                                            }

                                            // For users who are not verified, once the product
                                            // list has loaded, removes licenses that no owned SKU
                                            // backs, skipping defaults, the no-ads ids, volume
                                            // 8000 and free-access volumes.
                                            if (!User.isVerified() && Volumes.products().size() > 0) {
                                                for (License l : Licenses.getLicenses()) {
                                                    if (l.volumeId != AppSingleton.getDefaultVolume() && l.volumeId != AppSingleton.getDefaultStudyVolume() && l.volumeId != AppSingleton.NO_ADS_VOLUME_ID && l.volumeId != AppSingleton.PERMANENT_NO_ADS_VOLUME_ID && l.volumeId != 8000 && !Licenses.hasFreeAccessToVolumeWithId(l.volumeId)) {
                                                        boolean has = false;
                                                        for (String s : ids) {
                                                            // A SKU matches when the volume id is its last
                                                            // dotted part or a middle dotted part: for volume
                                                            // 42, "a.b.42" and "a.42.c" match while "a.b.142"
                                                            // does not, because the dot must come right before
                                                            // the digits.
                                                            if (s.endsWith("." + l.volumeId) || s.indexOf("." + l.volumeId + ".") > 0) {
                                                                has = true;
                                                                break;
                                                            }
                                                        }
                                                        if (!has) {
                                                            Licenses.removeLicensesForVolumeId(l.volumeId);
                                                        }
                                                    }
                                                }
                                            }

                                            _playHelper = phelper;
                                            // If this query licensed the current reference volume,
                                            // the main activity navigates again so the
                                            // now-licensed content shows.
                                            if (!wasVerified && Licenses.isCurrentReferenceLicensed()) {
                                                MainActivity.getMainActivity().navigateTo(null);
                                            }
                                            // Consumes queued purchases one at a time: each
                                            // finished consume starts the next, using the same
                                            // listener, until the list is empty.
                                            if (consumePurchases.size() > 0) {
                                                phelper.consumeAsync(consumePurchases.remove(0), new IabHelper.OnConsumeFinishedListener() {
                                                    @Override
                                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                        if (consumePurchases.size() > 0) {
                                                            phelper.consumeAsync(consumePurchases.remove(0), this);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                };
                                phelper.queryInventoryAsync(gotInventoryListener);
                            } catch (Exception ex) {
                                // Any exception while starting the inventory query only shows a
                                // toast; _playHelper stays null.
                                AppSingleton.toastMessage(BaseFragmentActivity.this, getString(R.string.error_play_store));
                            }
                        }
                    }
                };
                phelper.startSetup(sfl);
            }
        }

        // Every minute after a one-minute delay, the keep-screen-on flag is cleared if more than
        // 600000 ms (ten minutes) have passed since the last updateScreenLock; the change is
        // posted because the timer runs off the UI thread.
        screenTimer = new Timer();
        screenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (now - lastTouchTime > 600000) {
                    _fln.post(() -> {
                        try {
                            getWindow().clearFlags(android.view.WindowManager
                                    .LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                    });
                }
            }
        }, 60000, 60000);
        updateScreenLock();
    }

    public boolean isProductsTask() {
        return lpTask != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Play helper gets the first chance at the result; the superclass sees it only when
        // there is no helper or the helper does not handle it.
        if (_playHelper == null || !_playHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (_playHelper != null) {
            _playHelper.dispose();
            _playHelper = null;
        }
        Sync.close();
        AppSingleton.finis();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming counts as activity, so the screen stays on and the ten-minute timeout restarts.
        updateScreenLock();
    }

    public void requestPurchase(Volume volume) {
        requestPurchase(volume, null);
    }

    /**
     * A non-empty appStoreId overrides the store id from the volume's price, so callers can buy a
     * different SKU for the same volume.
     */
    public void requestPurchase(Volume volume, String appStoreId) {

        String price_store_id = volume.getPrice().appStoreID;
        if (appStoreId != null && appStoreId.length() > 0) {
            price_store_id = appStoreId;
        }

        if (AppSingleton.INAPP_STORE == 1) {
            if (_amazonListener == null) {
                String msg = getString(R.string.error_inapps);
                msg = msg.replace("store", "Amazon App Store");
                MessageDialog.show(this, msg);
            } else {
                purchases.add(price_store_id);
                PurchasingService.purchase(price_store_id);
            }
        } else if (AppSingleton.INAPP_STORE == 3) {
            // With no ready Play helper, or when isLuckyPatcherInstalled is true, the purchase
            // goes to the volume's web store page in the browser after 250 ms, or a dialog shows
            // when there is no data connection.
            if (_playHelper == null || AppSingleton.isLuckyPatcherInstalled(this)) {
                _fln.postDelayed(() -> {
                    if (AppSingleton.isDataConnected(this)) {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://store.example/store/" + volume.identifier));
                        String bp = AppSingleton.getBrowserPackage(this);
                        i.setPackage(bp);
                        startActivity(i);
                    } else {
                        AppSingleton.showMsgDialog(this, null,
                                "Unable to go to web store, check your internet connection and try again.",
                                new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{bsd -> bsd.dismiss()});
                    }
                }, 250);
                return;
            }
            // Recorded before the purchase flow so addInAppVolume treats the returned SKU as a
            // fresh purchase.
            purchases.add(price_store_id);
            try {
                IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = (result, purchase) -> {
                    if (result.isSuccess()) {
                        addInAppVolume(purchase.getSku());
                        // Volume 8000 and the no-ads volume are consumed after purchase, so Play
                        // lets them be bought again.
                        if (volume.identifier == 8000 || volume.identifier == AppSingleton.NO_ADS_VOLUME_ID) {
                            _playHelper.consumeAsync(purchase, null);
                        }
                    }
                };

                _playHelper.launchPurchaseFlow(this, price_store_id, PLAYSTORE_REQUEST_CODE, purchaseFinishedListener, "");
            } catch (Exception ex) {
                AppSingleton.toastMessage(this, getString(R.string.error_play_store));
            }
        }
    }

    public void setFirePrices(HashMap<String, String> prices) {
        if (lpTask != null) {
            try {
                lpTask.setFirePrices(prices);
            } catch (Exception ex) {
                Log.e("Lanmeria", "Error saving fire prices " + ex.getMessage());
            }
        }
    }

    public void setProductsTask(LoadProductsTask ltask) {
        lpTask = ltask;
    }

    /**
     * Returns false without starting anything when the product is unknown, already stored locally
     * or not licensed; otherwise the download service receives the volume's title and identifier.
     */
    public boolean startVolumeDownload(int volumeId) {
        Volume volume = Volumes.getProduct(volumeId);
        if (volume == null || volume.isLocal() || !Licenses.isVolumeLicensed(volume)) {
            return false;
        }

        Intent downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.putExtra("title", volume.name);
        downloadIntent.putExtra("volumeID", volume.identifier);
        startService(downloadIntent);
        return true;

    }

    /**
     * Adds the license for one owned store id without the fresh-purchase steps and returns the
     * store id of an associated volume, or null when the license is null or the volume has no
     * association.
     */
    public String updateMissing(String id, Date purchaseDate) {
        String ret = null;
        License lic = Licenses.addLicenseFromAppStoreId(id, false);
        if (lic != null) {
            // purchases made before the cutoff date also get permanent no-ads, except for the volumes listed below
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date hotfixDate = sdf.parse("2019-07-16");
                // Purchases before the cutoff date get the permanent no-ads license unless the
                // user already has it or the volume is one of the four ids listed below.
                if (purchaseDate != null && purchaseDate.before(hotfixDate) && !Licenses.hasAccessToVolume(AppSingleton.PERMANENT_NO_ADS_VOLUME_ID)) {
                    switch (lic.volumeId) {
                        case 6:
                        case 9:
                        case 309:
                        case 2107:
                            break;
                        default:
                            Licenses.addLicenseByVolumeId(AppSingleton.PERMANENT_NO_ADS_VOLUME_ID);
                            break;
                    }
                }
            } catch (Exception ignoredException) {
                ignoredException.printStackTrace();
            }
            Volume vol = Volumes.get(lic.volumeId);
            if (vol == null) {
                vol = Volumes.getProduct(lic.volumeId);
            }
            if (vol != null && vol.associatedWithPurchase) {
                if (!Licenses.isVolumeIdLicensed(vol.associatedVolumeId)) {
                    Licenses.addLicenseByVolumeId(vol.associatedVolumeId);
                }

                // The new id keeps everything before the first digit: "a.b.123" with associated
                // volume 456 gives "a.b.456". With no digit at all, the whole id becomes the
                // prefix.
                int i = 0;
                for (; i < id.length() && !Character.isDigit(id.charAt(i)); i++) ;
                String prefix = id.substring(0, i);
                ret = prefix + vol.associatedVolumeId;
            }
            Prefs.boolSet("purchased", true);
        }
        return ret;
    }

    public void updatePrice(int volumeId, String price) {
        updatePrice(volumeId, price, null);
    }

    /**
     * Forwards the price only when a product detail view is on screen and its buy button's tag is
     * a ProductDetail; otherwise the update is dropped.
     */
    public void updatePrice(int volumeId, String localPrice, String sale_id) {
        View w = findViewById(R.id.productDetail);
        if (w != null) {
            View bb = (View) w.findViewById(R.id.buyButton);
            if (bb != null) {
                if (bb.getTag().getClass() == ProductDetail.class) {
                    ProductDetail frag = (ProductDetail) bb.getTag();
                    frag.updatePrice(volumeId, localPrice, sale_id);
                }
            }
        }
    }

    /**
     * Sets keep-screen-on and restarts the ten-minute idle window that the screen timer checks.
     */
    public void updateScreenLock() {
        try {
            getWindow().addFlags(android.view.WindowManager
                    .LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        lastTouchTime = System.currentTimeMillis();
    }

    @Override
    public void onFinishInflate() {
    }

    @Override
    public void onWidthChanged(int newWidth) {
    }
}
