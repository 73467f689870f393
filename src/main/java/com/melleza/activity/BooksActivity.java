/*
 * Shows a two-column grid of books for one school class, queried through BookDatabase and narrowed
 * by subject tab, edition, medium and an optional text search. Each filter change writes shared
 * state, held in fields here and in static fields on AppConfig, and then starts a BookLoadTask.
 * That task calls queryBooks off the main thread and hands the resulting cursor to the adapter.
 * The bottom navigation picks the edition and saves it to default preferences, while a floating
 * action menu, the options menu and the search view pick medium and query. onResume re-selects the
 * stored edition and tab, which fires the listeners and so performs the reload; onCreate only
 * installs an adapter with no cursor.
 */
package com.melleza.activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.melleza.R;

import java.util.Calendar;

import adapters.BookAdapter;
import base.BaseActivity;
import decoration.GridSpacingDecoration;
import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.BookDatabase;
import app.ads.UrlOpener;
import app.ads.ViewAnimations;

public class BooksActivity extends BaseActivity {

	private TabLayout tabLayout;
	private SharedPreferences prefs;
	private RecyclerView recyclerView;
	private BookAdapter adapter;
	private BookDatabase dbHelper;
	private BottomNavigationView bottomNav;
	private Cursor cursor = null;
	/**
	 * Both default to the text "12", but onCreate replaces them with the launching intent's
	 * extras. classId must parse as an int for populateTabs and is also spliced into the share,
	 * solutions and deep-search data.
	 */
	String action = "12", classId = "12";
	private String bookTitle;
	/**
	 * Last deep-search keyword string; it prefills the keyword dialog so a repeated search starts
	 * from the previous entry.
	 */
	private String searchQuery = "";
	/**
	 * shareUrl is rebuilt by each edition item in navListener, so the share dialog points at the
	 * edition currently selected.
	 */
	private String shareUrl, shareSubject, shareText;
	/**
	 * When refreshAllowed is false, showBooks scrolls the grid back to the top. updatingTabs tells
	 * whether bottom navigation selections come from the user (true) or from code in onResume and
	 * the cancel callback (false). searchActive blocks medium changes through the FAB menu while a
	 * query is applied.
	 */
	private boolean refreshAllowed = true, updatingTabs = false, searchActive = false;
	/**
	 * searchFilter is a single space when no search is applied and the submitted query otherwise.
	 * subjectFilter is the tag of the selected subject tab; it starts at "all" to match tab 0.
	 */
	private String searchFilter = " ", subjectFilter = "all";
	/**
	 * Remembered tab position, so onResume can reselect it when the activity comes back.
	 */
	private int selectedTabIndex = 0;
	private SearchView searchView = null;

	private View backDrop;
	private View urduLayout, hindiLayout, englishLayout, allLayout;
	/**
	 * Tracks whether the language FAB menu is expanded; only toggleFabMenu changes it.
	 */
	private boolean fabMenuOpen = false;

