// Stand-in for iFlytek MSC's SpeechError (the cloud SDK is not served here): a non-zero code and a
// message.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
