/*
 * Lists the downloaded books for the selected shelf and opens a tapped book's chapter screen.
 * Picking a bottom-navigation item records the shelf in AppConfig and the default preferences,
 * then runs CursorLoadTask to query the database off the main thread and swap the result into the
 * list. onResume re-selects the stored shelf, so every return to the screen reloads the list. A
 * menu item or the empty-list dialog can start SyncTask, which shows a blocking progress dialog
 * while the database is synced against the files. When that sync returns 1, SyncTask reloads the
 * list.
 */
package com.melleza.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melleza.R;

import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import base.BaseActivity;
import app.ads.AppConfig;
import app.ads.BookDatabase;

import java.util.Objects;

public class DownloadHistory extends BaseActivity {

  private ListView downloadList;
  /**
   * Shared database helper, set in onCreate; both background tasks use it.
   */
  private BookDatabase dbHelper;
  private CursorAdapter bookAdapter;
  /**
   * Holds the last cursor returned by queryDownloads so that onDestroy can close it.
   */
  private Cursor cursor = null, oldCursor = null;
  /**
   * firstLoad suppresses the scroll-to-top on the first load after each resume; pendingSwitch
   * gates the shelf toast in navListener.
   */
  private boolean firstLoad = true, pendingSwitch = false;
  private SharedPreferences prefs;
  private BottomNavigationView bottomNav;
  /**
   * Set in SyncTask.onPreExecute and kept here so that dismissSyncDialog and onDestroy can close
   * it.
   */
  private ProgressDialog progressDialog = null;
  String thisPath;

  /**
   * Runs on CursorLoadTask's worker thread and filters by the shelf code in
   * AppConfig.selectedStandard, so that code must be set before a load starts.
   */
  private Cursor queryDownloads() {
    cursor = dbHelper.queryBooksByType(AppConfig.selectedStandard);
    return cursor;
  }

  /**
   * Guards against a dialog that was never created or is already closed, so it can be called from
   * onDestroy at any time.
   */
  private void dismissSyncDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  private void setSyncState(boolean syncing) {

  }

  /**
   * Runs on SyncTask's worker thread; its return value decides in onSyncComplete whether the list
   * is reloaded.
   */
  private Integer syncDatabase() {
    return dbHelper.syncChapterIcons(AppConfig.selectedStandard, this);
  }


