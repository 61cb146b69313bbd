// Stand-in for the Umeng share SDK (not served by any registry), written from the app's calls.
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {

    public String mKeyword;
    public String mShowWord;

    public SnsPlatform(SHARE_MEDIA media) {
        mKeyword = media.name();
        mShowWord = media.getShowWord();
    }
}
