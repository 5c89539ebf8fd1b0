/*
 * Keeps the current account in one static field, which is replaced whole on sign-in, logout and
 * guest bind. Its token and guest flag never change after construction.
 */
package com.xd.sdklib.helper;

/**
 * The signed-in account; getUser() is null when signed out.
 */
public class XDUser {

    private static XDUser user;
    private final String token;
    private final boolean guester;

    public XDUser(String token, boolean guester) {
        this.token = token;
        this.guester = guester;
    }

    public static XDUser getUser() {
        return user;
    }

    public static void setUser(XDUser aUser) {
        user = aUser;
    }

    public String getToken() {
        return token;
    }

    public boolean isGuester() {
        return guester;
    }
}
