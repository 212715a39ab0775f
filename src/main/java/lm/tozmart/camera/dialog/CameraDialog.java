/*
 * Builds the dialogs that BottomDialog's items lead to. A plain list returns the tapped text
 * through OnCameraSelectListener. A two-checkbox dialog edits a CameraSettingInfo in place and
 * reports it through OnCameraMirrorListener only when the positive button is pressed.
 */
package lm.tozmart.camera.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import lm.tozmart.camera.bean.CameraSettingInfo;
import lm.tozmart.camera.listener.OnCameraMirrorListener;
import lm.tozmart.camera.listener.OnCameraSelectListener;

//相机选择、预览旋转与其他设置对话框
public class CameraDialog {

    //列表对话框，type 1：选择相机，2：预览旋转
    public static void showCameraDialog(Activity activity, List<String> items, OnCameraSelectListener listener, int type) {
        // The click handler indexes this same array, so the text handed back always matches the
        // row shown.
        String[] array = items.toArray(new String[0]);
        new AlertDialog.Builder(activity)
                .setTitle(type == 1 ? "选择相机" : "预览旋转")
                .setItems(array, (d, which) -> listener.onCameraSelect(array[which]))
                .show();
    }

    //其他设置：分割线与镜像
    public static void showCameraDialog(Activity activity, CameraSettingInfo info, OnCameraMirrorListener listener) {
        // Ticks change only this local copy; cancelling or dismissing leaves info untouched
        // because info is written only in the positive-button handler.
        boolean[] checked = {info.isShowLine(), info.isVertical()};
        new AlertDialog.Builder(activity)
                .setTitle("其他设置")
                .setMultiChoiceItems(new String[]{"显示分割线", "镜像"}, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("确定", (d, which) -> {
                    info.setShowLine(checked[0]);
                    // The second box, shown as mirroring, is stored through setVertical.
                    info.setVertical(checked[1]);
                    listener.onCameraMirror(info);
                })
                .show();
    }
}
