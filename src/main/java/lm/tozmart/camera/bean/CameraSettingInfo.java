/*
 * Mutable holder for the two toggles of the other-settings dialog. CameraDialog reads them into
 * its checkbox states, writes the confirmed choices back and passes this same object to
 * OnCameraMirrorListener.
 */
package lm.tozmart.camera.bean;

//相机设置信息：分割线、镜像；预览方向不在此保存
public class CameraSettingInfo {
    private boolean showLine;
    private boolean vertical;

    public CameraSettingInfo(boolean showLine, boolean vertical, int rotation) {
        this.showLine = showLine;
        this.vertical = vertical;
    }

    public boolean isShowLine() {
        return showLine;
    }

    /**
     * The grid-line flag is changed only by CameraDialog after the user confirms, never while the
     * boxes are being ticked.
     */
    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        // CameraDialog stores the second checkbox, labelled as mirroring, in this field.
        this.vertical = vertical;
    }
}
