package com.melleza;

import static org.junit.Assert.assertEquals;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheReadTab() {
        prefs.DefaultPreferences.get(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("isUserOnBoarded", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        assertEquals(3, nav.getMenu().size());
        assertEquals(R.id.tab_read, nav.getSelectedItemId());
    }
}
