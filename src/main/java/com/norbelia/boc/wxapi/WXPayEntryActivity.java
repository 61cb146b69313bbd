/*
 * The entry point the WeChat SDK opens after a payment. Both onCreate and onNewIntent hand the
 * intent to the SDK, which calls back onResp on this handler. A pay response becomes an EventBus
 * MsgEvent: WX_PAY_OK on ERR_OK, and WX_PAY_BACK for any other code. Every response, and every
 * intent the SDK does not accept, closes the activity.
 */
package com.norbelia.boc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norbelia.boc.model.MsgEvent;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果：微信支付后打开本页面，结果通过EventBus通知浏览器页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // False means the intent is not an SDK callback, so there is nothing to wait for.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ensures later getIntent calls see this callback rather than the intent that created the
        // activity.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are posted; other types just finish. Cancel and failure both map to
        // WX_PAY_BACK.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(new MsgEvent.Event(
                    resp.errCode == BaseResp.ErrCode.ERR_OK ? MsgEvent.WX_PAY_OK : MsgEvent.WX_PAY_BACK));
        }
        finish();
    }
}
