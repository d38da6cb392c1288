/*
 * Plain serializable holder for the six string fields of a push payload. PushHandler.parseIntent
 * fills it, and it is passed inside intents as an extra.
 */
package com.elverio.asobo.push;

import java.io.Serializable;

public class PushMessage implements Serializable {

    private String title;
    private String body;
    private String queKey;
    private String url;
    private String sound;
    /**
     * Kept as text; PushHandler and OpenBrowserListener parse it to an int for the notification id
     * and the post_id extra.
     */
    private String postId;

    public PushMessage() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getQueKey() {
        return queKey;
    }

    public void setQueKey(String queKey) {
        this.queKey = queKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }
}
