/*
 * Bridges the WeChat open SDK and the Unity player. Static methods send payment, login and share
 * requests through one shared IWXAPI, and separate callback methods turn the SDK's BaseResp
 * replies into UnityMessage JSON for the NativeInterface object's ReceiveMessageFromClient. init
 * must run before any other call, because it creates the shared api and stores the Activity that
 * shareImage needs for its FileProvider URI. No state links a request to its reply; each callback
 * builds its message only from the response it is given, tagged with a funcName for Unity to
 * match.
 */
package com.quavolin.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.GsonUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.quavolin.android.model.UnityMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class WeChatUtils {
    public final static String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Set only by init. sendAuthRequest and shareText use it without a null check, so calling them
     * first throws NullPointerException; pay catches that and only logs it.
     */
    private static IWXAPI api;

    /**
     * Kept from init until the next init replaces it; shareImage returns early while it is null.
     */
    private static Activity mActivity; // 传递Activity用于FileProvider

    /**
     * The third argument enables signature checking in the SDK; the same app ID is then registered
     * so later requests go out under it.
     */
    public static void init(Activity activity) {
        api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
        mActivity = activity; // 保存Activity引用
    }


    /**
     * Copies the seven signed order fields from the JSON into a PayReq and hands it to the SDK.
     * getString throws on any missing key, so a partial order sends nothing, and Unity gets no
     * reply from this method.
     */
    public static void pay(String orderJson) {
        try {
            Log.d("WeChatPayUtils", "pay orderJson:" + orderJson);
            
            // 解析JSON
            JSONObject json = new JSONObject(orderJson);
            
            // 构建微信支付请求参数
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            // The JSON key is package, a Java keyword, so the SDK names its field packageValue.
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");

            // 调用微信支付SDK
            api.sendReq(req);
            
        } catch (Exception e) {
            // Syntax errors, missing keys and failures in sendReq all end here, and the outcome is
            // only logged.
            Log.e("WeChatPayUtils","pay 解析json失败：" + orderJson);
            e.printStackTrace();
        }
    }

    /**
     * Requests a login authorization with the snsapi_userinfo scope; onAuthResp is the method that
     * turns the reply into a SignInWithWechat message.
     */
    public static void sendAuthRequest() {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }




    /**
     * 支付完成后回调，发送消息回Unity
     * @param resp
     */
    public static void onPayResult(BaseResp resp) {
        Log.d("WeChatPayUtils","onPayResult:" + resp.errCode);
        // Only responses of the WeChat-pay command type are forwarded; any other type is dropped
        // without a reply.
        if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            try {
                String result = String.valueOf(resp.errCode);
                // 创建data的JSON对象
                JSONObject dataObj = new JSONObject();
                dataObj.put("errCode", resp.errCode);
                dataObj.put("result", result);
                // errCode is reported three ways: as a number, as its string form, and as
                // isSuccess, which is true only for ERR_OK. For example, errCode -2 gives errCode
                // -2, result "-2", isSuccess false.
                dataObj.put("isSuccess", resp.errCode == BaseResp.ErrCode.ERR_OK);

                UnityMessage unityMessage = new UnityMessage();
                unityMessage.setFuncName("StartWeChatPay");
                // The data travels as a JSON string inside the UnityMessage, so Unity decodes it
                // twice: once for the envelope, once for data.
                unityMessage.setData(dataObj.toString());

                // 然后用GsonUtils转换成字符串发送
                UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient", GsonUtils.toJson(unityMessage));

            } catch (Exception e) {
                // Fallback reply under the same funcName so Unity still hears back; it reports
                // errCode ERR_COMM (-1) and success 0, while the normal path leaves success unset.
                try {
                    Log.e("WeChatPayUtils","pay error:" + e.toString() );
                    // 创建data的JSON对象
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("errCode", BaseResp.ErrCode.ERR_COMM);
                    dataObj.put("result","");
                    dataObj.put("isSuccess", false);

                    UnityMessage unityMessage = new UnityMessage();
                    unityMessage.setFuncName("StartWeChatPay");
                    unityMessage.setData(dataObj.toString());
                    unityMessage.setSuccess(0);

                    // 然后用GsonUtils转换成字符串发送
                    UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient", GsonUtils.toJson(unityMessage));
                }catch (Exception ex){
                    // If the fallback also fails, nothing reaches Unity and the error is only
                    // logged.
                    Log.d("WeChatPayUtils","pay error:" + ex.toString());
                }
            }
        }
    }

    /**
     * Builds the SignInWithWechat reply without checking the response type. The cast to
     * SendAuth.Resp happens only on ERR_OK, so failed replies need no auth fields.
     */
    public static void onAuthResp(BaseResp resp) {

        Log.d("ContentValues", "WeChatUtils 微信登录onAuthResp 返回");
        try {
            UnityMessage unityMessage = new UnityMessage();

            // 创建data的JSON对象
            JSONObject dataObj = new JSONObject();
            dataObj.put("errCode", resp.errCode);

            // On failure, code is sent as an empty string and success is set to 0. On success, the
            // authorization code from the response is passed through.
            if(resp.errCode != BaseResp.ErrCode.ERR_OK){
                dataObj.put("code", "");
                unityMessage.setSuccess(0);
            }else{
                dataObj.put("code", ((SendAuth.Resp) resp).code);
            }

            // 填充 UnityMessage 对象
            unityMessage.setFuncName("SignInWithWechat");
            unityMessage.setData(dataObj.toString());

            // 然后用GsonUtils转换成字符串发送
            UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient", GsonUtils.toJson(unityMessage));
        } catch (Exception e) {
            Log.d("WeChatPayUtils","onAuthResp:"+ e);
        }

    }
    /**
     * Sends plain text, repeating it as the message description. The scene number from the caller
     * picks the destination. The boolean from sendReq is only logged; the share outcome is
     * reported later through onShareResp.
     */
    public static void shareText(String text, int scene) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = scene;

        boolean sendResult = api.sendReq(req);
        Log.d("WeChatUtils", "shareText sendReq result = " + sendResult);
    }


    /**
     * Checks init, the Activity and the file, exposes the file to WeChat through a content URI,
     * attaches a thumbnail, and then sends. Each early return only logs, so Unity gets no reply in
     * those cases.
     */
    public static void shareImage(String imagePath, int scene) {
        // 检查必要组件
        if (api == null) {
            Log.e("WeChatUtils", "WeChat API not initialized");
            return;
        }

        if (mActivity == null) {
            Log.e("WeChatUtils", "Activity is null");
            return;
        }

        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            Log.e("WeChatUtils", "Image file not found: " + imagePath);
            return;
        }

        // 创建主要图片对象（大图）
        WXImageObject imgObj = new WXImageObject();

        // 使用 FileProvider 生成内容 URI
        try {
            // The authority is the package name plus .fileprovider. getUriForFile throws
            // IllegalArgumentException when that authority is not declared or the file lies
            // outside its configured paths.
            Uri imageUri = FileProvider.getUriForFile(
                mActivity,
                mActivity.getPackageName() + ".fileprovider",
                imageFile
            );

            // 记录日志，方便调试
            Log.d("FileProviderTest", "Content URI: " + imageUri);
            // 使用 URI 的字符串形式而不是文件路径
            imgObj.setImagePath(imageUri.toString());

            // 为微信授予权限
            mActivity.grantUriPermission("com.tencent.mm", imageUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IllegalArgumentException e) {
            // FileProvider配置错误时的处理
            Log.e("WeChatUtils", "FileProvider error: " + e.getMessage());

            // 降级方案：直接使用文件路径（可能会失败）
            imgObj.setImagePath(imageFile.getAbsolutePath());
        }

        // 构建消息
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // 设置缩略图
        Bitmap originalBmp = BitmapFactory.decodeFile(imagePath);
        if (originalBmp != null) {
            // Scales to exactly 150x150 with filtering, whatever the aspect ratio. A file that
            // cannot be decoded leaves thumbData unset, and the share still goes ahead.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(originalBmp, 150, 150, true);
            // Passing true recycles the scaled thumbnail once its bytes are taken.
            msg.thumbData = bmpToByteArray(thumbBmp, true);
        }

        // 创建请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;

        // 发送并记录结果
        boolean result = api.sendReq(req);
        Log.d("WeChatUtils", "shareImage path=" + imagePath + " sendReq result = " + result);
    }
    /**
     * Compresses to JPEG at quality 85 in memory and returns the bytes. With needRecycle set, the
     * bitmap is recycled right after compression, so callers must not touch it afterwards.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, so this catch is not expected to run.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Tags a request with its type followed by the millisecond clock; type img at time 1234 gives
     * img1234. A null type yields the bare millisecond count.
     */
    private static String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Reports a share outcome as ShareToWeChatRsp, without checking the response type. success is
     * 1 on ERR_OK and 0 otherwise, matching isSuccess in data.
     */
    public static void onShareResp(BaseResp resp) {
        Log.d("WeChatUtils", "onShareResp errCode = " + resp.errCode);
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("errCode", resp.errCode);
            dataObj.put("isSuccess", resp.errCode == BaseResp.ErrCode.ERR_OK);
            UnityMessage unityMessage = new UnityMessage();
            unityMessage.setFuncName("ShareToWeChatRsp");
            unityMessage.setData(dataObj.toString());
            unityMessage.setSuccess((resp.errCode == BaseResp.ErrCode.ERR_OK) ? 1 : 0);
            UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient", GsonUtils.toJson(unityMessage));
        } catch (Exception e) {
            Log.e("WeChatUtils", "onShareResp error:" + e);
        }
    }

}
