/*
 * The status code and UTF-8 body of one device answer, error codes included.
 */
package com.galsaza.utils.request;

public class RequestResult {
    public int code;
    public String body;

    public RequestResult(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
