/*
 * Robolectric tests of the in-app purchase screen and the ad-free record behind it.
 * PlayBillingService.setOwnedForTest sets which SKUs billing reports as owned, and the @After call
 * with no arguments resets it so every test starts owning nothing. An AdsDisabledChecker over the
 * application context reads the record that a purchase tap or PurchaseRestorer writes, so each
 * test asserts through it after driving the screen.
 */
package com.dallezo.loadsheddingnotifier;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.billing.IapPurchaseActivity;
import com.dallezo.loadsheddingnotifier.billing.PlayBillingService;
import com.dallezo.loadsheddingnotifier.billing.PurchaseRestorer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import premium.AdsDisabledChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * The SKU behind the second row, "Personal supporter".
     */
    private static final String PERSONAL = "com.dallezo.loadsheddingnotifier.adfree.personal";

    private final AdsDisabledChecker ads = new AdsDisabledChecker(RuntimeEnvironment.getApplication());

    @After
    public void nothingOwned() {
        // Called with no SKUs, so billing reports nothing owned in the next test.
        PlayBillingService.setOwnedForTest();
    }

    private static RecyclerView openPurchases() {
        IapPurchaseActivity activity = Robolectric.buildActivity(IapPurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.lstItems);
        // A fixed measure and layout make the RecyclerView create its row views without a window,
        // and 2000 px is tall enough for all three rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheThreeProductsAndATapEndsAsNotCompletedWithAdsStillOn() {
        RecyclerView list = openPurchases();
        assertEquals(3, list.getChildCount());
        assertEquals("Ad-free version", text(list.getChildAt(0), R.id.txtTitle));
        assertEquals("Personal supporter", text(list.getChildAt(1), R.id.txtTitle));
        assertEquals("Business supporter", text(list.getChildAt(2), R.id.txtTitle));
        // The price row text begins with "R".
        assertTrue(text(list.getChildAt(1), R.id.txtPrice).startsWith("R"));

        // Nothing is owned, so the tap ends in the "Purchase not completed" dialog and every ad
        // check stays false.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Purchase not completed", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(ads.hasPurchased(PERSONAL));
        assertFalse(ads.adsDisabled());
        assertFalse(ads.isDisabled());
        assertFalse(ads.areAdsDisabled());
    }

    @Test
    public void aProductTheStoreReportsPaidIsRecordedShownOwnedAndTurnsAdsOff() {
        PlayBillingService.setOwnedForTest(PERSONAL);
        RecyclerView list = openPurchases();
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With PERSONAL reported owned, no dialog appears and the SKU is recorded.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(ads.hasPurchased(PERSONAL));
        assertTrue(ads.adsDisabled());
        // Laying out again rebinds the rows so the recorded purchase is shown.
        list.layout(0, 0, 480, 2000);
        assertEquals("Owned", text(list.getChildAt(1), R.id.txtPrice));
        assertFalse(text(list.getChildAt(0), R.id.txtPrice).equals("Owned"));
    }

    @Test
    public void restoringPurchasesReplacesTheRecordSoAdsComeBackWhenNothingIsOwned() {
        ads.recordPurchase(PERSONAL);
        assertTrue(ads.adsDisabled());
        Set<String> restored = new HashSet<>();
        // A sentinel entry: an empty set afterwards proves the callback ran and cleared it.
        restored.add("callback not run");
        // as the main screen does on every resume
        new PurchaseRestorer(RuntimeEnvironment.getApplication()).restore(owned -> {
            restored.clear();
            restored.addAll(owned);
            // updatePurchases replaces the record with the owned set, so an empty set takes back
            // the earlier recordPurchase.
            ads.updatePurchases(owned);
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restored.isEmpty());
        assertFalse(ads.adsDisabled());

        // a SKU that is not one of the ad-free products does not turn ads off
        ads.recordPurchase("com.dallezo.loadsheddingnotifier.something_else");
        // Recording an unknown SKU leaves ads on.
        assertFalse(ads.adsDisabled());
    }
}
