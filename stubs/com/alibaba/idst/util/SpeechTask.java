// Stand-in for Alibaba Cloud's speech SDK (served nowhere): what its tasks share. A task works on a thread of its
// own; once stopped it reports nothing more.
package com.alibaba.idst.util;

import com.alibaba.fastjson.JSONObject;

import java.util.function.BiConsumer;

abstract class SpeechTask {
    static final int SUCCESS = 20000000;
    static final int FAILED = 40000000;
    protected String token;
    protected String appkey;
    private boolean stopped;

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    // the message of the service: header, and payload when there is one
    static String message(String name, int status, String statusText, JSONObject payload) {
        JSONObject header = new JSONObject().fluentPut("name", name).fluentPut("status", status).fluentPut("status_text", statusText);
        return new JSONObject().fluentPut("header", header).fluentPut("payload", payload).toJSONString();
    }

    // refuses an empty token, appkey or other value named, as the service does, with -1; else begins the work
    synchronized int start(BiConsumer<String, Integer> onTaskFailed, Runnable work, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] == null || namesAndValues[i + 1].isEmpty()) {
                String statusText = "Gateway:ACCESS_DENIED:The " + namesAndValues[i] + " is empty!";
                onTaskFailed.accept(message("TaskFailed", FAILED, statusText, null), FAILED);
                return -1;
            }
        }
        stopped = false;
        new Thread(work, getClass().getSimpleName()).start();
        return 0;
    }

    // waits ms, or less once stopped; true while the task goes on
    synchronized boolean pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left = ms; !stopped && left > 0; left = end - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException e) {
            stopped = true;
        }
        return !stopped;
    }

    // runs a callback unless the task is stopped; true when it ran
    synchronized boolean report(Runnable callback) {
        if (stopped) {
            return false;
        }
        callback.run();
        return true;
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }
}
