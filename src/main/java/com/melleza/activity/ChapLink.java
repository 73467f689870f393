/*
 * Shows one book's chapter list, reached either from an incoming link or from a book list, and
 * lets the reader download, open, delete, discuss, watch or share each chapter. onCreate turns the
 * intent extras into fields (pdfLink, typeValue, dataType, classId, coverKey, linkKey) and sets up
 * the list, cover image, ads, favourite button and chat button. onResume runs CursorLoadTask,
 * which calls loadChapters on a background thread to find the book and its chapters and then gives
 * the cursor to the adapter. Taps go through ItemClickListener and its dialog listeners, which
 * call back into startDownload, updateChapterStatus, updateIconAndOpen, openPdf and the open
 * helpers here. Fields such as bookPath, chapterId, downloadTask and linkKey are shared with those
 * listeners, which read and write them directly.
 */
package com.melleza.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.Adapters.AppBrowser;
import com.melleza.activity.chat.FirebaseUIActivity;
import com.melleza.activity.chat.GroupActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.BookDatabase;
import app.ads.UrlOpener;
import util.CryptoHelper;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Each return to the screen reloads the chapter cursor (see onResume), so a status change made
 * while another activity was in front shows up here.
 */
public class ChapLink extends AppCompatActivity {
	// Class ChapLink opens links coming from Other sources
	public String chapterName="Chapter 1", lastChapterNo="0";
    /**
     * chapterId holds the _id of the row last tapped. ItemClickListener sets it, and downloads,
     * deletes and status updates pass it on to the database.
     */
    public String chapterId="0", chapterIndex="0";
    /**
     * Key used in cover and download API queries and in the cover_image lookup. It stays "0"
     * unless onCreate encrypts it from pdfLink for "cID" links or loadChapters reads it back from
     * the books row.
     */
    String coverKey;
    private String totalChapters;
    String bookLang;
	private BookDatabase dbHelper;

	private int pendingCount =0;
	private String zipSize, folderPath, isFavorite, shareLink, shareSubject, shareBody, shareMessage;
	/**
	 * Path of this book's folder below storageRoot, starting with "/". It is first taken from the
	 * thisPath extra, then rebuilt by loadChapters from the class and book type.
	 */
	String bookPath;
	String imageUrl;
	private CursorAdapter chapterAdapter;
	private ImageView coverImage;
	private PullToZoomListViewEx chapterList;
	/**
	 * savedCursor is the adapter's empty starting cursor. chapterCursor holds the chapter rows
	 * from the last loadChapters call and is closed in onDestroy.
	 */
	private Cursor savedCursor = null, chapterCursor = null, bookCursor = null;
	String bookTitle, bookId, bookType;
	private String previousTag="";
	private TextView downloadCountView;
	private ProgressBar progressBar;
	CoordinatorLayout snackbarParent;
	private boolean cancelled=false;
    /**
     * A non-null, uncancelled downloadTask means a download is running. The back button, item
     * taps, the menus and startDownload all test for this, and cancelDownload sets it back to
     * null.
     */
    Future<File> downloadTask;
    private FirebaseAnalytics analytics;
	private boolean isPaused=false;
	boolean downloading =false, downloadStarted =false;
    private int counter=0;
    private final int delayMs=1000;
    /**
     * startDownload refuses new work once AppConfig.downloadCount equals maxDownloads, so the 41st
     * request is dropped after 40 completed downloads.
     */
    private int maxDownloads=40, timeoutMs=3000;
    private long startTime=0, stepSize=1;
    private int firstCount=0, secondCount=0;
    private boolean flagK=false;
    String classId = "12";
    /**
     * Replaced by the web_link extra. loadChapters opens this address in a browser when no chapter
     * rows are found.
     */
    private String webLink="https://www.ebook-portal.example/";
    String storageRoot ="/";
    public int clickCount =0, openCount =0, mode =0;
    /**
     * pdfLink comes from the pdf_link extra. For book-list entries it holds the book id. For "cID"
     * links its first five characters feed coverKey and characters 5 and 6 give the chapter
     * number. For example, "abcde07" gives the prefix "abcde" and the chapter "07".
     */
    private String pdfLink="", typeValue="", extraText="", refValue="0";
    /**
     * "bID" makes loadChapters find the book by nc_book_id and then load all its chapters. "cID"
     * finds it by cover_image and loads a single chapter. Any other value finds the book by
     * cover_image and loads all chapters.
     */
    private String dataType="0";
	private AdView adView;
    private Boolean adsDisabled= Boolean.FALSE;
    private boolean adLoaded =false;
    /**
     * First set to pdfLink + "_" + type; CursorLoadTask may replace it with the decrypted
     * coverKey. Share, chat, discussion and read-online links use its first five characters, so it
     * must be at least five characters long there.
     */
    String linkKey="__app__";

