// Stand-in for Alibaba Cloud's speech SDK (served nowhere): the callbacks of a recognition task.
package com.alibaba.idst.util;

public interface SpeechTranscriberWithRecorderCallback {
    void onTaskFailed(String message, int statusCode);

    void onTranscriptionResultChanged(String message, int statusCode);

    void onVoiceData(byte[] data, int length);

    void onSentenceEnd(String message, int statusCode);

    void onChannelClosed(String message, int statusCode);

    void onTranscriptionStarted(String message, int statusCode);

    void onTranscriptionCompleted(String message, int statusCode);

    void onSentenceBegin(String message, int statusCode);

    void onVoiceVolume(int volume);
}
