/*
 * Robolectric tests that drive GameActivity and check what the game library receives, as recorded
 * in ShadowGameLib's static calls list. They also check the static callback objects, the in-memory
 * PlayBillingService and the shared Chartboost object. A billing test must register
 * PlayBillingService before start(), so that setup can bind it. waitFor lets the helper's worker
 * threads finish and runs what they post. Static state such as GameActivity.gameView,
 * GameRenderer.loading and the shared Chartboost carries across activities, so some tests clear
 * calls after start() and check only later entries.
 */
package com.seldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.PlayBillingService;
import com.chartboost.sdk.Chartboost;
import com.seldelix.game.iap.util.IabHelper;
import com.seldelix.game.iap.util.IabResult;
import com.seldelix.game.iap.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * This list is shared statically with ShadowGameLib. Clearing it before each test keeps
     * earlier entries out of the equality checks.
     */
    private final List<String> calls = ShadowGameLib.calls;

    @Before
    public void forgetCalls() {
        calls.clear();
    }

    private static ActivityController<GameActivity> start() {
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /**
     * Call this before start(). Without it the bind intent resolves to nothing, setup fails, and
     * sendBuy only shows the retry toast, as the no-service test checks.
     */
    private static PlayBillingService installPlay() {
        return PlayBillingService.register(RuntimeEnvironment.getApplication());
    }

    /** Waits for the billing helper's worker threads and runs what they post to the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, sleeping 10 ms each round, about 5 s in all. Each round idles the
        // main looper so that posted listener calls run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> buys() {
        return calls.stream().filter(call -> call.startsWith("Buy")).collect(Collectors.toList());
    }

    @Test
    public void startHandsTheGameBothCallbackObjectsThenResumes() {
        start();
        assertEquals(List.of("InitCall GooglePlayIAP ChartboostSDK", "Resume"), calls);
        assertSame(GooglePlayIAP.googlePlayIAP, ShadowGameLib.bill);
        assertSame(ChartboostSDK.chartboostSDK, ShadowGameLib.ads);
    }

    @Test
    public void newSurfaceLoadsTheImageSetsThenRunsTheGame() throws InterruptedException {
        String files = start().get().getFilesDir().getAbsolutePath();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getStaticField(GameView.class, "gameRenderer");
        calls.clear();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        for (int frame = 0; GameView.GameRenderer.loading != 20; frame++) {
            // Each frame before loading reaches 20 must render the default screen. The 1000-frame
            // cap makes the test fail instead of looping forever.
            assertTrue(frame < 1000);
            renderer.onDrawFrame(null);
            if (GameView.GameRenderer.loading != 20)
                assertTrue(calls.get(calls.size() - 1).startsWith("RenderDefault "));
            Thread.sleep(2);
        }
        renderer.onDrawFrame(null);
        // The first frame after loading reaches 20 updates and then renders, as the last two
        // calls.
        assertTrue(calls.get(calls.size() - 2).startsWith("Update "));
        assertTrue(calls.get(calls.size() - 1).startsWith("Render "));
        // Expected order: one Init with the size and the files directory, then Textures false 1 to
        // 5, then Textures true 1 to 5. Other calls are filtered out.
        List<String> loading = new ArrayList<>(List.of("Init 480 800 " + files));
        for (int i = 1; i <= 5; i++)
            loading.add("Textures false " + i);
        for (int i = 1; i <= 5; i++)
            loading.add("Textures true " + i);
        assertEquals(loading, calls.stream().filter(call -> call.startsWith("Init") || call.startsWith("Textures"))
                .collect(Collectors.toList()));

        // A size change alone keeps loading at 20 and does not init again. A new surface followed
        // by a size change inits again and resets loading to 0.
        renderer.onSurfaceChanged(null, 800, 480);
        assertEquals(20, GameView.GameRenderer.loading);
        assertFalse(calls.contains("Init 800 480 " + files));
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        assertTrue(calls.contains("Init 800 480 " + files));
        assertEquals(0, GameView.GameRenderer.loading);
    }

    @Test
    public void touchesReachTheGameAndOtherActionsAreNotHandled() {
        start();
        calls.clear();
        // DOWN, UP, MOVE and CANCEL are 0 to 3, and the game gets them as 1 to 4, each with x 10,
        // y 20 and time 5.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL};
        for (int action : actions)
            assertTrue(GameActivity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 5, action, 10, 20, 0)));
        assertEquals(List.of("Touch 1 10.0 20.0 5.0", "Touch 2 10.0 20.0 5.0", "Touch 3 10.0 20.0 5.0", "Touch 4 10.0 20.0 5.0"), calls);
        // ACTION_POINTER_DOWN is 5 with pointer index 1 shifted by 8, giving 0x105. The view does
        // not handle it, so dispatch returns false.
        int secondFingerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertFalse(GameActivity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 5, secondFingerDown, 10, 20, 0)));
    }

    @Test
    public void backGoesToTheGameAndIsConsumed() {
        GameActivity activity = start().get();
        calls.clear();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Only back is taken. Key A returns false and records nothing, and the activity keeps
        // running after back.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(List.of("Back"), calls);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheGameTheGLThreadAndChartboost() {
        ActivityController<GameActivity> controller = start();
        // isStarted follows onStart and onStop, and the GLSurfaceView shadow's paused flag follows
        // pause and resume.
        assertTrue(Chartboost.sharedChartboost().isStarted());
        calls.clear();
        controller.pause();
        assertTrue(ShadowGLSurfaceViewPause.paused);
        controller.resume();
        assertFalse(ShadowGLSurfaceViewPause.paused);
        controller.pause().stop();
        assertFalse(Chartboost.sharedChartboost().isStarted());
        controller.destroy();
        // Stop adds no call, and destroy reaches the game after the second pause.
        assertEquals(List.of("Pause", "Resume", "Pause", "Destroy"), calls);
    }

    @Test
    public void sendBuyStartsThePurchaseScreenOrAsksToRetry() {
        installPlay();
        ShadowActivity activity = shadowOf(start().get());
        // Type 9 opens no screen, while type 1 opens one carrying GOLD1's request code and sku.
        // Type 2, asked while that screen still waits, shows the retry toast instead of a second
        // screen.
        ShadowGameLib.bill.sendBuy(9);
        assertNull(activity.getNextStartedActivityForResult());
        ShadowGameLib.bill.sendBuy(1);
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(GooglePlayIAP.RC_REQUEST_GOLD1, screen.requestCode);
        assertEquals(GooglePlayIAP.SKU_GOLD1, screen.intent.getStringExtra("sku"));
        ShadowGameLib.bill.sendBuy(2);
        assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void withoutBillingServiceSendBuyAsksToRetry() {
        // No PlayBillingService is registered here, so setup never completes and a buy gets the
        // retry toast.
        ShadowActivity activity = shadowOf(start().get());
        ShadowGameLib.bill.sendBuy(1);
        assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void failedPurchasesGiveTheGameMinusOne() throws InterruptedException {
        PlayBillingService play = installPlay();
        ShadowActivity activity = shadowOf(start().get());
        ShadowGameLib.bill.sendBuy(1);
        Intent screen = activity.getNextStartedActivityForResult().intent;
        // A result under an unknown request code, 42, is not taken.
        assertFalse(GameActivity.gameView.handleActivityResult(42, Activity.RESULT_OK, null));
        activity.receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Buy -1"), buys());

        ShadowGameLib.bill.sendBuy(2);
        screen = activity.getNextStartedActivityForResult().intent;
        // Well-formed purchase data whose signature does not verify against the app key, so the
        // game again gets -1.
        Intent forged = new Intent()
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"productId\":\"" + GooglePlayIAP.SKU_GOLD2 + "\",\"purchaseToken\":\"t\"}")
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "c2lnbmF0dXJl");
        activity.receiveResult(screen, Activity.RESULT_OK, forged);
        assertEquals(List.of("Buy -1", "Buy -1"), buys());

        // GOLD3 is already owned, so getBuyIntent answers 7 and the game gets -1 at once, with no
        // screen. The test then waits until the owned GOLD3 has been consumed through the service.
        play.own(GooglePlayIAP.SKU_GOLD3);
        ShadowGameLib.bill.sendBuy(3);
        assertEquals(List.of("Buy -1", "Buy -1", "Buy -1"), buys());
        waitFor(() -> !play.owns(GooglePlayIAP.SKU_GOLD3));
    }

    @Test
    public void verifiedPurchasesGiveTheGameItsItem() throws Exception {
        PlayBillingService play = installPlay();
        start();
        GooglePlayIAP iap = (GooglePlayIAP) ShadowGameLib.bill;
        IabResult ok = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Purchase successful");
        play.own(GooglePlayIAP.SKU_GOLD2);
        // Calls GooglePlayIAP's listener directly with a success result, skipping the screen and
        // the signature check. GOLD2 reports 2 and is then consumed on a worker thread, while the
        // full unlock reports 0 and stays owned.
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase(play.purchaseData(GooglePlayIAP.SKU_GOLD2)));
        assertEquals(List.of("Buy 2"), buys());
        waitFor(() -> !play.owns(GooglePlayIAP.SKU_GOLD2));

        play.own(GooglePlayIAP.SKU_FULL);
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase(play.purchaseData(GooglePlayIAP.SKU_FULL)));
        assertEquals(List.of("Buy 2", "Buy 0"), buys());
        assertTrue(play.owns(GooglePlayIAP.SKU_FULL));
    }

    @Test
    public void restoreGivesTheFullUnlockOnlyWhenOwned() {
        PlayBillingService play = installPlay();
        start();
        // With nothing owned, restore reports nothing. After own(SKU_FULL) and a second start(),
        // restore reports 0.
        ShadowGameLib.bill.restorePurchase(0);
        assertEquals(List.of(), buys());

        play.own(GooglePlayIAP.SKU_FULL);
        start();
        ShadowGameLib.bill.restorePurchase(0);
        assertEquals(List.of("Buy 0"), buys());
    }

    @Test
    public void adShowsAndClosesThroughTheGameCallbacks() {
        ActivityController<GameActivity> controller = start();
        calls.clear();
        // With a Chartboost session, the ad shows at once. Closing it gives two chartboostClose
        // calls, one each from the close and dismiss callbacks, and Default ends up cached again.
        ShadowGameLib.ads.showAD(0);
        assertEquals(List.of("chartboostBegin"), calls);
        Chartboost.sharedChartboost().closeInterstitial();
        assertEquals(List.of("chartboostBegin", "chartboostClose", "chartboostClose"), calls);
        assertTrue(Chartboost.sharedChartboost().isCached("Default"));

        // After destroy the session is over, so showAD fails to load and the game hears only a
        // close.
        controller.pause().stop().destroy();
        calls.clear();
        ShadowGameLib.ads.showAD(0);
        assertEquals(List.of("chartboostClose"), calls);
    }
}
