/*
 * Holds one request record: sender uid, name, kind, status, note and sent time, each behind a
 * one-letter getter and setter. getT and setT handle kind, not a time.
 */
package com.melleza.library.live.model;

import androidx.annotation.Keep;

@Keep
public class Requests {

    private String fromUid, name, kind, status, note;
    private long sentAt;

    public Requests() {
    }

    public String getI() {
        return fromUid;
    }

    public String getN() {
        return name;
    }

    public String getR() {
        return status;
    }

    public String getT() {
        return kind;
    }

    public String getX() {
        return note;
    }

    /**
     * Returns sentAt as raw epoch milliseconds, unlike the formatted string from getd in Friends.
     * The value is 0 if it was never set.
     */
    public long getd() {
        return sentAt;
    }

    public void setI(String fromUid) {
        this.fromUid = fromUid;
    }

    public void setN(String name) {
        this.name = name;
    }

    public void setR(String status) {
        this.status = status;
    }

    public void setT(String kind) {
        this.kind = kind;
    }

    public void setX(String note) {
        this.note = note;
    }

    public void setd(long sentAt) {
        this.sentAt = sentAt;
    }

    /**
     * Parameter order is name, kind, fromUid, status, note, sentAt. The first five are strings, so
     * a call that swaps any of them still compiles.
     */
    public Requests(String name, String kind, String fromUid, String status, String note, long sentAt) {
        this.name = name;
        this.kind = kind;
        this.fromUid = fromUid;
        this.status = status;
        this.note = note;
        this.sentAt = sentAt;
    }
}
