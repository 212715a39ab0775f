/*
 * Persists the chosen camera id, the preview rotation in degrees and the mirror flag under fixed
 * keys in one private preferences file. Each getter falls back to a default when nothing is stored
 * yet, and each setter writes at once, so the instance itself holds no other state.
 */
package lm.tozmart.camera.bean.config;

import android.content.Context;
import android.content.SharedPreferences;

//相机参数配置，保存在SharedPreferences中
public class CameraParamConfig {
    private final SharedPreferences preferences;

    private CameraParamConfig(Context context) {
        preferences = context.getSharedPreferences("camera_param_config", Context.MODE_PRIVATE);
    }

    //应用内共用同一份SharedPreferences
    public static CameraParamConfig getInstance(Context context) {
        // Each call builds a new wrapper, but all wrappers open the same named file, so a value
        // set through one is seen through any other.
        return new CameraParamConfig(context.getApplicationContext());
    }

    public String getCameraId() {
        // "0" is returned before any id was saved, and it is not checked against the cameras the
        // device reports.
        return preferences.getString("camera_id", "0");
    }

    public void setCameraId(String cameraId) {
        // apply() updates the in-memory values at once and writes to disk later, so a getter
        // called right after already sees the new id.
        preferences.edit().putString("camera_id", cameraId).apply();
    }

    public int getPreviewOritation() {
        // The key spelling must stay as it is, or values stored earlier will not be found and the
        // default 0 comes back.
        return preferences.getInt("preview_oritation", 0);
    }

    public void setPreviewOritation(int orientation) {
        preferences.edit().putInt("preview_oritation", orientation).apply();
    }

    public boolean getLevelMirrorState() {
        return preferences.getBoolean("level_mirror_state", false);
    }

    public void setLevelMirrorState(boolean isLevelMirror) {
        preferences.edit().putBoolean("level_mirror_state", isLevelMirror).apply();
    }
}
