/*
 * Stand-in for Google Play's in-app billing service (version 3), in memory, for the tests and the
 * start. It answers unpaid: nothing is owned until a caller's own own(sku). register() makes
 * Robolectric find and bind it the way an installed Play Store is found. The purchase screen is
 * Play's own: its buy intent goes nowhere, and a run or test hands back the screen's result.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, String> owned = new LinkedHashMap<>(); // sku -> purchase token
    private int purchases = 0;

    private PlayBillingService(Context context) {
        this.context = context;
    }

    public static PlayBillingService register(Application application) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
        ResolveInfo found = new ResolveInfo();
        found.serviceInfo = new ServiceInfo();
        found.serviceInfo.packageName = PACKAGE;
        found.serviceInfo.name = PlayBillingService.class.getName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, found);
        PlayBillingService service = new PlayBillingService(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE, found.serviceInfo.name), service);
        return service;
    }

    /** The user now owns sku, as after a completed purchase. */
    public synchronized void own(String sku) {
        owned.put(sku, "token-" + (++purchases));
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    /** The purchase data that Play reports for an owned sku. */
    public synchronized String purchaseData(String sku) {
        try {
            return new JSONObject().put("productId", sku).put("purchaseToken", owned.get(sku)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        Intent screen = new Intent(PURCHASE).setPackage(PACKAGE).putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (String sku : owned.keySet())
            data.add(purchaseData(sku));
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().remove(purchaseToken) ? 0 : 8;
    }
}
