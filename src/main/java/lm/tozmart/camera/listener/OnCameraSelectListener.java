/*
 * Receives the tapped list text, such as a camera id or a rotation.
 */
package lm.tozmart.camera.listener;

//列表对话框的选择回调
public interface OnCameraSelectListener {
    void onCameraSelect(String item);
}
