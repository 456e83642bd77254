/*
 * Speaks text through the SDK's speech synthesizer, configured from the JS bridge helper's
 * jsondict. The voice (empty by default) and the rate (200 by default) are read once in the
 * constructor. Token and appkey are read on each startSynthesizer call, and each call creates a
 * new synthesizer. MyCallback only logs events and stops the synthesizer when synthesis completes
 * or fails; it reaches the synthesizer through a weak reference that is set right after creation.
 */
package com.obsalin.speech;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechSynthesizer;
import com.alibaba.idst.util.SpeechSynthesizerCallback;
import com.obsalin.core.AppConfig;
import com.obsalin.core.JsAdapterHelper;

import java.lang.ref.WeakReference;

public class TextToSpeech {
    NlsClient client;
    private Activity activity;
    private JsAdapterHelper jsAdapter;
    private SpeechSynthesizer speechSynthesizer;
    private String chosenVoice;
    private int speechRate;
    private static final String TAG = "AliSpeechDemo";
    private String[] voices;

    //- 初始化 ---------------- <JsSpeech TextToSpeech 初始化>
    public TextToSpeech(JsAdapterHelper callback) {
        jsAdapter = callback;
        activity = callback.activity;
        chosenVoice = jsAdapter.jsondict.getString("voice", "");
        speechRate = jsAdapter.jsondict.getInt("speechRate", 200);
        voices = new String[]{
            "amei",
            "ninger",
            "ruoxi",
            "sicheng",
            "sijia",
            "siqi",
            "sitong",
            "siyue",
            "xiaobei",
            "xiaogang",
            "xiaomei",
            "xiaomeng",
            "xiaowei",
            "xiaoxue",
            "xiaoyun",
            "yina",
        };
        new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, voices)
            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        client = new NlsClient();
    }

    //- 这里的方法经常事件触发回调--------- <JsSpeech onDestroy 生命周期 页面关闭>
    public void onDestroy() {
        // 关闭云端连接并释放资源
        client.release();
    }

    public void startSynthesizer(String text) {

        // 创建实例，建立连接
        MyCallback synthesizerListener = new MyCallback();
        // The callback has to exist before the request is created, so the synthesizer is given to
        // it afterwards; the speechSynthesizer field holds the strong reference that keeps the
        // callback's weak reference alive.
        synthesizerListener.setSynthesizer(speechSynthesizer = client.createSynthesizerRequest(synthesizerListener));
        speechSynthesizer.setToken(jsAdapter.jsondict.getString("token"));
        speechSynthesizer.setAppkey(jsAdapter.jsondict.getString("appkey", AppConfig.aliyun_speech_app_key));
        Log.i(TAG, "Set chosen voice " + chosenVoice);
        speechSynthesizer.setVoice(chosenVoice);	//发音人参数设置

        Log.i(TAG, "User set speechRate " + speechRate);
        speechSynthesizer.setSpeechRate(speechRate);	//语速设置
        speechSynthesizer.setText(text);	//合成文本参数设置

        // Requests 16000 Hz PCM audio; the SDK takes both settings as strings.
        speechSynthesizer.setSampleRate("16000");
        speechSynthesizer.setFormat("pcm");

        // A negative result from start shows a long toast and stops this request; the next call
        // builds a new one regardless.
        if (speechSynthesizer.start() < 0) {
            Toast.makeText(activity, "启动语音合成失败！", Toast.LENGTH_LONG).show();
            speechSynthesizer.stop();
        } else {
            Log.d(TAG, "speechSynthesizer start done");
        }
    }

    /**
     * Cancels only the most recent synthesizer, if there is one; those from earlier calls are no
     * longer held here.
     */
    public void cancelSynthesizer(View view) {
        Log.d(TAG, "cancel pressed");
        if (null != speechSynthesizer) {
            speechSynthesizer.cancel();
        }
    }

    /**
     * Static, so it holds no reference to the outer instance; it reaches the synthesizer only
     * through the weak reference.
     */
    private static class MyCallback implements SpeechSynthesizerCallback {
        private WeakReference<SpeechSynthesizer> synthesizerWeakReference;

        public void setSynthesizer(SpeechSynthesizer synthesizer) {
            this.synthesizerWeakReference = new WeakReference<>(synthesizer);
        }

        @Override
        public void onSynthesisStarted(String taskId, int statusCode) {
            // 合成开始事件
            Log.d(TAG, "OnSynthesisStarted " + taskId + ": " + statusCode);
        }

        @Override
        public void onBinaryReceived(byte[] data, int statusCode) {
            // This callback only logs the length of each audio chunk.
            Log.i(TAG, "binary received length: " + data.length);
        }

        @Override
        public void onMetaInfo(String param, int statusCode) {

            // 元信息回调
            Log.d(TAG, "onMetaInfo " + param + ": " + statusCode);
        }

        @Override
        public void onSynthesisCompleted(String param, int statusCode) {
            // 合成结束事件，文本合成结束时回调
            Log.d(TAG, "OnSynthesisCompleted " + param + ": " + statusCode);

            // Stops the request once all the text has been synthesized.
            synthesizerWeakReference.get().stop();
        }

        @Override
        public void onTaskFailed(String param, int statusCode) {
            // 任务失败事件
            Log.d(TAG, "OnTaskFailed " + param + ": " + statusCode);
            // Also stops the request on failure; the failure is only logged and is not reported to
            // the JS side.
            synthesizerWeakReference.get().stop();
        }

        @Override
        public void onChannelClosed(String param, int statusCode) {
            // 通道关闭事件
            Log.d(TAG, "OnChannelClosed " + param + ": " + statusCode);
        }
    }
}
