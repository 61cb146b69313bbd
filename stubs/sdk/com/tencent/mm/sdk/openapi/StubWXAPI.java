// Stand-in for the WeChat open SDK (not served by any registry), written from the app's calls.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

class StubWXAPI implements IWXAPI {

    static final String EXTRA_COMMAND_TYPE = "pay_answer.command_type";
    static final String EXTRA_ERR_CODE = "pay_answer.err_code";
    static final String EXTRA_ERR_STR = "pay_answer.err_str";
    static final String EXTRA_PREPAY_ID = "pay_answer.prepay_id";

    private final Context context;
    private String appId;

    StubWXAPI(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    /**
     * Unlike the WeChat SDK, which hands the request to the WeChat app, this starts the app's own
     * WXPayEntryActivity at once with a made-up answer: ERR_OK when WXAPIFactory's flag is set,
     * else ERR_USER_CANCEL; requests other than PayReq give false.
     */
    @Override
    public boolean sendReq(BaseReq req) {
        if (!(req instanceof PayReq)) {
            return false;
        }
        boolean paid = WXAPIFactory.answerPaid();
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_COMMAND_TYPE, req.getType());
        intent.putExtra(EXTRA_ERR_CODE, paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
        intent.putExtra(EXTRA_ERR_STR, paid ? null : "user cancelled (stand-in: unpaid)");
        intent.putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)
                || intent.getIntExtra(EXTRA_COMMAND_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
        if (handler != null) {
            handler.onResp(resp);
        }
        return true;
    }
}
