/*
 * Robolectric tests that drive the whole app through AppTestBase's helpers and check the intents,
 * dialogs, toasts, preferences and log lines it produces. They cover sharing and rating, the
 * store-link launch, the rating prompt after repeated starts, the remove-ads purchase, permission
 * denials and the playback notification.
 */
package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.activities.PlayingActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AppActionsTest extends AppTestBase {
    /**
     * The store page that the rate item, the rating dialog and the open_store launch extra must
     * all open.
     */
    private static final String STORE_PAGE = "market://details?id=com.belsania.audiobible";

    /**
     * Unwraps a share chooser, asserting that the outer intent is ACTION_CHOOSER wrapping an
     * ACTION_SEND, and returns the inner intent so callers can check its text.
     */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    @Test
    public void shareAndRateSendTheirIntentsAndTheLaunchActionOpensTheStore() {
        MainActivity main = startApp();
        drawer(main, R.id.nav_share);
        assertTrue(shared(shadowOf(main).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.belsania.audiobible"));
        drawer(main, R.id.nav_rate);
        assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());

        // As the expected text shows, book 7 is Ruth here, and row 1 is its second chapter, hence
        // Ruth 2 in the shared text.
        PlayingActivity playing = openBook(main, 7);
        row(playing.findViewById(R.id.listViewChapters), 1).findViewById(R.id.buttonShare).performClick();
        assertTrue(shared(shadowOf(playing).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT)
                .contains("I'm listening Ruth 2 of English Standard Version bible"));

        // A launch intent carrying action=open_store must make MainActivity start an ACTION_VIEW
        // of the store page straight away.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("action", "open_store");
        MainActivity fromStoreLink = startApp(launch);
        Intent store = shadowOf(fromStoreLink).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());
    }

    @Test
    public void afterEnoughStartsTheRatingDialogOpensTheStore() {
        MainActivity main = null;
        // The first four starts show no prompt; the fifth opens it, and its positive button leads
        // to the store.
        for (int i = 0; i < 4; i++) {
            main = startApp();
        }
        assertEquals(null, ShadowDialog.getLatestDialog());
        main = startApp();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
        // Without the reset, getLatestDialog would still return the fifth start's dialog and hide
        // whether the sixth start prompts again.
        ShadowDialog.reset();
        startApp();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private static boolean removeAdsOffered(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_remove_ad).isVisible();
    }

    /**
     * Counts the onAdFailedToLoad lines under tag TAG across the whole test, one per ad load
     * tried.
     */
    private static int adLoadsTried() {
        return (int) ShadowLog.getLogsForTag("TAG").stream().filter(log -> log.msg.startsWith("onAdFailedToLoad")).count();
    }

    @Test
    public void adsShowUntilRemoveAdsIsBoughtAndTheStoreAnswersUnpaid() {
        MainActivity main = startApp();
        // Under test the ad load fails, and that failure's log line is what adLoadsTried counts.
        assertEquals(1, adLoadsTried());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(log -> log.msg.equals("Fetch Failed")));

        // the store's purchase flow ends without a purchase
        drawer(main, R.id.nav_remove_ad);
        assertTrue(removeAdsOffered(main));
        assertFalse(app.getSharedPreferences("AB_PREFERENCES", 0).getBoolean("HAS_REMOVE_ADS", false));

        // Simulates the store completing a remove_ad purchase; idle lets its callbacks run before
        // the preference and the menu are checked.
        BillingClient.purchaseForTest("remove_ad");
        idle();
        assertTrue(app.getSharedPreferences("AB_PREFERENCES", 0).getBoolean("HAS_REMOVE_ADS", false));
        assertFalse(removeAdsOffered(main));

        MainActivity next = startApp();
        // Still 1: the count spans the whole test, so the second start tried no ad load at all
        // once the purchase was stored.
        assertEquals(1, adLoadsTried());
        assertFalse(removeAdsOffered(next));
        assertEquals(View.GONE, openBook(next, 0).findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void deniedPermissionsShowTheirHelp() {
        // With phone state granted, only the storage request remains, made with code 113, and
        // denying it shows the storage help toast. The second half swaps the two and expects code
        // 114 and the phone help.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = startApp();
        assertEquals(113, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(113, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.storage_permission_help), ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = startApp();
        assertEquals(114, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(114, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.phone_permission_help), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNotificationOpensThePlayingScreen() throws Exception {
        PlayingActivity playing = openBook(startApp(), 7);
        tapChapter(playing, 2);

        Notification notification = shadowOf(abService).getLastForegroundNotification();
        // Sending the content intent starts an activity that is fed back into startApp;
        // MainActivity must then pass on to PlayingActivity at the chapter that was playing.
        notification.contentIntent.send();
        MainActivity main = startApp(shadowOf(app).getNextStartedActivity());
        PlayingActivity shown = follow(main, PlayingActivity.class);
        assertEquals("Ruth 2", text(shown, R.id.textChapter));
        ListView chapters = shown.findViewById(R.id.listViewChapters);
        // The reopened screen lists Ruth's four chapters.
        assertEquals(4, chapters.getAdapter().getCount());
    }
}
