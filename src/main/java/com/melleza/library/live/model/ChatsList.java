/*
 * Holds one chat list entry: a name, a chat key and a last-active time in epoch milliseconds, each
 * behind one-letter accessors. tag is set only by the four-argument constructor and has no
 * accessor.
 */
package com.melleza.library.live.model;

import androidx.annotation.Keep;

import java.text.SimpleDateFormat;

@Keep
public class ChatsList {

    private String name, chatKey, tag;
    private long lastActive;

    public ChatsList() {
    }

    public String geti() {
        return chatKey;
    }

    public String getl() {
        // Formats in the default locale and time zone, so a lastActive of 0 shows as Jan 01, 70 in
        // UTC.
        SimpleDateFormat sfd = new SimpleDateFormat("MMM dd, yy");
        return sfd.format(lastActive);
    }

    public String getn() {
        return name;
    }

    public void seti(String chatKey) {
        this.chatKey = chatKey;
    }

    public void setl(long lastActive) {
        this.lastActive = lastActive;
    }

    public void setn(String name) {
        this.name = name;
    }

    public ChatsList(String name, String chatKey, long lastActive, String tag) {
        this.name = name;
        this.chatKey = chatKey;
        this.lastActive = lastActive;
        this.tag = tag;
    }
}
