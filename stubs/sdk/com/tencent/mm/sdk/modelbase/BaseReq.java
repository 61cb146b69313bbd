// Stand-in for the WeChat open SDK (not served by any registry), written from the app's calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
