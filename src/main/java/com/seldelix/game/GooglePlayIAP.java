/*
 * Connects the game's purchase requests to Google Play in-app billing through IabHelper.
 * setupIAPOnCreate must run first. It stores the activity and this instance in statics, builds the
 * helper, and caches every existing purchase as a JSON string once setup succeeds. sendBuy maps a
 * product type to a SKU and request code and launches the purchase flow. onActivityResult hands
 * the result back to the helper, which calls the purchase listener. That listener reports a
 * product index to GameLib.Buy and, for gold packs, starts an inventory query whose listener
 * consumes the pack named by skuConsume.
 */
package com.seldelix.game;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.seldelix.game.iap.util.IabHelper;
import com.seldelix.game.iap.util.IabResult;
import com.seldelix.game.iap.util.Inventory;
import com.seldelix.game.iap.util.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAP implements NativeCalls {
	/**
	 * Set in setupIAPOnCreate; the listeners use it to post work to the UI thread and as the
	 * context for purchase flows.
	 */
	static GameActivity gameActivity;
    public static GooglePlayIAP googlePlayIAP;
    static final String TAG = "TheWarsII";
    static final Boolean DebugEnabled = false;
    private IabHelper mHelper;
    /**
     * Each product has its own request code, which is passed to launchPurchaseFlow and comes back
     * through onActivityResult.
     */
    static final int RC_REQUEST_FULL = 10000, RC_REQUEST_GOLD1 = 10001, RC_REQUEST_GOLD2 = 10002, RC_REQUEST_GOLD3 = 10003;
    static final String  SKU_FULL = "com.seldelix.thewarsiiintro.unlock", SKU_GOLD1 = "com.seldelix.thewarsiiintro.gold50000", SKU_GOLD2 = "com.seldelix.thewarsiiintro.gold150000", SKU_GOLD3 = "com.seldelix.thewarsiiintro.gold500000";
	/**
	 * SKU_buy holds the SKU of the flow in progress, so the failure path can still name it when no
	 * Purchase arrives. skuConsume names the pack the inventory listener consumes and is cleared
	 * after every query.
	 */
	String  SKU_buy = null, skuConsume = null;
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // When purchase is null, SKU stays empty, so none of the SKU branches below can match.
            String SKU = "";
            if (purchase != null) {
	    		SKU = purchase.getSku();
	    		Log.i(TAG, SKU);
			}
            if (result.isFailure()) {
                // Handle error
				Log.i(TAG, "Buy Error");
				Log.i(TAG, "Error purchasing: " + result + ", responce = " + result.getResponse());
				
				// Response 7: consume the item that was being bought
				if (result.getResponse() == 7) {
					Log.i(TAG, "Buy Error consumeItem");
					// The SKU is taken from SKU_buy because on failure the purchase may be null
					// and SKU empty.
					skuConsume = SKU_buy;
					gameActivity.runOnUiThread(new Runnable() {
						public void run() {
							consumeItem();
						}
					});
				}
				
				// The game is told about the failure even when a consume has just been queued.
				GameLib.Buy(-1);
				
                return;
            } else if (SKU.equals(SKU_GOLD1)) {
				skuConsume = SKU_GOLD1;
				
				Log.i(TAG, "Buy SKU_GOLD1 Complite");
				// consumeItem only queries the inventory; the consume itself happens later in
				// mReceivedInventoryListener.
				gameActivity.runOnUiThread(new Runnable() {
					public void run() {
						consumeItem();
					}
				});
				
				// Gold packs report 1 to 3, matching the product types in sendBuy.
				GameLib.Buy(1);
            } else if (SKU.equals(SKU_GOLD2)) {
				skuConsume = SKU_GOLD2;
				
				Log.i(TAG, "Buy SKU_GOLD2 Complite");
				gameActivity.runOnUiThread(new Runnable() {
					public void run() {
						consumeItem();
					}
				});
				
				GameLib.Buy(2);
            } else if (SKU.equals(SKU_GOLD3)) {
				skuConsume = SKU_GOLD3;
				
				Log.i(TAG, "Buy SKU_GOLD3 Complite");
				gameActivity.runOnUiThread(new Runnable() {
					public void run() {
						consumeItem();
					}
				});
				
				GameLib.Buy(3);
            } else if (SKU.equals(SKU_FULL)) {
				Log.i(TAG, "Buy SKU_FULL Complite");
				
				// The unlock is never consumed, so it stays in the purchase list that restore
				// reads.
				GameLib.Buy(0);
            }
        }
    };
	
	// Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) 
            	Log.i(TAG, "clickButton.setEnabled(true);");
        }
    };
	
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.i(TAG,"End consumeItem");
			if (result.isFailure()) {
				// Handle failure
				Log.i(TAG,"Error consumeItem");
				Log.i(TAG,"Error consumeItem: " + result + ", responce = " + result.getResponse() + "skuConsume:" + skuConsume);
		    } else {
			    Log.i(TAG,"Ok consumeItem");
			    Log.i(TAG,"consumeItem " + skuConsume);
			    if (skuConsume.equals(SKU_GOLD1)) {
					Log.i(TAG,"consumeItem SKU_GOLD1");
					try {
						// The Purchase to consume comes from the inventory just queried. If the
						// call throws, flagEndAsync clears the helper's in-progress flag so that
						// later async calls can still start.
						mHelper.consumeAsync(inventory.getPurchase(SKU_GOLD1), mConsumeFinishedListener);
					} catch (Exception e) {
						Log.i(TAG,"!!!!-1 consumeItem begin");
						mHelper.flagEndAsync();
						Log.i(TAG,"!!!!-1 consumeItem end");
					}
			    } else if (skuConsume.equals(SKU_GOLD2)) {
					Log.i(TAG,"consumeItem SKU_GOLD2");
					try {
						mHelper.consumeAsync(inventory.getPurchase(SKU_GOLD2), mConsumeFinishedListener);
					} catch (Exception e) {
						Log.i(TAG,"!!!!-2 consumeItem begin");
						mHelper.flagEndAsync();
						Log.i(TAG,"!!!!-2 consumeItem end");
					}
				} else if (skuConsume.equals(SKU_GOLD3)) {
					Log.i(TAG,"consumeItem SKU_GOLD3");
					try {
						mHelper.consumeAsync(inventory.getPurchase(SKU_GOLD3), mConsumeFinishedListener);
					} catch (Exception e) {
						Log.i(TAG,"!!!!-3 consumeItem begin");
						mHelper.flagEndAsync();
						Log.i(TAG,"!!!!-3 consumeItem end");
					}
				}
			}
            // Reset after each query, whether it succeeded or failed.
            skuConsume = null;
		}
  	};
	private String arrayString;
	public void setupIAPOnCreate (final GameActivity ga) {
		gameActivity = ga;
        googlePlayIAP = this;
        
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArEW2NgfX/4VIqRanxypbRnhrMLqaoGmGvDP9MwUVasQ/K1Etl2iQOoX5mvuXjO/Nton8xbF63NkzcGneduyZaq72ptvupeKT08GMEnK0pY3jZOQJjQzMXgYL8JZTTvLAvEsmhclCbFcXNyhZ8TdSXcEps0aG4AsLaoiHvbysaddvVF6h+IirQOV5KZx1ZXCgk3xLtsbq5uSA27CvLqK3YZ9YJTTl44Aj+cuVem5o7Cd3sz0oeNp2a3+/rhubMFVobaCWb25Oy5bPth1BQ7bhESuBINWexAJGXjsEeuchnbBd/JiLXrw08Xu3Corc54hIg0m7AOugpkCNtSc5TEDazwIDAQAB";
        mHelper = new IabHelper(ga, base64EncodedPublicKey);
        mHelper.enableDebugLogging(DebugEnabled);
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
            	// Cleared first and left null when setup fails, so restore then does nothing.
            	arrayString = null;
        	    if (!result.isSuccess()) {
        	        Log.d(TAG, "In-app Billing setup failed: " + result);
	            } else {
    	            Log.d(TAG, "In-app Billing is set up OK");
    	            try {
					    arrayString = mHelper.getAllPurchases().toString();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	    			Log.d("Purchases: " , "" + arrayString);        	            
            	}
    	    }
        });
	}
	
	void restore() {
	    try {
        	// Skips a missing list and an empty JSON array.
        	if (arrayString != null && !arrayString.equals("[]")) {
	        	JSONArray jArray = new JSONArray(arrayString);
				for (int i = 0; i < jArray.length(); ++i) {
					JSONObject o = jArray.getJSONObject(i);
					String product_id = o.getString("productId");
					Log.e("To be restored:", " PRODUCT ID's "+ product_id);
					// Only the unlock is re-granted; gold packs are skipped. For example,
					// [{"productId": SKU_FULL}] leads to one call to GameLib.Buy(0).
					if (product_id.equals(SKU_FULL)) {
					    GameLib.Buy(0);
					}
				}
           	}
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
	}
	
		
    protected void onResume() {
    }
    
    public boolean onActivityResult(int requestCode, int resultCode,
            Intent data) 
    {
    	// Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public void sendBuy(int productType) {
    	int RC_REQUEST = 0;
    	String SKU = null;
    	SKU_buy = null;
    	String payload = "token";
    	
    	switch (productType) {
			case 0:
				RC_REQUEST = RC_REQUEST_FULL;
				SKU = SKU_FULL;
				break;
			case 1:
				RC_REQUEST = RC_REQUEST_GOLD1;
				SKU = SKU_GOLD1;
				break;
			case 2:
				RC_REQUEST = RC_REQUEST_GOLD2;
				SKU = SKU_GOLD2;
				break;
			case 3:
				RC_REQUEST = RC_REQUEST_GOLD3;
				SKU = SKU_GOLD3;
				break;
		// An unknown type returns here, leaving SKU_buy null and launching nothing.
		default:
			return;
    	}
    	if (mHelper != null) 
			try {
			    // Set before launching so that a failed flow can still be consumed by SKU.
			    SKU_buy = SKU;
				mHelper.launchPurchaseFlow(gameActivity, SKU, RC_REQUEST, mPurchaseFinishedListener, payload);
        	} catch (IllegalStateException e) {
                // The toast is posted to the UI thread. flagEndAsync resets the helper so a retry
                // can launch.
                gameActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(gameActivity.getBaseContext(),"Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
					}
                });
				mHelper.flagEndAsync();
            }
	}

	@Override
    public void showAD(int typeAD) {
	}

    @Override
	public void restorePurchase(int mode) {
	   	// The mode argument is ignored; restoring always reads the list cached at setup.
	   	restore();
	}
	
	/**
	 * Callers set skuConsume first, because the inventory listener reads it to pick the pack to
	 * consume.
	 */
	public void consumeItem() {
		Log.i(TAG,"Run consumeItem");
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}
}
