// Replacement for the Tencent realtime TTS SDK's Credential (the SDK is not served here): the
// account keys. The local synthesiser needs none of them, so they are only kept.
package com.tencent.cloud.realtime.tts.core.ws;

public class Credential {
    private final String appId;
    private final String secretId;
    private final String secretKey;
    private final String token;

    public Credential(String appId, String secretId, String secretKey, String token) {
        this.appId = appId;
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
    }
}
