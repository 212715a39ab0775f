/*
 * Receives a flag telling whether a camera setting was changed.
 */
package lm.tozmart.camera.listener;

//相机设置属性改变回调
public interface OnCameraSettingChangedListener {
    void onCameraSettingChanged(boolean isChanged);
}
