/*
 * Callbacks for BottomDialog's three items, fired for indices 0, 1 and 2.
 */
package lm.tozmart.camera.listener;

//相机设置对话框的选项回调
public interface OnCameraSettingListener {
    void onSwitchCamera();

    void onTurnPreviewDirection();

    void onOtherSetting();
}
