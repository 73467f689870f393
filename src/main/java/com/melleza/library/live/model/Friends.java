/*
 * Holds one friend record (name, uid, status and a since time in epoch milliseconds) behind
 * one-letter accessors. getd returns since as a formatted date rather than the raw number.
 */
package com.melleza.library.live.model;

import androidx.annotation.Keep;

import java.text.SimpleDateFormat;

@Keep
public class Friends  {

    private String name, uid, status;
    private long since;

    public Friends() {
    }

    public String getI() {
        return uid;
    }

    public String getN() {
        return name;
    }

    public String getR() {
        return status;
    }

    public String getd() {
        // A new formatter is made on each call, so none is shared, since SimpleDateFormat is not
        // thread-safe. An unset since of 0 formats as the epoch date.
        SimpleDateFormat sfd = new SimpleDateFormat("MMM dd, yy");
        return sfd.format(since);   }

    public void setI(String uid) {
        this.uid = uid;
    }

    public void setN(String name) {
        this.name = name;
    }

    public void setR(String status) {
        this.status = status;
    }

    public void setd(long since) {
        this.since = since;
    }

    public Friends(String name, String uid, long since, String status) {
        this.name = name;
        this.uid = uid;
        this.since = since;
        this.status = status;
    }
}
