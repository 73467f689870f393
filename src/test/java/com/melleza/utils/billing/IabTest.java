/*
 * Checks the in-app purchase screen against TestPurchases, a purchase list the billing client
 * reads in tests. Each test starts with no purchases and ads on. With nothing owned, every plan
 * card shows a loading toast and a billing error dialog appears. A pass bought an hour ago must
 * make the app ad-free, save isAdFree and be acknowledged. A no_ad_1 purchase from four hours ago
 * must be consumed and leave ads on, and the lifetime pass must stay in force long after any timed
 * pass.
 */
package com.melleza.utils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.TestPurchases;
import com.melleza.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ads.AdEligibility;
import prefs.DefaultPreferences;

@RunWith(RobolectricTestRunner.class)
public class IabTest {
    /**
     * One hour in milliseconds; purchase times are set as now minus multiples of it.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() {
        // Purchases and the ad-free flag are static, so both are reset to keep one test's state
        // from reaching the next.
        TestPurchases.clear();
        AdEligibility.setAdFree(false);
    }

    private SharedPreferences prefs() {
        return DefaultPreferences.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listsThePlansAndStaysUnpaid() {
        Iab iab = Robolectric.buildActivity(Iab.class).setup().get();
        for (int card : new int[]{R.id.noAdOne, R.id.card_lifetime, R.id.card_year, R.id.card_6month, R.id.card_1month, R.id.card_trial}) {
            iab.findViewById(card).performClick();
            assertEquals("Loading. Wait..", ShadowToast.getTextOfLatestToast());
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Play Store Billing Error", dialog.getTitleView().getText().toString());
        // A default of true means this passes only if isAdFree was written as false, not merely
        // left unset.
        assertFalse(prefs().getBoolean("isAdFree", true));
        assertFalse(AdEligibility.isAdFree());
    }

    @Test
    public void aPaidPassMakesTheAppAdFree() {
        TestPurchases.add("no_ad_99", System.currentTimeMillis() - HOUR);
        Robolectric.buildActivity(Iab.class).setup();
        assertTrue(AdEligibility.isAdFree());
        assertTrue(prefs().getBoolean("isAdFree", false));
        // Index 0 is the single purchase added above.
        assertTrue(TestPurchases.acknowledged(0));
    }

    @Test
    public void anExpiredPassIsConsumed() {
        TestPurchases.add("no_ad_1", System.currentTimeMillis() - 4 * HOUR);
        Robolectric.buildActivity(Iab.class).setup();
        // Consuming removes the purchase, so the list is empty and no preference key for it
        // remains.
        assertEquals(0, TestPurchases.count());
        assertFalse(prefs().contains("no_ad_1"));
        assertFalse(prefs().getBoolean("isAdFree", true));
        assertFalse(AdEligibility.isAdFree());
    }

    @Test
    public void theLifetimePassNeverExpires() {
        // 20000 days back, far past any timed pass; the purchase must remain rather than be
        // consumed.
        TestPurchases.add("no_ad_for_life", System.currentTimeMillis() - 20000 * 24 * HOUR);
        Robolectric.buildActivity(Iab.class).setup();
        assertEquals(1, TestPurchases.count());
        assertTrue(AdEligibility.isAdFree());
    }
}
