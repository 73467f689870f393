/*
 * Lists three item kinds: NORMAL, LINK and IMAGE.
 */
package app.book;

public enum ItemType {
    NORMAL,
    LINK,
    IMAGE
}
