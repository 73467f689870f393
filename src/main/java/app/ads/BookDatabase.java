/*
 * Opens the bundled SQLite asset database as one shared helper and runs the app's queries on its
 * books, chapters, user and clipboard tables. Many methods switch columns when
 * AppConfig.selectedStandard or a from/bookType argument is "2": they use nc_23_icon and nc23Fav
 * in place of icon and isFav. A chapter's icon column holds a check mark when its file is present
 * and a down arrow otherwise. syncChapterIcons walks the chapters, checks each PDF on external
 * storage and corrects the icons through updateChapterIcon. close() clears the shared instance, so
 * the next getInstance builds a new helper.
 */
package app.ads;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.Arrays;
import java.util.Collections;

public class BookDatabase extends SQLiteAssetHelper {

    // this class will be singleton so that only one instance can be created
    // so whenever we need an instance of book we will use get instance method

    private static BookDatabase instance ;

    // private constructor so that we can prevent any other instantiation of book
    private BookDatabase(final Context context) {
        // An Application context is passed through as is, and any other context is swapped for its
        // application context.
        super(appContext(context), "ncert.sqlite3", null, 8);
        // With SQLiteAssetHelper's forced upgrade, an installed database older than version 8 is
        // replaced by a fresh copy of the asset rather than upgraded in place.
        setForcedUpgrade(8);
    }

    private static Context appContext(final Context ctx) {
        if (ctx instanceof Application)
            return ctx;
        else
            return ctx.getApplicationContext();
    }
    // creating singleton instance for book
    public static synchronized BookDatabase getInstance(final Context context) {
        // getInstance and close both lock on BookDatabase.class, so close cannot clear the
        // instance while another thread is building it.
        if (instance == null)
            synchronized (BookDatabase.class) {
                if (instance == null) {
                    instance = new BookDatabase(context.getApplicationContext());
                }
            }
        return instance;
    }

    public Cursor queryChapters(final String id, final String lang) {
        // In this query overload the last argument is the LIMIT clause, so lang must be a row
        // count or null. DISTINCT drops duplicate chapter rows, and rows are ordered by ch_no.
        final Cursor cursor = this.getReadableDatabase().query(true,

                "chapters",

                new String[]{
                        "nc_ch_fname",
                        "ch_size",
                        "icon",
                        "is_saved",
                        "ch_no",
                        "nclink",
                        "ch_o_size",
                        "nc_ch_name",
                        "_id"
                },

                "nc_book_id=?",
                new String[]{
                        id
                },
                null,
                null,
                "ch_no",
                lang
        );

        // On an empty result moveToFirst returns false and the cursor stays before the first row.
        cursor.moveToFirst();
        return cursor;
    }


    /**
     * Sets the icon column of every chapter of the book. It returns "1" only when at least one row
     * changed and fromStartUp is "1"; for example, 5 rows updated with fromStartUp "0" gives "0".
     */
    public String updateChapterIcons(final String bookId, final String dls, final String fromStartUp) {

        final SQLiteDatabase bookDatabase = this.getReadableDatabase();
        String col = "icon";

        if("2".equals(AppConfig.selectedStandard)) {
            col = "nc_23_icon";
        }

        final ContentValues contentValues = new ContentValues();

        // Any dls other than "1", null included, stores the down arrow.
        if ("1".equals(dls)) {
            contentValues.put(col, "\u2714");
        } else {
            contentValues.put(col, "\u2193");
        }
        final String where = "nc_book_id = ?";
        final int updateChapters = bookDatabase.update("chapters", contentValues, where, new String[]{ bookId });

        if( updateChapters >= 1 && "1".equals(fromStartUp)){
            return "1";
        }

        return "0";
    }

    /**
     * A null where clause updates every row of the user table; a year of 5 is written and "5" is
     * returned.
     */
    public String updateAccessGranted(final int year) {

        final SQLiteDatabase bookDatabase = this.getReadableDatabase();

        final ContentValues contentValues = new ContentValues();
        contentValues.put("access_granted",  year);
        bookDatabase.update("user", contentValues, null, null);

        return "" + year;
    }

