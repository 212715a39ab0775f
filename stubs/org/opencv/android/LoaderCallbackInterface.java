package org.opencv.android;

// Stand-in for OpenCV's Android loader, which no served jar carries: its callback and status codes.
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int MARKET_ERROR = 1;
    int INSTALL_CANCELED = 2;
    int INCOMPATIBLE_MANAGER_VERSION = 3;
    int INIT_FAILED = 4;

    /**
     * OpenCV's interface also declares onPackageInstall.
     */
    void onManagerConnected(int status);
}
