// Stand-in for the Alipay SDK's PayTask (a billing service, not served here). It answers unpaid,
// as a payer who backs out would: resultStatus "6001" and an empty result. Only a test's own call
// to setTestAnswer may change that.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String testResultStatus = "6001";
    private static volatile RuntimeException testFailure;

    public PayTask(Activity activity) {
    }

    /** For tests only: later answers carry this status, or throw this failure when it is set. */
    public static void setTestAnswer(String resultStatus, RuntimeException failure) {
        testResultStatus = resultStatus;
        testFailure = failure;
    }

    /**
     * orderInfo and showLoading are ignored here, whereas the real payV2 starts paying for that
     * order string.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (testFailure != null) {
            throw testFailure;
        }
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", testResultStatus);
        answer.put("result", "");
        return answer;
    }
}
