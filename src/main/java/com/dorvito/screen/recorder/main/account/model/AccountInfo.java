package com.dorvito.screen.recorder.main.account.model;

/**
 * Holder for an account: id is its display name, token its avatar URL. Name has a setter but no
 * getter here.
 */
public class AccountInfo {
    private String id;
    private String token;
    private String name;

    public String getNickName() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvatarUrl() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setName(String name) {
        this.name = name;
    }
}
