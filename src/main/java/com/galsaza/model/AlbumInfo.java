/*
 * A plain holder for one track's metadata; DidlLiteParser fills only title, artist, album and
 * albumArtURI, and the TuneIn flags such as canPlay and isLive are kept as strings.
 */
package com.galsaza.model;

/**
 * A track's metadata: the generic fields and the TuneIn ones laid over them.
 */
public class AlbumInfo {
    public String title;
    public String artist;
    public String album;
    public String albumArtURI;
    public String subtitle;

    public String tuneIn_songid;
    public String canPlay;
    public String isLive;
    public String playErrorCode;
    public String playErrorMessage;
    public String isFollowing;
    public String followUrl;
}