  /**
   * Each case pairs a folder key with a shelf code ("NCERT_new"/"0", "NCERT"/"1",
   * "NCERT_2023"/"2"), stores both in AppConfig and in preferences, and then reloads the list.
   * Returning true marks the item as selected, while an unknown id returns false and leaves the
   * selection unchanged.
   */
  private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        case R.id.navigation_home:
          // When pendingSwitch is set, a toast names the shelf and firstLoad is cleared, so the
          // load that follows scrolls back to the top.
          if (pendingSwitch) {
            Toast.makeText(DownloadHistory.this, "C0V1D Books", Toast.LENGTH_SHORT).show();
            firstLoad = false;
          }
          AppConfig.sessionKey = "NCERT_new";
          AppConfig.selectedStandard = "0";
          // Each key goes through its own editor; apply queues the write, while the dashboard case
          // uses commit, which writes synchronously on the main thread.
          prefs.edit().putString("ncert_Folder", AppConfig.sessionKey).apply();
          prefs.edit().putString("ncert_type", AppConfig.selectedStandard).apply();
          new CursorLoadTask().execute();
          return true;
        case R.id.navigation_dashboard:
          if (pendingSwitch) {
            Toast.makeText(DownloadHistory.this, "Old Books", Toast.LENGTH_SHORT).show();
            firstLoad = false;
          }
          AppConfig.sessionKey = "NCERT";
          AppConfig.selectedStandard = "1";
          prefs.edit().putString("ncert_Folder", AppConfig.sessionKey).commit();
          prefs.edit().putString("ncert_type", AppConfig.selectedStandard).commit();
          new CursorLoadTask().execute();
          return true;
        case R.id.book_2023:
          if (pendingSwitch) {
            Toast.makeText(DownloadHistory.this, "Latest Books", Toast.LENGTH_SHORT).show();
            firstLoad = false;
          }
          AppConfig.sessionKey = "NCERT_2023";
          AppConfig.selectedStandard = "2";
          prefs.edit().putString("ncert_Folder", AppConfig.sessionKey).apply();
          prefs.edit().putString("ncert_type", AppConfig.selectedStandard).apply();
          new CursorLoadTask().execute();
          return true;
      }
      return false;
    }
  };



  /**
   * The positive button is labelled "Cancel" and only closes the dialog, so only "Sync Now" starts
   * the sync. The dialog cannot be dismissed any other way.
   */
  public void showSyncDialog() {
    new MaterialDialog.Builder(this)
        .cancelable(false)
        .title("Sync Database")
        .content(R.string.syncDatabase)
        .positiveText("Cancel")
        .negativeText("Sync Now")
        .onNegative(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            // The no-argument Handler posts to the current (main) looper, so SyncTask is started
            // on the UI thread 100 ms after the click.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                new SyncTask().execute();
              }
            }, 100);
          }
        })
        .show();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Preferences are fetched before super.onCreate, so they are ready before any navigation
    // callback can fire.
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_downloaded_chap);


    // Throws if the theme gives the activity no action bar.
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

    bottomNav = findViewById(R.id.Dnavigation);
    bottomNav.setOnNavigationItemSelectedListener(navListener);
    dbHelper = BookDatabase.getInstance(getApplicationContext());

    downloadList = findViewById(R.id.downloadedlist);
    downloadList.setOnItemClickListener(itemClickListener);

    // Paired with the view ids below by index, so both arrays must keep the same length and order.
    // itemClickListener reads these views back, so nc_class_id lands in list_image and cover_image
    // in List_Extra. CursorAdapter also requires the cursor to carry an _id column.
    String[] from = new String[]{
        "nc_book_id",
        "nc_book_name",
        "nc_lang",
        "isFav",
        "nc_class_id",
        "cover_image",
        "nc_total_ch",
        "dd_size",
        "book_type",
        "_id"

    };
    int[] to = new int[]{
        R.id.textAction,
        R.id.textName,
        R.id.textTitle,
        R.id.List_Extra5,
        R.id.list_image,
        R.id.List_Extra,
        R.id.List_Extra2,
        R.id.List_Extra3,
        R.id.List_Extra4,
        R.id.List_Extra6,
    };
    // Starts with no cursor; rows appear only after a CursorLoadTask finishes.
    bookAdapter =
        new SimpleCursorAdapter(this, R.layout.book_item, null, from, to, 0);
    downloadList.setAdapter(bookAdapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.download, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    // Closes the last queried cursor and dismisses the sync dialog before the window goes away.
    if (cursor != null) {
      cursor.close();
    }
    if (oldCursor != null) {
      oldCursor.close();
    }
    dismissSyncDialog();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (itemId == android.R.id.home) {
      onBackPressed();
      return true;
    } else if (itemId == R.id.book_refresh) {
      // The refresh item leads to the sync confirmation rather than a plain reload.
      showSyncDialog();
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    pendingSwitch = false;
    firstLoad = true;
    // setSelectedItemId invokes navListener, which triggers the reload. "0" and "2" pick their own
    // tabs and any other code falls back to the dashboard tab. selectedStandard must be non-null
    // here.
    if (AppConfig.selectedStandard.equals("0")) {
      bottomNav.setSelectedItemId(R.id.navigation_home);
    } else if (AppConfig.selectedStandard.equals("2")) {
      bottomNav.setSelectedItemId(R.id.book_2023);
    } else {
      bottomNav.setSelectedItemId(R.id.navigation_dashboard);
    }
  }

  /**
   * Rebuilds the book's details from the text of the tapped row's views rather than from the
   * cursor, so it depends on the from/to mapping in onCreate.
   */
  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      String bookName, bookLang, bookId, book_fav, extraDetails, thisClass, bookChNo, book_code,
          book_size,
          bookType;
      TextView textName = view.findViewById(R.id.textName);
      bookName = textName.getText().toString();
      TextView textAction = view.findViewById(R.id.textAction);
      bookId = textAction.getText().toString();
      TextView textTitle = view.findViewById(R.id.textTitle);
      bookLang = textTitle.getText().toString();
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
      // Class ids "1" to "12" map to Roman labels and anything else maps to "Misc". For example,
      // class "10" under key "NCERT_2023" gives thisPath "/NCERT_2023/Class X".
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
      intent.setClass(DownloadHistory.this, ChapLink.class);
      intent.putExtra("bookId", bookId);
      intent.putExtra("bookLang", bookLang);
      intent.putExtra("bookName", bookName);
      intent.putExtra("bookCode", book_code);
      intent.putExtra("bookChapterNo", bookChNo);
      intent.putExtra("bookClassId", thisClass);
      intent.putExtra("bookZipSize", book_size);
      // On shelf "2" the type is always sent as "2"; otherwise the row's book_type is passed on.
      intent.putExtra("bookType", "2".equals(AppConfig.selectedStandard) ? "2" : bookType);
      intent.putExtra("bookIsFav", book_fav);
      intent.putExtra("thisPath", thisPath);
      startActivity(intent);
    }
  };

  /**
   * Runs syncDatabase off the main thread, behind a progress dialog that cannot be cancelled.
   */
  private class SyncTask extends AsyncTask<Object, Void, Integer> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(DownloadHistory.this);
      progressDialog.setTitle("Syncing...");
      progressDialog.setMessage("Checking downloaded files.\nDon't close app or press Back even if prompted.\nWait for few mins (~2) ");
      progressDialog.setCancelable(false);
      Drawable ic_progress = ResourcesCompat.getDrawable(getResources(), R.drawable.infinite_progress, null);
      progressDialog.setIndeterminateDrawable(ic_progress);
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Object... params) {
      return syncDatabase();
    }

    /**
     * result is unboxed for the comparison, so syncChapterIcons must not return null.
     */
    protected void onSyncComplete(Integer result) {
      // A result of 1 reloads the list. The list and the dialog are touched only while the
      // activity is still alive.
      if (result == 1 && !isDestroyed()) {
        new CursorLoadTask().execute();
      }
      if (!isDestroyed()) {
        dismissSyncDialog();
        setSyncState(false);
      }
    }

    @Override
    protected void onPostExecute(Integer result) {
      onSyncComplete(result);
    }
  }

  /**
   * Queries on a worker thread and hands the cursor to the adapter on the UI thread.
   */
  private class CursorLoadTask extends AsyncTask<Object, Void, Cursor> {

    @Override
    protected Cursor doInBackground(Object... params) {
      return queryDownloads();
    }

    protected void onCursorLoaded(Cursor result) {
      // changeCursor closes the previously shown cursor, so old results are not leaked between
      // shelf switches.
      bookAdapter.changeCursor(result);
      if (!firstLoad) {
        downloadList.smoothScrollToPosition(0);
      }
      // An empty shelf shows a dialog that cannot be cancelled, offering either to close it or to
      // open the sync confirmation.
      if (result.getCount() == 0) {
        new MaterialDialog.Builder(DownloadHistory.this)
            .cancelable(false)
            .content(R.string.noDownloads)
            .positiveText("Okay")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog, DialogAction which) {

              }
            })
            .negativeText("Sync Files")
            .onNegative(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog, DialogAction which) {
                showSyncDialog();
              }
            })
            .show();
      }
    }

    @Override
    protected void onPostExecute(Cursor result) {
      onCursorLoaded(result);
    }
  }


}
