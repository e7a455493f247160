/*
 * Exercises WeChat pay, sign-in and sharing through the Open SDK. beforeStart installs a package
 * named com.tencent.mm that the SDK accepts, so each request leaves as a started activity that
 * sentToWeChat reads back. weChatAnswers sends a response the way WeChat does and starts the named
 * entry activity with it. The replies then reach Unity through WXEntryActivity or
 * WXPayEntryActivity and are checked like any other.
 */
package com.quavolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.quavolin.android.utils.WeChatUtils;
import com.quavolin.android.wxapi.WXEntryActivity;
import com.quavolin.android.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** WeChat pay, sign-in and sharing, with WeChat's answers back to Unity. */
public class WeChatTest extends UnityHost {
    /**
     * An order carrying the seven pay fields; the pay test expects each one to come out unchanged
     * in the PayReq sent to WeChat.
     */
    private static final String ORDER = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";

    /** Installs a stand-in WeChat package that the SDK accepts, so its requests go out. */
    @Override
    protected void beforeStart() throws Exception {
        // The SDK compares WeChat's signing signature with its own WX_APP_SIGNATURE, so the
        // installed package is given that same value, read by reflection.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        // The SDK reads this version meta-data and the pay entry class name from the installed
        // WeChat package, so both are set on it.
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        // beforeStart runs before the launch, so the package is already installed when
        // MainUnityActivity starts.
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** The extras of the request the app sent to WeChat. */
    private Bundle sentToWeChat() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // request; when none is left it gives null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** Answers as WeChat does: through the SDK's channel to the named entry activity. */
    private void weChatAnswers(BaseResp resp, Class<? extends Activity> entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The SDK looks for this token in an incoming intent before treating it as a WeChat
        // response.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        // The app id in content matches the APP_ID that WXEntryActivity creates its IWXAPI with.
        args.content = "weixin://sendresp?appid=" + WeChatUtils.APP_ID;
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Robolectric only records the activity that send starts; the recorded intent is taken
        // here and driven through setup, so that onCreate handles it.
        Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void payRequestGoesOutAndItsAnswersReachUnity() throws Exception {
        activity.StartWeChatPay(ORDER);
        PayReq req = new PayReq();
        // fromBundle reads the request back from the extras, so the test sees what WeChat would
        // receive.
        req.fromBundle(sentToWeChat());
        assertEquals("wx1 p1 pp1 Sign=WXPay n1 1700000000 s1", String.join(" ", req.appId, req.partnerId,
                req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));

        // A PayResp built from an empty bundle has errCode 0, the success code.
        PayResp resp = new PayResp(new Bundle());
        weChatAnswers(resp, WXPayEntryActivity.class);
        JSONObject paid = data(await("StartWeChatPay", 1));
        assertEquals(0, paid.getInt("errCode"));
        assertTrue(paid.getBoolean("isSuccess"));

        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // The same response is reused with only errCode changed; result then carries that code as
        // a string, here -2 for ERR_USER_CANCEL.
        weChatAnswers(resp, WXPayEntryActivity.class);
        JSONObject cancelled = data(await("StartWeChatPay", 2));
        assertEquals("-2", cancelled.getString("result"));
        assertFalse(cancelled.getBoolean("isSuccess"));
    }

    @Test
    public void signInAsksForUserInfoAndPassesTheCode() throws Exception {
        activity.SignInWithWechat("{}");
        assertEquals("snsapi_userinfo", new SendAuth.Req(sentToWeChat()).scope);

        SendAuth.Resp resp = new SendAuth.Resp(new Bundle());
        resp.code = "code-1";
        weChatAnswers(resp, WXEntryActivity.class);
        JSONObject signedIn = await("SignInWithWechat", 1);
        assertEquals("code-1", data(signedIn).getString("code"));
        assertEquals(1, signedIn.getInt("success"));

        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // A refused sign-in still reaches Unity, but with an empty code and success 0.
        weChatAnswers(resp, WXEntryActivity.class);
        JSONObject refused = await("SignInWithWechat", 2);
        assertEquals("", data(refused).getString("code"));
        assertEquals(0, refused.getInt("success"));
    }

    @Test
    public void textShareCarriesTextAndSceneAndItsAnswerReachesUnity() throws Exception {
        activity.ShareTextToWechat("{\"text\":\"hello\",\"scene\":1}");
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals(1, req.scene);

        // A share response goes to WXEntryActivity and reaches Unity under ShareToWeChatRsp, not
        // under the name of the method that started the share.
        weChatAnswers(new SendMessageToWX.Resp(new Bundle()), WXEntryActivity.class);
        JSONObject shared = await("ShareToWeChatRsp", 1);
        assertTrue(data(shared).getBoolean("isSuccess"));
        assertEquals(1, shared.getInt("success"));
    }

    private static File image(File dir) throws Exception {
        // Writes a 300 by 200 PNG under shots/ in the given directory, creating that folder first.
        File file = new File(dir, "shots/pic.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void imageShareUsesTheFileProviderOrFallsBackToThePlainPath() throws Exception {
        // The image lies below the external files directory, the root that the provider names
        // external_files, so a content URI is shared.
        activity.ShareImageToWechat("{\"imagePath\":\"" + image(app.getExternalFilesDir(null)) + "\",\"scene\":0}");
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        assertEquals("content://com.quavolin.android.fileprovider/external_files/shots/pic.png",
                ((WXImageObject) req.message.mediaObject).imagePath);
        byte[] thumb = req.message.thumbData;
        // From a 200-pixel-high image, the thumbnail comes out 150 pixels high.
        assertEquals(150, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getHeight());

        // A file in the internal files directory matches no provider root, so getUriForFile throws
        // for it and the share falls back to the absolute path.
        File outside = image(app.getFilesDir());
        activity.ShareImageToWechat("{\"imagePath\":\"" + outside + "\",\"scene\":0}");
        req = new SendMessageToWX.Req(sentToWeChat());
        assertEquals(outside.getAbsolutePath(), ((WXImageObject) req.message.mediaObject).imagePath);
    }

    @Test
    public void badOrdersAndMissingImagesSendNothing() throws Exception {
        // Renaming sign leaves the order without a sign key, an empty string is not JSON, and the
        // image path does not exist; none of the three calls may start WeChat.
        activity.StartWeChatPay(ORDER.replace("\"sign\"", "\"sig\""));
        activity.StartWeChatPay("");
        activity.ShareImageToWechat("{\"imagePath\":\"no/such.png\",\"scene\":1}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
