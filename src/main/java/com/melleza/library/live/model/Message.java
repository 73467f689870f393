package com.melleza.library.live.model;

import androidx.annotation.Keep;

/**
 * Kept so that shrinking leaves the class name and its members intact.
 */
@Keep
public class Message {

    private String senderName;
    private String senderUid;
    private String receiverUid;
    private String type;
    /**
     * After the no-arg constructor, timestamp and size stay 0 and seen stays false until a setter
     * runs.
     */
    private long timestamp, size;
    private String text, imageUrl, fileUrl, replyKey, kind, chatRef, childkey;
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
        return fileUrl;
    }

    /**
     * Accessor letters do not match the field names: geti returns senderUid and getn returns
     * receiverUid. Check the body before using one.
     */
    public String geti() {
        return senderUid;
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
        return receiverUid;
    }

    public long gett() {
        return timestamp;
    }

    public String getu() {
        return imageUrl;
    }

    public String getx() {
        return senderName;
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

    public void setf(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void seti(String senderUid) {
        this.senderUid = senderUid;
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

    public void setn(String receiverUid) {
        this.receiverUid = receiverUid;
    }

    public void sett(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setu(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setx(String senderName) {
        this.senderName = senderName;
    }

    public void sety(String type) {
        this.type = type;
    }

    /**
     * The argument order differs from the field order: text comes first, and type and childkey
     * come last. Swapping two String arguments still compiles.
     */
    public Message(String text, String senderName, String senderUid, String chatRef, long timestamp, long size, boolean seen, String fileUrl, String receiverUid, String imageUrl, String replyKey, String kind, String type, String childkey) {
        this.text = text;
        this.senderName = senderName;
        this.senderUid = senderUid;
        this.chatRef = chatRef;
        this.timestamp = timestamp;
        this.size = size;
        this.seen = seen;
        this.fileUrl = fileUrl;
        this.receiverUid = receiverUid;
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
