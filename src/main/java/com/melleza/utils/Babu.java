/*
 * A text view whose XML constructor creates an empty item list and records its text size in
 * pixels, truncated to int, into a static field shared by every instance.
 */
package com.melleza.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class Babu extends AppCompatTextView {
    private List items;
    private static int textSize;

    public Babu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        items = new ArrayList();
        textSize = (int) getTextSize();
    }


}
