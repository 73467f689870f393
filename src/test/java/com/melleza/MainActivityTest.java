/*
 * Robolectric checks of the main screen once onboarding is marked done: which bottom-navigation
 * tab it opens on, and exiting with back pressed twice.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheReadTab() {
        // Without this flag MainActivity hands over to onboarding and finishes, as OnboardingTest
        // shows.
        prefs.DefaultPreferences.get(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("isUserOnBoarded", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        // Three menu items are expected, with tab_read selected at start.
        assertEquals(3, nav.getMenu().size());
        assertEquals(R.id.tab_read, nav.getSelectedItemId());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        prefs.DefaultPreferences.get(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("isUserOnBoarded", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press BACK again to Exit", ShadowToast.getTextOfLatestToast());
        // Advances the main looper 2.5 s, past the two-second window, so the next press opens a
        // new window instead of exiting.
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing()); // the first press had timed out
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing()); // no interstitial was served, so it simply ends
    }
}
