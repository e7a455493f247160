/*
 * Records spoken English and evaluates it against a given text through the iFlytek
 * SpeechEvaluator, forwarding results to the Unity object NativeInterface. startEvaluation checks
 * the record-audio permission on the current Unity activity; when it is missing, the text and
 * category wait in fields until the host forwards onRequestPermissionsResult, which resumes
 * through doStartEvaluation. The shared listener turns every SDK result into an OnEvalResults
 * message and closes a run with an OnEvalCompleted message carrying an error code and the recorded
 * audio path.
 */
package com.quavolin.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.blankj.utilcode.util.GsonUtils;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.unity3d.player.UnityPlayer;
import com.quavolin.android.model.UnityMessage;

import java.io.File;

public class IFlyEvalManager {

    /**
     * Passed to requestPermissions; onRequestPermissionsResult ignores any other request code, so
     * the two must match.
     */
    private static final int REQ_RECORD_AUDIO = 1001;
    private static final String TAG = "IFlyEvalManager";
    private static final String mAppId = "YOUR_IFLYTEK_APP_ID";
    /**
     * Created lazily by getInstance with the first context passed; later calls return it and
     * ignore their context argument.
     */
    private static IFlyEvalManager instance;
    /**
     * Same file the evaluator is told to write through ise_audio_path, and reported to Unity in
     * every OnEvalCompleted message.
     */
    private String mAudioPath;
    private Context mContext;
    private SpeechEvaluator mEvaluator;
    /**
     * Hold the request made while permission is being asked for; mPendingText null means nothing
     * is waiting.
     */
    private String mPendingIseCategory = "";
    private String mPendingText;

    private IFlyEvalManager(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        File audioFile = new File(mContext.getExternalFilesDir(null), "eval.pcm");
        mAudioPath = audioFile.getAbsolutePath();
    }

    public static IFlyEvalManager getInstance(Context context) {
        if (instance == null) {
            instance = new IFlyEvalManager(context);
        }
        return instance;
    }

    /**
     * Registers the app id with SpeechUtility; call it before startEvaluation so the SDK is set up
     * when createEvaluator runs.
     */
    public void Init() {
        SpeechUtility.createUtility(mContext, "appid=" + mAppId);
        Log.d(TAG, "Init 成功");
    }

    /**
     * Start evaluation
     */
    public void startEvaluation(String evalText, String iseCategory) {
        // Check for record permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission is checked only from API level 23; below that the evaluation starts at
            // once.
            Activity activity = UnityPlayer.currentActivity;
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "没有录音权限，请求中...");
                // Save text for later use after permission is granted
                mPendingText = evalText;
                mPendingIseCategory = iseCategory;
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
                return;
            }
        }
        doStartEvaluation(evalText, iseCategory);
    }

    /**
     * Actually start evaluation
     */
    private void doStartEvaluation(String evalText, String iseCategory) {
        Log.d(TAG, "startEvaluation：" + evalText);
        // The evaluator is created once and reused; its parameters are set again on every run.
        if (mEvaluator == null) {
            mEvaluator = SpeechEvaluator.createEvaluator(mContext, null);
            Log.d(TAG, "mEvaluator 为空，创建一个新的");
        }
        String category = iseCategory;
        // Only an empty category falls back to read_word; null is passed to the SDK unchanged.
        if ("".equals(category)) {
            category = "read_word";
        }
        mEvaluator.setParameter("language", "en_us");
        mEvaluator.setParameter("category", category);
        mEvaluator.setParameter("text_encoding", "utf-8");
        mEvaluator.setParameter("audio_format", "pcm");
        mEvaluator.setParameter("ise_audio_path", mContext.getExternalFilesDir(null).getAbsolutePath() + "/eval.pcm");
        // Results arrive later in mEvaluatorListener, not as a return value.
        mEvaluator.startEvaluating(evalText, null, mEvaluatorListener);
        Log.d(TAG, "#####audioPath：" + mEvaluator.getParameter("ise_audio_path"));
    }

    /**
     * Stop evaluation
     */
    public void stopEvaluation() {
        if (mEvaluator != null) {
            mEvaluator.stopEvaluating();
        }
    }

    /**
     * Cancel evaluation
     */
    public void cancelEvaluation() {
        if (mEvaluator != null) {
            mEvaluator.cancel();
        }
    }

    /**
     * Code 0 follows the last result, -2 means permission was denied and an SDK error sends its
     * own code. Any non-zero code also sets success to 0.
     */
    private void sendEvalCompleted(int code) {
        UnityMessage messageBack = new UnityMessage();
        messageBack.setFuncName("OnEvalCompleted");
        messageBack.setData(GsonUtils.toJson(new EvalCompletedData(code, mAudioPath)));
        // For example code 0 yields data {"errCode":0,"audioPath":...} with success left at its
        // default, while -2 yields errCode -2 and success 0.
        if (code != 0) {
            messageBack.setSuccess(0);
        }
        UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient", GsonUtils.toJson(messageBack));
    }

    /**
     * Handle permission request result
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_RECORD_AUDIO) {
            // An empty grantResults array counts as a denial and sends code -2.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "录音权限已授予，继续评测");
                // Permission granted, continue with pending evaluation
                if (mPendingText != null) {
                    doStartEvaluation(mPendingText, mPendingIseCategory);
                    // Cleared after starting so a later grant with no new request starts nothing;
                    // mPendingIseCategory keeps its old value.
                    mPendingText = null;
                }
            } else {
                Log.e(TAG, "录音权限被拒绝");
                // Permission denied, notify Unity
                sendEvalCompleted(-2);
            }
        }
    }

    private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {
        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            Log.d(TAG, "evaluator result :" + isLast);
            String resultString = result.getResultString();
            UnityMessage messageBack = new UnityMessage();
            messageBack.setFuncName("OnEvalResults");
            messageBack.setData(resultString);
            UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient", GsonUtils.toJson(messageBack));

            if (isLast) {
                sendEvalCompleted(0);
            }
        }

        @Override
        public void onBeginOfSpeech() {
            Log.d(TAG, "evaluator begin");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "evaluator stoped");
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            Log.d(TAG, "返回音频数据：" + data.length);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
        }

        @Override
        public void onError(SpeechError error) {
            // The SDK error code goes out as errCode, with success 0 when it is non-zero.
            sendEvalCompleted(error.getErrorCode());
        }
    };

    /**
     * Serialized by Gson into the data field as {"errCode":...,"audioPath":...}.
     */
    private static class EvalCompletedData {
        public int errCode;
        public String audioPath;

        public EvalCompletedData(int errCode, String audioPath) {
            this.errCode = errCode;
            this.audioPath = audioPath;
        }
    }
}
