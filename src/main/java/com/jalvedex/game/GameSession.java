/*
 * Holds the current session key, user id and nickname through plain getters and setters with no
 * checks. clear resets them to null, 0 and null, the same values a new instance starts with.
 */
package com.jalvedex.game;

public class GameSession {
    private String sessionKey;
    private int UID = 0;
    private String nickname;

    public void clear() {
        sessionKey = null;
        UID = 0;
        nickname = null;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getUID() {
        return UID;
    }

    public void setUID(int uID) {
        UID = uID;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
