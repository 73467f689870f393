/*
 * Holds a user's profile as a mutable bean of six strings (avatar URL, name, status, phone, email
 * and bio), each behind a one-letter getter and setter pair, such as getT and setT for phone.
 */
package com.melleza.library.live.model;

import androidx.annotation.Keep;

@Keep
public class ProfileInfo {

    private String avatarUrl, name, status, phone, email, bio;

    public ProfileInfo() {
    }

    public String getI() {
        return avatarUrl;
    }

    public String getN() {
        return name;
    }

    public String getR() {
        return status;
    }

    public String getT() {
        return phone;
    }

    public String getV() {
        return email;
    }

    public String getX() {
        return bio;
    }

    public void setI(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setN(String name) {
        this.name = name;
    }

    public void setR(String status) {
        this.status = status;
    }

    public void setT(String phone) {
        this.phone = phone;
    }

    public void setV(String email) {
        this.email = email;
    }

    public void setX(String bio) {
        this.bio = bio;
    }

    /**
     * Takes name, email, bio, phone, avatarUrl and status in that order. This matches neither the
     * field order nor the accessor letters, and because all six are strings, swapped arguments
     * still compile.
     */
    public ProfileInfo(String name, String email, String bio, String phone, String avatarUrl, String status) {
        this.name = name;
        this.email = email;
        this.bio = bio;
        this.phone = phone;
        this.avatarUrl = avatarUrl;
        this.status = status;
    }
}
