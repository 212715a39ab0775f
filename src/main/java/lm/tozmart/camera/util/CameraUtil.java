/*
 * Queries the camera service for camera ids, finds the first camera with a given facing, and lists
 * the preview rotations a user can switch to. Access failures turn into an empty list or an empty
 * id instead of exceptions, so callers must check for those values.
 */
package lm.tozmart.camera.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lm.tozmart.camera.bean.CameraType;

//相机设备查询
public class CameraUtil {
    private final CameraManager cameraManager;

    private CameraUtil(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public static CameraUtil getInstance(Context context) {
        return new CameraUtil(context);
    }

    //第一个朝向符合的相机Id，没有时返回""
    public String getCurrentCameraId(CameraType type) {
        // Ids are tried in the order the camera service reports them, so the first match wins when
        // several cameras share a facing.
        for (String id : getCameraList()) {
            try {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // Cameras that report no facing are skipped rather than unboxed into an exception.
                if (facing != null && facing == type.lensFacing) {
                    return id;
                }
            } catch (CameraAccessException ignored) {
            }
        }
        return "";
    }

    //所有相机Id
    public List<String> getCameraList() {
        try {
            // The returned list is fixed-size, so callers cannot add or remove ids.
            return Arrays.asList(cameraManager.getCameraIdList());
        } catch (CameraAccessException e) {
            return new ArrayList<>();
        }
    }

    //除当前方向外的其他预览方向
    public List<String> getRotations(String current) {
        List<String> rotations = new ArrayList<>(Arrays.asList("0", "90", "180", "270"));
        // remove(Object) matches by string equality; "90" leaves "0", "180", "270", while a value
        // not in the list, such as "45", leaves all four.
        rotations.remove(current);
        return rotations;
    }
}
