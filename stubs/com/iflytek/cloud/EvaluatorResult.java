// Stand-in for iFlytek MSC's EvaluatorResult (the cloud SDK is not served here): one result string.
package com.iflytek.cloud;

public class EvaluatorResult {
    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
