/*
 * Shows a list of books in a ListView whose cursor adapter starts without a cursor until
 * LoadBooksTask supplies one. LoadBooksTask runs queryBooks off the main thread and hands the
 * cursor to the adapter when done; the sheet buttons, the options menu items and back handling
 * restart it after changing the state it reads: searching, searchQuery, AppConfig.selectedFilter
 * and initialLoad. The title suffix follows AppConfig.selectedFilter, while the query itself takes
 * classId, AppConfig.selectedStandard and the search state.
 */
package com.melleza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melleza.activity.ImageZoom;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.BookDatabase;

/**
 * Lists the books for classId, filtered by the medium held in AppConfig.selectedFilter and by the search
 * query. LoadBooksTask reloads the list.
 */
public class BookActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Sheet of medium buttons opened from the floating button; onBackPressed and onClick hide it.
     */
    private MaterialSheetFab<Fab> fabSheet;
    private BookDatabase bookDatabase;
    private ListView bookList;
    BookListAdapter.BookCursorAdapter bookAdapter;

    /**
     * Latest cursor returned by queryBooks, assigned on the task's worker thread; onDestroy closes
     * it.
     */
    private Cursor cursor = null;
    String shareText,classId,title;
    /**
     * initialLoad blocks the scroll to top until updateTitle(false) clears it; searching disables
     * the medium buttons and the empty-result dialog; resumed is false only while onResume sets
     * the navigation selection.
     */
    boolean initialLoad = true, resumed = false, searching = false;
    BottomNavigationView navigation;
    SearchView searchView;

    /**
     * searchQuery starts as a single space and is reset to it when a search is closed.
     */
    String searchQuery = " ",searchText ="", actionName, bookTitle;
    String bookUrl;
    SharedPreferences prefs;

    /**
     * Row and navigation handlers each receive this activity.
     */
    AdapterView.OnItemClickListener itemClickListener = new BookItemClickListener(this);

    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new NavListener(this);

    /**
     * Back first closes an open sheet, then collapses an expanded search and reloads without the
     * query, and only otherwise leaves the activity. The slide transition is applied in each case,
     * even when the activity stays.
     */
    @Override
    public void onBackPressed() {
        if (fabSheet.isSheetVisible()) {
            fabSheet.hideSheet();
        } else {
            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
                // A first setIconified(true) on a SearchView holding text only clears the text, so
                // the check repeats to collapse it.
                if (searchView != null && !searchView.isIconified())
                    searchView.setIconified(true);
                searching = false;
                searchQuery = " ";
                // Null varargs run the task with no arguments; doInBackground ignores them.
                new LoadBooksTask().execute((Object[]) null);
            } else {
                super.onBackPressed();
            }
        }
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onClick(final View view) {

        // While searching, the medium buttons only show a toast and nothing reloads. Any other
        // clicked view still reloads the list and runs fabSheet.hideSheet().
        if (searching) {
            Toast.makeText(this, "DISABLED when Searching..", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each button writes the static AppConfig.selectedFilter, which outlives this activity.
        if (view.getId() == R.id.fab_hi) {
            AppConfig.selectedFilter = "Hindi";
            updateTitle(false);
        } else if (view.getId() == R.id.fab_ur) {
            AppConfig.selectedFilter = "Urdu";
            updateTitle(false);
        } else if (view.getId() == R.id.fab_en) {
            AppConfig.selectedFilter = "English";
            updateTitle(false);
        } else if (view.getId() == R.id.fab_all) {
            AppConfig.selectedFilter = "All";
            updateTitle(false);
        }
        new LoadBooksTask().execute((Object[]) null);
        fabSheet.hideSheet();
    }

    /**
     * doInBackground queries on a worker thread; onPostExecute runs on the main thread, where the
     * adapter and dialogs are touched.
     */
    class LoadBooksTask extends AsyncTask<Object, Object, Cursor> {
        @Override
        protected void onPostExecute(final Cursor result) {
            bookAdapter.changeCursor(result);
            // Scrolls to the top only once updateTitle(false) has cleared initialLoad, which each
            // filter change does before reloading.
            if (!initialLoad) {
                bookList.smoothScrollToPosition(0);
            }
            // An empty result opens a dialog naming the selected medium, except while searching.
            if (result.getCount() == 0) {
                String msg = "No Book found for " + AppConfig.selectedFilter + " Medium.";

                if (!searching) {
                    final MaterialDialog.Builder ab = new MaterialDialog.Builder(BookActivity.this);
                    ab.title("no Book")
                            .content(msg)
                            .positiveText("Okay")
                            .show();
                }
            }
        }

        @Override
        protected Cursor doInBackground(final Object... arg0) {
            return queryBooks();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is chosen before super.onCreate and setContentView because it has to be in
        // place before the views are inflated.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (AdEligibility.isDarkMode())
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.LightTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navListener);

        // classId from these extras is what queryBooks passes on; title and action feed the title
        // bar and the share text.
        final Intent intent = getIntent();
        title = intent.getStringExtra("title");
        actionName = intent.getStringExtra("action");
        classId = intent.getStringExtra("class_id");

        bookUrl = "https://www.books.example/app" + "?o=all&a=ncert&n=/" + classId;
        bookTitle = title;
        shareText = "Read NCERT | " + title + " (" + actionName + " Books) for FREE\n\nvisit: " + bookUrl
                + "\nSize: 3 MB only";

        // true leaves initialLoad set, so the first list shown does not scroll.
        updateTitle(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bookDatabase = BookDatabase.getInstance(this);
        bookList = (ListView) findViewById(R.id.booklist);
        bookList.setOnItemClickListener(itemClickListener);

        final String[] from = new String[]{
                "nc_book_id", "nc_book_name", "nc_lang",
                "isFav",
                "icon", "cover_image",
                "nc_total_ch", "dd_size",
                "book_type"};
        final int[] to = new int[]{
                R.id.list_image, R.id.textName, R.id.textTitle,
                R.id.List_Extra5,
                R.id.textAction, R.id.List_Extra, R.id.List_Extra2,
                R.id.List_Extra3, R.id.List_Extra4};

        // Starts with a null cursor, so the list stays empty until a LoadBooksTask delivers one.
        bookAdapter = new BookListAdapter.BookCursorAdapter(this, cursor, 0);

        bookList.setAdapter(bookAdapter);

        final Fab fab = (Fab) findViewById(R.id.fab);
        final View sheetView = findViewById(R.id.fab_sheet);
        final View overlay = findViewById(R.id.overlay);
        final int accentColor = getResources().getColor(R.color.colorPrimary);
        final int accentColor2 = getResources().getColor(R.color.colorAccent);
        // Ties the floating button, the sheet and the dimming overlay together; the four medium
        // buttons inside route to onClick.
        fabSheet = new MaterialSheetFab<Fab>(fab, sheetView, overlay,
                accentColor, accentColor2);
        findViewById(R.id.fab_all).setOnClickListener(this);
        findViewById(R.id.fab_en).setOnClickListener(this);
        findViewById(R.id.fab_hi).setOnClickListener(this);
        findViewById(R.id.fab_ur).setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_books, menu);

        // The search item's action view is fetched through MenuItemCompat; SearchQueryListener
        // receives its query events.
        searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint("Find Books, Chapters..");
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchQueryListener(this));
        } else {
            Toast.makeText(this, "Report error at support@app.example",
                    Toast.LENGTH_SHORT).show();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes the cursor most recently produced by queryBooks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        final int id = item.getItemId();
        // Home acts as back, so the same sheet, search and transition handling applies.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Each medium item sets AppConfig.selectedFilter, updates the title, reloads the list and confirms
        // with a toast. Every item except home falls through to the superclass result.
        if (id == R.id.action_all_books) {
            AppConfig.selectedFilter = "All";
            updateTitle(false);
            new LoadBooksTask().execute((Object[]) null);
            Toast.makeText(this, AppConfig.selectedFilter + " Medium Books", Toast.LENGTH_SHORT)
                    .show();
        } else if (id == R.id.action_english_medium) {
            AppConfig.selectedFilter = "English";
            updateTitle(false);
            new LoadBooksTask().execute((Object[]) null);
            Toast.makeText(this, AppConfig.selectedFilter + " Medium Books", Toast.LENGTH_SHORT)
                    .show();
        } else if (id == R.id.action_hindi_medium) {
            AppConfig.selectedFilter = "Hindi";
            updateTitle(false);
            new LoadBooksTask().execute((Object[]) null);
            Toast.makeText(this, AppConfig.selectedFilter + " Medium Books", Toast.LENGTH_SHORT)
                    .show();

        } else if (id == R.id.action_urdu_medium) {
            AppConfig.selectedFilter = "Urdu";
            updateTitle(false);
            new LoadBooksTask().execute((Object[]) null);
            Toast.makeText(this, AppConfig.selectedFilter + " Medium Books", Toast.LENGTH_SHORT)
                    .show();
        } else if (id == R.id.action_share_book) {
            // SHARE goes to ShareListener and Read Online to ReadOnlineListener.
            final MaterialDialog.Builder ab = new MaterialDialog.Builder(this);
            ab.title("Share/Read Online")
                    .content(R.string.book_share_read, false).positiveText("SHARE").onPositive(new ShareListener(this))
                    .negativeText("Read Online").onNegative(new ReadOnlineListener(this))
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets initialLoad again on each return, so the next load keeps the scroll position. Selecting
     * a navigation item here can fire navListener; resumed stays false during that call and turns
     * true afterwards.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resumed = false;
        initialLoad = true;
        // A selectedStandard of "0" picks the home tab, any other value the dashboard tab.
        if (AppConfig.selectedStandard.equals("0"))
            navigation.setSelectedItemId(R.id.navigation_home);
        else
            navigation.setSelectedItemId(R.id.navigation_dashboard);

        resumed = true;

    }

    /**
     * Runs on the LoadBooksTask worker thread; passes the search flag, classId, the fixed medium
     * "all", AppConfig.selectedStandard and searchQuery to searchBooks, and keeps the cursor for
     * onDestroy.
     */
    public Cursor queryBooks() {

        cursor = bookDatabase.searchBooks(searching, classId, "all", AppConfig.selectedStandard, searchQuery);

        return cursor;
    }

    /**
     * A null id shows a toast and stops; otherwise ImageZoom opens with an image address built
     * from the id and AppConfig.appVersion, sliding up over this screen.
     */
    public void showCoverZoom(String id) {

        if (id == null) {
            Toast.makeText(this, "Invalid Image..", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Fetching Image..", Toast.LENGTH_SHORT).show();

        final Intent intent = new Intent();
        intent.setClass(this, ImageZoom.class);
        intent.putExtra("imgSrc", "http://www.covers.example/api/eBookRoutes?l=" + id + "&ext=jpg&v=" + AppConfig.appVersion + "&type=ncert&chNo=cc&bulk=false&rand=1&size=2305");
        intent.putExtra("title", "TextBook Cover Page");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    /**
     * Appends a short medium tag to the title, such as (EN) for English; any other filter value
     * leaves the title as it is. loading false also clears initialLoad, so the next load scrolls
     * to the top.
     */
    private void updateTitle(boolean loading) {
        if (AppConfig.selectedFilter.equals("All"))
            getSupportActionBar().setTitle(title + " (All)");
        else if (AppConfig.selectedFilter.equals("English"))
            getSupportActionBar().setTitle(title + " (EN)");
        else if (AppConfig.selectedFilter.equals("Hindi"))
            getSupportActionBar().setTitle(title + " (HI)");
        else if (AppConfig.selectedFilter.equals("Urdu"))
            getSupportActionBar().setTitle(title + " (UR)");

        if (!loading)
            initialLoad = false;
    }
}
