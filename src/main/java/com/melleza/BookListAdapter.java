/*
 * Wraps, in a class that cannot be instantiated, the cursor adapter for BookActivity's list:
 * columns are copied onto row views by position, and each bound row gets a cover tap that calls
 * back into BookActivity.
 */
package com.melleza;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * BookActivity's book list.
 */
public class BookListAdapter {
    private BookListAdapter() {
    }

    /**
     * One row per book; a tap on the cover opens it zoomed.
     */
    public static class BookCursorAdapter extends SimpleCursorAdapter {
        /**
         * FROM and TO pair by index: nc_book_name to textName, nc_lang to textTitle, nc_total_ch
         * to List_Extra2, dd_size to List_Extra3.
         */
        private static final String[] FROM = {"nc_book_name", "nc_lang", "nc_total_ch", "dd_size"};
        private static final int[] TO = {R.id.textName, R.id.textTitle, R.id.List_Extra2, R.id.List_Extra3};

        public BookCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, R.layout.book_item, cursor, FROM, TO, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // super fills the text views from FROM and TO before the cover listener is attached.
            super.bindView(view, context, cursor);
            String cover = cursor.getString(cursor.getColumnIndexOrThrow("cover_image"));
            // Rows are recycled, so the listener is set again on each bind with this row's cover;
            // the cast needs the adapter built with a BookActivity context.
            view.findViewById(R.id.bookCoverSmall).setOnClickListener(v -> ((BookActivity) context).showCoverZoom(cover));
        }
    }
}
