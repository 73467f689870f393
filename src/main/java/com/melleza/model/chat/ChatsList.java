/*
 * Holds one chat-list entry's name, id, last message text and a millisecond timestamp, filled
 * through the full constructor or through the empty constructor plus setters.
 */
package com.melleza.model.chat;

import androidx.annotation.Keep;

import java.text.SimpleDateFormat;

@Keep
public class ChatsList {

    private String name;
    private String id;
    private long date;
    private String lastMessage;

    public ChatsList() {

    }


    public String geti() {
        return this.id;
    }

    /**
     * Formats the stored milliseconds rather than returning the raw value setl stores, using a new
     * SimpleDateFormat in the default locale and time zone: abbreviated month, two-digit day,
     * comma, two-digit year.
     */
    public String getl() {

       return new SimpleDateFormat("MMM dd, yy")
                .format(this.date);
    }

    public String getn() {
        return this.name;
    }

    public String gett() {
        return this.lastMessage;
    }

    public void seti(String id) {
        this.id = id;
    }

    public void setl(long date) {
        this.date = date;
    }

    public void setn(String name) {
        this.name = name;
    }

    public void sett(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public ChatsList(String name, String id, long date, String lastMessage) {
        this.name = name;
        this.id = id;
        this.date = date;
        this.lastMessage = lastMessage;
    }
}
