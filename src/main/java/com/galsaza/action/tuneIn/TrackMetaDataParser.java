/*
 * Builds an AlbumInfo for a TuneIn track from its metadata string. The DIDL-Lite parser produces
 * the base object first. Then each known tag found in the raw text overwrites one field of that
 * object. Tags that are missing or empty leave the DIDL-derived value as it is.
 */
package com.galsaza.action.tuneIn;

import android.util.Log;

import com.galsaza.model.AlbumInfo;
import com.galsaza.utils.StringUtils;

import org.teleal.cling.support.playqueue.callback.d.DidlLiteParser;

/**
 * Stateless helper; its single entry point is static, so no instance is needed.
 */
public class TrackMetaDataParser {
    /**
     * @param trackMetaData
     * @return AlbumInfo
     * @Description Parser TuneIn TrackMetaData To AlbumInfo
     */
    synchronized public static AlbumInfo parseTrackMetaData(
            String trackMetaData) {

        // The base object comes from the generic DIDL-Lite parse, and the tag extraction below
        // only refines it.
        AlbumInfo mAlbumInfo = DidlLiteParser.parseAlbumInfo(trackMetaData);
        // Holds each extracted value in turn; an empty string means "keep the DIDL value".
        String temp = "";

        // Each field takes the text from the first opening tag up to the first closing tag, then
        // removes the opening tag. For example, "<song:id>42</song:id>" gives "42". Tags are found
        // by plain text search, so they must appear with exactly these prefixes. The text is kept
        // verbatim, and entities such as &amp; are not decoded.
        if (trackMetaData.contains("<song:id>")) {
            // If an opening tag is present but its closing tag is not, indexOf returns -1 and
            // substring throws StringIndexOutOfBoundsException.
            temp = trackMetaData.substring(
                    trackMetaData.indexOf("<song:id>"),
                    trackMetaData.indexOf("</song:id>"));
            temp = temp.replace("<song:id>", "");
        }
        // The song id is logged even when it is empty, which shows whether the tag was found.
        Log.d("Tune_TrackMetaData", "song_id=" + temp);
        if (!StringUtils.isEmpty(temp))
            mAlbumInfo.tuneIn_songid = temp;

        // Reset before every tag, so a value from the previous tag is never copied into the wrong
        // field when this tag is absent.
        temp = "";
        if (trackMetaData.contains("<song:canPlay>")) {
            temp = trackMetaData.substring(
                    trackMetaData
                            .indexOf("<song:canPlay>"),
                    trackMetaData
                            .indexOf("</song:canPlay>"));
            temp = temp.replace("<song:canPlay>", "");
        }
        if (!StringUtils.isEmpty(temp))
            mAlbumInfo.canPlay = temp;

        temp = "";
        if (trackMetaData.contains("<song:isLive>")) {
            temp = trackMetaData.substring(
                    trackMetaData
                            .indexOf("<song:isLive>"),
                    trackMetaData
                            .indexOf("</song:isLive>"));
            temp = temp.replace("<song:isLive>", "");
        }
        if (!StringUtils.isEmpty(temp))
            mAlbumInfo.isLive = temp;

        temp = "";
        if (trackMetaData.contains("<song:playErrorCode>")) {
            temp = trackMetaData.substring(
                    trackMetaData
                            .indexOf("<song:playErrorCode>"),
                    trackMetaData
                            .indexOf("</song:playErrorCode>"));
            temp = temp.replace(
                    "<song:playErrorCode>", "");
        }
        if (!StringUtils.isEmpty(temp))
            mAlbumInfo.playErrorCode = temp;

        temp = "";
        if (trackMetaData.contains("<song:isFollowing>")) {
            temp = trackMetaData.substring(
                    trackMetaData
                            .indexOf("<song:isFollowing>"),
                    trackMetaData
                            .indexOf("</song:isFollowing>"));
            temp = temp.replace("<song:isFollowing>",
                    "");
        }
        if (!StringUtils.isEmpty(temp))
            mAlbumInfo.isFollowing = temp;

        temp = "";
        if (trackMetaData.contains("<song:image>")) {
            temp = trackMetaData.substring(
                    trackMetaData
                            .indexOf("<song:image>"),
                    trackMetaData
                            .indexOf("</song:image>"));
            temp = temp.replace("<song:image>", "");
        }
        // The TuneIn image replaces any album art URI already set by the DIDL parse.
        if (!StringUtils.isEmpty(temp))
            mAlbumInfo.albumArtURI = temp;

        temp = "";
        if (trackMetaData.contains("<song:followUrl>")) {
            temp = trackMetaData.substring(
                    trackMetaData
                            .indexOf("<song:followUrl>"),
                    trackMetaData
                            .indexOf("</song:followUrl>"));
            temp = temp.replace(
                    "<song:followUrl>", "");
        }
        if (!StringUtils.isEmpty(temp))
            mAlbumInfo.followUrl = temp;

        temp = "";
        if (trackMetaData.contains("<song:playErrorMessage>")) {
            temp = trackMetaData.substring(
                    trackMetaData
                            .indexOf("<song:playErrorMessage>"),
                    trackMetaData
                            .indexOf("</song:playErrorMessage>"));
            temp = temp.replace(
                    "<song:playErrorMessage>", "");
        }
        if (!StringUtils.isEmpty(temp))
            mAlbumInfo.playErrorMessage = temp;

        temp = "";
        // The presence check needs the full "<dc:subtitle>", but the bounds are searched without
        // the '>'. The start is the first "<dc:subtitle" prefix, and the replace then removes only
        // the exact bare opening tag.
        if (trackMetaData.contains("<dc:subtitle>")) {
            temp = trackMetaData.substring(
                    trackMetaData
                            .indexOf("<dc:subtitle"),
                    trackMetaData
                            .indexOf("</dc:subtitle"));
            temp = temp.replace("<dc:subtitle>", "");
        }
        if (!StringUtils.isEmpty(temp))
            mAlbumInfo.subtitle = temp;

        return mAlbumInfo;
    }
}
