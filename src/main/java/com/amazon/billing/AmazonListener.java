/*
 * Receives the Amazon in-app purchasing callbacks and passes their results to the activity given
 * at construction. A successful user data response asks for purchase updates since the last sync.
 * Those updates pass each entitled SKU to updateMissing and navigate the main activity if the
 * current reference has just become licensed. Product data responses fill a SKU-to-price map and,
 * unless a products task is running, push each price under a number parsed from the SKU. Purchase
 * responses add the bought SKU, or on ALREADY_PURCHASED request the full purchase history and add
 * all purchases.
 */
package com.amazon.billing;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.lanmeria.bible.main.BaseFragmentActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.Licenses;

import java.util.HashMap;
import java.util.Map;

public class AmazonListener implements PurchasingListener {

	private BaseFragmentActivity bfa;
	
	public AmazonListener(BaseFragmentActivity activity) {
		bfa = activity;
	}
	
    @Override
	public void onProductDataResponse(final ProductDataResponse response) {
    	if (response != null && response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
    		Map<String, Product> products = response.getProductData();
    		
    		/* iterate through all of the products and update the price using the sku. */
    		HashMap<String,String> prices = new HashMap<String,String>();
    		boolean products_task = bfa.isProductsTask();
    		for (String key : products.keySet()) {
    			Product product = products.get(key);    			
    			try {
	    			String price = product.getPrice();
	    			String sku = product.getSku();
	    			prices.put(sku, product.getPrice());
	    			if (!products_task) {
		    			// With more than four dot-separated parts, the second-to-last part is the
		    			// number and the SKU is passed too, e.g. "a.b.c.d.7.x" gives 7. Otherwise
		    			// the last part is used, e.g. "a.b.c.12" gives 12.
		    			String tmp[] = sku.split("\\.");
		    			if(tmp.length > 4)
		    				bfa.updatePrice(Integer.parseInt(tmp[tmp.length-2]), price, sku);
		    			else
		    				bfa.updatePrice(Integer.parseInt(tmp[tmp.length-1]), price);
	    			}
    			}
    			catch (Exception ex) {
    				// A non-numeric SKU part throws here and skips only this product's updatePrice
    				// call, since its price is already in the map.
    				ex.printStackTrace();
    			}
    		}
    		
    		/* set the price list in the BaseFragmentActivity so that we can pull the prices from there. */
    		bfa.setFirePrices(prices);
    	}
    	else {
    		/* getting prices failed. */
    		if (response != null)
    			Log.d("Lanmeria", "Error getting prices - " + response.toString());
    		else
    			Log.d("Lanmeria", "Error getting prices - no response!");
    	}
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
    	if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
    		final Receipt receipt = response.getReceipt();
	        // Consumable and entitled purchases are handled the same way; any other product type
	        // is ignored.
	        switch (receipt.getProductType()) {
	        case CONSUMABLE:
		    	bfa.addInAppVolume(receipt.getSku());
	            break;
	        case ENTITLED:
	        	bfa.addInAppVolume(receipt.getSku());
	            break;
	        }
    	}
    	else if(response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
    		// Passing true asks for the complete purchase history. addAllPurchases runs right
    		// away, before that response arrives.
    		PurchasingService.getPurchaseUpdates(true);
    		bfa.addAllPurchases();
    	}
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
    	if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
    		// Captured before the receipts are applied so that a change in licensing can be
    		// detected afterwards.
    		boolean wasLicensed = Licenses.isCurrentReferenceLicensed();
    		for (final Receipt receipt : response.getReceipts()) {
	            switch (receipt.getProductType()) {
	            case ENTITLED:
	            	bfa.updateMissing(receipt.getSku(), receipt.getPurchaseDate());
	                    break;
	            default:
	                    break;
	            }
    		}

    		/* if the reference was not licensed, but now it is, we should navigate to it. */
    		if (!wasLicensed && Licenses.isCurrentReferenceLicensed()) {
    			// Only the change from unlicensed to licensed navigates, so later updates that
    			// find it already licensed do nothing.
    			MainActivity.getMainActivity().navigateTo(null);
    		}
    	}
    }

	@Override
	public void onUserDataResponse(final UserDataResponse response) {
    	if (response != null && response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
    		PurchasingService.getPurchaseUpdates(false);
    	}
	}
}
