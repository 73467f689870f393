/*
 * Turns a tap on BookActivity's list into a ChapLink screen: the tapped row is read column by
 * column into intent extras, with the activity's class id and a path built from the session key
 * and title added.
 */
package com.melleza;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.melleza.activity.ChapLink;

import app.ads.AppConfig;

/**
 * Opens the chapters of the tapped book of BookActivity.
 */
class BookItemClickListener implements AdapterView.OnItemClickListener {
    private final BookActivity activity;

    BookItemClickListener(BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cursor adapter's item is its Cursor already moved to the tapped position, so the
        // reads below all come from that row.
        Cursor book = (Cursor) parent.getItemAtPosition(position);
        Intent intent = new Intent(activity, ChapLink.class);
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so every
        // column named here must be in BookActivity's query.
        intent.putExtra("bookName", book.getString(book.getColumnIndexOrThrow("nc_book_name")));
        intent.putExtra("bookId", book.getString(book.getColumnIndexOrThrow("nc_book_id")));
        intent.putExtra("bookLang", book.getString(book.getColumnIndexOrThrow("nc_lang")));
        intent.putExtra("bookChapterNo", book.getString(book.getColumnIndexOrThrow("nc_total_ch")));
        intent.putExtra("bookType", book.getString(book.getColumnIndexOrThrow("book_type")));
        intent.putExtra("bookZipSize", book.getString(book.getColumnIndexOrThrow("dd_size")));
        intent.putExtra("bookIsFav", book.getString(book.getColumnIndexOrThrow("isFav")));
        // bookCode carries the cover_image value.
        intent.putExtra("bookCode", book.getString(book.getColumnIndexOrThrow("cover_image")));
        intent.putExtra("bookClassId", activity.classId);
        // Example: session key abc and title Physics give /abc/Physics.
        intent.putExtra("thisPath", "/" + AppConfig.sessionKey + "/" + activity.title);
        activity.startActivity(intent);
    }
}
