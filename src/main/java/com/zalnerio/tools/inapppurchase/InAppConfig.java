package com.zalnerio.tools.inapppurchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.zalnerio.tools.market.AdsConfig;

import java.util.List;

/**
 * Estado de la compra in-app de la versión completa.
 * La compra se consume al hacerse, así que el estado sólo vive en las preferencias.
 */
public class InAppConfig {

	// La compra in-app sólo se ofrece si AdsConfig la activa
	public static boolean inapppurchaseActive = AdsConfig.GoogleInAppBilling;
	/**
	 * When true, purchases use Google's static test product instead of the real SKU.
	 */
	public static boolean debug = false;

	private static final String SKU_XSCANPET = "xscanpet_full";
	// Producto de prueba estático de Google Play, para depurar
	private static final String SKU_DEBUG = "android.test.purchased";

	private static final String KEY_FULL_PURCHASED = "inapp_full_purchased";

	public static String getSKU_XSCANPET() {
		if (debug)
			return SKU_DEBUG;
		return SKU_XSCANPET;
	}

	public static boolean getFullPurchasedApp(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// False until setFullPurchasedApp(true) has been stored on this device.
		return settings.getBoolean(KEY_FULL_PURCHASED, false);
	}

	public static void setFullPurchasedApp(Context context, boolean full) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the value is stored before this returns.
		settings.edit().putBoolean(KEY_FULL_PURCHASED, full).commit();
	}

	/**
	 * Consume todas las compras in-app de la cuenta, para poder volver a comprar (depuración).
	 */
	public static void consumeAllItems(final BillingClient billingClient) {
		if (billingClient == null)
			return;
		// Returns at once. Query and consumption happen in callbacks, and their results are
		// ignored.
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				// A failed query or null list consumes nothing.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
					return;
				// Every in-app purchase returned is consumed, whatever its SKU.
				for (Purchase p : purchases) {
					ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
					billingClient.consumeAsync(params, new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult result, String token) {
						}
					});
				}
			}
		});
	}
}
