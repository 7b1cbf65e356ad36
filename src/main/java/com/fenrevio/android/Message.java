/*
 * Plain holder for a message's id, content and optional extra; the two-argument constructor leaves
 * extra null.
 */
package com.fenrevio.android;

public class Message {
    public String id;
    public String content;
    public String extra;

    public Message(String messageID, String messageContent) {
        id = messageID;
        content = messageContent;
    }
    public Message(String messageID, String messageContent, String messageExtra) {
        id = messageID;
        content = messageContent;
        extra = messageExtra;
    }
}
