package com.melleza;

import android.text.TextUtils;

import androidx.appcompat.widget.SearchView;

/**
 * BookActivity's search: a submitted query lists the books whose name or chapters match it; an empty one ends
 * the search.
 */
class SearchQueryListener implements SearchView.OnQueryTextListener {
    private final BookActivity activity;

    SearchQueryListener(BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.searching = !TextUtils.isEmpty(query);
        activity.searchQuery = activity.searching ? query : " ";
        activity.new LoadBooksTask().execute((Object[]) null);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
