/*
 * Carries one chat message: text, sender and receiver ids, chat and key identifiers, a time, a
 * size, a seen flag, and optional file URL, title, photo, type and child key. The empty
 * constructor and setters fill it field by field, while the fourteen-argument constructor sets
 * everything at once. The accessor letters do not all match the field names, so pair each getter
 * with its setter by letter rather than guessing from the name.
 */
package com.melleza.model.chat;

import androidx.annotation.Keep;

@Keep
public class Message {
    private String text;
    private String sender;
    private String receiver;
    private long size;
    private String chat;
    private long time;
    /**
     * Starts as false with the empty constructor until setSeen is called.
     */
    private boolean seen;
    private String title;
    private String photo;
    private String key;
    private String userId;
    private String fileUrl;
    private String childkey;
    private String type;

    public Message() {

    }


    public String getChildkey() {
        return this.childkey;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * Letter accessors map to fields as c chat, f fileUrl, i receiver, j photo, k key, m text, n
     * title, t time, u userId, x sender, y type.
     */
    public String getc() {
        return this.chat;
    }

    public String getf() {
        return this.fileUrl;
    }

    public String geti() {
        return this.receiver;
    }

    public String getj() {
        return this.photo;
    }

    public String getk() {
        return this.key;
    }

    public String getm() {
        return this.text;
    }

    public String getn() {
        return this.title;
    }

    /**
     * Returns the stored long as is, with no formatting, unlike the date getters in ChatsList and
     * Friends.
     */
    public long gett() {
        return this.time;
    }

    public String getu() {
        return this.userId;
    }

    public String getx() {
        return this.sender;
    }

    public String gety() {
        return this.type;
    }

    public boolean isSeen() {
        return this.seen;
    }

    public void setChildkey(String childkey) {
        this.childkey = childkey;
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setc(String chat) {
        this.chat = chat;
    }

    public void setf(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void seti(String receiver) {
        this.receiver = receiver;
    }

    public void setj(String photo) {
        this.photo = photo;
    }

    public void setk(String key) {
        this.key = key;
    }

    public void setm(String text) {
        this.text = text;
    }

    public void setn(String title) {
        this.title = title;
    }

    public void sett(long time) {
        this.time = time;
    }

    public void setu(String userId) {
        this.userId = userId;
    }

    public void setx(String sender) {
        this.sender = sender;
    }


    public void sety(String type) {
        this.type = type;
    }

    /**
     * Parameter order differs from the field declaration order, and time and size are both long,
     * so swapping those two arguments compiles without error; match this signature, not the field
     * list.
     */
    public Message(String text, String sender, String receiver,
                   String chat, long time, long size, boolean seen,
                   String fileUrl, String title, String userId,
                   String photo, String key, String type, String childkey) {
        this.text = text;
        this.sender = sender;
        this.receiver = receiver;
        this.chat = chat;
        this.time = time;
        this.size = size;
        this.seen = seen;
        this.fileUrl = fileUrl;
        this.title = title;
        this.userId = userId;
        this.photo = photo;
        this.key = key;
        this.type = type;
        this.childkey = childkey;
    }

}
