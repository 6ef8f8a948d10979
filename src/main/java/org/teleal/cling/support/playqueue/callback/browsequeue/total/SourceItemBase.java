/*
 * Plain fields that PlayQueueHelper sends to the device as query parameters of the same names,
 * isLogin as a number.
 */
package org.teleal.cling.support.playqueue.callback.browsequeue.total;

/**
 * A source the device is asked to play.
 */
public class SourceItemBase {
    public String Name;
    public String Source;
    public String SearchUrl;
    public int isLogin;
    public String userID;
    public String sourceVersion;
}
