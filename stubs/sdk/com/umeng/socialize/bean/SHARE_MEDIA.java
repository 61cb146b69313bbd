// Stand-in for the Umeng share SDK (not served by any registry), written from the app's calls.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("微信", "com.tencent.mm"),
    WEIXIN_CIRCLE("朋友圈", "com.tencent.mm"),
    QQ("QQ", "com.tencent.mobileqq"),
    QZONE("QQ空间", "com.tencent.mobileqq");

    private final String showWord;
    private final String appPackage;

    SHARE_MEDIA(String showWord, String appPackage) {
        this.showWord = showWord;
        this.appPackage = appPackage;
    }

    public String getShowWord() {
        return showWord;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
