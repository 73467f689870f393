/*
 * Holds one chat message as a mutable bean: text, media tokens and URL, sender, reply and chat
 * references, timestamp, size and a seen flag, each with a getter and setter. The letter-named
 * accessors pair with fields by their bodies, not by their letters, and equality is by reference
 * only.
 */
package com.melleza.library.live.model;

import androidx.annotation.Keep;

@Keep
public class Message {

    /**
     * originalToken is read and written through getx and setx.
     */
    private String originalToken;
    private String thumbToken;
    private String senderName;
    private String type;
    private long timestamp, size;
    /**
     * Of these fields, only childkey has a named accessor pair. The rest use single letters, for
     * example chatRef through getc and setc, and replyKey through getj and setj.
     */
    private String text, imageUrl, senderId, replyKey, kind, chatRef, childkey;
    /**
     * Stays false when the object is built with the no-arg constructor and setSeen is never
     * called.
     */
    private boolean seen;

    public Message() {
    }

    public String getChildkey() {
        return childkey;
    }

    public long getSize() {
        return size;
    }

    public String getc() {
        return chatRef;
    }

    public String getf() {
        return senderId;
    }

    /**
     * Accessor letters do not match the field names: geti returns thumbToken and getn returns
     * senderName. Check the body before using one.
     */
    public String geti() {
        return thumbToken;
    }

    public String getj() {
        return replyKey;
    }

    public String getk() {
        return kind;
    }

    public String getm() {
        return text;
    }

    public String getn() {
        return senderName;
    }

    public long gett() {
        return timestamp;
    }

    public String getu() {
        return imageUrl;
    }

    public String getx() {
        return originalToken;
    }

    public String gety() {
        return type;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setChildkey(String childkey) {
        this.childkey = childkey;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setc(String chatRef) {
        this.chatRef = chatRef;
    }

    public void setf(String senderId) {
        this.senderId = senderId;
    }

    public void seti(String thumbToken) {
        this.thumbToken = thumbToken;
    }

    public void setj(String replyKey) {
        this.replyKey = replyKey;
    }

    public void setk(String kind) {
        this.kind = kind;
    }

    public void setm(String text) {
        this.text = text;
    }

    public void setn(String senderName) {
        this.senderName = senderName;
    }

    public void sett(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setu(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setx(String originalToken) {
        this.originalToken = originalToken;
    }

    public void sety(String type) {
        this.type = type;
    }

    /**
     * The arguments do not follow the field declaration order, so positional calls must follow
     * this list: text first, childkey last, and the two longs right after chatRef.
     */
    public Message(String text, String originalToken, String thumbToken, String chatRef, long timestamp, long size, boolean seen, String senderId, String senderName, String imageUrl, String replyKey, String kind, String type, String childkey) {
        this.text = text;
        this.originalToken = originalToken;
        this.thumbToken = thumbToken;
        this.chatRef = chatRef;
        this.timestamp = timestamp;
        this.size = size;
        this.seen = seen;
        this.senderId = senderId;
        this.senderName = senderName;
        this.imageUrl = imageUrl;
        this.replyKey = replyKey;
        this.kind = kind;
        this.type = type;
        this.childkey = childkey;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
}
