/*
 * Runs streaming speech recognition with the SDK's recorder-backed transcriber and reports results
 * to the JS side as "RssSpeechToText" callbacks. factory calls start or stop by name, taken from
 * the Bundle's action. start builds a new transcriber each time from the token, appkey and options
 * in the helper's jsondict. The SDK callbacks post raw JSON to a Handler, which parses it and
 * forwards payload.result and payload.time. Intermediate results are tagged 0 and finished
 * sentences 1.
 */
package com.obsalin.speech;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechTranscriberWithRecorder;
import com.alibaba.idst.util.SpeechTranscriberWithRecorderCallback;
import com.obsalin.core.AppConfig;
import com.obsalin.core.JsAdapterHelper;
import com.obsalin.core.RssBundle;

public class SpeechToText {
    private MyHandler handler;
    JsAdapterHelper jsAdapter;
    Activity activity;

    // 阿里云客户端
    private NlsClient client;
    //实例化对象
    private SpeechTranscriberWithRecorder speechTranscriber;
    //回调
    private class MyCallback implements SpeechTranscriberWithRecorderCallback {

        //识别失败
        @Override
        public void onTaskFailed(String message, int statusCode) {
            // Sends a message with a null obj, which MyHandler ignores; the failure text from
            // header.status_text is passed to the JS side directly instead.
            handler.sendEmptyMessage(0);
            JSONObject result = JSONObject.parseObject(message);
            jsAdapter.RssAppCallBack("RssSpeechToText", new RssBundle().onComplete().
                keyvalue("text", result.getJSONObject("header").getString("status_text")
                ).getBundle());
        }

        //识别回调
        @Override
        public void onTranscriptionResultChanged(String message, int statusCode) {
            // Intermediate results are tagged what = 0 and handed to the Handler for parsing.
            Message msg = new Message();
            msg.obj = message;
            msg.what = 0;
            handler.sendMessage(msg);
        }

        @Override
        public void onVoiceData(byte[] data, int length) {
        }

        //识别结束
        @Override
        public void onSentenceEnd(String message, int statusCode) {
            Message msg = new Message();
            msg.obj = message;
            msg.what = 1;
            handler.sendMessage(msg);
            // Unless jsondict sets "autostop" to something other than "1", the first finished
            // sentence ends recognition.
            if (jsAdapter.jsondict.getString("autostop", "1").equals("1")) {
                stop();
            }
        }

        @Override
        public void onChannelClosed(String message, int statusCode) {
        }

        @Override
        public void onTranscriptionStarted(String message, int statusCode) {
        }

        @Override
        public void onTranscriptionCompleted(String message, int statusCode) {
        }

        @Override
        public void onSentenceBegin(String message, int statusCode) {
        }

        @Override
        public void onVoiceVolume(int volume) {
        }
    }

    //- 构造函数 ---------------- <JsSpeech SpeechToText 构造函数>
    public SpeechToText(JsAdapterHelper callback) {

        jsAdapter = callback;
        activity = callback.activity;

        client = new NlsClient();
        // The Handler binds to the constructing thread's Looper, so handleMessage and its JS
        // callbacks run there; the constructor therefore needs a thread that has a Looper.
        handler = new MyHandler();
    }

    //- 这是说明注释 ---------------- <JsSpeech factory 按 action 调用方法>
    public void factory(Bundle dict) {

        try {
            // Looks up a no-argument method of this class named by action, "start" by default; an
            // unknown name or an exception inside the method is only printed.
            getClass().getDeclaredMethod(dict.getString("action", "start")).invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- 这里的方法经常事件触发回调--------- <JsSpeech onDestroy 生命周期 页面关闭>
    public void onDestroy() {
        //防止页面关闭时识别没关闭
        if (speechTranscriber != null) {
            speechTranscriber.stop();
        }

        // 关闭云端连接并释放资源
        client.release();
    }

    //- 语音转文字 --------------------------- <JsSpeech start 开始>
    public void start() {
        // 再次开始时先停止上一次识别
        stop();

        // 创建实例，注册回调
        speechTranscriber = client.createTranscriberWithRecorder(new MyCallback());
        // 设置token
        speechTranscriber.setToken(jsAdapter.jsondict.getString("token"));
        // 输入appkey
        speechTranscriber.setAppkey(jsAdapter.jsondict.getString("appkey", AppConfig.aliyun_speech_app_key));
        // 设置返回中间识别结果
        speechTranscriber.enableIntermediateResult(jsAdapter.jsondict.getBoolean("course", false));
        // 设置标点符号预测
        speechTranscriber.enablePunctuationPrediction(true);
        // 设置是否进行数字转换
        speechTranscriber.enableInverseTextNormalization(true);
        // 最大句子间隔
        speechTranscriber.setMaxSentenceSilence(500);

        // 开始连接网络
        speechTranscriber.start();
    }

    //- 这是说明注释 ---------------- <JsSpeech stop 结束录音 并返回结果>
    public void stop() {
        // Does nothing before the first start; the stopped transcriber stays in the field until
        // start replaces it.
        if (speechTranscriber != null) {
            speechTranscriber.stop();
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages with no JSON text, such as those from onTaskFailed, and JSON that has
            // no payload.
            if (msg.obj == null) return;
            String text = (String) msg.obj;
            if (text == null || text.equals("")) return;
            JSONObject result = JSONObject.parseObject(text);

            if (!result.containsKey("payload")) {
                return;
            }

            // Sends all = msg.what (1 for a finished sentence, 0 for an intermediate result),
            // payload.result as text, and payload.time as time; getIntValue gives 0 when time is
            // absent.
            jsAdapter.RssAppCallBack("RssSpeechToText", new RssBundle().onComplete().
                keyvalue("all", msg.what).
                keyvalue("text", result.getJSONObject("payload").getString("result")
                ).
                keyvalue("time", result.getJSONObject("payload").getIntValue("time")
                ).getBundle());
        }
    }
}
