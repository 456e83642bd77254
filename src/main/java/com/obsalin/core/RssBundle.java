/*
 * Collects string and int entries and a true "complete" flag into one Bundle through chained
 * calls. getBundle hands out that same Bundle, so later calls still change it.
 */
package com.obsalin.core;

import android.os.Bundle;

//- 这是说明注释 ---------------- <JsRssBundle RssBundle 返回给页面的结果>
public class RssBundle {
    private final Bundle bundle = new Bundle();

    //标记为已完成的调用
    public RssBundle onComplete() {
        bundle.putBoolean("complete", true);
        return this;
    }

    public RssBundle keyvalue(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public RssBundle keyvalue(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
