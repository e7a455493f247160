/*
 * Carries one reply for Unity in write-only fields; Gson reads fields by reflection, so funcName,
 * data and success become the JSON keys that the tests look up.
 */
package com.quavolin.android.model;

/**
 * One answer to Unity, turned to JSON by GsonUtils. success is 1 unless the sender sets 0.
 */
public class UnityMessage {
    private String funcName;
    private String data;
    private int success = 1;

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
}
