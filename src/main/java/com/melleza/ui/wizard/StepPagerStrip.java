/*
 * Custom view that draws pageCount equal tabs across its width and reports taps back as page
 * indexes. setPageCount and setCurrentPage each call invalidate, so the next onDraw repaints with
 * the new state. A tap only calls the listener; it does not change currentPage itself.
 */
package com.melleza.ui.wizard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A strip of one tab per wizard page: the pages before the current one filled, the current one accented. */
public class StepPagerStrip extends View {
    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    private final Paint done = new Paint();
    private final Paint current = new Paint();
    private final Paint next = new Paint();
    private int pageCount;
    private int currentPage;
    private OnPageSelectedListener listener;

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        done.setColor(0xFF1565C0);
        current.setColor(0xFFFF6F00);
        next.setColor(0xFFBDBDBD);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    private float tabWidth() {
        // With no pages the width is 0 and onDraw draws nothing. Example: a view 300 wide with 3
        // pages gives each tab 100.
        return pageCount == 0 ? 0 : (float) getWidth() / pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = tabWidth();
        for (int i = 0; i < pageCount; i++) {
            // Insetting 2 px on each side leaves a 4 px gap between tabs. In the example, tab 1
            // spans 102 to 198.
            canvas.drawRect(i * width + 2, 0, (i + 1) * width - 2, getHeight(),
                    i < currentPage ? done : i == currentPage ? current : next);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && pageCount > 0) {
            // With the example, x = 250 gives 250 / 100 = 2. An x at the right edge, 300, would
            // give 3, which min clamps to the last page, 2.
            listener.onPageSelected(Math.min(pageCount - 1, (int) (event.getX() / tabWidth())));
        }
        // Returning true for every event, ACTION_DOWN included, keeps the later ACTION_UP coming
        // to this view.
        return true;
    }
}
