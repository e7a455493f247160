/*
 * Runs an Alipay payment for a Unity caller and reports the outcome through
 * UnityPlayer.UnitySendMessage. pay queues the blocking PayTask.payV2 call on a shared worker
 * thread, then wraps resultStatus and result into a JSON string inside a UnityMessage named
 * StartAlipayPay. An exception during payment produces the same message shape with resultStatus
 * "-1".
 */
package com.quavolin.android.pay;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.GsonUtils;
import com.unity3d.player.UnityPlayer;
import com.quavolin.android.model.UnityMessage;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AlipayUtils {
    /**
     * One worker thread, so payV2 never blocks the caller and queued payments run one after
     * another in submission order.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();

    /**
     * resultSendTo and resultInterface name the Unity object and method that receive the JSON
     * reply.
     */
    public static void pay(final Activity activity, final String orderInfo, final String resultSendTo, final String resultInterface) {
        EXECUTOR.execute(() -> {
            try {
                // 构造 PayTask 对象
                PayTask alipay = new PayTask(activity);
                // 调用支付接口，获取支付结果
                Log.d("AliPayUtils", "pay orderInfo:" + orderInfo);
                Map<String, String> map = alipay.payV2(orderInfo, true);

                // Missing keys are written as empty strings, and isSuccess is true only when
                // resultStatus is exactly "9000".
                String resultStatus = map.get("resultStatus");
                String result = map.get("result");
                JSONObject rawResult = new JSONObject();
                rawResult.put("resultStatus", resultStatus == null ? "" : resultStatus);
                rawResult.put("result", result == null ? "" : result);
                rawResult.put("isSuccess", "9000".equals(resultStatus));

                Log.d("AliPayUtils", "pay result:" + map.toString());

                UnityMessage message = new UnityMessage();
                message.setFuncName("StartAlipayPay");
                message.setData(rawResult.toString());
                UnityPlayer.UnitySendMessage(resultSendTo, resultInterface, GsonUtils.toJson(message));
            } catch (Exception e) {
                try {
                    Log.e("AliPayUtils", "pay error:" + e.toString());
                    // 支付过程中发生异常，通知Unity支付失败
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("resultStatus", "-1");
                    errorResult.put("result", "");
                    errorResult.put("isSuccess", false);

                    UnityMessage message = new UnityMessage();
                    message.setFuncName("StartAlipayPay");
                    message.setData(errorResult.toString());
                    // Only this failure path sets success to 0; the normal path leaves the
                    // UnityMessage default, even when isSuccess is false.
                    message.setSuccess(0);
                    UnityPlayer.UnitySendMessage(resultSendTo, resultInterface, GsonUtils.toJson(message));
                } catch (Exception ex) {
                    Log.d("AliPayUtils", "pay error:" + ex.toString());
                }
            }
        });
    }

}
