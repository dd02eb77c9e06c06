package com.seldelix.game.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it in JSON.
 */
public class Purchase {
	private final String mSku;
	private final String mToken;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
