package org.opencv.android;

import android.content.Context;
import android.util.Log;

// Stand-in for OpenCV's Android loader, which no served jar carries: logs a status the app left unhandled.
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    public BaseLoaderCallback(Context context) {
    }

    @Override
    public void onManagerConnected(int status) {
        // Only logs; OpenCV's class shows dialogs on failure.
        Log.e("OpenCVLoader", "OpenCV init status " + status);
    }
}
