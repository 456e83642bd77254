// Stand-in for Alibaba Cloud's speech SDK (served nowhere): the callbacks of a synthesis task.
package com.alibaba.idst.util;

public interface SpeechSynthesizerCallback {
    void onSynthesisStarted(String taskId, int statusCode);

    void onBinaryReceived(byte[] data, int statusCode);

    void onMetaInfo(String param, int statusCode);

    void onSynthesisCompleted(String param, int statusCode);

    void onTaskFailed(String param, int statusCode);

    void onChannelClosed(String param, int statusCode);
}
