/*
 * Checks that the GoDeep screen builds through resume, puts content into its root view and shows
 * no dialog at all.
 */
package com.melleza.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import com.melleza.activity.GoDeep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoDeepTest {
    @Test
    public void showsItsScreenWithoutTheConfigurationAlert() {
        GoDeep activity = Robolectric.buildActivity(GoDeep.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertFalse(content.getChildCount() == 0);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
