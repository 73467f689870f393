/*
 * Adapts FloatingActionButton to MaterialSheetFab's AnimatedFab, so the sheet library can bring
 * the button back at an offset it chooses.
 */
package com.melleza;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gordonwong.materialsheetfab.AnimatedFab;

/**
 * BookActivity's medium button: a FloatingActionButton that MaterialSheetFab morphs into its sheet.
 */
public class Fab extends FloatingActionButton implements AnimatedFab {
    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void show(float translationX, float translationY) {
        // Translation is set before show() so the button reappears at the offset passed in, not
        // where it was last placed.
        setTranslationX(translationX);
        setTranslationY(translationY);
        show();
    }
}