    /**
     * Same as updateChapterIcons but for a single chapter by _id; callers pass fromStartUp "0"
     * when they ignore the result.
     */
    public String updateChapterIcon(final String chapterId, final String dls, final String fromStartUp) {

        final SQLiteDatabase bookDatabase = this.getReadableDatabase();
        String col = "icon";

        final ContentValues contentValues = new ContentValues();
        if("2".equals(AppConfig.selectedStandard)) {
            col = "nc_23_icon";
        }

        if ("1".equals(dls)) {
            contentValues.put(col, "\u2714");
        } else {
            contentValues.put(col, "\u2193");
        }
        final int updateChap = bookDatabase.update("chapters", contentValues, "_id = ?", new String[]{ chapterId });

        if( updateChap >= 1 && "1".equals(fromStartUp)){
            return "1";
        }

        return "0";
    }

    /**
     * Returns name unchanged whether or not any row was updated.
     */
    public String updateChapterIconAndReturn(final String chapterId, final String dls, final String fromStartUp, final String name) {

        final SQLiteDatabase bookDatabase = this.getReadableDatabase();
        String col = "icon";

        final ContentValues contentValues = new ContentValues();
        if("2".equals(AppConfig.selectedStandard)) {
            col = "nc_23_icon";
        }

        if ("1".equals(dls)) {
            contentValues.put(col, "\u2714");
        } else {
            contentValues.put(col, "\u2193");
        }
        bookDatabase.update("chapters", contentValues, "_id = ?", new String[]{ chapterId });

        return name;
    }

    /**
     * The last argument to buildQueryString is the LIMIT clause, so lang again acts as a row
     * limit.
     */
    public Cursor queryChapterList(final String id, final String lang, final String from) {
        final SQLiteDatabase db = this.getReadableDatabase();
        String b = "";
        String d = "icon";

        // For "2" only chapters with nc_23 of 1 or 2 are kept. nc_23_icon is aliased to icon so
        // callers read one column name.
        if("2".equals(from)) {
            b= " AND (nc_23 = 1 OR nc_23 = 2) ";
            d = "nc_23_icon as icon";
        }

        final String sql = SQLiteQueryBuilder.buildQueryString(false, "chapters",
                new String[]{ "nc_ch_fname", "ch_size", d, "is_saved", "ch_no", "nclink", "ch_o_size", "nc_ch_name", "_id" },
                "nc_book_id = ?" + b, null, null, "ch_no ASC", lang);

        final Cursor cursor = db.rawQuery(sql, new String[]{ id });
        if(cursor.getCount() > 0)
            cursor.moveToFirst();

        // The synthetic "Contents" row uses the same nine column names as the query so both can be
        // merged into one cursor.
        final MatrixCursor extras = new MatrixCursor(new String[] { "nc_ch_fname", "ch_size", "icon", "is_saved", "ch_no", "nclink", "ch_o_size", "nc_ch_name", "_id" });
        extras.addRow(new Object[] { "Contents", "Some KBs", "C", "0", "ps", "0", "0", "Contents", "100000" });

        // For from "0", "1" or "2" the Contents row is placed before the chapters. A new
        // MergeCursor starts before its first row, so the moveToFirst above only affects the plain
        // cursor returned for other values.
        if (!"1".equals(from) && !"0".equals(from) && !"2".equals(from))
            return cursor;
        else
            return new MergeCursor(new Cursor[] { extras, cursor });
    }

