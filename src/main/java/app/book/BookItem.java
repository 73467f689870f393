/*
 * Holds one book's listing data, all kept as strings. fromCursor builds an instance from the
 * current row of a database cursor by reading nine named columns. The getters and setters then
 * read or replace each value.
 */
package app.book;

import android.database.Cursor;

public class BookItem {
    private String bookName;
    private String bookId;
    private String language;
    private String iconImg;
    private String totalChapters;
    private String size;
    private String type;
    /**
     * Taken from the isFav column as text, not as a boolean, so callers must compare it against
     * whatever string the table stores.
     */
    private String fav;
    private String cover;

    /**
     * Reads only the row the cursor is currently positioned on, so the caller must move the cursor
     * first and keep ownership of closing it. Each column is looked up by name; if a name is
     * absent, getColumnIndex returns -1 and the getString call for it will not succeed. Null
     * column values come through as null fields.
     */
    public static BookItem fromCursor(Cursor cur) {
        BookItem bItem = new BookItem();

        bItem.setBookName(cur.getString(cur.getColumnIndex("nc_book_name")));
        bItem.setBookId(cur.getString(cur.getColumnIndex("nc_book_id")));
        bItem.setLanguage(cur.getString(cur.getColumnIndex("nc_lang")));
        bItem.setIconImg(cur.getString(cur.getColumnIndex("iconImg")));
        // The chapter count and the size stay as strings, so any arithmetic on them needs parsing
        // by the caller.
        bItem.setTotalChapters(cur.getString(cur.getColumnIndex("nc_total_ch")));
        bItem.setSize(cur.getString(cur.getColumnIndex("dd_size")));
        bItem.setType(cur.getString(cur.getColumnIndex("book_type")));
        bItem.setFav(cur.getString(cur.getColumnIndex("isFav")));
        bItem.setCover(cur.getString(cur.getColumnIndex("cover_image")));

        return bItem;
    }

    public String getTotalChapters() {
        return this.totalChapters;
    }

    public String getCover() {
        return this.cover;
    }

    public String getBookId() {
        return this.bookId;
    }

    public String getIconImg() {
        return this.iconImg;
    }

    public String getFav() {
        return this.fav;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getBookName() {
        return this.bookName;
    }

    public String getType() {
        return this.type;
    }

    public String getSize() {
        return this.size;
    }

    public void setTotalChapters(String total_ch) {
        this.totalChapters = total_ch;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setBookId(String book_id) {
        this.bookId = book_id;
    }

    public void setIconImg(String icon_img) {
        this.iconImg = icon_img;
    }

    public void setFav(String fav) {
        this.fav = fav;
    }

    public void setLanguage(String lang) {
        this.language = lang;
    }

    public void setBookName(String book_name) {
        this.bookName = book_name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSize(String size) {
        this.size = size;
    }

}
