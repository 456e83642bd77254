package com.obsalin.core;

import android.os.Environment;

//- 这是说明注释 ---------------- <JsAppConfig AppConfig 应用配置>
public class AppConfig {
    //应用保存文件的目录，以 / 结尾
    public static String filepath = Environment.getExternalStorageDirectory() + "/obsalin/";
    //阿里云语音 appkey，由应用所有者填写
    public static String aliyun_speech_app_key = "";
}
