/*
 * Shows the favourite books and opens a tapped book in the chapter screen, much as the download
 * list does. The favourites query runs in FavouritesLoadTask off the main thread, and its cursor
 * is swapped into a SimpleCursorAdapter on the UI thread. The bottom navigation stores the chosen
 * folder key and shelf code in AppConfig and in preferences, then reloads. onResume re-selects the
 * stored shelf, which fires that listener, so each visit reloads the list. A tap reads the row's
 * text views to build the extras for ChapLink.
 */
package com.melleza.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melleza.R;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import base.BaseActivity;
import app.ads.AppConfig;
import app.ads.BookDatabase;

import java.util.Objects;

public class Favourite extends BaseActivity {
  private ListView downloadList;
  private BookDatabase dbHelper;
  /**
   * Starts empty; FavouritesLoadTask fills it through changeCursor.
   */
  private CursorAdapter bookAdapter;
  private Cursor cursor = null;
  private BottomNavigationView bottomNav;
  private SharedPreferences prefs;
  String thisPath;

  /**
   * Called with no arguments, unlike the download query, and runs on FavouritesLoadTask's worker
   * thread.
   */
  public Cursor queryFavourites() {

    return dbHelper.queryFavourites();

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // This file name is the one the platform uses for the default shared preferences, so the keys
    // written here are the same ones DownloadHistory writes.
    prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_favourite);
    // Throws if the theme gives the activity no action bar.
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

    bottomNav = findViewById(R.id.Fnavigation);
    bottomNav.setOnNavigationItemSelectedListener(navListener);
    dbHelper = BookDatabase.getInstance(getApplicationContext());

    downloadList = findViewById(R.id.favbooklist);
    downloadList.setOnItemClickListener(itemClickListener);

    // Matched to the view ids below by index. The pairs are the same as on the download screen,
    // except that List_Extra6 gets books_path instead of _id. The cursor must still carry an _id
    // column for CursorAdapter.
    String[] from = new String[]{
        "nc_book_name",
        "nc_lang",
        "isFav",
        "nc_class_id",
        "nc_book_id",
        "cover_image",
        "nc_total_ch",
        "dd_size",
        "book_type",
        "books_path"
    };


    int[] to = new int[]{
        R.id.textName,
        R.id.textTitle,
        R.id.List_Extra5,
        R.id.list_image,
        R.id.textAction,
        R.id.List_Extra,
        R.id.List_Extra2,
        R.id.List_Extra3,
        R.id.List_Extra4,
        R.id.List_Extra6,
    };

