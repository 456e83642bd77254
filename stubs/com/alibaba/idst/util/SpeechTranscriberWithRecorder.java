// Stand-in for Alibaba Cloud's speech SDK and service (served nowhere): recognition. The microphone hears the lines
// of the file that the system property speech.file names, a sentence a line, WORD_MS a word.
package com.alibaba.idst.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class SpeechTranscriberWithRecorder extends SpeechTask {
    static final int WORD_MS = 200;
    private final SpeechTranscriberWithRecorderCallback callback;
    private boolean intermediateResult;
    private int maxSentenceSilence = 800;

    SpeechTranscriberWithRecorder(SpeechTranscriberWithRecorderCallback callback) {
        this.callback = callback;
    }

    public void enableIntermediateResult(boolean enable) {
        intermediateResult = enable;
    }

    // the heard text comes punctuated already
    public void enablePunctuationPrediction(boolean enable) {
    }

    // the heard text comes with its numbers written already
    public void enableInverseTextNormalization(boolean enable) {
    }

    public void setMaxSentenceSilence(int ms) {
        maxSentenceSilence = ms;
    }

    public int start() {
        return start(callback::onTaskFailed, this::listen, "token", token, "appkey", appkey);
    }

    /**
     * listen reports only intermediate results and sentence ends; unlike the SDK, which calls them
     * as its service and recorder produce them, it never calls onTranscriptionStarted,
     * onSentenceBegin, onTranscriptionCompleted, onVoiceData or onVoiceVolume.
     */
    private void listen() {
        int time = 0;
        int index = 0;
        for (String sentence : heard()) {
            String[] words = sentence.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            index++;
            String text = "";
            for (String word : words) {
                text = text.isEmpty() ? word : text + " " + word;
                time += WORD_MS;
                if (!pause(WORD_MS)) {
                    return;
                }
                if (intermediateResult) {
                    String result = result("TranscriptionResultChanged", index, text, time);
                    if (!report(() -> callback.onTranscriptionResultChanged(result, SUCCESS))) {
                        return;
                    }
                }
            }
            String result = result("SentenceEnd", index, text, time);
            if (!report(() -> callback.onSentenceEnd(result, SUCCESS)) || !pause(maxSentenceSilence)) {
                return;
            }
        }
    }

    private static List<String> heard() {
        String file = System.getProperty("speech.file");
        try {
            return file == null ? Collections.emptyList() : Files.readAllLines(Paths.get(file));
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    private static String result(String name, int index, String text, int time) {
        JSONObject payload = new JSONObject().fluentPut("index", index).fluentPut("time", time).fluentPut("result", text);
        return message(name, SUCCESS, "Gateway:SUCCESS:Success.", payload);
    }
}
