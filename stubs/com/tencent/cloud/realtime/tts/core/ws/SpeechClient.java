// Replacement for the Tencent realtime TTS SDK's SpeechClient (the SDK is not served here): the
// connection to Tencent's server, which the local synthesiser does not need.
package com.tencent.cloud.realtime.tts.core.ws;

public class SpeechClient {
}
