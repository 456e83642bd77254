// Stand-in for Alibaba Cloud's speech SDK (served nowhere): the client makes the tasks.
package com.alibaba.idst.util;

import java.util.ArrayList;
import java.util.List;

public class NlsClient {
    private final List<SpeechTask> tasks = new ArrayList<>();

    public SpeechTranscriberWithRecorder createTranscriberWithRecorder(SpeechTranscriberWithRecorderCallback callback) {
        SpeechTranscriberWithRecorder task = new SpeechTranscriberWithRecorder(callback);
        tasks.add(task);
        return task;
    }

    public SpeechSynthesizer createSynthesizerRequest(SpeechSynthesizerCallback callback) {
        SpeechSynthesizer task = new SpeechSynthesizer(callback);
        tasks.add(task);
        return task;
    }

    // ends every task that this client made
    public void release() {
        for (SpeechTask task : tasks) {
            task.stop();
        }
        tasks.clear();
    }
}
