/*
 * Shows a three-item list pinned to the bottom of the window and routes the tapped item to one of
 * the three OnCameraSettingListener methods. Tapping an item also closes the dialog.
 */
package lm.tozmart.camera.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;

import lm.tozmart.camera.listener.OnCameraSettingListener;

//底部弹出的相机设置对话框
public class BottomDialog {

    public static void showCameraSettingDialog(Context context, OnCameraSettingListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setItems(new String[]{"切换相机", "预览旋转", "其他设置"}, (d, which) -> {
                    // Indices follow the array order, so reordering the labels changes which
                    // callback each label fires; any index from 2 upward goes to onOtherSetting.
                    if (which == 0) {
                        listener.onSwitchCamera();
                    } else if (which == 1) {
                        listener.onTurnPreviewDirection();
                    } else {
                        listener.onOtherSetting();
                    }
                })
                .create();
        // The window exists once create() has run, so gravity can be set here before show().
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }
}
