package org.opencv.android;

import android.content.Context;

import nu.pattern.OpenCV;

// Stand-in for OpenCV's Android loader, which no served jar carries: loads openpnp's native OpenCV.
public class OpenCVLoader {

    //加载opencv本地库，返回是否成功
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    //OpenCV Manager应用无法获得，总是报告失败
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        // Calls back before returning, unlike OpenCV's asynchronous manager binding.
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