    // Begins with no cursor; rows appear only after the first load.
    bookAdapter =
        new SimpleCursorAdapter(this, R.layout.book_item, null, from, to, 0);
    downloadList.setAdapter(bookAdapter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (cursor != null) {
      cursor.close();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (itemId == android.R.id.home) {
      onBackPressed();
      return true;
    } else {
      return false;
    }

  }

  @Override
  protected void onResume() {

    super.onResume();
    // setSelectedItemId calls navListener, so this both highlights the stored shelf and reloads
    // the favourites. "0" and "2" have their own tabs and any other code falls back to the
    // dashboard.
    if (AppConfig.selectedStandard.equals("0")) {
      bottomNav.setSelectedItemId(R.id.navigation_home);
    } else if (AppConfig.selectedStandard.equals("2")) {
      bottomNav.setSelectedItemId(R.id.book_2023);
    } else {
      bottomNav.setSelectedItemId(R.id.navigation_dashboard);
    }

  }

  /**
   * Each tab writes its folder key and shelf code to AppConfig and to preferences, then reloads.
   * The dashboard tab writes synchronously with commit, and the other tabs use apply. Returning
   * true selects the tab, while unknown ids return false.
   */
  private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        case R.id.navigation_home:
          AppConfig.sessionKey = "NCERT_new";
          AppConfig.selectedStandard = "0";
          prefs.edit().putString("ncert_Folder", AppConfig.sessionKey).apply();
          prefs.edit().putString("ncert_type", AppConfig.selectedStandard).apply();
          new FavouritesLoadTask().execute();
          return true;
        case R.id.navigation_dashboard:
          AppConfig.sessionKey = "NCERT";
          AppConfig.selectedStandard = "1";
          prefs.edit().putString("ncert_Folder", AppConfig.sessionKey).commit();
          prefs.edit().putString("ncert_type", AppConfig.selectedStandard).commit();
          new FavouritesLoadTask().execute();
          return true;
        case R.id.book_2023:
          AppConfig.sessionKey = "NCERT_2023";
          AppConfig.selectedStandard = "2";
          prefs.edit().putString("ncert_Folder", AppConfig.sessionKey).apply();
          prefs.edit().putString("ncert_type", AppConfig.selectedStandard).apply();
          new FavouritesLoadTask().execute();
          return true;
      }
      return false;
    }
  };

  /**
   * Reads the book's fields back from the row's views, so it relies on the from/to mapping in
   * onCreate. The values reach ChapLink as string extras.
   */
  AdapterView.OnItemClickListener itemClickListener =
      new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          String bookName, bookLang, bookId, book_fav, extraDetails, thisClass, bookChNo, book_code,
              book_size,
              bookType;
          TextView textName = view.findViewById(R.id.textName);
          bookName = textName.getText().toString();
          TextView textTitle = view.findViewById(R.id.textTitle);
          bookLang = textTitle.getText().toString();
          TextView textAction = view.findViewById(R.id.textAction);
          bookId = textAction.getText().toString();
          TextView bookExtra = view.findViewById(R.id.List_Extra);
          book_code = bookExtra.getText().toString();
          TextView classId = view.findViewById(R.id.list_image);
          thisClass = classId.getText().toString();
          TextView Ch = view.findViewById(R.id.List_Extra2);
          bookChNo = Ch.getText().toString();
          TextView size = view.findViewById(R.id.List_Extra3);
          book_size = size.getText().toString();
          TextView type = view.findViewById(R.id.List_Extra4);
          bookType = type.getText().toString();
          TextView Fav = view.findViewById(R.id.List_Extra5);
          book_fav = Fav.getText().toString();
          // The value read from List_Extra6 is replaced below by the path built from the session
          // key and class label, so the extra always carries the built path.
          TextView List_Extra6 = view.findViewById(R.id.List_Extra6);
          thisPath = List_Extra6.getText().toString();

          // Ids "1" to "12" become Roman class labels and anything else becomes "Misc". For
          // example, class "7" under key "NCERT" gives "/NCERT/Class VII".
          if (thisClass.equals("1")) {
            extraDetails = "Class I";
          } else if (thisClass.equals("2")) {
            extraDetails = "Class II";
          } else if (thisClass.equals("3")) {
            extraDetails = "Class III";
          } else if (thisClass.equals("4")) {
            extraDetails = "Class IV";
          } else if (thisClass.equals("5")) {
            extraDetails = "Class V";
          } else if (thisClass.equals("6")) {
            extraDetails = "Class VI";
          } else if (thisClass.equals("7")) {
            extraDetails = "Class VII";
          } else if (thisClass.equals("8")) {
            extraDetails = "Class VIII";
          } else if (thisClass.equals("9")) {
            extraDetails = "Class IX";
          } else if (thisClass.equals("10")) {
            extraDetails = "Class X";
          } else if (thisClass.equals("11")) {
            extraDetails = "Class XI";
          } else if (thisClass.equals("12")) {
            extraDetails = "Class XII";
          } else {
            extraDetails = "Misc";
          }

          thisPath = "/" + AppConfig.sessionKey + "/" + extraDetails;


          Intent intent = new Intent();
          intent.setClass(Favourite.this, ChapLink.class);
          intent.putExtra("bookId", bookId);
          intent.putExtra("bookLang", bookLang);
          intent.putExtra("bookName", bookName);
          intent.putExtra("bookCode", book_code);
          intent.putExtra("bookChapterNo", bookChNo);
          intent.putExtra("bookClassId", thisClass);
          intent.putExtra("bookZipSize", book_size);
          // On shelf "2" the type is forced to "2"; other shelves pass on the row's book_type.
          intent.putExtra("bookType", "2".equals(AppConfig.selectedStandard) ? "2" : bookType);
          intent.putExtra("bookIsFav", book_fav);
          intent.putExtra("thisPath", thisPath);
          startActivity(intent);
        }
      };

  private class FavouritesLoadTask extends AsyncTask<Object, Void, Cursor> {

    @Override
    protected Cursor doInBackground(Object... params) {
      return queryFavourites();
    }

    /**
     * Swaps in the new cursor, which closes the previous one, and shows a one-button help dialog
     * when nothing is favourited.
     */
    protected void onFavouritesLoaded(Cursor result) {
      bookAdapter.changeCursor(result);

      if (result.getCount() == 0) {
        new MaterialDialog.Builder(Favourite.this)
            .title("No Books yet")
            .cancelable(false)
            .content(
                "Your Favourite Books will appear here. To make a book as favourite:\nOpen Book \u2192 Tap on (\u2665) Button")
            .positiveText("OKAY")
            .show();
      }
    }

    @Override
    protected void onPostExecute(Cursor result) {
      onFavouritesLoaded(result);
    }
  }


}