	/**
	 * Rebuilt by ItemClickListener on every tap. Each menuIds entry is the action id that the menu
	 * listeners switch on, so both arrays must keep the same length and order.
	 */
	String[] menuLabels;
	int[] menuIds;
	AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chap_link);
        dbHelper = BookDatabase.getInstance(this);

		openCount ++;

		// Downloaded chapters are stored under <external files>/Acmebooks/eBooks followed by
		// bookPath.
		storageRoot = getExternalFilesDir("Acmebooks").toString()+"/eBooks";
		Intent intent = getIntent();
		if (intent.hasExtra("bookId")) { // a book opened from a list (books, downloads, favourites), with ref: back returns there
			// Copies the book-list extras onto the names the code below reads, so both entry paths
			// share one path. dataType "bID" with pdf_link set to the book id makes loadChapters
			// look the book up by its id.
			intent.putExtra("title", intent.getStringExtra("bookName")).putExtra("book_id", intent.getStringExtra("bookId"))
					.putExtra("bLang", intent.getStringExtra("bookLang")).putExtra("total_ch", intent.getStringExtra("bookChapterNo"))
					.putExtra("zipSize", intent.getStringExtra("bookZipSize")).putExtra("isFav", intent.getStringExtra("bookIsFav"))
					.putExtra("class_id", intent.getStringExtra("bookClassId")).putExtra("type", intent.getStringExtra("bookType"))
					.putExtra("pdf_link", intent.getStringExtra("bookId")).putExtra("dataType", "bID").putExtra("ref", "deepSearch")
					.putExtra("web_link", webLink + "epub/ncert/" + intent.getStringExtra("bookClassId") + "/" + intent.getStringExtra("bookId"));
		}

		bookTitle = intent.getStringExtra("title");
		bookId = intent.getStringExtra("book_id");
		bookLang = intent.getStringExtra("bLang");
		totalChapters = intent.getStringExtra("total_ch");
		zipSize = intent.getStringExtra("zipSize");
        coverKey ="0";
		// This is only a first value; loadChapters overwrites bookPath and folderPath once the
		// books row is read.
		bookPath = intent.getStringExtra("thisPath")+"/"+bookTitle;
		folderPath = intent.getStringExtra("thisPath");
		isFavorite = intent.getStringExtra("isFav");
		classId = intent.getStringExtra("class_id");
		// The share strings are built once here from the intent's classId and bookId. They are not
		// rebuilt when loadChapters reloads the book.
		shareLink="https://ebook-portal.example/app?o=all&a=ncert&n=/"+classId+"/"+bookId;
        shareSubject="Class "+classId+": "+bookTitle;
        shareBody="- Download Boooks, \n- Read Online, \n- Watch Videos or \n- Discuss Doubts of NCERT | Class "+classId+" : "+bookTitle+" Book for FREE";
        shareMessage="Read NCERT | Class "+classId+" : "+bookTitle+" Book or watch videos for FREE\n\nvisit: "+shareLink;
		Bundle extras = intent.getExtras();
		
		if (AppConfig.debug){
			Log.e("ChapterLink:", "Intent received");
		}
		if (extras != null) {
			// Both type and web_link must be present. finish() only schedules the close, so the
			// rest of onCreate still runs, using the default field values.
			if(!extras.containsKey("type") || !extras.containsKey("web_link")){
				Toast.makeText(ChapLink.this,"Invalid Link..#12",Toast.LENGTH_SHORT).show();
				this.finish();
			}else{
				classId = intent.getStringExtra("class_id");
				webLink = intent.getStringExtra("web_link");
				typeValue = intent.getStringExtra("type");
				pdfLink = intent.getStringExtra("pdf_link");
				refValue=intent.getStringExtra("ref");
				dataType=intent.getStringExtra("dataType");
				bookType = typeValue;
				if (AppConfig.debug){
					Log.e("pdfURL", pdfLink);
				}
			}
		}else {
			Toast.makeText(ChapLink.this,"Invalid Link..#11",Toast.LENGTH_SHORT).show();
			this.finish();
		}

		// Example: pdfLink "abcde07" with type "1" gives linkKey "abcde07_1".
		linkKey = pdfLink + "_"+ typeValue;

        // AppConfig.sessionTag is switched to a fixed tag for the rest of setup and restored at
        // the end of onCreate. CursorLoadTask does the same around its UI work.
        previousTag=AppConfig.sessionTag;

        setSupportActionBar((Toolbar) findViewById(R.id.cToolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppConfig.sessionTag="230592";
        snackbarParent = (CoordinatorLayout)findViewById(R.id.sBar1);

	    // Column names map index by index onto the view ids below. ItemClickListener later reads
	    // the values back from those views (for example _id from List_Extra4 and ch_no from
	    // textAction), so both arrays must stay aligned.
	    String[] fromAdapter = new String[] {"nc_ch_fname", "ch_size", "icon", "ch_no","is_saved", "nclink", "ch_o_size", "nc_ch_name", "_id"};
		int[] toViews = new int[] {R.id.textName, R.id.textTitle, R.id.list_image, R.id.textAction, R.id.List_Extra, R.id.List_Extra2, R.id.List_Extra3, R.id.List_Extra5, R.id.List_Extra4};	 // UI elements

		// The list starts empty; rows appear only when CursorLoadTask calls changeCursor.
		chapterAdapter=new SimpleCursorAdapter(this, R.layout.chapter_item, savedCursor, fromAdapter, toViews, 0);// 0: no auto-requery
	    chapterList=(PullToZoomListViewEx)findViewById(R.id.chapterViewLink);
		chapterList.setOnItemClickListener(itemClickListener);
		chapterList.setAdapter(chapterAdapter);

        // For "cID" links, coverKey becomes the encoded encryption of pdfLink's first five
        // characters plus "_" plus the type. If this throws, coverKey keeps "0" and the lookup by
        // cover_image finds nothing.
        if ("cID".equals(dataType)) {
            CryptoHelper encrypter = new CryptoHelper();
            try {
                byte[] encryptedData = encrypter.encrypt(pdfLink.substring(0, 5) + "_" + typeValue); //encryption Starts here
                coverKey = CryptoHelper.encodeBytes(encryptedData);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		
		if (AppConfig.debug){
			Toast.makeText(this,bookId+"--"+linkKey,Toast.LENGTH_LONG).show();
		}
		
		// The header is full screen width and 9/16.6 of it tall. For example, 1080 px wide gives 9
		// × (1080 / 16.6) ≈ 585 px.
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int headerWidth = localDisplayMetrics.widthPixels;
		int headerHeight = (int) (9.0F * (localDisplayMetrics.widthPixels / 16.6F));
		AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(headerWidth, headerHeight);
		chapterList.setHeaderLayoutParams(headerParams);
        // The local drawable is shown at once. For "cID" links the network cover replaces it here;
        // for short "bID" keys CursorLoadTask replaces it.
        Map<String, Integer> images = new HashMap<>();
        images.put("blah",R.drawable.aj);
        coverImage = (ImageView) findViewById(R.id.imageView);
        coverImage.setImageResource(images.get("blah"));
        if ("cID".equals(dataType)) {
            // The cover query carries coverKey, the app version, a random value from 1 to 100 and
            // the device id.
            imageUrl = "https://cover-api.example/api/eBookRoutes?" + "l=" + coverKey + "&ext=jpg&v=" + AppInfo.getVersionName(this) + "&type=ncert&chNo=cc&bulk=false&rand=" + randomInRange(1, 100) + "&size=2305&dId=" + MainActivity.deviceId;
            if (AppConfig.debug){
                Log.e("enc",imageUrl);
            }
            loadImage(imageUrl);
        }

        downloadCountView = (TextView) findViewById(R.id.download_count);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        if(AppConfig.debug){
            Ion.getDefault(this).configure().setLogging("ion-sample",2);
        }
        // An ad is requested only when the user is not ad-free. The ad view and its label are
        // hidden when ad-free, or in debug builds with noAds set.
        adsDisabled = AdEligibility.isAdFree();
        adView = findViewById(R.id.adViewChapLink);
        if (!adsDisabled) {
            loadAd();
        }
        if ((AppConfig.debug && AppConfig.noAds) || adsDisabled) {
            adView.setVisibility(View.GONE);
            TextView adsTxt=findViewById(R.id.adVTxt);
            adsTxt.setVisibility(View.GONE);
        }
		analytics = FirebaseAnalytics.getInstance(this);
		startBackgroundThread("DeepClass/"+pdfLink+"/");
        AppConfig.sessionTag=previousTag;

        TextView favButton = findViewById(R.id.bookFav); // (\u2665): adds the book to the favourites, or takes it out
        // A filled heart means isFavorite is "1"; any other value shows the outline heart.
        favButton.setText("1".equals(isFavorite) ? "\u2665" : "\u2661");
        favButton.setOnClickListener(v -> {
            // toggleFavourite is given the current state and returns the new one, which is stored
            // and then drawn.
            isFavorite = dbHelper.toggleFavourite("1".equals(isFavorite) ? "1" : "0", bookId, bookPath);
            favButton.setText("1".equals(isFavorite) ? "\u2665" : "\u2661");
        });
        FloatingActionButton fabChat = (FloatingActionButton) findViewById(R.id.bookChat);
        // With chatStatus "false" the tap shows the toast and goes no further.
        if ("hide".equals(MainActivity.chatStatus)) {
            fabChat.hide();
        }
        fabChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("false".equals(MainActivity.chatStatus)) {
                    Toast.makeText(ChapLink.this, "Discussion unavailable for this book.", Toast.LENGTH_SHORT).show();
                    fabChat.hide();
                    return;
                }
                if (MainActivity.isSignedIn) {
                    Intent isGroup = new Intent();
                    isGroup.setClass(ChapLink.this, GroupActivity.class);
                    // Classes 1 to 5 only get a toast and no screen is opened. Other classes open
                    // a group chat keyed on "ncert_" plus the first five characters of linkKey.
                    if ("1".equals(classId) || "2".equals(classId) || "3".equals(classId) || "4".equals(classId) || "5".equals(classId)) {
                        isGroup.putExtra("isGroup", "false");
                        Toast.makeText(ChapLink.this, "Discussion Unavailable for this Book", Toast.LENGTH_SHORT).show();
                    } else {
                        isGroup.putExtra("isGroup", "true");
                        isGroup.putExtra("visitUserId", "ncert_" + linkKey.substring(0, 5));
                        isGroup.putExtra("userName", classId + ": " + bookTitle);
                        isGroup.putExtra("bLang", bookLang);
                        isGroup.putExtra("bID", bookId);
                        isGroup.putExtra("cID", classId);
                        startActivity(isGroup);
                    }
                } else {
                    // Users who are not signed in are sent to sign-in with request code 2.
                    // onActivityResult reacts only to code 1, so the user taps again after signing
                    // in.
                    Intent getAuth = new Intent(ChapLink.this, FirebaseUIActivity.class);//To show button to Login
                    startActivityForResult(getAuth, 2);
                }
            }
        });
	}

	/**
	 * isNetworkAvailable shows the offline dialog, but the load is attempted regardless. Ion shows
	 * the local cover as placeholder and again on error, and fades the result in.
	 */
	public void loadImage(String url){
        isNetworkAvailable();
        Ion.with(coverImage).placeholder(R.drawable.aj)
				.error(R.drawable.aj)
				.animateIn(R.anim.fade_in)
				.load(url);
    }

    /**
     * Above API 23 the file is shared through the FileProvider content URI with a permission
     * grant, since a file URI cannot be passed to another app there. Older versions pass the file
     * URI directly.
     */
    public void openPdf(File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT>23) {
            Uri printUri = FileProvider.getUriForFile(this, "com.melleza.fileprovider", file);
            if(AppConfig.debug){
                Log.e("PDF Path:",""+printUri);
            }
            intent.setDataAndType(printUri, "application/pdf");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }else {
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        }
        try{
            startActivity(intent);
        }catch(ActivityNotFoundException e){
            new MaterialDialog.Builder(this)
                    .title("No PDF Reader found!")
                    .content("Please install Adobe PDF Reader from Play Store app.")
                    .positiveText(" OKAY ")
                    .show();
        }
    }

    /**
     * Runs on CursorLoadTask's background thread. It reads one books row (limit "1"), overwrites
     * bookId, classId, bookLang, totalChapters, bookTitle, coverKey and bookType from it, and then
     * queries that book's chapters.
     */
    public Cursor loadChapters(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (AppConfig.debug){
			Log.e("Query",coverKey);
		}
        // "bID" matches nc_book_id against pdfLink; every other dataType matches cover_image
        // against coverKey.
        if ("bID".equals(dataType)) {
            bookCursor = db.query(true, "books", new String[]{"nc_book_id", "nc_class_id", "nc_lang", "nc_total_ch", "nc_book_name", "cover_image", "book_type"}, "nc_book_id=?", new String[]{pdfLink}, null, null, "nc_book_id", "1");
        }else{
            bookCursor = db.query(true, "books", new String[]{"nc_book_id", "nc_class_id", "nc_lang", "nc_total_ch", "nc_book_name", "cover_image", "book_type"}, "cover_image=?", new String[]{coverKey}, null, null, "nc_book_id", "1");
        }
        if(bookCursor!=null){
			bookCursor.getCount();
		}
		while (bookCursor.moveToNext()) {
			bookId = bookCursor.getString(0);
			classId = bookCursor.getString(1);
			bookLang = bookCursor.getString(2);
			totalChapters = bookCursor.getString(3);
			bookTitle = bookCursor.getString(4);
            coverKey = bookCursor.getString(5);
            bookType = bookCursor.getString(6);

            // The class number becomes a Roman folder label; any value outside "1" to "12" becomes
            // "Misc".
            String bClass;
            if (classId.equals("1")) {
                bClass="Class I";
            }else if(classId.equals("2")){
                bClass="Class II";
            }else if(classId.equals("3")){
                bClass="Class III";
            }else if(classId.equals("4")){
                bClass="Class IV";
            }else if(classId.equals("5")){
                bClass="Class V";
            }else if(classId.equals("6")){
                bClass="Class VI";
            }else if(classId.equals("7")){
                bClass="Class VII";
            }else if(classId.equals("8")){
                bClass="Class VIII";
            }else if(classId.equals("9")){
                bClass="Class IX";
            }else if(classId.equals("10")){
                bClass="Class X";
            }else if(classId.equals("11")){
                bClass="Class XI";
            }else if(classId.equals("12")){
                bClass="Class XII";
            }else{
                bClass="Misc";
            }
            // Example: classId "10" with bookType "0" gives bookPath "/NCERT_new/Class X/<title>".
            // Other types use "NCERT_2023" when selectedStandard is "2", otherwise "NCERT".
            if("0".equals(bookType)) {
                bookPath = "/NCERT_new/"+bClass+"/" + bookTitle;
                folderPath = "/NCERT_new/"+bClass;
            }else {
                bookPath = "/" + ("2".equals(AppConfig.selectedStandard) ? "NCERT_2023" : "NCERT") + "/" + bClass + "/" + bookTitle;
                folderPath = "/" + ("2".equals(AppConfig.selectedStandard) ? "NCERT_2023" : "NCERT") + "/" + bClass;
            }
            // With standard "2" the nc_23_icon column is aliased to icon, so the adapter's column
            // name stays the same.
            String[] chapterDbColumn=new String[]{"nc_ch_fname", "ch_size", "2".equals(AppConfig.selectedStandard) ? "nc_23_icon AS icon" : "icon", "is_saved", "ch_no","nclink", "ch_o_size", "nc_ch_name", "_id"};
            // "cID" loads one chapter whose ch_no equals pdfLink characters 5 and 6. Other links
            // load all chapters in ch_no order, with the row limit set to the book's nc_total_ch
            // value.
            if ("cID".equals(dataType)) {
                chapterCursor = db.query(true, "chapters", chapterDbColumn, "nc_book_id=?and ch_no=?", new String[]{bookCursor.getString(0), pdfLink.substring(5,7)}, null, null, "ch_no ASC", "1");
            }else {
                chapterCursor = db.query(true, "chapters", chapterDbColumn, "nc_book_id=?", new String[]{bookCursor.getString(0)}, null, null, "ch_no ASC", bookCursor.getString(3));
            }
        }
        // When no chapter rows are found, the web link is opened in a browser and the screen
        // closes. A last path segment of exactly 7 characters gets ".pdf" appended.
        if(chapterCursor==null || chapterCursor.getCount()<=0){
            String extension=Uri.parse(webLink).getLastPathSegment();
			if (extension.length() == 7){ // chapter link without extension
				UrlOpener.openUrl(this,webLink+".pdf",true);
			}else {
				UrlOpener.openUrl(this,webLink,true);
			}
            this.finish();

        }else{
            chapterCursor.moveToFirst();
        }

		// Same names in the same order as chapterDbColumn, so a column index means the same column
		// in the header row and in the chapter rows.
		String[] contentsRow=new String[]{"nc_ch_fname", "ch_size", "icon", "is_saved", "ch_no","nclink", "ch_o_size", "nc_ch_name", "_id"};
		MatrixCursor headerCursor=new MatrixCursor(contentsRow);
		// The header row's _id "100000" is the value that updateChapterStatus and updateIconAndOpen
		// skip. Its ch_no is "ps".
		headerCursor.addRow(new Object[] {"Contents","Some KBs" ,"C", "0", "ps","0","0","Contents","100000"});// "Contents" row merged in front of the chapters
		MergeCursor mergedCursor= new MergeCursor(new Cursor[] {headerCursor, chapterCursor});
        db.close();
        // Book types "0" and "1" get the Contents row in front of the chapters. Other types get
        // the chapter cursor alone.
        if ("1".equals(bookType) || "0".equals(bookType)) {
            return mergedCursor;
        } else {
            return chapterCursor;
        }
	}

    /**
     * Blocking BookDatabase call, run from UpdateIconTask. A result of "1" makes the list reload.
     */
    public String updateChapterIcon(String chapterId, String dls, String fromStartUp){
        return dbHelper.updateChapterIcon(chapterId, dls, fromStartUp);
    }

    /**
     * Blocking database call made from OpenFileTask. It returns the path that is then opened in
     * the PDF viewer.
     */
    public String updateIconAndReturnPath(String chapterId, String dls, String fromStartUp, String chapterPath){
        return dbHelper.updateChapterIconAndReturn(chapterId, dls, fromStartUp, chapterPath);
    }

    /**
     * If a download is running, this call cancels it and returns without starting the new one. For
     * that reason the menu listeners cancel first and then call again. fileName is expected to
     * start with "/", because the target is path+fileName+"."+fileExt.
     */
    public void startDownload(final String fileUrl, final String fileName, final String fileExt, final String path, final boolean validateDownload, final boolean now, final String chapterIdMod){
        if (downloadTask!=null && !downloadTask.isCancelled()){
            cancelDownload();
            return;
        }
        // At the download cap the state flags are reset and nothing starts.
        if (AppConfig.downloadCount==maxDownloads){
            cancelled =false;
            downloadStarted =false;
            downloading =false;
            if (downloadTask!=null && !downloadTask.isCancelled()) {
                cancelDownload();
            }
            return;
        }

        (downloadTask = Ion.with(ChapLink.this)
                .load(fileUrl) // download link
                .userAgent("NCERT Books A/v" + AppInfo.getVersionName(ChapLink.this))
                .followRedirect(true)
                .noCache()
                .progressBar(progressBar)// show progress bar
                .progressHandler(new ProgressCallback() {
            @Override
            public void onProgress(long totalDownloaded, long fileSize) {
                // "#.#%" turns the ratio into a percentage with at most one decimal. For example,
                // 456700 of 1000000 bytes shows "45.7%" and 500000 of 1000000 shows "50%".
                DecimalFormat formatter = new DecimalFormat("#.#%");
                downloadCountView.setText(formatter.format((double) totalDownloaded / fileSize));
            }
        }).write(new File(path+fileName+"."+fileExt))).setCallback(new FutureCallback<File>() { // creates a new file on target destination

            @Override
            public void onCompleted(Exception e, File file) {
                // Clears downloadTask so that later taps no longer see a running download.
                if (downloadTask!=null && !downloadTask.isCancelled()){
                    cancelDownload();
                }
                // A failed download is reported only when validateDownload is set.
                if (e != null) {
                    if (validateDownload) {
                        Snackbar.make(snackbarParent, "Download Failed!", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // File Saved;
                    if (!cancelled) {
                        openCount++;
                    }
                    // Only successful downloads count toward maxDownloads.
                    AppConfig.downloadCount++;
                    // The Open action is offered only when both flags are set; ItemClickListener
                    // passes now=false for zip chapters.
                    if (validateDownload && now) {
                        Snackbar.make(snackbarParent, "Download Complete", Snackbar.LENGTH_LONG)
                                .setAction("Open", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        File savedFile=new File(path+fileName+"."+fileExt);
                                        openPdf(savedFile);
                                    }
                                })
                                .setActionTextColor(ContextCompat.getColor(ChapLink.this, R.color.yellow))
                                .show();
                    }else {
                        Snackbar.make(snackbarParent, "Download Complete", Snackbar.LENGTH_LONG).show();
                    }
                    // Marks the chapter as saved in the database, which then refreshes or reloads
                    // the list.
                    updateChapterStatus(chapterIdMod,"1","1");
                }
            }
        });
    }

    private void loadAd(){
        adLoaded = true;

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Expects downloadTask to be non-null; every caller checks first. It also clears the
     * percentage text and the progress bar.
     */
    final void cancelDownload(){
        downloadTask.cancel();
        downloadTask =null;
        downloadCountView.setText(null);
        progressBar.setProgress(0);
    }

    /**
     * The header row's sentinel _id is skipped. Otherwise the database update runs off the UI
     * thread. Callers pass "1" after saving a file and "0" after removing one.
     */
    final void updateChapterStatus(String chapterNo, String downloadStatus, String toastStatus){
        if (!"100000".equals(chapterNo)) {
            new UpdateIconTask().execute(new String[]{chapterNo, downloadStatus, toastStatus});
        }
    }

    final void updateIconAndOpen(final String chapterNo, final String downloadStatus, final String toastStatus, final String chapterPath){
        if (!"100000".equals(chapterNo)) {
            new OpenFileTask().execute(new String[]{chapterNo, downloadStatus, toastStatus, chapterPath});
        }
    }


    /**
     * A database result of "1" reloads the whole cursor through CursorLoadTask; any other result
     * only redraws the list.
     */
    private class UpdateIconTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... chapterDownloadStatus) {
            return updateChapterIcon(chapterDownloadStatus[0], chapterDownloadStatus[1], chapterDownloadStatus[2]);
        }

        @Override
        protected void onPostExecute(String linkResult) {
            if ("1".equals(linkResult)){
                new CursorLoadTask().execute();
            }else {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks the chapter saved in the background and then opens the returned path on the UI thread.
     */
    private class OpenFileTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return updateIconAndReturnPath(params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onPostExecute(String filePath) {
            File file = new File(filePath);
            openPdf(file);
        }
    }

	/**
	 * Reloads the book and chapters on a background thread, then updates the title, cover, linkKey
	 * and adapter on the UI thread.
	 */
	private class CursorLoadTask extends AsyncTask<Object, Object, Cursor> {
		@Override
		protected Cursor doInBackground(Object... params) {
			return loadChapters();
		}

		// use the result to set the adapter for the AbsListView
		@Override
		protected void onPostExecute(Cursor chapterr) {
			// A null cursor stops here. An empty one still goes through the steps below while the
			// activity is finishing.
			if (chapterr==null || chapterr.getCount()<1){
		        Toast.makeText(ChapLink.this,"Invalid Link..#13",Toast.LENGTH_SHORT).show();
		        ChapLink.this.finish();
		        if (chapterr == null) {
		            return;
		        }
			}
			previousTag=AppConfig.sessionTag;
			// Book-list entries with a short linkKey have no encrypted coverKey from onCreate, so
			// the cover is fetched here with the coverKey read from the database, URL-encoded into
			// a second endpoint.
			if ("bID".equals(dataType) && linkKey.length() < 7) {// this is for state book cover fetch
				imageUrl = "https://cover-api.example/api/eBookRoutes?" + "l=" + coverKey + "&ext=jpg&v=" + AppInfo.getVersionName(ChapLink.this) + "&type=ncert&chNo=cc&bulk=false&rand=" + randomInRange(1, 100) + "&size=2305&dId=" + MainActivity.deviceId;
				try {
					imageUrl = "https://www.ebook-mirror.example/out.php?l="+URLEncoder.encode(imageUrl, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				loadImage(imageUrl);
            }
            AppConfig.sessionTag="230592";

            // Walks the rows only to record the first row; the finally block moves back to the
            // first row before the cursor reaches the adapter.
            int count = 0;
			try {
                while (chapterr.moveToNext()) {
                    if (count == 0) {
                        lastChapterNo = chapterr.getString(4);
                        chapterName=chapterr.getString(0);
                        if (AppConfig.debug){
                            Log.e(lastChapterNo+":",chapterName);
                        }
                    }
                    count++;
                }
                if (AppConfig.debug) {
                    Log.e(lastChapterNo + ":", chapterName);
                }
            } finally {
                chapterr.moveToFirst();
			}
			
			if (bookTitle!=null)
			try{
				getSupportActionBar().setTitle(classId+":"+bookTitle);
			}catch(Exception e){// for possible null pointer exception at getSupport..
				e.printStackTrace();
			}
			// Under the same condition as the cover fetch, linkKey is replaced by the decrypted
			// coverKey, so its first five characters can be used in chapter links.
			if ("bID".equals(dataType) && linkKey.length()<7) {
				CryptoHelper encrypter = new CryptoHelper();
				try {
				    byte[] decryptedData = encrypter.decrypt(coverKey);
					linkKey=new String(decryptedData);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// changeCursor closes the adapter's previous cursor and shows the new rows.
			chapterAdapter.changeCursor(chapterr);
			AppConfig.sessionTag=previousTag;
		}
	}

	/**
	 * Shows the offline dialog itself, so callers only need to skip their action when this returns
	 * false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if(activeNetworkInfo == null || !activeNetworkInfo.isConnected()){
			this.showDialog("No Internet", "Please make sure you have working Internet Connection.", "OKAY");
		}
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

    final void openNotes(String chapterNo, String linkKey, String chapterName){
        Intent notesPage=new Intent();
        notesPage.setClass(ChapLink.this, AppBrowser.class);
        notesPage.putExtra("uri",buildEpubUri("notes",linkKey,classId+":"+bookId,chapterName,chapterNo));
        startActivity(notesPage);
    }

    /**
     * Builds epub/ncert/<folderType>/<linkKey>/<bookId>/<chapterNo>/<name>; appendPath
     * percent-encodes each segment, including the ":" in classId:bookId.
     */
    private String buildEpubUri(String folderType, String linkKey, String bookId, String chapterName, String chapterNo) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("www.ebook-portal.example")
                .appendPath("epub")
                .appendPath("ncert")
                .appendPath(folderType)
                .appendPath(linkKey)
                .appendPath(bookId)
                .appendPath(chapterNo)
                .appendPath(sanitizeName(chapterName))
                .appendQueryParameter("ref", "com.melleza")
                .appendQueryParameter("v", AppInfo.getVersionName(this));
        return builder.build().toString();
    }

    // Keeps only letters, digits and spaces
    private String sanitizeName(String name) {
        // Example: "Ch 1: Motion & Rest" becomes "Ch 1 Motion  Rest".
        return name.replaceAll("[^A-Za-z0-9 ]", "");
    }

	private void startBackgroundThread(final String classLink) {
		Thread thread = new Thread(){
			@Override
			public void run(){
			}
		};
		thread.start();
	}
	
	/**
	 * Integer.parseInt decides. "07" counts as numeric, while "ps", "dd", null and values outside
	 * int range do not.
	 */
	public  boolean isNumeric(String str)  
	{  
	  try  
	  {  
	    @SuppressWarnings("unused")
		int d = Integer.parseInt(str);  
	  }  
	  catch(NumberFormatException nfe)  
	  {  
	    return false;  
	  }  
	  return true;  
	}

    /**
     * The shared link ends with the chapter key passed in (first five linkKey characters plus the
     * chapter number). A share event is then logged to Firebase Analytics.
     */
    final void shareChapter(String chapterName, String linkKey) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Read Ch:"+chapterName+" — "+bookTitle+" Book | Class "+classId+" or watch videos\n\nvisit: https://www.ebook-portal.example/app?o=all&a=ncert&n=/"+classId+"/"+bookId+"/"+linkKey);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, "Share Using"));
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Chapter_Share");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "NCERT Chapter Share");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share");
        analytics.logEvent("share", params);
    }


    /**
     * Returns a random number between min and max, both inclusive.
     */
    public static int randomInRange(int min, int max) {
        Random random = new Random();
        // Example: randomInRange(1, 100) calls nextInt(100), which gives 0 to 99, then adds 1.
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Checks whether a directory ("dir") or file exists; a missing directory is created
     * together with a .nomedia file when check is true.
     */
    final boolean ensurePath(String filePath, String type, Boolean check){
        File file = new File(filePath);
        boolean pathAvailable = file.exists();
        if ("dir".equals(type)) {
            if (!pathAvailable && check){
                file.mkdirs();
                File noMedia=new File(file,".nomedia");
                try {
                    noMedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else{
                if (!pathAvailable || (pathAvailable && !file.isDirectory())){
                    return false;
                }
            }
            return true;
        } else{
            if (pathAvailable){
                if (!file.isFile()) {
                    pathAvailable=false;
                }
            }
        }
        return pathAvailable;
    }

	final void showDialog(String heading,String message,String text){
		new MaterialDialog.Builder(this)
				.title(heading)
				.content(message)
				.positiveText(text)
				.show();
	}

    /**
     * Discuss receives the book's details, the chosen chapter and the first five characters of
     * linkKey as downloadLink.
     */
    final void openDiscuss(String chapterNo, String fileTitle) {
        Intent chatPage = new Intent();
        chatPage.setClass(ChapLink.this, Discuss.class);
        chatPage.putExtra("book_id", bookId);
        chatPage.putExtra("title", bookTitle);
        chatPage.putExtra("downloadLink", linkKey.substring(0, 5));
        chatPage.putExtra("Total_Chapters", totalChapters);
        chatPage.putExtra("class_id", classId);
        chatPage.putExtra("firstChapterId", chapterNo);
        chatPage.putExtra("firstChapterName", fileTitle);
        chatPage.putExtra("bookType", bookType);
        chatPage.putExtra("isFav", isFavorite);
        chatPage.putExtra("thisPath", bookPath);
        startActivity(chatPage);
    }

    /**
     * Opens the video page only when online.
     */
    final void openVideo(String chapterNo, String linkKey, String chapterName) {
        if (isNetworkAvailable()) {
            String videoLink = buildEpubUri("video",linkKey,classId+":"+bookId,chapterName,chapterNo);
            UrlOpener.openUrl(ChapLink.this, videoLink, true);
        }
    }

    /**
     * Only request code 1 is handled. A returned chapter_id from 1 to 99999, with changeIcon
     * "true", marks that chapter saved; the upper bound keeps out the header row's 100000.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1) {
			if(resultCode == RESULT_OK){
				int chapter_Id=intent.getIntExtra("chapter_id", 0);
                String isNewDownload=intent.getStringExtra("changeIcon");
				if (chapter_Id>0 && chapter_Id<100000 && "true".equals(isNewDownload)){
					updateChapterStatus(Integer.toString(chapter_Id), "1","1");
				}
			}
		}
        super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed(){
        if (downloadTask != null && !downloadTask.isCancelled()){
            new MaterialDialog.Builder(this)
                    .title("Downloading..")
                    .content("File Download is in progress.\n\nAre you sure you want to cancel download?")
                    .positiveText("No")
                    .negativeText("Yes")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (downloadTask != null && !downloadTask.isCancelled()) {
                                cancelDownload();
                            }
                            cancelled=false;
                        }
                    })
                    .show();
		}else if ("deepSearch".equals(refValue)){
			super.onBackPressed();
		}else {
			Intent mainActivity = new Intent(this, MainActivity.class);
			startActivity(mainActivity);
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through the same back handling, including the download
        // check.
        switch (item.getItemId()) {
               case android.R.id.home:
                onBackPressed();
               return true;
        }
        return super.onOptionsItemSelected(item);
	}
    
	@Override
    protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
		
		if (savedCursor !=null) {
			savedCursor.close();
		}
		if (chapterCursor!=null){
			chapterCursor.close();
		}
    }
	
	@Override
    protected void onPause(){    
		super.onPause();
		isPaused=false;
        if (adView != null) {
            adView.pause();
        }
	}
    
	@Override
	protected void onResume(){
		super.onResume();
		new CursorLoadTask().execute();
		if (adView != null) {
			adView.resume();
		}
	}
}
