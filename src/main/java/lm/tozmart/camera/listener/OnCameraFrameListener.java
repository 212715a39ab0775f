/*
 * Receives a bitmap of every drawn preview frame from CameraRender.onDrawFrame, on the render
 * thread.
 */
package lm.tozmart.camera.listener;

import android.graphics.Bitmap;

//相机预览帧回调，在GL线程调用
public interface OnCameraFrameListener {
    void onCameraFrame(Bitmap bitmap);
}
