/*
 * Holds a user's profile fields (name, email, phone, bio, id and avatar) as plain strings, filled
 * either through the six-argument constructor or through the empty constructor plus setters.
 */
package com.melleza.model.chat;

import androidx.annotation.Keep;

@Keep
public class ProfileInfo {

    private String name;
    private String email;
    private String phone;
    private String bio;
    private String id;
    private String avatar;

    public ProfileInfo() {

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
        return this.bio;
    }

    public String getV() {
        return this.email;
    }

    public String getX() {
        return this.phone;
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

    public void setT(String bio) {
        this.bio = bio;
    }

    public void setV(String email) {
        this.email = email;
    }

    public void setX(String phone) {
        this.phone = phone;
    }

    /**
     * All six parameters are strings, so the compiler cannot catch a misordered call; the order is
     * name, email, phone, bio, id, avatar.
     */
    public ProfileInfo(String name, String email, String phone, String bio, String id, String avatar) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.bio = bio;
        this.id = id;
        this.avatar = avatar;
    }
}
