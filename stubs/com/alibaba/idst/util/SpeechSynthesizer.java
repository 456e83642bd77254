// Stand-in for Alibaba Cloud's speech SDK and service (served nowhere): synthesis. The audio is a tone, 16-bit PCM,
// CHAR_MS a character at speech rate 0, shorter as the rate (-500 to 500) goes up.
package com.alibaba.idst.util;

import java.util.UUID;

public class SpeechSynthesizer extends SpeechTask {
    static final int CHAR_MS = 250;
    private final SpeechSynthesizerCallback callback;
    private String text;
    private int speechRate;
    private int sampleRate = 16000;

    SpeechSynthesizer(SpeechSynthesizerCallback callback) {
        this.callback = callback;
    }

    public void setVoice(String voice) {
    }

    public void setSpeechRate(int speechRate) {
        this.speechRate = speechRate;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSampleRate(String sampleRate) {
        this.sampleRate = Integer.parseInt(sampleRate);
    }

    // pcm is the only format made here
    public void setFormat(String format) {
    }

    public int start() {
        return start(callback::onTaskFailed, this::speak, "token", token, "appkey", appkey, "text", text);
    }

    public void cancel() {
        stop();
    }

    // one chunk of audio for each character
    private void speak() {
        String taskId = UUID.randomUUID().toString();
        int samples = sampleRate * CHAR_MS / 1000 * (1000 - speechRate) / 1000;
        if (!report(() -> callback.onSynthesisStarted(taskId, SUCCESS))) {
            return;
        }
        for (int c = 0; c < text.length(); c++) {
            byte[] chunk = new byte[samples * 2];
            for (int s = 0; s < samples; s++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * (c * samples + s) / sampleRate));
                chunk[2 * s] = (byte) value;
                chunk[2 * s + 1] = (byte) (value >> 8);
            }
            if (!pause(10) || !report(() -> callback.onBinaryReceived(chunk, SUCCESS))) {
                return;
            }
        }
        report(() -> callback.onSynthesisCompleted(message("SynthesisCompleted", SUCCESS, "Gateway:SUCCESS:Success.", null), SUCCESS));
    }
}
