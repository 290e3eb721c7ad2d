/*
 * Holds a token and its expiry time, both as plain Strings that nothing here parses or checks.
 */
package com.renrovio.utility.config;

public class WxTokenConfig {
    private String token;
    private String expiretime;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpiretime() {
        return expiretime;
    }

    public void setExpiretime(String expiretime) {
        this.expiretime = expiretime;
    }
}
