/*
 * Maps a URL to a MIME type by its file extension, using the platform MimeTypeMap.
 */
package com.norbelia.boc.util;

import android.webkit.MimeTypeMap;

public class MyFileUtils {

    private MyFileUtils() {
        // prevent instantiation
        throw new AssertionError();
    }

    public static String getMimeTypeFromUrl(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // The extension is lower-cased before lookup. An unknown or missing extension yields null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }
}
