/*
 * Downloads the product catalog JSON for the current store in the background and copies its ads,
 * messages, version and retirement entries into preferences. It then fills in store prices and
 * writes the result to products.json in the activity's files folder. loadProducts starts a task
 * only when none is running, using the static loading flag, and only when okToLoad finds the
 * once-a-day refresh due. doInBackground waits for the store helper, walks every category's
 * products to collect SKUs, queries Play or Amazon in batches, then walks again to write prices
 * back. onPostExecute reparses the products, may license associated volumes, clears loading and
 * notifies the activity.
 */
package com.lanmeria.bible.library;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.amazon.device.iap.PurchasingService;
import com.google.billing.util.Inventory;
import com.google.billing.util.SkuDetails;
import com.lanmeria.bible.main.BaseFragmentActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.License;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadProductsTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Prices by SKU. Play inventory queries and setFirePrices fill it, getPrice reads it, and the
	 * Amazon wait loop compares its size with totalSkus.
	 */
	HashMap<String, String> storePrices = new HashMap<String, String>();
	/**
	 * Shared by all instances: loadProducts sets it and only onPostExecute clears it, so a second
	 * call while a task runs returns false.
	 */
	static boolean loading = false;
	BaseFragmentActivity bfa = null;
	/**
	 * Count of SKUs sent to Amazon so far; the price wait ends early once storePrices holds
	 * exactly this many entries.
	 */
	int totalSkus = 0;
	/**
	 * Set when products.json is absent at the final save; onPostExecute then grants licenses for
	 * associated volumes.
	 */
	boolean checkAssociatedVolumes = false;
	
	/**
	 * Returns true only when a new task was started. The activity must be a BaseFragmentActivity
	 * or the cast throws.
	 */
	public static boolean loadProducts(FragmentActivity activity) {
		if (!loading && okToLoad()) {
			Log.d("Lanmeria", "loading products...");
			
			loading = true;
			LoadProductsTask t = new LoadProductsTask();
			t.bfa = (BaseFragmentActivity)activity;
			t.executeOnExecutor(AppSingleton.getExecutor());
			return true;
		}
		return false;
	}
	
	/*
	 * Checks if the installed version is the same or newer, 
	 * returning true if there's a newer version on the server.
	 */
	
	private boolean newerVersion(String installed, String remote) {
		// Compares the dot-separated parts as integers, treating missing parts as 0 and stopping
		// at the first difference. Installed 2.3 against remote 2.10 gives true at the second part
		// (10 > 3), while 2.3.1 against 2.3 gives false at the third (1 > 0). Equal versions, null
		// input or a non-numeric part (caught) give false.
		try {
			boolean updated = false;
			if (installed != null && remote != null) {
				String appv[] = installed.split("\\.");
				String rmtv[] = remote.split("\\.");
				int max = Math.max(appv.length, rmtv.length);
				for (int i=0; i<max; i++) {
					int ai = 0, rv = 0;
					if (appv.length > i)
						ai = Integer.parseInt(appv[i]);
					if (rmtv.length > i)
						rv = Integer.parseInt(rmtv[i]);
					if (rv > ai) {
						updated = true;
						break;
					}
					if (ai > rv) 
						return false;
				}
				
			}
			return updated;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/*
	 * We get the latest products from the server - at most once a day.
	 */
	public static boolean okToLoad() {
		boolean doit = false;
		if (Volumes.products() == null || Volumes.products().size() == 0 || Prefs.longGet("proTime2") == 0)
			doit = true;
		else {
			// The load is due once the last load plus 24 hours (86,400,000 ms) has passed: loaded
			// at 10:00 yesterday, a check at 09:00 today gives a negative diff and skips the
			// download. Missing products or a zero timestamp force a load.
			long diff = (new Date()).getTime() - (Prefs.longGet("proTime2") + (1000*60*60*24));
			if (diff >= 0) doit = true;
		}
		return doit;
	}	
	
	@Override
	protected void onPreExecute() {
		if (bfa != null) {
			// The activity holds this task while it runs; onPostExecute clears it.
			bfa.setProductsTask(this);
		}
	}
	
	// store types: 1 = Fire, 2 = Nook, anything else = Play
	private boolean isStoreReady() {
		// Ready when there is no activity, no store, or store type 2, or when the matching Fire or
		// Play helper exists; doInBackground polls this before asking for prices.
		boolean ready = true;
		if (bfa == null) return ready;
		if (AppSingleton.NO_STORE) return ready;
		if (AppSingleton.INAPP_STORE == 1)
			ready = (bfa.getAmazonListener() != null);
		else if (AppSingleton.INAPP_STORE == 2); // always ready
		else
			ready = (bfa.getPlayHelper() != null);
		return ready;
	}
	
	private String getPrice(String sku) {
		try {
			if (sku != null && sku.length() > 0) {
				// Only store types 1 and 3 read cached prices; any other type, or a null or empty
				// SKU, returns null.
				if (AppSingleton.INAPP_STORE == 1 || AppSingleton.INAPP_STORE == 3) {
					return storePrices.get(sku);
				}
			}
		} catch(Exception ex) {
			Log.e("Lanmeria", "Error downloading products.json - " + ex.getMessage());
		}
		return null;
	}
	
	public void setFirePrices(HashMap<String, String> prices) {
		// Merged prices grow storePrices, and that size is what the Amazon wait loop in
		// doInBackground counts.
		storePrices.putAll(prices);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			/*
			 * Download the latest products (so we know what's available in the library) and save to disk for various reasons.
			 */
			ArrayList<String> skus = new ArrayList<String>();
			
			// get latest product data
			
			String platform = "";
			// Picks the catalog file name from the store type and app prefix. Fire and Nook also
			// fix the currency to USD, while for Play it is set later from the first returned
			// price.
			if (AppSingleton.INAPP_STORE == 1) {
				platform = "FIRE_" + AppSingleton.APP_PREFIX;
				Prefs.stringSet("currency", "USD");
			}
			else if (AppSingleton.INAPP_STORE == 2) {
				platform = "NOOK_" + AppSingleton.APP_PREFIX;
				Prefs.stringSet("currency", "USD");
			}
			else platform = "PLAY_" + AppSingleton.APP_PREFIX;
			
			JSONObject json = (JSONObject)Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/products-list/" + platform + ".json.gz");
			
			// Without a catalog nothing is saved and proTime2 stays unchanged, so okToLoad keeps
			// allowing retries.
			if (json == null) return null;
			
			// extract ads
			try {
				if (json.has("ads")) {
					JSONObject ads = json.getJSONObject("ads");
					
					Prefs.stringSet("adType", ads.getString("adType"));
					Prefs.stringSet("adUnitDay", ads.getString("adUnitDay"));
					Prefs.stringSet("adUnitNight", ads.getString("adUnitNight"));
					Prefs.intSet("adHeight", ads.getInt("adHeight"));
					
					// Each side block is removed once copied to preferences, so it is not written
					// into products.json. Errors here are caught locally, so a bad ads block
					// doesn't stop the rest.
					json.remove("ads");
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// get messages before we remove it from products.json
			
			if (json.has("messages2")) {
				JSONArray messages = json.getJSONArray("messages2");
				if (messages != null) {
					// Stored as JSON text; both message keys are removed only after the list was
					// saved.
					Prefs.stringSet("messages", messages.toString());
					
					if (json.has("messages")) json.remove("messages");
					if (json.has("messages2")) json.remove("messages2");
				}
				else Prefs.stringSet("messages", null);
			}
			
			if (json.has("audio")) {
				JSONArray audio = json.getJSONArray("audio");
				if (audio != null) {
					for (int i=0; i<audio.length(); i++) {
						JSONObject obj = audio.getJSONObject(i);
						JSONArray cats = json.getJSONArray("categories");
						// Audio entries are appended to the categories array, so the price walks
						// below treat each one as a category and read its products array.
						cats.put(obj);
					}
					json.remove("audio");
				}
			}
			
			// get version number before we remove it from products.json
			
			Prefs.boolSet("app_update", false);
			if (json.has("version")) {
				String remoteVersion = json.getString("version");
				
				// compare remote version with installed version
				try {
					PackageManager pm = bfa.getPackageManager();
					PackageInfo info = pm.getPackageInfo(bfa.getPackageName(), PackageManager.GET_META_DATA);
					
					// An installed version name of 1.0 never raises the update flag.
					if (!info.versionName.equalsIgnoreCase("1.0") && newerVersion(info.versionName, remoteVersion)) {
						Prefs.boolSet("app_update", true); // this app needs to be updated in the market
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				
				json.remove("version");
			}
			
			if (json.has("appRetirement")) {
				
				JSONObject ret = json.getJSONObject("appRetirement");
				
				if (ret != null)
					Prefs.stringSet("app_retired", ret.toString());
				else Prefs.stringSet("app_retired", null);
			}
			
			// save products.json to disk if there is none yet
			
			if (bfa != null) {
				File f = bfa.getFilesDir();
				if (f != null) {
					f = new File(f, "products.json");
					// On a first install the catalog is saved and parsed here, before any store
					// query, so parsed products exist during the waits below, which can take many
					// seconds.
					if (!f.exists()) {
						FileWriter fw = new FileWriter(f);
						BufferedWriter bw = new BufferedWriter(fw);
						bw.write(json.toString());
						bw.flush();
						bw.close();
						fw.close();
						
						// parse the newly saved products
						AppSingleton.parseProducts(bfa, true);
					}
				}
			}
			
			// wait for the App Store
			
			if (MainActivity.getMainActivity() != null) {
				// Polls once a second, at most ten times. If the helper never appears the code
				// goes on, and the Play queries below, which check for the helper, are skipped.
				int wait = 10000;
				while (wait > 0 && !isStoreReady()) {
					Log.d("Lanmeria", "Waiting for store...");
					wait -= 1000;
					Thread.sleep(1000);
				}
			}
			
			if (MainActivity.getMainActivity() != null) {
				
				String currency = null;
				
				// walk through products.json to get prices for all products
				
				JSONArray cats = json.getJSONArray("categories");
				for (int i=0; i<cats.length(); i++) {
					JSONObject cat = cats.getJSONObject(i);
					JSONArray products = cat.getJSONArray("products");
					for (int j=0; j<products.length(); j++) {
						JSONObject product = products.getJSONObject(j);
						int identifier = product.getInt("id");
						String skuId = product.getString("appstoreid");
						
						// Skips products with a non-positive id or with an appstoreid that starts
						// with not or equals free.
						if (identifier > 0 && skuId != null && !skuId.startsWith("not") && skuId.compareTo("free") != 0) {
							
							float price = 0;
							
							// Nook prices come from products.json
							
							if (AppSingleton.INAPP_STORE == 2) {
								String p = product.getString("price");
								price = Float.valueOf(p);
							}
							
							// Nook prices arrive as plain numbers: 0.99 is shown as $1.99, and any
							// other value, e.g. 2.99, just gets a prefix and becomes $2.99.
							if (AppSingleton.INAPP_STORE == 2 && price == 0.99f) {
								product.put("price", "$1.99");
							}
							else {
								if (AppSingleton.INAPP_STORE == 2)
									product.put("price", "$" + product.get("price"));
								else {
									// query Google Play prices in batches of more than 10
									
									skus.add(skuId);
									if (product.has("appstoreid2")) 
										skus.add(product.getString("appstoreid2"));
									
									// A product may add two SKUs, so a Play query fires once the
									// list holds 11 or 12 entries. A missing SkuDetails stores a
									// null price, and the first currency code found is saved.
									if (skus.size() > 10 && bfa.getPlayHelper() != null) {
										try {
											Inventory inventory = bfa.getPlayHelper().queryInventory(true, skus);
											for (String sku : skus) {
												SkuDetails details = inventory.getSkuDetails(sku);
												if (currency == null && details != null) {
													currency = details.getPriceCurrencyCode();
													Prefs.stringSet("currency", currency);
												}
												String p = null;
												if (details != null) p = details.getPrice();
												storePrices.put(sku, p);
											}
										} catch(Exception ex) {
											Log.d("Lanmeria", "Error getting prices!");
											ex.printStackTrace();
											// On a query failure, pushing both indexes to their
											// ends stops both loops after this batch; skus is
											// still cleared.
											j = products.length();
											i = cats.length();
										}
										skus.clear();
									}
									
									// request prices from the Amazon App Store in batches of more than 30
									
									if (skus.size() > 30 && AppSingleton.INAPP_STORE == 1) {
										// Amazon answers getProductData asynchronously, so only
										// the count is recorded here for the wait loop below.
										totalSkus += skus.size();
										Set<String> skuSet = new HashSet<String>(skus);
										PurchasingService.getProductData(skuSet);
										skus.clear();
									}
								}
							}
						}
					}
				}
				
				// finish getting prices
				
				if (AppSingleton.INAPP_STORE == 3 && skus.size() > 0 && bfa.getPlayHelper() != null) {
					// Play SKUs left below the batch size are queried here, only for store type 3.
					Inventory inventory = bfa.getPlayHelper().queryInventory(true, skus);
					for (String sku : skus) {
						SkuDetails details = inventory.getSkuDetails(sku);
						if (currency == null && details != null) {
							currency = details.getPriceCurrencyCode();
							Prefs.stringSet("currency", currency);
						}
						String p = null;
						if (details != null) p = details.getPrice();
						storePrices.put(sku, p);
					}
				}
				
				if (AppSingleton.INAPP_STORE == 1) {
					if (skus.size() > 0) {
						totalSkus += skus.size();
						Set<String> skuSet = new HashSet<String>(skus);
						PurchasingService.getProductData(skuSet);
						skus.clear();
					}
					// wait for Amazon to return the product data for each product - this can take a while
					int wait = 10000;
					// Waits up to ten seconds for the replies. If some never arrive the loop times
					// out and those products get no price.
					while (wait > 0 && storePrices.size() != totalSkus) {
						Log.d("Lanmeria", "Waiting for store to get prices...");
						Log.d("Lanmeria", "done: " + storePrices.size() + ", total: " + totalSkus);
						wait -= 1000;
						Thread.sleep(1000);
					}
				}
				
				// walk through the products again to extract the prices
				
				if ((bfa.getPlayHelper() != null && AppSingleton.INAPP_STORE == 3) ||
					AppSingleton.INAPP_STORE == 1) {
					
					// The second walk uses the same filter as the first and copies cached prices
					// into each product. A null price from getPrice removes the key, since
					// JSONObject.put drops a null value.
					cats = json.getJSONArray("categories");
					for (int i=0; i<cats.length(); i++) {
						JSONObject cat = cats.getJSONObject(i);
						JSONArray products = cat.getJSONArray("products");
						for (int j=0; j<products.length(); j++) {
							JSONObject product = products.getJSONObject(j);
							int identifier = product.getInt("id");
							String skuId = product.getString("appstoreid");
							
							if (identifier > 0 && skuId != null && !skuId.startsWith("not") && skuId.compareTo("free") != 0) {
								product.put("price", getPrice(skuId));
								if (product.has("appstoreid2")) {
									String skuId2 = product.getString("appstoreid2");
									product.put("price2", getPrice(skuId2));
								}
							}
						}
					}
				}
			}
			
			// save the products file
			
			if (bfa != null) {
				File f = bfa.getFilesDir();
				if (f != null) {
					f = new File(f, "products.json");
					// The flag is set only when no products.json exists at this point; the file is
					// then overwritten with the priced catalog.
					if (!f.exists()) 
						checkAssociatedVolumes = true;
					FileWriter fw = new FileWriter(f);
					BufferedWriter bw = new BufferedWriter(fw);
					bw.write(json.toString());
					bw.flush();
					bw.close();
					fw.close();

					if (MainActivity.getMainActivity() != null) {
						// The timestamp read by okToLoad is written only when the main activity
						// exists, so a load without it doesn't postpone the next daily refresh.
						Date today = new Date();
						Prefs.longSet("proTime2", today.getTime());
					}
				}
			}
		}
		catch(Exception ex) {
			Log.e("Lanmeria", "Error downloading products.json - " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (bfa != null) {
			bfa.clearProductsTask();

			// Reparses the file saved above, so the priced catalog replaces the one parsed
			// earlier.
			AppSingleton.parseProducts(bfa, true);
			
			if (checkAssociatedVolumes) {
				// For each licensed volume tied to a purchase, also licenses its associated volume
				// when that id is positive.
				for (License license : Licenses.getLicenses()) {
					Volume v = Volumes.get(license.volumeId);
					if (v != null && v.associatedWithPurchase) {
						if(v.associatedVolumeId > 0) {
							int volumeId = v.associatedVolumeId;
							Licenses.addLicenseByVolumeId(volumeId);
						}
					}
				}
			}
		}
		// Cleared before the activity is notified, so a loadProducts call made from productsLoaded
		// is not refused by the flag.
		loading = false;
		if (bfa != null)
			bfa.productsLoaded();
	}

}
