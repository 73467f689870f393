/*
 * Extends a text field with a remembered history of entered values, kept in one shared CacheStore
 * under the key rememberId for the newest entry and rememberId plus an index for older ones. Each
 * constructor reads the XML attributes, creates the shared store if needed and loads history,
 * optionally filling the field with the newest entry. onDraw paints a clear icon and an arrow at
 * the right edge and records their bounds, which onTouchEvent hit-tests to clear the text or to
 * toggle a popup list fed by HistoryAdapter. Detaching from the window writes the current text and
 * the in-memory history back to the store.
 */
package cn.belvetec.rememberedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melleza.R;

import java.util.LinkedList;
import java.util.List;

public class RememberEditText extends EditText {
    /**
     * Static, so every instance in the process shares one store; initCache creates it only on
     * first use, from whichever context comes first, and clearCache wipes stored history for every
     * field at once.
     */
    private static CacheStore cache;
    /**
     * Decides in showHistory whether the soft keyboard is hidden and the popup deferred, instead
     * of showing the popup at once.
     */
    private boolean hideKeyboardFirst;

    /**
     * The drawable for the delete icon
     */
    private Drawable deleteIcon;
    /**
     * The drawable for the drop-down arrow (when the history list is hidden)
     */
    private Drawable dropDownIcon;
    /**
     * The drawable for the drop-up arrow (when the history list is shown)
     */
    private Drawable dropUpIcon;
    /**
     * The maximum number of cached history records
     */
    int rememberCount = 1;
    /**
     * The unique ID for this instance, used for stored history
     */
    private String rememberId;
    /**
     * Indicates whether auto fill feature is enabled
     */
    private boolean autoFill = true;
    /**
     * The history list adapter
     */
    HistoryAdapter historyAdapter;
    /**
     * The view used to wrap the ListView
     */
    LinearLayout popupWrapper;
    /**
     * The ListView
     */
    ListView popupList;
    /**
     * Height of the history list popup
     */
    int popupHeight;
    /**
     * The cached history
     */
    protected List<String> history;

    /**
     * The bounds of the drop-down icon
     */
    private Rect dropDownBounds = new Rect();
    /**
     * The bounds of the delete icon
     */
    private Rect deleteBounds = new Rect();

    /**
     * The state of the arrow icon: 1 shows the drop-down arrow, 2 shows the
     * drop-up arrow, 3 shows no arrow.
     */
    private int iconState = 3;
    /**
     * The horizontal margin between the two icons
     */
    private int iconSpacing = 0;

    /**
     * Non-null while a popup is treated as open; onTouchEvent uses null to choose between showing
     * and dismissing, and showPopup builds the list views only when it is null.
     */
    private PopupWindow popup;