    /**
     * Lists books that have at least one chapter whose icon column holds the check mark; DISTINCT
     * folds the per-chapter join rows into one per book.
     */
    public Cursor queryBooksByType(final String bookType) {
        final SQLiteDatabase db = this.getReadableDatabase();
        String whr = "b.book_type = ?";
        String[] args = new String[]{ bookType };
        String sel = "icon";
        // Type "2" covers types 1 and 2 with nc_23 = 1 and needs no bind value, so args becomes
        // null.
        if("2".equals(bookType)) {
            whr = "(b.book_type = 1 OR b.book_type = 2) AND nc_23 = 1 ";
            args = null;
            sel = "nc_23_icon";
        }

        // sel and whr come only from the fixed strings above; bookType reaches SQL only as a bind
        // value.
        final String query = "SELECT DISTINCT c.nc_book_id,b.nc_book_name, b.nc_lang, b.isFav, b.nc_class_id,  b.cover_image, b.nc_total_ch, b.dd_size, b.book_type,  b._id FROM chapters c INNER JOIN books b ON c.nc_book_id  =   b.nc_book_id where c."+sel+" = '\u2714' AND "+whr+" order by b.nc_class_id DESC, b.nc_lang ASC, b.nc_book_name ASC";

        final Cursor cursor = db.rawQuery(query, args);
        if (cursor != null && cursor.getCount() > 0)
            cursor.moveToFirst();
        return cursor;
    }

    @Override
    public void close() {
        // Only the first call closes the helper and clears the instance; later calls find null and
        // do nothing.
        synchronized (BookDatabase.class) {
            if (instance != null) {
                super.close();
                instance = null;
            }
        }
    }

