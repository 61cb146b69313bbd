// Stand-in for the Umeng push SDK (not served by any registry), written from the app's calls.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onRegistered(String deviceToken);
}
