/*
 * Receives the CameraSettingInfo updated by CameraDialog after the user confirms.
 */
package lm.tozmart.camera.listener;

import lm.tozmart.camera.bean.CameraSettingInfo;

//其他设置确定回调
public interface OnCameraMirrorListener {
    void onCameraMirror(CameraSettingInfo settingInfo);
}
