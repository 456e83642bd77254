/*
 * Links page JavaScript to Java modules. RssAppCall runs on the UI thread and turns the JSON into
 * a Bundle kept in jsondict. It then creates or reuses the module's ModuleAdapter by reflection
 * and invokes the named method with that Bundle. Modules answer through RssAppCallBack, which
 * turns a Bundle into JSON and evaluates a call to the named page function.
 */
package com.obsalin.core;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

//- 这是说明注释 ---------------- <JsAdapterHelper JsAdapterHelper 页面与模块之间的桥>
public class JsAdapterHelper {
    public Activity activity;
    public Bundle jsondict = new Bundle();
    private final WebView webView;
    //每个模块一个 ModuleAdapter，调用之间保留
    private final Map<String, Object> modules = new HashMap<>();

    public JsAdapterHelper(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    //- 页面调用模块 ---------------- <JsAdapterHelper RssAppCall 调用 com.obsalin.module.ModuleAdapter 的方法>
    @JavascriptInterface
    public void RssAppCall(final String module, final String method, final String json) {
        activity.runOnUiThread(() -> {
            try {
                jsondict = new Bundle();
                // Booleans and Integers keep their type, and every other value, including longs,
                // decimals and nested objects, is stored as its string. For example,
                // {"n":5,"b":true} gives int n and boolean b.
                for (Map.Entry<String, Object> entry : JSONObject.parseObject(json).entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Boolean) {
                        jsondict.putBoolean(entry.getKey(), (Boolean) value);
                    } else if (value instanceof Integer) {
                        jsondict.putInt(entry.getKey(), (Integer) value);
                    } else {
                        jsondict.putString(entry.getKey(), value == null ? null : value.toString());
                    }
                }
                Object adapter = modules.get(module);
                if (adapter == null) {
                    // The module name picks the class: "speech" gives
                    // com.obsalin.speech.ModuleAdapter, which needs a public constructor taking
                    // this helper.
                    adapter = Class.forName("com.obsalin." + module + ".ModuleAdapter")
                        .getConstructor(JsAdapterHelper.class).newInstance(this);
                    modules.put(module, adapter);
                }
                // The method must be public and take one Bundle; any failure, including bad JSON
                // or an unknown module or method, is only printed.
                adapter.getClass().getMethod(method, Bundle.class).invoke(adapter, jsondict);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    //- 模块回调页面 ---------------- <JsAdapterHelper RssAppCallBack 调用页面的 JS 函数>
    public void RssAppCallBack(final String name, Bundle bundle) {
        final JSONObject result = new JSONObject();
        for (String key : bundle.keySet()) {
            result.put(key, bundle.get(key));
        }
        // The JSON is built on the caller's thread, and then a script such as
        // RssSpeechToText({"text":"hi"}) runs on the UI thread.
        activity.runOnUiThread(() -> webView.evaluateJavascript(name + "(" + result.toJSONString() + ")", null));
    }
}
