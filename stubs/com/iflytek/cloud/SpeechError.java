// Stand-in for iFlytek MSC's SpeechError (the cloud SDK is not served here): the stand-in
// evaluator never fails, so it carries no more than a message.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(String message) {
        super(message);
    }
}
