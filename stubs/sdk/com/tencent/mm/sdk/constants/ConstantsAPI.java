// Stand-in for the WeChat open SDK (not served by any registry), written from the app's calls.
package com.tencent.mm.sdk.constants;

public class ConstantsAPI {

    public static final int COMMAND_PAY_BY_WX = 5;
}
