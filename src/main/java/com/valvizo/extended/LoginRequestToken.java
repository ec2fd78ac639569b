package com.valvizo.extended;

/**
 * A request to log a user in, as the web pages and web clients make it.
 */
public class LoginRequestToken {
    private String username;
    /**
     * False unless it is set, which means a web page login.
     */
    private boolean webClientLogin;
    /**
     * 0 until it is set.
     */
    private int pointOfSaleAccountKey;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isWebClientLogin() {
        return webClientLogin;
    }

    public void setWebClientLogin(boolean webClientLogin) {
        this.webClientLogin = webClientLogin;
    }

    public int getPointOfSaleAccountKey() {
        return pointOfSaleAccountKey;
    }

    public void setPointOfSaleAccountKey(int pointOfSaleAccountKey) {
        this.pointOfSaleAccountKey = pointOfSaleAccountKey;
    }
}
