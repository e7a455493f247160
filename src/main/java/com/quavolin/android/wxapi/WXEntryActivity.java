/*
 * Receives WeChat's replies as intents. Both onCreate and onNewIntent pass the intent to an IWXAPI
 * built with WeChatUtils.APP_ID, which calls back onResp. onResp routes the reply by its command
 * type and then closes the activity.
 */
package com.quavolin.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.quavolin.android.utils.WeChatUtils;

/**
 * WeChat sends its sign-in and share answers to this activity by name, and its pay answers to
 * WXPayEntryActivity; each answer is handed to WeChatUtils by its type.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WeChatUtils.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when the activity instance is reused; the new intent
        // is then handled the same way as the first.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(getClass().getSimpleName(), "onResp type=" + resp.getType() + " errCode=" + resp.errCode);
        // A reply of any other type is only logged before the activity finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WeChatUtils.onPayResult(resp);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            WeChatUtils.onAuthResp(resp);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            WeChatUtils.onShareResp(resp);
        }
        // finish runs for every reply, so the activity closes as soon as it has handed the reply
        // on.
        finish();
    }
}
