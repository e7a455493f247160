/*
 * Drives StartAlipayPay through the answer set on PayTask and checks the StartAlipayPay replies
 * Unity receives: status string, result, isSuccess and the outer success flag. An answer set with
 * setTestAnswer persists into later tests, so the After hook puts back the unpaid 6001 answer that
 * the first test relies on.
 */
package com.quavolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** StartAlipayPay. */
public class AlipayTest extends UnityHost {

    @After
    public void answerUnpaidAgain() {
        PayTask.setTestAnswer("6001", null);
    }

    @Test
    public void unpaidAnswerReachesUnity() throws Exception {
        activity.StartAlipayPay("app_id=2021&biz_content={\"out_trade_no\":\"A1\"}");
        JSONObject message = await("StartAlipayPay", 1);
        JSONObject data = data(message);
        assertEquals("6001", data.getString("resultStatus"));
        assertEquals("", data.getString("result"));
        assertFalse(data.getBoolean("isSuccess"));
        // A 6001 answer still gives success 1; only a pay call that throws sets it to 0, as the
        // second test shows.
        assertEquals(1, message.getInt("success"));
    }

    @Test
    public void paidAnswerSucceedsAndAThrowGivesMinusOne() throws Exception {
        PayTask.setTestAnswer("9000", null);
        activity.StartAlipayPay("order-paid");
        assertTrue(data(await("StartAlipayPay", 1)).getBoolean("isSuccess"));

        PayTask.setTestAnswer("9000", new IllegalStateException("pay service gone"));
        activity.StartAlipayPay("order-failed");
        // await counts every StartAlipayPay reply in this test, so the reply to the second call is
        // number 2.
        JSONObject message = await("StartAlipayPay", 2);
        assertEquals("-1", data(message).getString("resultStatus"));
        assertFalse(data(message).getBoolean("isSuccess"));
        assertEquals(0, message.getInt("success"));
    }
}
