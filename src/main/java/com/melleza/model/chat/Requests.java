/*
 * Holds one request entry with name, subject, id, avatar, message and a long date, settable in one
 * constructor call or field by field.
 */
package com.melleza.model.chat;

import androidx.annotation.Keep;

@Keep
public class Requests {

    private String name, subject,id, avatar, message;
    private long date;

    public Requests() {
    }


    public String getI() {
        return this.id;
    }

    public String getN() {
        return this.name;
    }

    public String getR() {
        return this.avatar;
    }

    public String getT() {
        return this.subject;
    }

    public String getX() {
        return this.message;
    }

    /**
     * Returns the raw long with no formatting.
     */
    public long getd() {
        return this.date;
    }

    public void setI(String id) {
        this.id = id;
    }

    public void setN(String name) {
        this.name = name;
    }

    public void setR(String avatar) {
        this.avatar = avatar;
    }

    public void setT(String subject) {
        this.subject = subject;
    }

    public void setX(String message) {
        this.message = message;
    }

    public void setd(long date) {
        this.date = date;
    }

    /**
     * Five string parameters come in a row, so arguments must follow name, subject, id, avatar,
     * message exactly.
     */
    public Requests(String name, String subject,String id, String avatar, String message, long date) {
        this.name = name;
        this.subject = subject;
        this.id = id;
        this.avatar = avatar;
        this.message = message;
        this.date = date;
    }
}
