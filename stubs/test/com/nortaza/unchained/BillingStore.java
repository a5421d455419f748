// Stand-in for the device's billing store: answers unpaid. Products come only from its caller's addproduct calls and owned items only from a test's own own() calls; the buy intent takes no payment.
package com.nortaza.unchained;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BillingStore extends IInAppBillingService.Stub {
	private final Context context;
	private final LinkedHashMap<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private final LinkedHashMap<String, String> owned = new LinkedHashMap<String, String>();

	public BillingStore(Context context){
		this.context = context;
	}

	public void addproduct(String sku, String price, long micros, String currency) throws Exception {
		products.put(sku, new JSONObject().put("productId", sku).put("price", price).put("price_amount_micros", Long.toString(micros)).put("price_currency_code", currency));
	}

	public void own(String sku){
		owned.put(sku, "token-" + sku);
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle){
		ArrayList<String> list = new ArrayList<String>();
		// The type is ignored, so subscriptions and in-app products answer alike.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")){
			if (products.containsKey(sku)){
				list.add(products.get(sku).toString());
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", list);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload){
		Bundle b = new Bundle();
		if (owned.containsKey(sku)){
			b.putInt("RESPONSE_CODE", 7);
			return b;
		}
		Intent i = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken){
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (String sku : owned.keySet()){
			items.add(sku);
			data.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + owned.get(sku) + "\"}");
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		// No INAPP_DATA_SIGNATURE_LIST is put, though the real service returns one alongside the
		// data.
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken){
		// Returns 0 even when no owned item has the token; the real service reports an error.
		owned.values().remove(purchaseToken);
		return 0;
	}
}