	/**
	 * Reads the title, action and class id extras, builds the share texts from them, then wires
	 * the views. Order matters: initViews and setupToolbarAndTabs must run before onResume, which
	 * uses tabLayout and bottomNav, and dbHelper must exist before any BookLoadTask runs. The
	 * adapter starts with the null cursor field, so the grid stays empty until the first load
	 * swaps a cursor in.
	 */
	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_books);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent i = getIntent();
		bookTitle = i.getStringExtra("title");
		action = i.getStringExtra("action");
		classId = i.getStringExtra("class_id");
		shareUrl = "https://library.example/ncert/class/" + classId;
		shareSubject = bookTitle;
		shareText = "Read NCERT | " + bookTitle + " (" + action + " Books) \n\n" + "visit: ";
		initViews();
		setupToolbarAndTabs();
		bottomNav = (BottomNavigationView) findViewById(R.id.navigation);
		bottomNav.setOnNavigationItemSelectedListener(navListener);
		dbHelper = BookDatabase.getInstance(getApplicationContext());
		// ======GRID Implementation==
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
		// An 8 dp spacing is converted to pixels for this device, and the span count of 2 matches
		// the grid layout manager above.
		recyclerView.addItemDecoration(new GridSpacingDecoration(2, AppInfo.dpToPx(this, 8), true));
		// A fixed size lets RecyclerView skip re-measuring its own bounds each time the adapter
		// contents change.
		recyclerView.setHasFixedSize(true);
		adapter = new BookAdapter(this, cursor);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Looks up the FAB menu views and hides the four language rows and the backdrop, so the menu
	 * starts closed to match fabMenuOpen being false. Each mini FAB and its surrounding row are
	 * routed to the same selectMedium code.
	 */
	private void initViews() {
		backDrop = findViewById(R.id.back_drop);
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
		final FloatingActionButton urduFab = (FloatingActionButton) findViewById(R.id.fab_urdu);
		final FloatingActionButton hindiFab = (FloatingActionButton) findViewById(R.id.fab_hindi);
		final FloatingActionButton englishFab = (FloatingActionButton) findViewById(R.id.fab_english);
		final FloatingActionButton allFab = (FloatingActionButton) findViewById(R.id.fab_all);
		urduLayout = findViewById(R.id.lyt_urdu);
		englishLayout = findViewById(R.id.lyt_english);
		hindiLayout = findViewById(R.id.lyt_hindi);
		allLayout = findViewById(R.id.lyt_all);
		ViewAnimations.hide(urduLayout);
		ViewAnimations.hide(hindiLayout);
		ViewAnimations.hide(englishLayout);
		ViewAnimations.hide(allLayout);
		backDrop.setVisibility(View.GONE);
		fab.setOnClickListener(this::onFabAddClick);
		// Tapping the backdrop closes the menu by toggling with the main FAB, so the rotation
		// applies to the FAB and not to the backdrop.
		backDrop.setOnClickListener(view -> onBackdropClick(fab, view));
		englishFab.setOnClickListener(this::onEnglishFabClick);
		hindiFab.setOnClickListener(this::onHindiFabClick);
		urduFab.setOnClickListener(this::onUrduFabClick);
		allFab.setOnClickListener(this::onAllFabClick);
		englishLayout.setOnClickListener(this::onEnglishLayoutClick);
		hindiLayout.setOnClickListener(this::onHindiLayoutClick);
		urduLayout.setOnClickListener(this::onUrduLayoutClick);
		allLayout.setOnClickListener(this::onAllLayoutClick);
	}

	// ==END FAB==

	private void setupToolbarAndTabs() {
		// Installs the toolbar with the book title and an up arrow, then fills the subject tabs
		// for this class. populateTabs runs before the listener is attached, so creating the first
		// tab does not trigger a load.
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(bookTitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		tabLayout = (TabLayout) findViewById(R.id.books_tabs);
		// Integer.parseInt throws NumberFormatException if the class_id extra is missing or not a
		// decimal number, so the launching screen must pass a numeric string.
		populateTabs(Integer.parseInt(classId));
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Only when AppConfig.adsEnabled is set, a toast echoes the position, label and
				// tag of the chosen tab.
				if (AppConfig.adsEnabled) {
					Toast.makeText(BooksActivity.this, tab.getPosition() + "::" + tab.getText() + ":" + tab.getTag(), Toast.LENGTH_SHORT)
							.show();
				}
				// The tag, not the label, becomes the subject filter, so a single tag such as "ac"
				// or a combined multi-code tag is passed as-is to searchBooks. Storing the
				// position lets onResume restore the same tab.
				subjectFilter = tab.getTag().toString();
				selectedTabIndex = tab.getPosition();
				new BookLoadTask().execute((Void) null);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	private void onFabAddClick(View v) {
		toggleFabMenu(v);
	}

	private void onBackdropClick(FloatingActionButton fab, View v) {
		toggleFabMenu(fab);
	}

	/**
	 * Medium codes used by selectMedium are 1 English, 2 Hindi, 3 Urdu and 0 All; each FAB and its
	 * row pass the same code.
	 */
	private void onEnglishFabClick(View v) {
		selectMedium(1);
	}

	private void onHindiFabClick(View v) {
		selectMedium(2);
	}

	private void onUrduFabClick(View v) {
		selectMedium(3);
	}

	private void onAllFabClick(View v) {
		selectMedium(0);
	}

	private void onEnglishLayoutClick(View v) {
		selectMedium(1);
	}

	private void onHindiLayoutClick(View v) {
		selectMedium(2);
	}

	private void onUrduLayoutClick(View v) {
		selectMedium(3);
	}

	private void onAllLayoutClick(View v) {
		selectMedium(0);
	}

	// === Bottom Bar onbottom bar item click listener ===
	private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
		// Handles the four bottom items. Each of the three edition items sets AppConfig.sessionKey
		// and selectedStandard ("0", "1" or "2"), stores both in default preferences, points
		// shareUrl at that edition's page and reloads; returning true marks the item as selected.
		// The deep-search item opens a keyword dialog instead and does not reload.
		@Override
		public boolean onNavigationItemSelected(MenuItem menuItem) {
			// This method will trigger on item Click of navigation menu
			switch (menuItem.getItemId()) {

				case (R.id.book_home):
					// Only a user tap, when updatingTabs is true, clears refreshAllowed so the new
					// list scrolls to the top. Selections made by onResume or the cancel callback
					// leave the flag as they set it.
					if (updatingTabs) {
						refreshAllowed = false;
					}
					Toast.makeText(BooksActivity.this, "2020 Edition (Rationalised)", Toast.LENGTH_SHORT).show();
					AppConfig.sessionKey = "NCERT_new";
					AppConfig.selectedStandard = "0";
					// Two separate editors each apply one key, and both writes are asynchronous.
					// AppConfig already holds the new values, so the reload below does not wait
					// for them.
					prefs.edit().putString("ncert_Folder", AppConfig.sessionKey).apply();
					prefs.edit().putString("ncert_type", AppConfig.selectedStandard).apply();
					shareUrl = "https://library.example/ncert/class/" + classId;
					new BookLoadTask().execute((Void) null);
					return true;

				case (R.id.book_dashboard):
					if (updatingTabs) {
						refreshAllowed = false;
					}
					Toast.makeText(BooksActivity.this, "2015 Edition (Old Books)", Toast.LENGTH_SHORT).show();
					AppConfig.sessionKey = "NCERT";
					AppConfig.selectedStandard = "1";
					prefs.edit().putString("ncert_Folder", AppConfig.sessionKey).apply();
					prefs.edit().putString("ncert_type", AppConfig.selectedStandard).apply();
					shareUrl = "https://library.example/epub/ncert/class/" + classId;
					new BookLoadTask().execute((Void) null);
					return true;

				case (R.id.book_2023):
					if (updatingTabs) {
						refreshAllowed = false;
					}
					// The label uses the device's current calendar year instead of a fixed number.
					Toast.makeText(BooksActivity.this, Calendar.getInstance().get(Calendar.YEAR) + " Edition",
							Toast.LENGTH_SHORT).show();
					AppConfig.sessionKey = "NCERT_2023";
					AppConfig.selectedStandard = "2";
					prefs.edit().putString("ncert_Folder", AppConfig.sessionKey).apply();
					prefs.edit().putString("ncert_type", AppConfig.selectedStandard).apply();
					shareUrl = "https://library.example/ncert-2023/class/" + classId;
					new BookLoadTask().execute((Void) null);
					return true;
				case (R.id.book_deepsearch):
					if (updatingTabs) {
						refreshAllowed = false;
					}
					// Back and outside taps cannot dismiss the dialog, so the user must pick
					// search or Cancel. Input is limited to 5 to 200 characters, and the field is
					// prefilled with the previous keywords.
					new MaterialDialog.Builder(BooksActivity.this).title("Keywords..")
							.content("Words to look in class " + classId + " books").cancelable(false).canceledOnTouchOutside(false)
							.inputRangeRes(5, 200, R.color.red_900)
							.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)

							.input("What to search? (KeyWords)", searchQuery, new MaterialDialog.InputCallback() {
								@Override
								public void onInput(MaterialDialog dialog, CharSequence input) {
									// Keeps the keywords for the next dialog and passes them, with
									// the current edition, medium and class, to
									// DeepSearchWebBrowser; the grid here is not reloaded.
									searchQuery = "" + input;
									Intent i2 = new Intent();
									i2.setClass(BooksActivity.this, DeepSearchWebBrowser.class);
									i2.putExtra("keywords", searchQuery);
									i2.putExtra("ncert_type", AppConfig.selectedStandard);
									i2.putExtra("ncert_lang", AppConfig.selectedFilter);
									i2.putExtra("class_id", classId);
									BooksActivity.this.startActivity(i2);
								}
							}).positiveText("search").negativeText("Cancel").onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									// Tapping the deep-search item left it highlighted, so Cancel
									// re-selects the item of the stored edition. updatingTabs is
									// cleared first so that this programmatic selection, which
									// runs this listener again and reloads, keeps refreshAllowed
									// true. The flag is set back to true afterwards.
									updatingTabs = false;
									refreshAllowed = true;
									if (AppConfig.selectedStandard.equals("0")) {
										bottomNav.setSelectedItemId(R.id.book_home);
									}
									else if (AppConfig.selectedStandard.equals("2")) {
										bottomNav.setSelectedItemId(R.id.book_2023);
									}
									else {
										bottomNav.setSelectedItemId(R.id.book_dashboard);
									}
									updatingTabs = true;
									dialog.dismiss();
								}
							}).show();
					return true;
			}
			// Any other item id is not handled, and returning false leaves the selection
			// unchanged.
			return false;
		}
	};

	/**
	 * Appends a short medium code to the toolbar title for the four known filter values; any other
	 * value leaves the title as it was. Passing false also clears refreshAllowed, so the reload
	 * after a medium change scrolls back to the top; every caller in this class passes false.
	 */
	private void updateTitle(boolean toServer) {
		if (AppConfig.selectedFilter.equals("All")) {
			getSupportActionBar().setTitle(bookTitle + " (All)");
		}
		else if (AppConfig.selectedFilter.equals("English")) {
			getSupportActionBar().setTitle(bookTitle + " (EN)");
		}
		else if (AppConfig.selectedFilter.equals("Hindi")) {
			getSupportActionBar().setTitle(bookTitle + " (HI)");
		}
		else if (AppConfig.selectedFilter.equals("Urdu")) {
			getSupportActionBar().setTitle(bookTitle + " (UR)");
		}

		if (toServer == false) {
			refreshAllowed = false;
		}
	}
	// END TITLE ACTIONBAR, IN FAVOUR OF LANGUAGE

	private void populateTabs(int classId) {
		// Builds the subject tabs for one class. An "All Subjects" tab tagged "all" always sits at
		// index 0, followed by a fixed list for each class from 6 to 12. Tags with several codes
		// keep them separated by quote and comma characters, with or without spaces, exactly as
		// written, and the tag is used verbatim as the filter. Classes 5 and below share one list:
		// class 4 yields six tabs (All, English, EVS, Hindi, Maths, Urdu) and class 2 yields five,
		// since EVS needs class 3 or above. A class above 12 gets only the "All Subjects" tab.
		tabLayout.addTab(tabLayout.newTab().setText("All Subjects").setTag("all"), 0);
		if (12 == classId) {
			tabLayout.addTab(tabLayout.newTab().setText("Accountancy").setTag("ac"));
			tabLayout.addTab(tabLayout.newTab().setText("Biology").setTag("bo"));
			tabLayout.addTab(tabLayout.newTab().setText("Business Studies").setTag("bs"));
			tabLayout.addTab(tabLayout.newTab().setText("Chemistry").setTag("ch"));
			tabLayout.addTab(tabLayout.newTab().setText("Craft").setTag("hc"));
			tabLayout.addTab(tabLayout.newTab().setText("English").setTag("fl', 'kl', 'vt"));
			tabLayout.addTab(tabLayout.newTab().setText("Economics").setTag("ec"));
			tabLayout.addTab(tabLayout.newTab().setText("Exemplar Problems").setTag("ep"));
			tabLayout.addTab(tabLayout.newTab().setText("Geography").setTag("gy', 'fh"));
			tabLayout.addTab(tabLayout.newTab().setText("Graphic Design").setTag("gd"));
			tabLayout.addTab(tabLayout.newTab().setText("Hindi").setTag("at', 'an', 'ar', 'vt"));
			tabLayout.addTab(tabLayout.newTab().setText("History").setTag("hs', 'is', 'th"));
			tabLayout.addTab(tabLayout.newTab().setText("Home Science").setTag("he"));
			tabLayout.addTab(tabLayout.newTab().setText("Lab Manual").setTag("lm"));
			tabLayout.addTab(tabLayout.newTab().setText("Mathematics").setTag("mh"));
			tabLayout.addTab(tabLayout.newTab().setText("Physics").setTag("ph"));
			tabLayout.addTab(tabLayout.newTab().setText("Political Science").setTag("ps"));
			tabLayout.addTab(tabLayout.newTab().setText("Psychology").setTag("py"));
			tabLayout.addTab(tabLayout.newTab().setText("Sanskrit").setTag("sk"));
			tabLayout.addTab(tabLayout.newTab().setText("Society").setTag("sy"));

		}
		else if (11 == classId) {
			tabLayout.addTab(tabLayout.newTab().setText("Accountancy").setTag("ac"));
			tabLayout.addTab(tabLayout.newTab().setText("Art & Craft").setTag("fa','hc"));
			tabLayout.addTab(tabLayout.newTab().setText("Biology").setTag("bo"));
			tabLayout.addTab(tabLayout.newTab().setText("Business Studies").setTag("bs"));
			tabLayout.addTab(tabLayout.newTab().setText("Chemistry").setTag("ch"));
			tabLayout.addTab(tabLayout.newTab().setText("Computer").setTag("ct"));
			tabLayout.addTab(tabLayout.newTab().setText("Economics").setTag("ec"));
			tabLayout.addTab(tabLayout.newTab().setText("English").setTag("hb','sp', 'ww"));
			tabLayout.addTab(tabLayout.newTab().setText("Exemplars").setTag("ep"));
			tabLayout.addTab(tabLayout.newTab().setText("Graphics").setTag("gd"));
			tabLayout.addTab(tabLayout.newTab().setText("Geography").setTag("gy"));
			tabLayout.addTab(tabLayout.newTab().setText("Hindi").setTag("an','ar','at','vt"));
			tabLayout.addTab(tabLayout.newTab().setText("History").setTag("hs"));
			tabLayout.addTab(tabLayout.newTab().setText("Lab Manual").setTag("lm"));
			tabLayout.addTab(tabLayout.newTab().setText("Mathematics").setTag("mh"));
			tabLayout.addTab(tabLayout.newTab().setText("Physics").setTag("ph"));
			tabLayout.addTab(tabLayout.newTab().setText("Political Science").setTag("ps"));
			tabLayout.addTab(tabLayout.newTab().setText("Psychology").setTag("py"));
			tabLayout.addTab(tabLayout.newTab().setText("Sanskrit").setTag("sk"));
			tabLayout.addTab(tabLayout.newTab().setText("Sociology").setTag("sy"));
			tabLayout.addTab(tabLayout.newTab().setText("Statistics").setTag("st','sc"));
		}
		else if (10 == classId) {
			tabLayout.addTab(tabLayout.newTab().setText("Economics").setTag("ss2"));
			tabLayout.addTab(tabLayout.newTab().setText("English").setTag("ff','fp"));
			tabLayout.addTab(tabLayout.newTab().setText("Examplars").setTag("ep"));
			tabLayout.addTab(tabLayout.newTab().setText("Geography").setTag("ss1"));
			tabLayout.addTab(tabLayout.newTab().setText("Hindi").setTag("kr', 'sy', 'sp', 'ks"));
			tabLayout.addTab(tabLayout.newTab().setText("History").setTag("ss3"));
			tabLayout.addTab(tabLayout.newTab().setText("Lab Manual").setTag("lm"));
			tabLayout.addTab(tabLayout.newTab().setText("Mathematics").setTag("mh','ma"));
			tabLayout.addTab(tabLayout.newTab().setText("Political Science").setTag("ss4"));
			tabLayout.addTab(tabLayout.newTab().setText("Sanskrit").setTag("sk"));
			tabLayout.addTab(tabLayout.newTab().setText("Science").setTag("sc"));
			tabLayout.addTab(tabLayout.newTab().setText("Social Studies").setTag("ss1','ss2','ss3','ss4"));
			tabLayout.addTab(tabLayout.newTab().setText("Urdu").setTag("gu','ne"));
		}
		else if (9 == classId) {
			tabLayout.addTab(tabLayout.newTab().setText("Economics").setTag("ss2"));
			tabLayout.addTab(tabLayout.newTab().setText("English").setTag("be','mo"));
			tabLayout.addTab(tabLayout.newTab().setText("Examplar").setTag("ep"));
			tabLayout.addTab(tabLayout.newTab().setText("Geography").setTag("ss1"));
			tabLayout.addTab(tabLayout.newTab().setText("Hindi").setTag("kr', 'sa', 'sp', 'ks"));
			tabLayout.addTab(tabLayout.newTab().setText("History").setTag("ss3"));
			tabLayout.addTab(tabLayout.newTab().setText("Lab Manual").setTag("lm"));
			tabLayout.addTab(tabLayout.newTab().setText("Mathematics").setTag("mh"));
			tabLayout.addTab(tabLayout.newTab().setText("Political Science").setTag("ss4"));
			tabLayout.addTab(tabLayout.newTab().setText("Sanskrit").setTag("sh"));
			tabLayout.addTab(tabLayout.newTab().setText("Science").setTag("sc"));
			tabLayout.addTab(tabLayout.newTab().setText("Social Studies").setTag("ss1','ss2','ss3','ss4','ge','hi"));
			tabLayout.addTab(tabLayout.newTab().setText("Urdu").setTag("gu','na"));

		}
		else if (8 == classId) {
			tabLayout.addTab(tabLayout.newTab().setText("Apni Zabaan").setTag("az"));
			tabLayout.addTab(tabLayout.newTab().setText("Bharat ki Khoj").setTag("bk"));
			tabLayout.addTab(tabLayout.newTab().setText("Examplars").setTag("ep"));
			tabLayout.addTab(tabLayout.newTab().setText("Geography").setTag("ss4','gy"));
			tabLayout.addTab(tabLayout.newTab().setText("English").setTag("hd','ih"));
			tabLayout.addTab(tabLayout.newTab().setText("Hindi").setTag("dv','vs"));
			tabLayout.addTab(tabLayout.newTab().setText("History").setTag("ss1','ss2','hm"));
			tabLayout.addTab(tabLayout.newTab().setText("Mathematics").setTag("mh"));
			tabLayout.addTab(tabLayout.newTab().setText("Political Science").setTag("ss3"));
			tabLayout.addTab(tabLayout.newTab().setText("Sanskrit").setTag("sk"));
			tabLayout.addTab(tabLayout.newTab().setText("Science").setTag("sc"));
			tabLayout.addTab(tabLayout.newTab().setText("Social Studies").setTag("ss1','ss2','ss3','ss4"));
		}
		else if (7 == classId) {
			tabLayout.addTab(tabLayout.newTab().setText("English").setTag("ah','pr','hc"));
			tabLayout.addTab(tabLayout.newTab().setText("Examplar Problems").setTag("ep"));
			tabLayout.addTab(tabLayout.newTab().setText("Geography").setTag("ss2"));
			tabLayout.addTab(tabLayout.newTab().setText("Hindi").setTag("dv','ml','vs"));
			tabLayout.addTab(tabLayout.newTab().setText("History").setTag("ss1"));
			tabLayout.addTab(tabLayout.newTab().setText("Mahabharat").setTag("mb"));
			tabLayout.addTab(tabLayout.newTab().setText("Mathematics").setTag("mh', 'gp"));
			tabLayout.addTab(tabLayout.newTab().setText("Political Science").setTag("ss3','es"));
			tabLayout.addTab(tabLayout.newTab().setText("Sanskrit").setTag("sk','de"));
			tabLayout.addTab(tabLayout.newTab().setText("Science").setTag("sc','cu"));
			tabLayout.addTab(tabLayout.newTab().setText("Social Science").setTag("ss1','ss2','ss3','ss4','hm','ha','es"));
			tabLayout.addTab(tabLayout.newTab().setText("Urdu").setTag("az','gu','ky"));
		}
		else if (6 == classId) {
			tabLayout.addTab(tabLayout.newTab().setText("Bal Ram Katha").setTag("br"));
			tabLayout.addTab(tabLayout.newTab().setText("English").setTag("hl', 'pw','pr"));
			tabLayout.addTab(tabLayout.newTab().setText("Examplar Problem").setTag("ep"));
			tabLayout.addTab(tabLayout.newTab().setText("Geography").setTag("ss2"));
			tabLayout.addTab(tabLayout.newTab().setText("Hindi").setTag("dv', 'vs','ml"));
			tabLayout.addTab(tabLayout.newTab().setText("History").setTag("ss1"));
			tabLayout.addTab(tabLayout.newTab().setText("Mathematics").setTag("mh','ri','gp"));
			tabLayout.addTab(tabLayout.newTab().setText("Political Science").setTag("ss3"));
			tabLayout.addTab(tabLayout.newTab().setText("Sanskrit").setTag("sk','de"));
			tabLayout.addTab(tabLayout.newTab().setText("Science").setTag("sc','cu"));
			tabLayout.addTab(tabLayout.newTab().setText("Social Science").setTag("ss1','ss2','ss3','ss4','hm','zm','es"));
			tabLayout.addTab(tabLayout.newTab().setText("Urdu").setTag("jp','az','ug','ky"));
			tabLayout.addTab(tabLayout.newTab().setText("Misc").setTag("kb','ky','kr"));
		}
		else if (classId <= 5) {
			tabLayout.addTab(tabLayout.newTab().setText("English").setTag("en','mr','rd','sa"));
			if (classId >= 3) {
				tabLayout.addTab(tabLayout.newTab().setText("EVS").setTag("ap','ev"));
			}
			tabLayout.addTab(tabLayout.newTab().setText("Hindi").setTag("hn','sr','ve','vu"));
			tabLayout.addTab(tabLayout.newTab().setText("Maths").setTag("mh','mm','ma','ri','jm"));
			tabLayout.addTab(tabLayout.newTab().setText("Urdu").setTag("lb','ib','sh','st"));
		}
	}

	// ======== Toggle FAB===============
	private void toggleFabMenu(View v) {
		// Asks ViewAnimations.rotate for the opposite of the current state and keeps the value it
		// returns as the new state. The four language rows and the backdrop are then shown or
		// hidden to match. Every caller passes the main FAB, directly or through the backdrop
		// handler, so the rotation always applies to that button.
		fabMenuOpen = ViewAnimations.rotate(v, !fabMenuOpen);
		if (fabMenuOpen) {
			ViewAnimations.animateShow(englishLayout);
			ViewAnimations.animateShow(hindiLayout);
			ViewAnimations.animateShow(urduLayout);
			ViewAnimations.animateShow(allLayout);
			backDrop.setVisibility(View.VISIBLE);
		}
		else {
			ViewAnimations.animateHide(englishLayout);
			ViewAnimations.animateHide(hindiLayout);
			ViewAnimations.animateHide(urduLayout);
			ViewAnimations.animateHide(allLayout);
			backDrop.setVisibility(View.GONE);
		}
	}

	// === END FAB ===

	// ================= My Media Classes =====================================
	public void selectMedium(final int medium) {
		// While a search is applied, the change is refused with a toast. Otherwise codes 0 to 3
		// set the shared medium filter and the title. Any other code leaves the filter unchanged
		// but still reloads and toggles the menu, which closes it when it was open.
		if (searchActive) {
			Toast.makeText(this, "DISABLED when Searching..", Toast.LENGTH_SHORT).show();
		}
		else {
			if (medium == 3) {
				AppConfig.selectedFilter = "Urdu";
				updateTitle(false);
			}
			else if (medium == 2) {
				AppConfig.selectedFilter = "Hindi";
				updateTitle(false);
			}
			else if (medium == 1) {
				AppConfig.selectedFilter = "English";
				updateTitle(false);
			}
			else if (medium == 0) {
				AppConfig.selectedFilter = "All";
				updateTitle(false);
			}
			new BookLoadTask().execute((Void) null);
			toggleFabMenu((FloatingActionButton) findViewById(R.id.fab_add));
		}
	}

	// =========== OnListItemClick/ Open Chapter List ==================
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Reads each field of a tapped row back from that row's text views and launches ChapLink
		// with them. AppConfig.maxCount is counted up only when a specific subject tab, not "all",
		// is active.
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			String bookName = ((TextView) v.findViewById(R.id.textName)).getText().toString();
			String bookId = ((TextView) v.findViewById(R.id.textAction)).getText().toString();
			String bookLang = ((TextView) v.findViewById(R.id.textTitle)).getText().toString();
			String bookChapterNo = ((TextView) v.findViewById(R.id.List_Extra)).getText().toString();
			String bookType = ((TextView) v.findViewById(R.id.List_Extra2)).getText().toString();
			String bookZipSize = ((TextView) v.findViewById(R.id.List_Extra3)).getText().toString();
			String bookHome = ((TextView) v.findViewById(R.id.List_Extra4)).getText().toString();
			String bookIsFav = ((TextView) v.findViewById(R.id.List_Extra5)).getText().toString();
			int cID = v.getId();
			if (!"all".equals(subjectFilter)) {
				AppConfig.maxCount++;
			}
			Intent i = new Intent();
			i.setClass(BooksActivity.this, ChapLink.class);
			i.putExtra("book_id", bookId);
			i.putExtra("title", bookName);
			i.putExtra("image", bookChapterNo);
			i.putExtra("bLang", bookLang);
			i.putExtra("total_ch", bookType);
			i.putExtra("class_id", classId);
			i.putExtra("zipSize", bookZipSize);
			i.putExtra("bookType", bookHome);
			i.putExtra("isFav", bookIsFav);
			i.putExtra("thisPath", "/" + AppConfig.sessionKey + "/" + bookTitle);
			startActivity(i);
		}
	};

	// =========== END OnListItemClick ==================

	public void openBookChapters(String name, String id, String lang, String chapters, String type, String zip, String fav, String cover) {
		// Launches ChapLink for one book with the given fields. When the third edition
		// (selectedStandard "2") is active, the type passed on is forced to "2" whatever the
		// caller supplied; other types pass through unchanged. maxCount grows only while a
		// specific subject tab is selected. thisPath is "/" + session key + "/" + activity title,
		// so key K and title T give "/K/T".
		String bookName = name, bookId = id, bookLang = lang, bookChapterNo = chapters, bookType = type;
		String bookZipSize = zip, bookIsFav = fav, bookCode = cover;
		if (!"all".equals(subjectFilter)) {
			AppConfig.maxCount++;
		}
		Intent i = new Intent();
		i.setClass(BooksActivity.this, ChapLink.class);
		i.putExtra("bookName", bookName);
		i.putExtra("bookId", bookId);
		i.putExtra("bookLang", bookLang);
		i.putExtra("bookChapterNo", bookChapterNo);
		if ("2".equals(AppConfig.selectedStandard)) {
			bookType = "2";
		}
		i.putExtra("bookType", bookType);
		i.putExtra("bookZipSize", bookZipSize);
		i.putExtra("bookIsFav", bookIsFav);
		i.putExtra("bookCode", bookCode);
		i.putExtra("bookClassId", classId);
		i.putExtra("thisPath", "/" + AppConfig.sessionKey + "/" + bookTitle);
		// Only when AppConfig.adsEnabled is set, every extra is written to the error log joined by
		// dashes.
		if (AppConfig.adsEnabled) {
			Log.e("intent", bookName + "-" + bookId + "-" + bookLang + "-" + bookChapterNo + "-" + bookType + "-" + bookZipSize + "-" + bookIsFav + "-" + bookCode);
		}
		startActivity(i);
	}

	// ! =========== OnBackButtonClick/ Close List ==================

	@Override
	public void onBackPressed() {
		// An expanded search view is collapsed first and the search state is cleared, with
		// searchFilter back to a single space, and the current tab is reloaded without the query.
		// Back leaves the activity only when no search view is open.
		if (searchView != null && !searchView.isIconified()) {
			searchView.setIconified(true);
			if (searchView != null && !searchView.isIconified()) {
				searchView.setIconified(true);
			}
			searchActive = false;
			searchFilter = " ";
			new BookLoadTask().execute((Void) null);
		}
		else {
			super.onBackPressed();
		}
	}

	// ================================================

	// ===============ACTION BAR MENU==================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the toolbar menu, tints the solutions icon and attaches the search listener. If
		// the search item has no action view, searchView stays null, a toast is shown, and back
		// never enters the search branch.
		getMenuInflater().inflate(R.menu.menu_books, menu);
		MenuItem action_solutions = menu.findItem(R.id.action_solutions);
		Drawable action_solutionsDrawable = action_solutions.getIcon();
		// mutate gives this icon its own drawable state, so the colour filter does not change
		// other users of the same resource.
		action_solutionsDrawable.mutate();
		action_solutionsDrawable.setColorFilter(getResources().getColor(R.color.voilet_50, getTheme()), PorterDuff.Mode.SRC_ATOP);
		MenuItem searchViewItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchViewItem.getActionView();
		if (searchView != null) {
			searchView.setQueryHint("Find Books, Chapters..");
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					if (query.equals('"')) {
						searchView.setQuery("'", false);
						searchView.setIconified(true);
						return true;
					}
					// An empty submission clears the search. Any other text becomes the search
					// filter and sets searchActive, which blocks FAB medium changes until it is
					// cleared. Both paths reload.
					if (TextUtils.isEmpty(query)) {
						searchActive = false;
						searchFilter = " ";
					}
					else {
						searchActive = true;
						searchFilter = query;
					}
					new BookLoadTask().execute((Void) null);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					// Returning false leaves typing to the search view's default handling, so the
					// list reloads only on submit.
					return false;
				}
			});
		}
		else {
			Toast.makeText(this, "Report error at contact@library.example", Toast.LENGTH_SHORT).show();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home calls onBackPressed, so the up arrow first closes an open search. The medium items work
	 * like selectMedium but skip its search guard and the FAB toggle. Solutions passes a
	 * class-specific URL to UrlOpener. Share opens a dialog whose SHARE button sends the subject
	 * and text plus the current shareUrl through a chooser; its other button opens that URL. Every
	 * case except home falls through to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			case R.id.action_all_books:
				AppConfig.selectedFilter = "All";
				updateTitle(false);
				new BookLoadTask().execute((Void) null);
				break;
			case R.id.action_english_medium:
				AppConfig.selectedFilter = "English";
				updateTitle(false);
				new BookLoadTask().execute((Void) null);
				break;
			case R.id.action_hindi_medium:
				AppConfig.selectedFilter = "Hindi";
				updateTitle(false);
				new BookLoadTask().execute((Void) null);
				break;
			case R.id.action_urdu_medium:
				AppConfig.selectedFilter = "Urdu";
				updateTitle(false);
				new BookLoadTask().execute((Void) null);
				break;
			case R.id.action_solutions:
				Toast.makeText(this, "Solutions Loading..", Toast.LENGTH_SHORT).show();
				String webUrl = "https://library.example/solutions/class/" + classId + "?ref=com.melleza&utm=com.melleza.books";
				UrlOpener.openUrl(BooksActivity.this, webUrl, true);
				break;
			case R.id.action_share_book:
				new MaterialDialog.Builder(this).title("Share/Read Online")
						.content(R.string.book_share_read, false).theme(Theme.DARK).positiveText("SHARE")
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + shareUrl);
								sendIntent.setType("text/plain");
								startActivity(Intent.createChooser(sendIntent, "Share Using"));
							}
						}).negativeText("Read Online").onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						UrlOpener.openUrl(BooksActivity.this, shareUrl, true);
					}
				}).show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// ===============END ACTION BAR MENU==================

	@Override
	protected void onResume() {
		// Re-syncs the bottom navigation and tab with stored state each time the activity returns,
		// which also performs the first load after onCreate. updatingTabs is false meanwhile, so
		// these programmatic selections, which run navListener and reload, keep refreshAllowed
		// true. A stored standard other than "0" or "2" maps to the book_dashboard item.
		super.onResume();
		updatingTabs = false;
		refreshAllowed = true;
		if (AppConfig.selectedStandard.equals("0")) {
			bottomNav.setSelectedItemId(R.id.book_home);
		}
		else if (AppConfig.selectedStandard.equals("2")) {
			bottomNav.setSelectedItemId(R.id.book_2023);
		}
		else {
			bottomNav.setSelectedItemId(R.id.book_dashboard);
		}
		// The tab is reselected only if it moved; selecting the current tab would reach
		// onTabReselected, which does nothing, and would not reload. Tabs are built once in
		// onCreate, so the stored index still exists.
		if (tabLayout.getSelectedTabPosition() != selectedTabIndex) {
			tabLayout.getTabAt(selectedTabIndex).select();
		}
		// Set last so that later bottom taps count as user actions.
		updatingTabs = true;
	}

	// == Background Async Task to query database in separate Thread ==
	public Cursor queryBooks() {
		// Runs on the BookLoadTask worker thread. It reads the filters as they are at that moment
		// and replaces the cursor field with the result. The arguments are the search flag, the
		// class, the subject tag, the edition code and the search text (a single space when none).
		cursor = dbHelper.searchBooks(searchActive, classId, subjectFilter, AppConfig.selectedStandard, searchFilter);
		return cursor;
	}

	// <Params, Progress, Result>
	private class BookLoadTask extends AsyncTask<Void, Void, Cursor> {
		/**
		 * One task is created per reload. Its query runs off the main thread, and onPostExecute
		 * runs back on the main thread, where the adapter and views are touched. Tasks started
		 * with execute run one after another on AsyncTask's shared serial executor, so rapid
		 * filter changes finish in order and the last one started is shown last.
		 */
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryBooks();
		}

		protected void showBooks(Cursor cursor) {
			adapter.swapCursor(cursor);
			// When a user-driven change has cleared refreshAllowed, the grid scrolls smoothly back
			// to position 0 so the new results are seen from the top.
			if (!refreshAllowed) {
				recyclerView.smoothScrollToPosition(0);
			}
			// An empty result shows a toast naming the current medium in capitals, for example "No
			// Book found for HINDI Medium."
			if (cursor.getCount() == 0) {
				String msg = "No Book found for " + AppConfig.selectedFilter.toUpperCase() + " Medium.";
				Toast.makeText(BooksActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showBooks(cursor);
		}
	}
	// =================================================
}
