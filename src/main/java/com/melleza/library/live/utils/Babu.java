/*
 * Shows a text view that joins a list of styled text segments into one string and marks each
 * segment's character range with its own spans. Callers build StyledSegment objects through the
 * nested Builder, add them in display order with addSpan, then call apply. apply rebuilds the
 * whole text from every segment added so far. Builders take their default absolute size from the
 * static defaultTextSize, which each Babu instance overwrites with its own text size when
 * constructed, so segments built after a view exists take that view's size.
 */
package com.melleza.library.live.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Babu extends AppCompatTextView {
    /**
     * Static and shared by all instances: the pixel text size of the most recently constructed
     * Babu, or 0 until one exists.
     */
    private static int defaultTextSize;
    private static float defaultRelativeSize = 1.0f;
    /**
     * Segments in display order. The list is only ever appended to, so each apply shows every
     * segment added since construction.
     */
    private List<StyledSegment> spans;

    public Babu(Context context) {
        super(context);
        this.init();
    }

    public Babu(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.init();
    }

    public Babu(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);

        this.init();
    }

    /**
     * Every constructor ends here, so each new instance starts with an empty list and overwrites
     * the shared default size.
     */
    private void init() {
        this.spans = new ArrayList<StyledSegment>();
        defaultTextSize = (int)this.getTextSize();
    }

    public void addSpan(StyledSegment styledSegment) {
        this.spans.add(styledSegment);
    }

    /**
     * Works in two passes: first concatenate all segment texts, then walk the segments again with
     * a running offset n so each span covers exactly its own segment. For segments "H", "2", "O"
     * the text is "H2O" and the ranges are 0–1, 1–2 and 2–3.
     */
    public void apply() {
        int n;
        StringBuilder stringBuilder = new StringBuilder();
        for(StyledSegment styledSegment : this.spans) {
            stringBuilder.append(styledSegment.text);
        }
        SpannableString spannableString = new SpannableString((CharSequence)stringBuilder.toString());
        Iterator<StyledSegment> iterator = this.spans.iterator();
        for(n = 0; iterator.hasNext(); ) {
            StyledSegment styledSegment = iterator.next();
            this.applySpan(styledSegment, spannableString, n, n + styledSegment.text.length());
            n += styledSegment.text.length();
        }
        // Calling apply again after more addSpan calls replaces the whole text, earlier segments
        // included.
        this.setText((CharSequence)spannableString);
    }

    /**
     * Flag-driven spans are added only when their flag is set, while style, absolute size,
     * relative size and foreground color are set on every segment, using the builder defaults
     * unless changed. An empty segment gives n equal to n2.
     */
    private void applySpan(StyledSegment styledSegment, SpannableString spannableString, int n, int n2) {
        if(styledSegment.subscript) {
            spannableString.setSpan((Object)new SubscriptSpan(), n, n2, 33);
        }
        if(styledSegment.superscript) {
            spannableString.setSpan((Object)new SuperscriptSpan(), n, n2, 33);
        }
        if(styledSegment.strikethrough) {
            spannableString.setSpan((Object)new StrikethroughSpan(), n, n2, 33);
        }
        if(styledSegment.underlined) {
            spannableString.setSpan((Object)new UnderlineSpan(), n, n2, 33);
        }
        spannableString.setSpan((Object)new StyleSpan(styledSegment.style), n, n2, 33);
        spannableString.setSpan((Object)new AbsoluteSizeSpan(styledSegment.textSize), n, n2, 33);
        spannableString.setSpan((Object)new RelativeSizeSpan(styledSegment.relativeSize), n, n2, 33);
        spannableString.setSpan((Object)new ForegroundColorSpan(styledSegment.foregroundColor), n, n2, 33);
        // -1 is the no-background marker set by the Builder, so the segment keeps the view's own
        // background unless setBackgroundColor chose another value.
        if(styledSegment.backgroundColor != -1) {
            spannableString.setSpan((Object)new BackgroundColorSpan(styledSegment.backgroundColor), n, n2, 33);
        }
    }

    /**
     * Holds one segment's text and styling, copied from a Builder at build time; changing that
     * Builder afterwards does not affect this segment.
     */
    public static class StyledSegment {
        private String text;
        private final int textSize;
        private int foregroundColor;
        private final int backgroundColor;
        private final float relativeSize;
        private final int style;
        private final boolean underlined;
        private final boolean superscript;
        private final boolean subscript;
        private final boolean strikethrough;

        public StyledSegment(Builder builder) {
            this.text = builder.text;
            this.textSize = builder.textSize;
            this.foregroundColor = builder.color;
            this.backgroundColor = builder.backgroundColor;
            this.relativeSize = builder.relativeSize;
            this.style = builder.style;
            this.underlined = builder.underlined;
            this.superscript = builder.superscript;
            this.subscript = builder.subscript;
            this.strikethrough = builder.strikethrough;
        }

        /**
         * Starts from defaults captured at construction, and each setter returns the builder so
         * calls can be chained before build.
         */
        public static class Builder {
            private final String text;
            private int textSize;
            private int color;
            private int backgroundColor;
            private float relativeSize;
            private int style;
            private boolean underlined;
            private boolean strikethrough;
            private boolean superscript;
            private boolean subscript;

            public Builder(String string) {
                // The shared size is read now, not at build, so a Babu constructed later with
                // another size does not change this segment.
                this.textSize = defaultTextSize;
                this.color = -16777216;
                this.backgroundColor = -1;
                this.relativeSize = defaultRelativeSize;
                this.style = 0;
                this.underlined = false;
                this.strikethrough = false;
                this.superscript = false;
                this.subscript = false;
                this.text = string;
            }


            public Builder setBackgroundColor(int n) {
                this.backgroundColor = n;
                return this;
            }

            /**
             * The value goes straight into StyleSpan, so it takes Typeface style constants such as
             * Typeface.BOLD.
             */
            public Builder setStyle(int n) {
                this.style = n;
                return this;
            }

            public Builder setColor(int n) {
                this.color = n;
                return this;
            }

            public Builder setSuperscript() {
                this.superscript = true;
                return this;
            }

            /**
             * Multiplier applied through RelativeSizeSpan; the default of 1.0 keeps the size
             * unchanged.
             */
            public Builder setRelativeSize(float f2) {
                this.relativeSize = f2;
                return this;
            }

            public Builder setStrikethrough() {
                this.strikethrough = true;
                return this;
            }

            /**
             * Subscript and superscript are independent flags; setting both puts both spans on the
             * same range.
             */
            public Builder setSubscript() {
                this.subscript = true;
                return this;
            }

            public StyledSegment build() {
                return new StyledSegment(this);
            }
        }
    }
}
