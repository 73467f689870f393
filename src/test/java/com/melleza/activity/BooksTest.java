/*
 * Drives the reading screens the way a user does, under Robolectric, against a LocalServer that
 * has BookServer's routes, and checks what each screen starts, shows, writes to disk or asks the
 * server for. setUp sets the static AppConfig values, marks the user as onboarded and starts a new
 * server in a temporary folder for each test. tearDown stops the server and resets the ad-free
 * flag and the book database. AsyncTasks run inline on the calling thread, so most steps only need
 * idle to drain the main looper, while await polls for downloads that finish on other threads.
 * row, tapChapter and chooseInDialog find list and dialog rows by their text and click them.
 */
package com.melleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.melleza.MainActivity;
import com.melleza.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.ads.AppConfig;
import app.ads.BookDatabase;
import localserver.BookServer;
import localserver.LocalServer;

/** The reading side as a user goes through it, from the home tab of the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    /**
     * Root folder of the LocalServer, created anew for each test, so files served or written in
     * one test do not reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown. Tests read its request log to see which URLs the
     * app fetched, and aFailedOrCappedDownloadSavesNothing stops it early so that a download
     * fails.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask's background work on the thread that executes it, so the task's
        // result is already posted when the call returns.
        // aSyncEndingAfterTheScreenClosesLoadsNothing replaces this with a list so it can hold a
        // task back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // AppConfig fields are static and outlive a test, so each one is set here. The expected
        // file paths below contain NCERT_2023, and the book counts assume the English filter.
        AppConfig.selectedStandard = "2";
        AppConfig.sessionKey = "NCERT_2023";
        AppConfig.selectedFilter = "English";
        // A count of 0 keeps downloads allowed; aFailedOrCappedDownloadSavesNothing raises it to
        // 40 to check that the download is refused.
        AppConfig.downloadCount = 0;
        MainActivity.isSignedIn = false;
        // Without this flag the app's start moves a new user on to onboarding, as StartApp shows,
        // and MainActivity would not stay on its home screen.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserOnBoarded", true).commit(); // a returning user
        // A fresh server per test means each request log starts empty.
        server = LocalServer.start(folder.getRoot());
        BookServer.register(server);
    }

    @After
    public void tearDown() {
        // Stops the server before the static state is reset, so nothing late reaches the next
        // test.
        server.stop();
        // The ad-free flag is static; bannerShowsUnlessAdFree and the preference set in
        // homeTilesOpenTheirScreens can leave it on.
        app.ads.AdEligibility.setAdFree(false);
        // getInstance hands back one shared database; closing it here keeps it from staying open
        // into the next test.
        BookDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).close();
    }

    static void idle() {
        // Runs everything queued on the paused main looper, including AsyncTask results and clicks
        // posted by views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, 25 ms apart, about 5 seconds in all. Each round drains the main
     * looper so that results posted from other threads are delivered.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Checks the condition once more after the loop, so a run that never meets it fails with
        // "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Draws {@code view}, as the screen does: Ion loads an image when its view is first drawn. */
    static boolean drawn(View view) {
        // The 320 by 480 bitmap only supplies a canvas. The method returns true so it can be
        // joined with && in an await condition, and the view is drawn again on every poll.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888)));
        return true;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible in order. The idle that follows
        // delivers what those callbacks posted, so the screen has its data when it is returned.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The view of a list or dialog row that shows {@code text}, laid out. */
    static View row(View root, String text) {
        // Depth-first search that matches whole text only, so "Mathematics" does not match
        // "Mathematics Part I". It returns null when nothing matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    // Under a ListView or RecyclerView it returns that list's direct child, which
                    // is the whole row, so performClick or performItemClick reaches the row's
                    // handler. Elsewhere it returns the TextView itself. Only views already laid
                    // out are searched, because getChildAt sees no off-screen rows.
                    return root instanceof ListView || root instanceof RecyclerView ? ((ViewGroup) root).getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    static void chooseInDialog(String item) {
        // Assumes the newest dialog is a MaterialDialog list, such as the one a chapter tap opens.
        // The assert carries the item text, so a missing choice names itself.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View choice = row(dialog.getRecyclerView(), item);
        assertNotNull(item, choice);
        choice.performClick();
        idle();
    }

    static void tapChapter(ChapLink screen, String title) {
        // The chapter list is the ListView inside the pull-to-zoom view.
        ListView list = ((PullToZoomListViewEx) screen.findViewById(R.id.chapterViewLink)).getPullRootView();
        // Starts at position 1 because position 0 is the header;
        // chapterHeaderDiscussionAndGroupChatOpenTheirScreens taps that header to open the cover.
        // Rows are built through the adapter rather than taken from the laid-out children, so
        // chapters below the screen are found too.
        for (int position = 1; position < list.getCount(); position++) {
            View chapter = list.getAdapter().getView(position, null, list);
            if (row(chapter, title) != null) {
                list.performItemClick(chapter, position, 0);
                idle();
                return;
            }
        }
        // Fails with the chapter title when no row shows it.
        throw new AssertionError(title);
    }

    @Test
    public void fromHomeAClassBookChapterDownloadsOpensAndIsDeleted() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        GridView grid = main.findViewById(R.id.classListed);
        // The first tile of the class grid stands for class 12.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent books = shadowOf(main).getNextStartedActivity();
        assertEquals("12", books.getStringExtra("class_id"));

        BooksActivity classBooks = start(BooksActivity.class, books);
        RecyclerView grid12 = classBooks.findViewById(R.id.recyclerView);
        assertEquals(2, grid12.getAdapter().getItemCount()); // latest edition, English: Mathematics, Chemistry
        // The book at position 1 carries bookId 101, the book whose chapter is downloaded below.
        grid12.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent chapters = shadowOf(classBooks).getNextStartedActivity();
        assertEquals("101", chapters.getStringExtra("bookId"));

        ChapLink screen = start(ChapLink.class, chapters);
        tapChapter(screen, "Relations and Functions");
        chooseInDialog("Download (20 KB)");
        // The download goes under the app's external files, in a folder tree made from the session
        // key, the class and the book name.
        File pdf = new File(screen.getExternalFilesDir("Acmebooks"),
                "eBooks/NCERT_2023/Class XII/Mathematics Part I/lemh101_[Acmebooks-IN].pdf");
        // The download runs off the main thread. It is done once the file holds 20480 bytes, the
        // 20 KB the dialog offered, and the screen has cleared downloadTask.
        await(() -> pdf.length() == 20480 && screen.downloadTask == null);
        assertTrue(server.requests().toString().contains("GET www.cover-api.example/api/eBookRoutes?l=ZFTh5ooMuOpQCYAauy4SGg&ext=pdf"));

        // With the file on disk, the same chapter's dialog now offers Open Chapter instead of
        // Download.
        tapChapter(screen, "Relations and Functions");
        chooseInDialog("Open Chapter");
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        // The viewer intent is typed application/pdf, so any PDF app can take it.
        assertEquals("application/pdf", viewer.getType());

        Activity downloads = start(DownloadHistory.class, new Intent());
        // The finished download shows up in the history under the book name.
        assertNotNull(row(downloads.findViewById(R.id.downloadedlist), "Mathematics Part I"));

        tapChapter(screen, "Relations and Functions");
        chooseInDialog("Delete File");
        // Delete removes both the file and its history row, so a new history screen lists nothing.
        assertFalse(pdf.exists());
        downloads = start(DownloadHistory.class, new Intent());
        assertEquals(0, ((ListView) downloads.findViewById(R.id.downloadedlist)).getCount());
    }

    /**
     * The extras ChapLink reads to show a book. The chapter count, size, language and Class XII
     * path are fixed; the id, name, class, type and favourite flag ("0" or "1") vary per test.
     */
    static Intent bookIntent(String id, String name, String classId, String type, String isFav) {
        return new Intent().putExtra("bookId", id).putExtra("bookName", name).putExtra("bookLang", "English")
                .putExtra("bookChapterNo", "2").putExtra("bookType", type).putExtra("bookZipSize", "40 KB")
                .putExtra("bookIsFav", isFav).putExtra("bookClassId", classId).putExtra("thisPath", "/NCERT_2023/Class XII");
    }

    static int books(BooksActivity activity) {
        // Drains the looper first, so that filter or search changes posted by views have reached
        // the adapter before it is counted.
        idle();
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void classBooksListByEditionSubjectMediumAndSearch() {
        BooksActivity activity = start(BooksActivity.class, new Intent().putExtra("action", "185")
                .putExtra("title", "Class XII").putExtra("class_id", "12"));
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.book_home);
        // Choosing the home item stores ncert_type "0", which selects the edition that lists the
        // three books below.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString("ncert_type", null));
        assertEquals(3, books(activity)); // 2020 edition, English: Mathematics, Flamingo, Physics
        TabLayout tabs = activity.findViewById(R.id.books_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("English".equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                // Tabs are matched by their text, not their position, because their order comes
                // from the data.
                tabs.getTabAt(i).select(); // the English subject: codes fl, kl, vt
            }
        }
        assertEquals(1, books(activity));
        // Kept through reflection so the test can check afterwards that switching medium closed
        // it.
        android.database.Cursor english = org.robolectric.util.ReflectionHelpers.getField(activity, "cursor");
        shadowOf(activity).clickMenuItem(R.id.action_hindi_medium);
        assertEquals(0, books(activity));
        assertTrue(english.isClosed()); // the grid closes the list it no longer shows
        // An empty result is reported by a toast that names the chosen medium.
        assertEquals("No Book found for HINDI Medium.", ShadowToast.getTextOfLatestToast());
        tabs.getTabAt(0).select();
        // With HINDI medium chosen, the first tab lists one book.
        assertEquals(1, books(activity)); // Ganit Bhag I

        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.book_deepsearch);
        MaterialDialog keywords = (MaterialDialog) ShadowDialog.getLatestDialog();
        keywords.getInputEditText().setText("Photosynthesis");
        // Submitting the keyword dialog starts the deep search with the text as the keywords
        // extra.
        keywords.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertEquals("Photosynthesis", shadowOf(activity).getNextStartedActivity().getStringExtra("keywords"));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The search view must be expanded before a submitted query reaches the list; setQuery
        // with true submits it.
        search.setIconified(false);
        search.setQuery("Lost Spring", true); // a chapter of Flamingo
        assertEquals(1, books(activity));
        search.setQuery("Photosynthesis", true);
        assertEquals(0, books(activity));
        // The empty-result toast still names HINDI, the medium chosen from the menu.
        assertEquals("No Book found for HINDI Medium.", ShadowToast.getTextOfLatestToast());
        // Closing the search brings back the list as it was before the query.
        activity.onBackPressed(); // closes the search
        assertEquals(1, books(activity));
    }

    @Test
    public void aDeepSearchResultOpensTheChaptersOfTheListedBook() {
        BooksActivity classBooks = start(BooksActivity.class, new Intent().putExtra("action", "185")
                .putExtra("title", "Class X").putExtra("class_id", "10"));
        ((BottomNavigationView) classBooks.findViewById(R.id.navigation)).setSelectedItemId(R.id.book_deepsearch);
        MaterialDialog keywords = (MaterialDialog) ShadowDialog.getLatestDialog();
        keywords.getInputEditText().setText("acid base indicator");
        keywords.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        DeepSearchWebBrowser search = start(DeepSearchWebBrowser.class, shadowOf(classBooks).getNextStartedActivity());
        android.webkit.WebView web = search.findViewById(R.id.appBrowser);
        // true means the WebViewClient handles the PDF link itself and does not load it in the
        // page; it starts BookScheme.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ncert.nic.in/textbook/pdf/jesc102.pdf"));
        Activity scheme = start(com.melleza.support.BookScheme.class, shadowOf(search).getNextStartedActivity());
        ChapLink chapter = start(ChapLink.class, shadowOf(scheme).getNextStartedActivity());
        ListView list = ((PullToZoomListViewEx) chapter.findViewById(R.id.chapterViewLink)).getPullRootView();
        assertNotNull(row(list, "Acids, Bases and Salts"));
    }

    @Test
    public void aFailedOrCappedDownloadSavesNothing() throws Exception {
        ChapLink screen = start(ChapLink.class, bookIntent("501", "Curiosity", "6", "2", "0"));
        // At 40 downloads the tap is refused, so no ext=pdf request ever reaches the server.
        AppConfig.downloadCount = 40;
        tapChapter(screen, "The Wonderful World of Science");
        chooseInDialog("Download (20 KB)");
        idle();
        assertFalse(server.requests().toString().contains("ext=pdf"));

        AppConfig.downloadCount = 0;
        // With the server stopped, the request fails, and the status bar sBar1 shows Download
        // Failed!.
        server.stop();
        tapChapter(screen, "The Wonderful World of Science");
        chooseInDialog("Download (20 KB)");
        await(() -> row(screen.findViewById(R.id.sBar1), "Download Failed!") != null);
        assertFalse(new File(screen.getExternalFilesDir("Acmebooks"), "eBooks/NCERT_2023/Class VI/Curiosity/fecu101_[Acmebooks-IN].pdf").exists());
    }

    @Test
    public void aBookMarkedFavouriteIsListedAndOpens() {
        ChapLink screen = start(ChapLink.class, bookIntent("502", "Ganita Prakash", "6", "2", "0"));
        TextView heart = screen.findViewById(R.id.bookFav);
        heart.performClick();
        assertEquals("\u2665", heart.getText().toString());

        Activity favourites = start(Favourite.class, new Intent());
        ListView list = favourites.findViewById(R.id.favbooklist);
        assertEquals(1, list.getCount());
        View book = row(list, "Ganita Prakash");
        list.performItemClick(book, 0, 0);
        Intent opened = shadowOf(favourites).getNextStartedActivity();
        assertEquals(ChapLink.class.getName(), opened.getComponent().getClassName());
        // Opening a book from Favourite passes bookIsFav "1", so its heart shows as filled.
        assertEquals("1", opened.getStringExtra("bookIsFav"));
    }

    @Test
    public void syncFilesListsChaptersFoundOnTheDevice() throws Exception {
        Activity context = start(Favourite.class, new Intent());
        File pdf = new File(context.getExternalFilesDir("Acmebooks"), "eBooks/NCERT_2023/Class XII/Chemistry Part I/lech101_[Acmebooks-IN].pdf");
        pdf.getParentFile().mkdirs();
        // Any bytes will do; the sync goes by the file's path.
        Files.write(pdf.toPath(), BookServer.class.getSimpleName().getBytes());

        Activity downloads = start(DownloadHistory.class, new Intent());
        // Before the sync the history is empty and offers a dialog. Its negative button opens a
        // second dialog, whose negative button starts the sync.
        assertEquals(0, ((ListView) downloads.findViewById(R.id.downloadedlist)).getCount());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick(); // Sync Files
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick(); // Sync Now
        // Runs the posts the sync delays by up to 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(row(downloads.findViewById(R.id.downloadedlist), "Chemistry Part I"));
    }

    @Test
    public void aSyncEndingAfterTheScreenClosesLoadsNothing() {
        org.robolectric.android.controller.ActivityController<DownloadHistory> downloads =
                Robolectric.buildActivity(DownloadHistory.class, new Intent()).setup();
        idle();
        java.util.List<Runnable> background = new java.util.ArrayList<>();
        // Queues each AsyncTask instead of running it, so the sync can run after the screen is
        // gone.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(downloads.get()).clickMenuItem(R.id.book_refresh);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick(); // Sync Now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        downloads.pause().stop().destroy(); // e.g. a rotation while the sync runs
        // Runs the held sync only now, after destroy.
        background.remove(0).run();
        idle();
        // Had the finished sync reloaded the list, a new task would be waiting in the queue.
        assertTrue(background.isEmpty()); // no reload for the closed screen
    }

    @Test
    public void linksOpenTheChapterOrTheVideo() throws Exception {
        String pdf = URLEncoder.encode("https://ncert.nic.in/textbook/pdf/lemh101.pdf", "UTF-8");
        Activity scheme = start(com.melleza.support.BookScheme.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("philoid://ncert_pdf/epub/ncert/pdf?q=" + pdf + "&type=1&class_id=12&ref=deepSearch")));
        Intent link = shadowOf(scheme).getNextStartedActivity();
        // A PDF link is passed to ChapLink as a chapter id, with dataType cID.
        assertEquals("cID", link.getStringExtra("dataType"));
        ChapLink chapter = start(ChapLink.class, link);
        ListView list = ((PullToZoomListViewEx) chapter.findViewById(R.id.chapterViewLink)).getPullRootView();
        assertNotNull(row(list, "Relations and Functions"));
        // The title joins the class id and the book name.
        assertEquals("12:Mathematics Part I", chapter.getSupportActionBar().getTitle().toString());
        assertEquals("lemh101", shadowOf(scheme("https://www.bookreader.example/lemh101")).getNextStartedActivity().getStringExtra("pdf_link"));
        scheme("https://ncert.nic.in");
        // A host without a PDF path is refused with this toast.
        assertEquals("Invalid Link..#2", ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.bookreader.example/?intent=1&ref=deepLink",
                shadowOf(scheme("https://www.bookreader.example/")).getNextStartedActivity().getDataString());

        Activity video = start(com.melleza.utils.deeplinks.VideoScheme.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("philoid://ncert?video=dQw4w9WgXcQ&type=1&time=0")));
        assertEquals("dQw4w9WgXcQ", shadowOf(video).getNextStartedActivity().getStringExtra("v"));
        // A video link without type and time is refused.
        start(com.melleza.utils.deeplinks.VideoScheme.class, new Intent(Intent.ACTION_VIEW, Uri.parse("philoid://ncert?video=x")));
        assertEquals("Invalid Link..", ShadowToast.getTextOfLatestToast());
    }

    static Activity scheme(String link) throws Exception {
        // Encoding keeps the link's colon and slashes inside the single q value.
        return start(com.melleza.support.BookScheme.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("philoid://ncert_pdf/epub/ncert/pdf?q=" + URLEncoder.encode(link, "UTF-8"))));
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.book_dowanloads).performClick();
        assertEquals(DownloadHistory.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.book_favourite).performClick();
        assertEquals(Favourite.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.air_news).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").contains("air-news"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.book_iab).getVisibility());
        // store_cat stays hidden even when ads are shown.
        assertEquals(View.GONE, main.findViewById(R.id.store_cat).getVisibility());
        main.findViewById(R.id.ncertSolution).performClick();
        idle();
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.optionsListView);
        // The first option of the solutions sheet opens the class 12 solutions page.
        sheet.performItemClick(sheet.getAdapter().getView(0, null, sheet), 0, 0);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("learnhub.example/solutions/class/12"));

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("isAdFree", true).commit();
        // dynamicInfo and dynamicUrl are static; the finally block sets them back to "none" so no
        // other test sees a dynamicInfo button.
        MainActivity.dynamicInfo = "<b>New: Class 12 papers</b>";
        MainActivity.dynamicUrl = "https://learnhub.example/papers?inapp=1";
        try {
            MainActivity adFree = start(MainActivity.class, new Intent());
            assertEquals(View.GONE, adFree.findViewById(R.id.book_iab).getVisibility());
            assertEquals(View.GONE, adFree.findViewById(R.id.nativeAdCard).getVisibility());
            adFree.findViewById(R.id.dynamicInfoButton).performClick();
            // The button adds the grade to the URL after its own query.
            assertTrue(shadowOf(adFree).getNextStartedActivity().getStringExtra("url").contains("inapp=1&grade="));
        } finally {
            MainActivity.dynamicInfo = MainActivity.dynamicUrl = "none";
        }
    }

    @Test
    public void chapterHeaderDiscussionAndGroupChatOpenTheirScreens() throws Exception {
        ChapLink screen = start(ChapLink.class, bookIntent("101", "Mathematics Part I", "12", "2", "0"));
        tapChapter(screen, "Inverse Trigonometric Functions");
        chooseInDialog("Q.Ans. / Discussion");
        Intent discuss = shadowOf(screen).getNextStartedActivity();
        // Discuss gets the book's link prefix, lemh1, not the chapter code.
        assertEquals("lemh1", discuss.getStringExtra("downloadLink"));

        tapChapter(screen, "Inverse Trigonometric Functions");
        chooseInDialog("Read Online");
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().contains("/epub/ncert/12/101/lemh102"));
        // Called directly with chapter number 02 and the screen's coverKey; the notes open in
        // AppBrowser.
        screen.openNotes("02", screen.coverKey, "Inverse Trigonometric Functions");
        Intent notes = shadowOf(screen).getNextStartedActivity();
        assertEquals(com.melleza.Adapters.AppBrowser.class.getName(), notes.getComponent().getClassName());
        assertTrue(notes.getStringExtra("uri").contains("/epub/ncert/notes/"));

        // Signed out, the chat button leads to sign-in.
        screen.findViewById(R.id.bookChat).performClick();
        assertEquals(com.melleza.activity.chat.FirebaseUIActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        MainActivity.isSignedIn = true;
        try {
            screen.findViewById(R.id.bookChat).performClick();
            // Signed in, the chat id is ncert_ followed by the book's link prefix.
            assertEquals("ncert_lemh1", shadowOf(screen).getNextStartedActivity().getStringExtra("visitUserId"));
            // chatStatus "false" blocks the chat with a toast and starts nothing. The finally
            // block restores the signed-out, chat-on defaults.
            MainActivity.chatStatus = "false";
            screen.findViewById(R.id.bookChat).performClick();
            assertEquals("Discussion unavailable for this book.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
        } finally {
            MainActivity.isSignedIn = false;
            MainActivity.chatStatus = "true";
        }

        ListView list = ((PullToZoomListViewEx) screen.findViewById(R.id.chapterViewLink)).getPullRootView();
        // Position 0 is the header; tapping it opens DeepZoom on the book cover.
        list.performItemClick(list.getChildAt(0), 0, 0);
        com.melleza.activity.chat.DeepZoom zoom = start(com.melleza.activity.chat.DeepZoom.class, shadowOf(screen).getNextStartedActivity());
        // The cover loads only once the photo view is drawn, and the progress dialog closes when
        // it has loaded; the request log then holds the jpg fetch.
        await(() -> drawn(zoom.findViewById(R.id.photo_view)) && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.requests().toString().contains("GET cover-api.example/api/eBookRoutes?l=ZFTh5ooMuOpQCYAauy4SGg&ext=jpg"));
    }

    @Test
    public void otherVersionBookListFiltersOpensChaptersAndZoomsCovers() throws Exception {
        com.melleza.BookActivity activity = start(com.melleza.BookActivity.class, new Intent()
                .putExtra("title", "Class XII").putExtra("action", "185").putExtra("class_id", "12"));
        ListView list = activity.findViewById(R.id.booklist);
        // BookActivity shows the English books of the 2015 edition in a CursorAdapter.
        assertEquals(2, list.getCount()); // 2015 edition, English
        android.database.Cursor english = ((androidx.cursoradapter.widget.CursorAdapter) list.getAdapter()).getCursor();
        shadowOf(activity).clickMenuItem(R.id.action_urdu_medium);
        idle();
        assertEquals(1, list.getCount());
        // Switching medium closes the cursor of the list it replaces.
        assertTrue(english.isClosed());
        View book = row(list, "Riyazi Hissa I");
        list.performItemClick(book, 0, 0);
        // Tapping the Urdu book's row opens the chapters of book 103.
        assertEquals("103", shadowOf(activity).getNextStartedActivity().getStringExtra("bookId"));

        // The small cover inside the row has its own click, which opens ImageZoom instead of the
        // chapters.
        book.findViewById(R.id.bookCoverSmall).performClick();
        ImageZoom zoom = start(ImageZoom.class, shadowOf(activity).getNextStartedActivity());
        await(() -> drawn(zoom.getWindow().getDecorView()) && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.requests().toString().contains("GET www.covers.example/api/eBookRoutes?l=aaIf7HHaqImUKcP4tx_1Vw&ext=jpg"));
    }
}
