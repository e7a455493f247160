/*
 * Hosts the Unity player and exposes public handlers that each take one string. onCreate records
 * the static instance and initializes the WeChat helper and the speech-evaluation manager, so the
 * WeChat handlers depend on it having run. Most handlers parse a JSON argument and pass its fields
 * to a helper. Replies reach Unity as UnityMessage JSON sent to the NativeInterface object, either
 * straight from here or later from the helpers.
 */
package com.quavolin.android.view;

import android.os.Bundle;
import android.util.Log;

import com.blankj.utilcode.util.GsonUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.quavolin.android.model.UnityMessage;
import com.quavolin.android.pay.AlipayUtils;
import com.quavolin.android.utils.DeviceManager;
import com.quavolin.android.utils.IFlyEvalManager;
import com.quavolin.android.utils.TTSHelper;
import com.quavolin.android.utils.WeChatUtils;

import org.json.JSONObject;

public class MainUnityActivity extends UnityPlayerActivity {
    /**
     * Set to the activity in each onCreate and never cleared here; getInstance returns null until
     * the first onCreate.
     */
    protected static MainUnityActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // 初始化微信
        WeChatUtils.init(this);

        // Init is called again on every onCreate, with this activity as context.
        IFlyEvalManager.getInstance(this).Init();
    }

    public static MainUnityActivity getInstance() {
        return instance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to the evaluation manager after the Unity activity has handled
        // them.
        IFlyEvalManager.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Replies at once with funcName GetWxPayInfo and fixed data; the accesstoken argument is only
     * logged.
     */
    public void GetWxPayInfo(String accesstoken) {
        Log.d("MainUnityActivity", "收到来自Unity GetWxPayInfo " + accesstoken);
        UnityMessage unityMessage = new UnityMessage();
        unityMessage.setFuncName("GetWxPayInfo");
        unityMessage.setData("wx_android_test");
        UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient", GsonUtils.toJson(unityMessage));
    }


    /**
     * 支付
     *
     * @param payInfo
     */
    public void StartAlipayPay(String payInfo) {

        Log.d("MainUnityActivity", "收到来自Unity的支付宝请求: " + payInfo);
        // The Unity object and method names are passed along so the Alipay helper can address its
        // reply to the same receiver the other handlers use.
        AlipayUtils.pay(this, payInfo, "NativeInterface", "ReceiveMessageFromClient");
    }

    /**
     * 微信支付
     *
     * @param orderJson
     */
    public void StartWeChatPay(String orderJson) {

        Log.d("MainUnityActivity", "收到来自Unity的微信支付请求: " + orderJson);
        // Null or empty input is logged and dropped without calling pay, so Unity gets no reply
        // for it.
        if (orderJson != null && !orderJson.isEmpty()) {
            WeChatUtils.pay(orderJson);
        } else {
            Log.e("MainUnityActivity", "StartWeChatPay orderJson is null");
        }
    }


    /**
     * 微信登录
     * @param json
     */
    public void SignInWithWechat(String json) {
        // The json argument is ignored; the result reaches Unity as a SignInWithWechat message
        // built in WeChatUtils.onAuthResp.
        Log.d("MainUnityActivity", "SignInWithWechat 收到来自Unity的微信登录请求");
        WeChatUtils.sendAuthRequest();
    }


    /*** 分享到微信（文本） */
    public void ShareTextToWechat(String jsonParams) {
        try {
            JSONObject jsonObject = new JSONObject(jsonParams);
            // Missing text becomes an empty string, which is still sent.
            String text = jsonObject.optString("text", "");
            // A missing scene falls back to a WeChat chat (WXSceneSession).
            int scene = jsonObject.optInt("scene", SendMessageToWX.Req.WXSceneSession);
            WeChatUtils.shareText(text, scene);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ShareTextToWechat", "JSON parse error: " + jsonParams);
        }
    }

    /*** 分享到微信（图片） */
    public void ShareImageToWechat(String jsonParams) {
        try {
            JSONObject jsonObject = new JSONObject(jsonParams);
            String imagePath = jsonObject.optString("imagePath", "");
            // Uses the same scene default as text sharing. An empty imagePath fails the
            // file-exists check in shareImage, so nothing is sent.
            int scene = jsonObject.optInt("scene", SendMessageToWX.Req.WXSceneSession);
            WeChatUtils.shareImage(imagePath, scene);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ShareTextToWechat", "JSON parse error: " + jsonParams);
        }
    }

    public void StartTTS(String jsonParams) {
        Log.d("MainUnityActivity", "收到来自Unity的StartTTS: " + jsonParams);
        try {
            JSONObject jsonObject = new JSONObject(jsonParams);
            String appId = jsonObject.optString("appId");
            String secretId = jsonObject.optString("secretId");
            String secretKey = jsonObject.optString("secretKey");
            String text = jsonObject.optString("text");
            String msgId = jsonObject.optString("msgId");
            String saveDir = jsonObject.optString("savePath");
            // optString turns absent keys into empty strings, and voiceType defaults to 101017. A
            // parse failure only prints a stack trace, and Unity gets no reply.
            int voiceType = jsonObject.optInt("voiceType", 101017);

            TTSHelper.getInstance(this).startTTS(appId, secretId, secretKey, text, msgId, voiceType, saveDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void CancelTTS(String jsonParams) {
        // The argument is ignored; stopTTS is called on the helper obtained for this activity.
        TTSHelper.getInstance(this).stopTTS();
    }


    public void StartEvaluation(String jsonParams) {
        Log.d("MainUnityActivity", "StartEvaluation: " + jsonParams);
        try {
            JSONObject jsonObject = new JSONObject(jsonParams);
            // Missing text or iseCategory are passed on as empty strings.
            String text = jsonObject.optString("text", "");
            String iseCategory = jsonObject.optString("iseCategory", "");
            IFlyEvalManager.getInstance(this).startEvaluation(text, iseCategory);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ShareTextToWechat", "JSON parse error: " + jsonParams);
        }
    }

    public void GetDeviceId(String jsonParams) {
        Log.d("MainUnityActivity", "GetDeviceId");
        try {
            String deviceId = DeviceManager.getInstance(this).getDeviceId();

            JSONObject dataObj = new JSONObject();
            // With org.json, putting a null deviceId removes the key, so data becomes {}.
            dataObj.put("deviceId", deviceId);

            UnityMessage unityMessage = new UnityMessage();
            unityMessage.setFuncName("GetDeviceId");
            unityMessage.setData(dataObj.toString());
            UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient", GsonUtils.toJson(unityMessage));

        } catch (Exception e) {
            // Any failure only prints a stack trace, and Unity gets no GetDeviceId reply.
            e.printStackTrace();
        }
    }

}
