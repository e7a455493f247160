package com.quavolin.android.wxapi;

/**
 * WeChat sends its pay answers to this activity by name; WXEntryActivity's handling passes them on
 * to WeChatUtils.onPayResult.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