    /**
     * Both constructors run the same three steps in this order: attributes first, because
     * loadHistory needs rememberId, rememberCount and autoFill, then the store, which loadHistory
     * reads.
     */
    public RememberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initCache(context);
        loadHistory();
    }

    /**
     * Non-empty text becomes the stored head and goes in front of history unless it equals the
     * current first entry, so entering the same value twice doesn't duplicate it; with empty text
     * the old head is rewritten. Every later entry is then written under rememberId + i. Example:
     * history [b, c] and text a store id=a, id1=b, id2=c.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        String text = getText().toString();
        if (text.length() > 0) {
            cache.put(rememberId, text);
            if (history.isEmpty() || !text.equals(history.get(0))) {
                history.add(0, text);
            }
        } else if (!history.isEmpty()) {
            cache.put(rememberId, history.get(0)); // the head, which loadHistory needs to read the rest
        }
        for (int i = 1; i < history.size(); i++) {
            cache.put(rememberId + i, history.get(i));
        }
    }

    /**
     * Draws after the base text so the icons sit on top; the canvas is translated to each icon's
     * spot and restored at the end, since the drawables' bounds start at 0,0.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // Holds top plus bottom compound padding, so height is the space between them.
        int bottomPadding = getCompoundPaddingTop() + getCompoundPaddingBottom();
        int height = getBottom() - getTop() - bottomPadding;
        int dropY;

        // Draw the delete icon
        int deleteWidth = deleteIcon.getIntrinsicWidth();
        int deleteHeight = deleteIcon.getIntrinsicHeight();
        // Offset that centres the icon in that space; a content height of 100 px and a 40 px icon
        // give 30.
        dropY = (height - deleteHeight) / 2;
        // The delete icon sits left of the arrow slot with iconSpacing between them; the slot
        // width comes from dropDownIcon even when the drop-up arrow or no arrow is drawn.
        int deleteX = getMeasuredWidth() - getCompoundPaddingRight() - dropDownIcon.getIntrinsicWidth()
                - iconSpacing - deleteWidth;
        // Adding getScrollY keeps the icons in place when the text scrolls vertically, since the
        // canvas is in scrolled coordinates.
        int deleteY = getCompoundPaddingTop() + getScrollY() + dropY;
        canvas.translate(deleteX, deleteY);
        // The clear icon is drawn only when there is text, but its bounds are recorded either way.
        if (getText() != null && getText().length() != 0) {
            deleteIcon.draw(canvas);
        }

        // Moves from the delete icon's left edge to the arrow slot; translations add up on the
        // already shifted canvas.
        canvas.translate(iconSpacing + deleteWidth, 0);
        // Draw the drop-down/drop-up arrow icons
        switch (iconState) {
            case 1:
                dropDownIcon.draw(canvas);
                break;
            case 2:
                dropUpIcon.draw(canvas);
                break;
        }

        // Record the bounds of the two icons, which are used when the user
        // taps this view
        deleteBounds.set(deleteX, deleteY, deleteX + deleteWidth, deleteY + deleteHeight);
        int dropDownWidth = dropDownIcon.getIntrinsicWidth();
        // Arrow bounds reuse the delete icon's top and height; isInside reads only their left and
        // right.
        dropDownBounds.set(deleteX + deleteWidth + iconSpacing, deleteY,
                deleteX + deleteWidth + iconSpacing + dropDownWidth, deleteY + deleteHeight);

        canvas.restore();
    }

    /**
     * Only ACTION_UP is checked, so down and move events still reach the base EditText; an up that
     * hits an icon is consumed and the base class never sees it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Check the ACTION_UP event when the user taps this view
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (action == MotionEvent.ACTION_UP) {
            // If the user taps on the drop-down arrow, open or close the
            // history list.
            if (isInside(dropDownBounds, x, y)) {
                // A null popup means none is open, so the tap shows history; otherwise it
                // dismisses the open one.
                if (popup == null) {
                    this.showHistory();
                } else {
                    dismissPopup();
                }
                handled = true;
            }
            // If the user taps on the delete icon, empty the content.
            else if (isInside(deleteBounds, x, y)) {
                setText("");
                handled = true;
            }
        }
        return handled || super.onTouchEvent(event);
    }

    /**
     * Tests only the x coordinate, so a tap anywhere in the icon's column counts. Each region is
     * widened by half of iconSpacing on both sides, which splits the gap between the icons.
     * Example: spacing 40 and bounds 200 to 240 accept x from 181 to 259.
     */
    private boolean isInside(Rect src, int x, int y) {
        return x > src.left - iconSpacing / 2 && x < src.right + iconSpacing / 2;
    }

    /**
     * Does nothing when history is empty; the adapter is created once and kept for the view's
     * life.
     */
    public void showHistory() {
        if (history == null || history.size() == 0)
            return;
        if (historyAdapter == null) {
            historyAdapter = new HistoryAdapter();
        }
        if (hideKeyboardFirst) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            // The popup is not shown in this call; a ShowPopupRunnable for this view is posted to
            // run 550 ms later.
            postDelayed(new ShowPopupRunnable(this), 550);
        } else {
            showPopup();
        }
    }

    /**
     * Height fits at most rememberCount rows: rows times the item height resource plus one pixel
     * for each divider between rows. Example: 3 rows of 48 px give 3 * 48 + 2 = 146. popupHeight
     * is only applied while building a new popup below.
     */
    final void showPopup() {
        int maxShownCount = historyAdapter.getCount() > rememberCount ? rememberCount : historyAdapter.getCount();
        popupHeight = maxShownCount * getResources().getDimensionPixelSize(R.dimen.remember_item_height) + maxShownCount - 1;

        if (popup == null) {
            popupList = new ListView(getContext());
            popupList.setCacheColorHint(0);
            popupList.setScrollingCacheEnabled(false);
            popupList.setFadingEdgeLength(0);
            popupList.setDivider(new ColorDrawable(0xFF888888));
            popupList.setDividerHeight(1);
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(getWidth(), popupHeight);
            popupList.setLayoutParams(param);

            popupWrapper = new LinearLayout(getContext());
            popupWrapper.setLayoutParams(param);
            popupWrapper.addView(popupList);

            // The popup takes the field's width as it is at build time.
            popup = new HistoryPopup(popupWrapper, getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            popupList.setAdapter(historyAdapter);
        }
        popup.setAnimationStyle(R.style.RememberEditTextPopupWindowAnim);
        popup.showAsDropDown(RememberEditText.this);
        // Refreshes the rows in case history changed since the adapter last loaded them.
        historyAdapter.notifyDataSetChanged();

        iconState = 2;
    }

    /**
     * Resets the arrow to drop-down whenever a popup object exists, but clears popup only when
     * that popup was still showing.
     */
    public void dismissPopup() {
        if (popup != null) {
            iconState = 1;
            if (popup.isShowing()) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    /**
     * Closes the popup first, then copies the chosen entry into the field; an index outside
     * history returns false and leaves the text alone.
     */
    private boolean selectHistory(int index) {
        dismissPopup();
        if (index >= 0 && history.size() > index) {
            setText(history.get(index));
            return true;
        }
        return false;
    }

    /**
     * Exposes only the first rememberCount entries of history; later entries stay in the list but
     * get no rows.
     */
    class HistoryAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public HistoryAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getCount() {
            if (history != null) {
                // With 5 entries and a rememberCount of 3, rows 0 to 2 are shown.
                return history.size() > rememberCount ? rememberCount : history.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (history != null) {
                return history.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows reuse the ViewHolder stored in their tag instead of looking up the
            // child views again.
            if (convertView == null) {
                // Create a new item view
                convertView = inflater.inflate(R.layout.item_remember_cache_list, null);
                holder = new ViewHolder();
                holder.wrapperView = (View) convertView.findViewById(R.id.popupWrapper);
                holder.contentText = (TextView) convertView.findViewById(R.id.popupContent);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.popupDelete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String str = (String) getItem(position);
            // A missing holder or entry returns the row unchanged, so it keeps whatever it last
            // showed.
            if (holder == null || str == null) {
                return convertView;
            }
            // Row, text, button and wrapper ids all take the position, and both listeners are
            // built anew on each bind so a recycled row acts on its current position.
            convertView.setId(position);
            holder.setIds(position);
            holder.contentText.setText(str);
            convertView.setOnClickListener(new ItemClickListener(this, position));
            holder.deleteButton.setOnClickListener(new DeleteClickListener(this, position, str));

            return convertView;
        }

        class ViewHolder {
            View wrapperView;
            TextView contentText;
            ImageView deleteButton;

            void setIds(int id) {
                contentText.setId(id);
                deleteButton.setId(id);
                wrapperView.setId(id);
            }
        }
    }

    /**
     * Same steps as the two-argument constructor, with a default style passed on to the base
     * class.
     */
    public RememberEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        initCache(context);
        loadHistory();
    }

    /**
     * Each drawable comes from its attribute or a bundled default, with bounds at 0,0 and
     * intrinsic size because onDraw moves the canvas rather than the bounds.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.RememberEditText);
        try {
            deleteIcon = getResources().getDrawable(
                    a.getResourceId(R.styleable.RememberEditText_deleteIcon, R.drawable.ic_delete));
            if (deleteIcon != null) {
                deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
            }
            dropDownIcon = getResources().getDrawable(
                    a.getResourceId(R.styleable.RememberEditText_dropDownIcon, R.drawable.ic_drop_down));
            if (dropDownIcon != null) {
                dropDownIcon.setBounds(0, 0, dropDownIcon.getIntrinsicWidth(), dropDownIcon.getIntrinsicHeight());
            }
            dropUpIcon = getResources().getDrawable(
                    a.getResourceId(R.styleable.RememberEditText_dropUpIcon, R.drawable.ic_drop_up));
            if (dropUpIcon != null) {
                dropUpIcon.setBounds(0, 0, dropUpIcon.getIntrinsicWidth(), dropUpIcon.getIntrinsicHeight());
            }
            // Replaces the field default of 1 with the attribute, or 3 when it is absent.
            rememberCount = a.getInt(R.styleable.RememberEditText_rememberCount, 3);
            rememberId = a.getString(R.styleable.RememberEditText_rememberId);
            if (rememberId == null) {
                // Without rememberId the view's id becomes the key, so fields with the same id
                // share stored history.
                rememberId = String.valueOf(getId());
            }
            autoFill = a.getBoolean(R.styleable.RememberEditText_autoFill, true);
        } finally {
            // Recycled in finally so it is returned even when a lookup throws.
            a.recycle();
        }
    }

    private static void initCache(Context context) {
        if (cache == null) {
            cache = new CacheStore(context, "RememberEditText");
        }
    }

    /**
     * Reads the head key first; older keys are read only when a head exists, because
     * onDetachedFromWindow writes the head whenever it writes any entry. Missing older keys are
     * skipped, so later entries shift down to fill gaps. With autoFill, setText runs even when
     * nothing is stored.
     */
    private void loadHistory() {
        // 15 dp in pixels for the current screen; a density of 3.0 gives 45.
        iconSpacing = Math.round(15 * this.getContext().getResources().getDisplayMetrics().density);
        history = new LinkedList<>();
        String text = cache.get(rememberId);
        if (autoFill) {
            setText(text);
        }
        if (text != null) {
            history.add(0, text);
            for (int i = 1; i < rememberCount; i++) {
                String cached = cache.get(rememberId + i);
                if (cached != null) {
                    history.add(i, cached);
                }
            }
            updateIconState();
        }
    }

    /**
     * Shows the drop-down arrow when any history exists, else no arrow.
     */
    final void updateIconState() {
        if (history.size() >= 1) {
            iconState = 1;
            return;
        }
        iconState = 3;
    }

    /**
     * Static so it can run without an instance; it creates the store if needed before clearing it,
     * and history lists already held in memory are not touched.
     */
    public static void clearCache(Context context) {
        initCache(context);
        cache.clear();
    }

    /**
     * Keeps the position the row had when bound and selects that entry on click.
     */
    private class ItemClickListener implements OnClickListener {
        private HistoryAdapter adapter;
        private int position;

        public ItemClickListener(HistoryAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        public void onClick(View v) {
            if (adapter != null) {
                selectHistory(position);
            }
        }
    }

    private class DeleteClickListener implements OnClickListener {
        private HistoryAdapter adapter;
        private int position;
        private String str;

        public DeleteClickListener(HistoryAdapter adapter, int position, String str) {
            this.adapter = adapter;
            this.position = position;
            this.str = str;
        }

        public void onClick(View v) {
            if (adapter != null) {
                // Only this row is removed from memory, and this field's keys are emptied. The
                // remaining entries are written back by onDetachedFromWindow.
                history.remove(position);
                // After the removal the size is one less than before, so i <= size reaches every
                // old key. Example: three entries with one deleted clear rememberId, rememberId1
                // and rememberId2.
                for (int i = 0; i <= history.size(); i++) {
                    cache.put(i == 0 ? rememberId : rememberId + i, null);
                }
                historyAdapter.notifyDataSetChanged();
                // Closes and forgets the popup, so the next arrow tap builds a new one.
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
            }
        }
    }
}
