/*
 * Receives the one bitmap read after takingPhoto(), on the render thread.
 */
package lm.tozmart.camera.listener;

import android.graphics.Bitmap;

//拍照回调，在GL线程调用
public interface OnTakingPhotoListener {
    void onTakingPhoto(Bitmap bitmap);
}