    /**
     * Lists favourite books for the selected standard. The flag column is aliased as isFav, and
     * books_path and _id are the constant 0 on every row.
     */
    public Cursor queryFavourites() {
        String whr = "b.book_type = ?";
        String[] args = new String[]{ AppConfig.selectedStandard };
        String sel = "isFav";
        if("2".equals(AppConfig.selectedStandard)) {
            whr = "(b.book_type = 1 OR b.book_type = 2)";
            args = null;
            sel = "nc23Fav";
        }
        final SQLiteDatabase db = this.getReadableDatabase();

        final String query = "SELECT b.nc_book_name, b.nc_lang, b."+sel+" as isFav, b.nc_class_id,  b.nc_book_id, b.cover_image, b.nc_total_ch, b.dd_size, b.book_type, 0 as books_path, 0 as _id  FROM books b WHERE b."+sel+" = 1 AND "+ whr +" order by b.nc_class_id DESC, b.nc_lang ASC, b.nc_book_name ASC";

        final Cursor cursor = db.rawQuery(query, args);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Three branches. When is is true, books are matched by name or chapter file name. Otherwise,
     * if selectedFilter is not one of the three languages, books are listed by class and type with
     * an optional icon code filter. The last branch also filters by nc_lang.
     */
    public Cursor searchBooks(final boolean is, final String cid, final String filter, String from, final String query) {
        // The search text is wrapped in % for a substring LIKE match; a % or _ inside query also
        // acts as a wildcard.
        final String q = "%" + query + "%";
        final SQLiteDatabase db = this.getReadableDatabase();
        String fav = "isFav";
        // For from "2", a class id above 7 binds book_type "1". For example, cid "9" binds "1" and
        // cid "6" keeps "2". parseInt runs only in this case and throws on a non-numeric cid.
        if("2".equals(from)) {
            if(Integer.parseInt(cid) > 7)
                from = "1";
            fav = "nc23Fav as isFav";
        }

        final Cursor cursor;
        if (is) {
            // iconImg is a URL string assembled in SQL from nc_server, nc_url, nc_link and
            // cover_image.
            final String nsql = "SELECT DISTINCT b.nc_book_id, b.nc_book_name, " +
                    "    b.nc_lang, " +
                    "     b."+fav+", 'https://' || b.nc_server || '.bp.blogspot.com/-' || b.nc_url || 'I/AAAAAAAA'|| b.nc_link || 'CLcBGAs/s1600/' || b.cover_image || '.jpg' as iconImg, " +
                    "  b.cover_image, b.nc_total_ch, " +
                    "    b.dd_size, " +
                    "    b.book_type, b._id FROM books b INNER JOIN chapters c on b.nc_book_id = c.nc_book_id " +
                    "where b.nc_class_id = ? AND b.book_type = ? AND (b.nc_book_name LIKE ? " +
                    " OR c.nc_ch_fname LIKE ? ) " +
                    " order by b.nc_lang, b.nc_book_name ASC";

            cursor = db.rawQuery(nsql, new String[]{ cid, from, q, q });
        } else if (!AppConfig.selectedFilter.equals("English") && !AppConfig.selectedFilter.equals("Hindi") && !AppConfig.selectedFilter.equals("Urdu")) {
            String cg = "SELECT nc_book_id, nc_book_name, " +
                    "    nc_lang, " +
                    "     " + fav + ", 'https://' || nc_server || '.bp.blogspot.com/-' || nc_url || 'I/AAAAAAAA'|| nc_link || 'CLcBGAs/s1600/' || cover_image || '.jpg' as iconImg, " +
                    " cover_image, nc_total_ch, " +
                    "    dd_size, " +
                    "    book_type, _id FROM books " +
                    " where nc_class_id = ? AND book_type = ?";

            final String[] cgArgs;
            // The filter "all" drops the icon condition. Any other value lists the codes icon may hold.
            if (!"all".equals(filter)) {
                cg += " AND icon IN (" + codeParams(filter) + ")";
                // For filter "fl', 'kl", the clause becomes "icon IN (?,?)" and the args become
                // cid, from, "fl", "kl", matching the placeholder order.
                cgArgs = withCodes(filter, cid, from);
            } else {
                cgArgs = new String[]{ cid, from };
            }

            cg += " order by nc_lang, nc_book_name ASC";

            cursor = db.rawQuery(cg, cgArgs);

            // The SQL text is logged only while AppConfig.adsEnabled is true.
            if (AppConfig.adsEnabled)
                Log.d("SQL:" + filter, cg);
        } else {
            String langSql = "SELECT nc_book_id, nc_book_name, " +
                    "    nc_lang, " +
                    "     " + fav + ", 'https://' || nc_server || '.bp.blogspot.com/-' || nc_url || 'I/AAAAAAAA'|| nc_link || 'CLcBGAs/s1600/' || cover_image || '.jpg' as iconImg, " +
                    " cover_image, nc_total_ch, " +
                    "    dd_size, " +
                    "    book_type, _id FROM books " +
                    " where nc_class_id = ? AND nc_lang = ? AND book_type = ?";

            final String[] langArgs;
            if (!"all".equals(filter)) {
                langSql += " AND icon IN (" + codeParams(filter) + ")";
                // Args follow placeholder order: class, language, type, then one value per icon
                // code.
                langArgs = withCodes(filter, cid, AppConfig.selectedFilter, from);
            } else {
                langArgs = new String[]{ cid, AppConfig.selectedFilter, from };
            }

            langSql += " order by nc_lang, nc_book_name ASC";

            cursor = db.rawQuery(langSql, langArgs);
        }

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        // dumpCursorToString walks every row and puts the cursor back at its earlier position.
        if (AppConfig.adsEnabled)
            Log.d("sql", DatabaseUtils.dumpCursorToString(cursor));
        return cursor;
    }

    /**
     * A subject tab's tag lists its codes as "fl', 'kl', 'vt": one bind value each.
     */
    private static String[] subjectCodes(final String filter) {
        // Splits on a quote, comma, quote with optional spaces. "fl', 'kl', 'vt" gives fl, kl and
        // vt; a tag with no separator gives one code.
        return filter.split("'\\s*,\\s*'");
    }

    private static String codeParams(final String filter) {
        // One "?" per code, so three codes give "?,?,?".
        return TextUtils.join(",", Collections.nCopies(subjectCodes(filter).length, "?"));
    }

    private static String[] withCodes(final String filter, final String... args) {
        final String[] codes = subjectCodes(filter);
        // copyOf pads with nulls that the arraycopy then fills, so the fixed args come first and
        // the codes come last, as the SQL expects.
        final String[] all = Arrays.copyOf(args, args.length + codes.length);
        System.arraycopy(codes, 0, all, args.length, codes.length);
        return all;
    }

    // return 1 for fav, 0 for not fav
    public String toggleFavourite(final String is, final String bookId, final String rawPath) {

        final SQLiteDatabase db = this.getReadableDatabase();
        Log.e("rawP", rawPath);
        String isf;

        if ("0".equals(is)) {
            final ContentValues row = new ContentValues();
            row.put("nc_book_id", bookId);
            row.put("books_path", rawPath);
            // insert returns -1 on failure, so the flag and the result become "1" only when a row
            // id was created.
            final long i = db.insert("coi_clipboard", null, row);

            isf = (!"2".equals(AppConfig.selectedStandard)) ? "isFav" : "nc23Fav";

            final ContentValues book = new ContentValues();
            book.put(isf, i > 0 ? "1" : "0");
            final String whereClause = "nc_book_id = ?";
            db.update("books", book, whereClause, new String[]{ bookId });

            return i > 0 ? "1" : "0";
        } else {
            // Deletes every clipboard row for the book, so duplicate entries all go.
            db.delete("coi_clipboard", "nc_book_id = ?", new String[]{ bookId });

            isf = (!"2".equals(AppConfig.selectedStandard)) ? "isFav" : "nc23Fav";

            final ContentValues book2 = new ContentValues();
            book2.put(isf, "0");
            final String whereClause2 = "nc_book_id = ?";
            db.update("books", book2, whereClause2, new String[]{ bookId });

            return "0";
        }
    }

    /**
     * For from "2", nc_23_icon is checked on type-1 chapters with nc_23 = 1. Icons are written
     * only when they differ from the file state. It returns 1 once the walk finishes.
     */
    public Integer syncChapterIcons(String from, final Context ctx) {
        final SQLiteDatabase db = this.getReadableDatabase();
        String c = "icon";
        String extra = "";
        if ("2".equals(from)) {
            c = "nc_23_icon";
            from = "1";
            extra = " AND c.nc_23 = 1 ";
        }

        // Column positions used below: 0 chapter name, 1 chapter id, 2 book name, 3 standard name,
        // 4 book type, 5 icon column, 6 book id.
        final String sql = "SELECT c.nc_ch_name, c._id as cid, b.nc_book_name, s.Name,  b.book_type, c." + c + ", b._id FROM chapters c INNER JOIN books b ON c.nc_book_id  =   b.nc_book_id INNER JOIN standard s ON s._id  =   b.nc_class_id where b.book_type = ?" + extra + " order by cid ASC";

        final Cursor chapternamescorlist = db.rawQuery(sql, new String[]{ from });

        //iterate through the chapters list and check for file and accordingly change down or check icon
        if (chapternamescorlist != null && chapternamescorlist.getCount() > 0) {
            chapternamescorlist.moveToFirst();

            try {

                do {
                    // The folder is "NCERT", or "NCERT_2023" for standard "2"; book type 0
                    // overrides both with "NCERT_new".
                    String ccc = "NCERT";
                    if (AppConfig.selectedStandard.equals("2"))
                        ccc = "NCERT_2023";
                    if (chapternamescorlist.getInt(4) == 0) {
                        ccc = "NCERT_new";
                    }
                    // Builds the path
                    // eBooks/<folder>/<standard>/<book>/<chapter>_[Acmebooks-IN].pdf under the
                    // app's external "Acmebooks" directory.
                    final String chapterFile = ctx.getExternalFilesDir("Acmebooks").toString() + "/eBooks/" + ccc + "/" + chapternamescorlist.getString(3) + "/" + chapternamescorlist.getString(2) + "/" + chapternamescorlist.getString(0) + "_[Acmebooks-IN].pdf";

                    // A true result marks the chapter with the check mark, and a false one with
                    // the down arrow.
                    if (AppUtil.ensureFileOrDir(chapterFile, "file", false, false)) {
                        if (!chapternamescorlist.getString(5).equals("\u2714")) {
                            // fromStartUp "0" makes updateChapterIcon return "0", so its result is
                            // not needed here.
                            this.updateChapterIcon(chapternamescorlist.getString(1), "1", "0");
                        }
                    } else {
                        if (!chapternamescorlist.getString(5).equals("\u2193")) {
                            this.updateChapterIcon(chapternamescorlist.getString(1), "0", "0");
                        }
                    }

                } while (chapternamescorlist.moveToNext());
            } finally {
                // Closes the cursor even if an update throws.
                chapternamescorlist.close();
            }
        }

        return 1;
    }

}
