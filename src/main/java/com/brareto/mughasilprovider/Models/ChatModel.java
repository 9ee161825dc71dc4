/*
 * A single chat message: four Integer ids (id, user_id, receiver_id and conversation_id), the
 * message text, created as a String and an avatar. Every field starts null.
 */
package com.brareto.mughasilprovider.Models;

import java.io.Serializable;

public class ChatModel implements Serializable {
    private Integer id;
    /**
     * The ids are boxed Integer, not int, so a missing value stays null. Comparing two ids with ==
     * compares objects, not numbers, outside the small cached range; use equals.
     */
    private Integer user_id;
    private Integer receiver_id;
    private Integer conversation_id;
    private String message;
    private String created;
    private String avatar;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Integer receiver_id) {
        this.receiver_id = receiver_id;
    }

    public Integer getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(Integer conversation_id) {
        this.conversation_id = conversation_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
