// Stand-in for the Umeng share SDK (not served by any registry), written from the app's calls.
// The stand-in shares text only, so the image is not kept.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String url) {
    }
}
