package com.melleza.activity;

import a3.o_2;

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
	String action = "12", classId = "12";
	private String bookTitle;
	private String searchQuery = "";
	private String shareUrl, shareSubject, shareText;
	private boolean refreshAllowed = true, updatingTabs = false, searchActive = false;
	private String searchFilter = " ", subjectFilter = "all";
	private int selectedTabIndex = 0;
	private SearchView searchView = null;

	private View backDrop;
	private View urduLayout, hindiLayout, englishLayout, allLayout;
	private boolean fabMenuOpen = false;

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
		bottomNav.setOnItemSelectedListener(navListener);
		dbHelper = BookDatabase.getInstance(getApplicationContext());
		// ======GRID Implementation==
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
		recyclerView.h(new GridSpacingDecoration(2, AppInfo.dpToPx(this, 8), true));
		recyclerView.setHasFixedSize(true);
		adapter = new BookAdapter(this, cursor);
		recyclerView.setAdapter(adapter);
	}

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
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().z(bookTitle);
		getSupportActionBar().t(true);
		tabLayout = (TabLayout) findViewById(R.id.books_tabs);
		populateTabs(Integer.parseInt(classId));
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
		tabLayout.h(new TabLayout.d_2() {
			@Override
			public void a(TabLayout.g_2 tab) {
			}

			@Override
			public void b(TabLayout.g_2 tab) {
				if (AppConfig.adsEnabled) {
					Toast.makeText(BooksActivity.this, tab.g() + "::" + tab.j() + ":" + tab.i(), Toast.LENGTH_SHORT)
							.show();
				}
				subjectFilter = tab.i().toString();
				selectedTabIndex = tab.g();
				new BookLoadTask().execute((Void) null);
			}

			@Override
			public void c(TabLayout.g_2 tab) {
			}
		});
	}

	private void onFabAddClick(View v) {
		toggleFabMenu(v);
	}

	private void onBackdropClick(FloatingActionButton fab, View v) {
		toggleFabMenu(fab);
	}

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
	private com.google.android.material.navigation.f_2.c_2 navListener = new com.google.android.material.navigation.f_2.c_2() {
		@Override
		public boolean a(MenuItem menuItem) {
			// This method will trigger on item Click of navigation menu
			switch (menuItem.getItemId()) {

				case (R.id.book_home):
					if (updatingTabs) {
						refreshAllowed = false;
					}
					Toast.makeText(BooksActivity.this, "2020 Edition (Rationalised)", Toast.LENGTH_SHORT).show();
					AppConfig.sessionKey = "NCERT_new";
					AppConfig.selectedStandard = "0";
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
					new a3.f_2.d_2(BooksActivity.this).z("Keywords..")
							.h("Words to look in class " + classId + " books").d(false).c(false)
							.m(5, 200, R.color.red_900)
							.n(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)

							.j("What to search? (KeyWords)", searchQuery, new a3.f_2.f_3() {
								@Override
								public void a(a3.f_2 dialog, CharSequence input) {
									searchQuery = "" + input;
									Intent i2 = new Intent();
									i2.setClass(BooksActivity.this, DeepSearchWebBrowser.class);
									i2.putExtra("keywords", searchQuery);
									i2.putExtra("ncert_type", AppConfig.selectedStandard);
									i2.putExtra("ncert_lang", AppConfig.selectedFilter);
									i2.putExtra("class_id", classId);
									BooksActivity.this.startActivity(i2);
								}
							}).u("search").r("Cancel").s(new a3.f_2.i_2() {
								@Override
								public void a(a3.f_2 dialog, a3.b_2 which) {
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
							}).x();
					return true;
			}
			return false;
		}
	};

	private void updateTitle(boolean toServer) {
		if (AppConfig.selectedFilter.equals("All")) {
			getSupportActionBar().z(bookTitle + " (All)");
		}
		else if (AppConfig.selectedFilter.equals("English")) {
			getSupportActionBar().z(bookTitle + " (EN)");
		}
		else if (AppConfig.selectedFilter.equals("Hindi")) {
			getSupportActionBar().z(bookTitle + " (HI)");
		}
		else if (AppConfig.selectedFilter.equals("Urdu")) {
			getSupportActionBar().z(bookTitle + " (UR)");
		}

		if (toServer == false) {
			refreshAllowed = false;
		}
	}
	// END TITLE ACTIONBAR, IN FAVOUR OF LANGUAGE

	private void populateTabs(int classId) {
		tabLayout.j(tabLayout.E().p("All Subjects").o("all"), 0);
		if (12 == classId) {
			tabLayout.i(tabLayout.E().p("Accountancy").o("ac"));
			tabLayout.i(tabLayout.E().p("Biology").o("bo"));
			tabLayout.i(tabLayout.E().p("Business Studies").o("bs"));
			tabLayout.i(tabLayout.E().p("Chemistry").o("ch"));
			tabLayout.i(tabLayout.E().p("Craft").o("hc"));
			tabLayout.i(tabLayout.E().p("English").o("fl', 'kl', 'vt"));
			tabLayout.i(tabLayout.E().p("Economics").o("ec"));
			tabLayout.i(tabLayout.E().p("Exemplar Problems").o("ep"));
			tabLayout.i(tabLayout.E().p("Geography").o("gy', 'fh"));
			tabLayout.i(tabLayout.E().p("Graphic Design").o("gd"));
			tabLayout.i(tabLayout.E().p("Hindi").o("at', 'an', 'ar', 'vt"));
			tabLayout.i(tabLayout.E().p("History").o("hs', 'is', 'th"));
			tabLayout.i(tabLayout.E().p("Home Science").o("he"));
			tabLayout.i(tabLayout.E().p("Lab Manual").o("lm"));
			tabLayout.i(tabLayout.E().p("Mathematics").o("mh"));
			tabLayout.i(tabLayout.E().p("Physics").o("ph"));
			tabLayout.i(tabLayout.E().p("Political Science").o("ps"));
			tabLayout.i(tabLayout.E().p("Psychology").o("py"));
			tabLayout.i(tabLayout.E().p("Sanskrit").o("sk"));
			tabLayout.i(tabLayout.E().p("Society").o("sy"));

		}
		else if (11 == classId) {
			tabLayout.i(tabLayout.E().p("Accountancy").o("ac"));
			tabLayout.i(tabLayout.E().p("Art & Craft").o("fa','hc"));
			tabLayout.i(tabLayout.E().p("Biology").o("bo"));
			tabLayout.i(tabLayout.E().p("Business Studies").o("bs"));
			tabLayout.i(tabLayout.E().p("Chemistry").o("ch"));
			tabLayout.i(tabLayout.E().p("Computer").o("ct"));
			tabLayout.i(tabLayout.E().p("Economics").o("ec"));
			tabLayout.i(tabLayout.E().p("English").o("hb','sp', 'ww"));
			tabLayout.i(tabLayout.E().p("Exemplars").o("ep"));
			tabLayout.i(tabLayout.E().p("Graphics").o("gd"));
			tabLayout.i(tabLayout.E().p("Geography").o("gy"));
			tabLayout.i(tabLayout.E().p("Hindi").o("an','ar','at','vt"));
			tabLayout.i(tabLayout.E().p("History").o("hs"));
			tabLayout.i(tabLayout.E().p("Lab Manual").o("lm"));
			tabLayout.i(tabLayout.E().p("Mathematics").o("mh"));
			tabLayout.i(tabLayout.E().p("Physics").o("ph"));
			tabLayout.i(tabLayout.E().p("Political Science").o("ps"));
			tabLayout.i(tabLayout.E().p("Psychology").o("py"));
			tabLayout.i(tabLayout.E().p("Sanskrit").o("sk"));
			tabLayout.i(tabLayout.E().p("Sociology").o("sy"));
			tabLayout.i(tabLayout.E().p("Statistics").o("st','sc"));
		}
		else if (10 == classId) {
			tabLayout.i(tabLayout.E().p("Economics").o("ss2"));
			tabLayout.i(tabLayout.E().p("English").o("ff','fp"));
			tabLayout.i(tabLayout.E().p("Examplars").o("ep"));
			tabLayout.i(tabLayout.E().p("Geography").o("ss1"));
			tabLayout.i(tabLayout.E().p("Hindi").o("kr', 'sy', 'sp', 'ks"));
			tabLayout.i(tabLayout.E().p("History").o("ss3"));
			tabLayout.i(tabLayout.E().p("Lab Manual").o("lm"));
			tabLayout.i(tabLayout.E().p("Mathematics").o("mh','ma"));
			tabLayout.i(tabLayout.E().p("Political Science").o("ss4"));
			tabLayout.i(tabLayout.E().p("Sanskrit").o("sk"));
			tabLayout.i(tabLayout.E().p("Science").o("sc"));
			tabLayout.i(tabLayout.E().p("Social Studies").o("ss1','ss2','ss3','ss4"));
			tabLayout.i(tabLayout.E().p("Urdu").o("gu','ne"));
		}
		else if (9 == classId) {
			tabLayout.i(tabLayout.E().p("Economics").o("ss2"));
			tabLayout.i(tabLayout.E().p("English").o("be','mo"));
			tabLayout.i(tabLayout.E().p("Examplar").o("ep"));
			tabLayout.i(tabLayout.E().p("Geography").o("ss1"));
			tabLayout.i(tabLayout.E().p("Hindi").o("kr', 'sa', 'sp', 'ks"));
			tabLayout.i(tabLayout.E().p("History").o("ss3"));
			tabLayout.i(tabLayout.E().p("Lab Manual").o("lm"));
			tabLayout.i(tabLayout.E().p("Mathematics").o("mh"));
			tabLayout.i(tabLayout.E().p("Political Science").o("ss4"));
			tabLayout.i(tabLayout.E().p("Sanskrit").o("sh"));
			tabLayout.i(tabLayout.E().p("Science").o("sc"));
			tabLayout.i(tabLayout.E().p("Social Studies").o("ss1','ss2','ss3','ss4','ge','hi"));
			tabLayout.i(tabLayout.E().p("Urdu").o("gu','na"));

		}
		else if (8 == classId) {
			tabLayout.i(tabLayout.E().p("Apni Zabaan").o("az"));
			tabLayout.i(tabLayout.E().p("Bharat ki Khoj").o("bk"));
			tabLayout.i(tabLayout.E().p("Examplars").o("ep"));
			tabLayout.i(tabLayout.E().p("Geography").o("ss4','gy"));
			tabLayout.i(tabLayout.E().p("English").o("hd','ih"));
			tabLayout.i(tabLayout.E().p("Hindi").o("dv','vs"));
			tabLayout.i(tabLayout.E().p("History").o("ss1','ss2','hm"));
			tabLayout.i(tabLayout.E().p("Mathematics").o("mh"));
			tabLayout.i(tabLayout.E().p("Political Science").o("ss3"));
			tabLayout.i(tabLayout.E().p("Sanskrit").o("sk"));
			tabLayout.i(tabLayout.E().p("Science").o("sc"));
			tabLayout.i(tabLayout.E().p("Social Studies").o("ss1','ss2','ss3','ss4"));
		}
		else if (7 == classId) {
			tabLayout.i(tabLayout.E().p("English").o("ah','pr','hc"));
			tabLayout.i(tabLayout.E().p("Examplar Problems").o("ep"));
			tabLayout.i(tabLayout.E().p("Geography").o("ss2"));
			tabLayout.i(tabLayout.E().p("Hindi").o("dv','ml','vs"));
			tabLayout.i(tabLayout.E().p("History").o("ss1"));
			tabLayout.i(tabLayout.E().p("Mahabharat").o("mb"));
			tabLayout.i(tabLayout.E().p("Mathematics").o("mh', 'gp"));
			tabLayout.i(tabLayout.E().p("Political Science").o("ss3','es"));
			tabLayout.i(tabLayout.E().p("Sanskrit").o("sk','de"));
			tabLayout.i(tabLayout.E().p("Science").o("sc','cu"));
			tabLayout.i(tabLayout.E().p("Social Science").o("ss1','ss2','ss3','ss4','hm','ha','es"));
			tabLayout.i(tabLayout.E().p("Urdu").o("az','gu','ky"));
		}
		else if (6 == classId) {
			tabLayout.i(tabLayout.E().p("Bal Ram Katha").o("br"));
			tabLayout.i(tabLayout.E().p("English").o("hl', 'pw','pr"));
			tabLayout.i(tabLayout.E().p("Examplar Problem").o("ep"));
			tabLayout.i(tabLayout.E().p("Geography").o("ss2"));
			tabLayout.i(tabLayout.E().p("Hindi").o("dv', 'vs','ml"));
			tabLayout.i(tabLayout.E().p("History").o("ss1"));
			tabLayout.i(tabLayout.E().p("Mathematics").o("mh','ri','gp"));
			tabLayout.i(tabLayout.E().p("Political Science").o("ss3"));
			tabLayout.i(tabLayout.E().p("Sanskrit").o("sk','de"));
			tabLayout.i(tabLayout.E().p("Science").o("sc','cu"));
			tabLayout.i(tabLayout.E().p("Social Science").o("ss1','ss2','ss3','ss4','hm','zm','es"));
			tabLayout.i(tabLayout.E().p("Urdu").o("jp','az','ug','ky"));
			tabLayout.i(tabLayout.E().p("Misc").o("kb','ky','kr"));
		}
		else if (classId <= 5) {
			tabLayout.i(tabLayout.E().p("English").o("en','mr','rd','sa"));
			if (classId >= 3) {
				tabLayout.i(tabLayout.E().p("EVS").o("ap','ev"));
			}
			tabLayout.i(tabLayout.E().p("Hindi").o("hn','sr','ve','vu"));
			tabLayout.i(tabLayout.E().p("Maths").o("mh','mm','ma','ri','jm"));
			tabLayout.i(tabLayout.E().p("Urdu").o("lb','ib','sh','st"));
		}
	}

	// ======== Toggle FAB===============
	private void toggleFabMenu(View v) {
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
			i.setClass(BooksActivity.this, ChapterActivity.class);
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

	public void openBookChapters(String name, String id, String lang, String chapters, String type, String zip, String home, String isfav) {
		String bookName = name, bookId = id, bookLang = lang, bookChapterNo = chapters, bookType = type;
		String bookZipSize = zip, bookIsFav = home, bookCode = isfav;
		if (!"all".equals(subjectFilter)) {
			AppConfig.maxCount++;
		}
		Intent i = new Intent();
		i.setClass(BooksActivity.this, ChapterActivity.class);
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
		if (AppConfig.adsEnabled) {
			Log.e("intent", bookName + "-" + bookId + "-" + bookLang + "-" + bookChapterNo + "-" + bookType + "-" + bookZipSize + "-" + bookIsFav + "-" + bookCode);
		}
		startActivity(i);
	}

	// ! =========== OnBackButtonClick/ Close List ==================

	@Override
	public void onBackPressed() {
		if (searchView != null && !searchView.J()) {
			searchView.setIconified(true);
			if (searchView != null && !searchView.J()) {
				searchView.setIconified(true);
			}
			searchActive = false;
			searchFilter = " ";
		}
		else {
			super.onBackPressed();
		}
	}

	// ================================================

	// ===============ACTION BAR MENU==================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_books, menu);
		MenuItem action_solutions = menu.findItem(R.id.action_solutions);
		Drawable action_solutionsDrawable = action_solutions.getIcon();
		action_solutionsDrawable.mutate();
		action_solutionsDrawable.setColorFilter(getResources().getColor(R.color.voilet_50, getTheme()), PorterDuff.Mode.SRC_ATOP);
		MenuItem searchViewItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchViewItem.getActionView();
		if (searchView != null) {
			searchView.setQueryHint("Find Books, Chapters..");
			searchView.setOnQueryTextListener(new SearchView.m_2() {

				@Override
				public boolean a(String query) {
					if (query.equals('"')) {
						searchView.b0("'", false);
						searchView.setIconified(true);
						return true;
					}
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
				public boolean b(String s) {
					return false;
				}
			});
		}
		else {
			Toast.makeText(this, "Report error at contact@library.example", Toast.LENGTH_SHORT).show();
		}
		return super.onCreateOptionsMenu(menu);
	}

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
				new a3.f_2.d_2(this).z("Share/Read Online")
						.g(R.string.book_share_read, false).y(o_2.DARK).u("SHARE")
						.t(new a3.f_2.i_2() {
							@Override
							public void a(a3.f_2 dialog, a3.b_2 which) {
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + shareUrl);
								sendIntent.setType("text/plain");
								startActivity(Intent.createChooser(sendIntent, "Share Using"));
							}
						}).r("Read Online").s(new a3.f_2.i_2() {
					@Override
					public void a(a3.f_2 dialog, a3.b_2 which) {
						UrlOpener.openUrl(BooksActivity.this, shareUrl, true);
					}
				}).x();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// ===============END ACTION BAR MENU==================

	@Override
	protected void onResume() {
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
		if (tabLayout.getSelectedTabPosition() != selectedTabIndex) {
			tabLayout.B(selectedTabIndex).m();
		}
		updatingTabs = true;
	}

	// == Background Async Task to query database in separate Thread ==
	public Cursor queryBooks() {
		cursor = dbHelper.searchBooks(searchActive, subjectFilter, classId, AppConfig.selectedStandard, searchFilter);
		return cursor;
	}

	// <Params, Progress, Result>
	private class BookLoadTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryBooks();
		}

		protected void showBooks(Cursor cursor) {
			adapter.swapCursor(cursor);
			if (!refreshAllowed) {
				recyclerView.q1(0);
			}
			if (cursor.getCount() == 0) {
				String msg = "No Book found for " + AppConfig.selectedFilter.toUpperCase() + " Medium.";
				AppConfig.selectedStandard.equals("0");
			}
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showBooks(cursor);
		}
	}
	// =================================================
}
