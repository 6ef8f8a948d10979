/*
 * Turns one DIDL-Lite metadata string into an AlbumInfo by walking it with an XmlPullParser and
 * copying the text of four known elements.
 */
package org.teleal.cling.support.playqueue.callback.d;

import android.util.Xml;

import com.galsaza.model.AlbumInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * The generic parse of a DIDL-Lite item.
 */
public class DidlLiteParser {
    /**
     * Reads dc:title, upnp:artist, upnp:album and upnp:albumArtURI; never null, and empty or
     * broken text gives an empty AlbumInfo.
     */
    public static AlbumInfo parseAlbumInfo(String metaData) {
        AlbumInfo info = new AlbumInfo();
        if (metaData == null || metaData.isEmpty()) {
            return info;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Prefixes stay part of the names; a track's metadata often leaves them undeclared.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(metaData));
            // Every event up to the end is visited, so a later element with the same name
            // overwrites an earlier one; with two items the last item's values win.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Names are compared with their prefixes as written, so upnp:artist matches but an
                // artist element with another prefix does not.
                switch (parser.getName()) {
                    case "dc:title":
                        // nextText reads the element's text and moves to its end tag; an element
                        // nested inside makes it throw, which ends in the catch.
                        info.title = parser.nextText();
                        break;
                    case "upnp:artist":
                        info.artist = parser.nextText();
                        break;
                    case "upnp:album":
                        info.album = parser.nextText();
                        break;
                    case "upnp:albumArtURI":
                        info.albumArtURI = parser.nextText();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // A fresh object rather than info, so fields read before the error are dropped.
            return new AlbumInfo();
        }
        return info;
    }
}
