/*
 * Wraps an Auth holding one access token; TuneInTokenUtils stores this shape through Gson, so the
 * field names become JSON keys, e.g. {"auth":{"access_token":"t"}}.
 */
package com.zentalia.tuneIn.bean.callback;

/**
 * A TuneIn token as the library stores it.
 */
public class RefreshTokenCallBack {
    private Auth auth;

    public RefreshTokenCallBack(Auth auth) {
        this.auth = auth;
    }

    public Auth getAuth() {
        return auth;
    }

    public static class Auth {
        private String access_token;

        public Auth(String accessToken) {
            this.access_token = accessToken;
        }

        public String getAccess_token() {
            return access_token;
        }
    }
}
