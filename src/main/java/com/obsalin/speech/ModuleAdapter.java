/*
 * Routes speech calls from the JS bridge helper to a recognition engine and a synthesis engine.
 * Each engine is created on first use and then kept, so the voice and rate that TextToSpeech reads
 * in its constructor stay as they were on the first call.
 */
package com.obsalin.speech;

import android.app.Activity;
import android.os.Bundle;

import com.obsalin.core.JsAdapterHelper;

//- 这是说明注释 ---------------- <JsSpeech 语音识别>
public class ModuleAdapter {
    JsAdapterHelper jsAdapter;
    Activity activity;
    SpeechToText speechToText;
    TextToSpeech textToSpeech;

    //- 构造函数 ---------------- <JsSpeech ModuleAdapter 构造函数>
    public ModuleAdapter(JsAdapterHelper callback) {
        jsAdapter = callback;
        activity = callback.activity;
    }

    //- 这是说明注释 ---------------- <JsSpeechSpeechToText SpeechToText 语音转文字>
    public void SpeechToText(Bundle dict) {
        if (speechToText == null) {
            speechToText = new SpeechToText(jsAdapter);
        }
        speechToText.factory(dict);
    }

    //- 这是说明注释 ---------------- <JsSpeechTextToSpeech TextToSpeech 文字转语音>
    public void TextToSpeech(Bundle dict) {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(jsAdapter);
        }
        // Only the "text" key of dict is used here; token and appkey come from the helper's
        // jsondict.
        textToSpeech.startSynthesizer(dict.getString("text"));
    }
}
