package com.melleza.model.chat;

import androidx.annotation.Keep;

import java.text.SimpleDateFormat;

@Keep
public class Friends {

    private String name, id, avatar;
    private long date;

    public Friends() {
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

    /**
     * Returns a formatted string, not the long passed to setd, in the pattern abbreviated month,
     * two-digit day, comma, two-digit year, in the default locale and zone.
     */
    public String getd() {

        return new SimpleDateFormat("MMM dd, yy")
                .format(this.date);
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


    public void setd(long date) {
        this.date = date;
    }

    public Friends(String name, String id, long date, String avatar) {
        this.name = name;

        this.id = id;
        this.date = date;
        this.avatar = avatar;

    }
}
