/*
 * Lists camera facings; CameraUtil matches lensFacing against each camera's LENS_FACING value to
 * pick a camera id, and only the back camera is offered.
 */
package lm.tozmart.camera.bean;

import android.hardware.camera2.CameraCharacteristics;

//相机类型，对应LENS_FACING
public enum CameraType {
    CAMERA_BACK(CameraCharacteristics.LENS_FACING_BACK);

    public final int lensFacing;

    CameraType(int lensFacing) {
        this.lensFacing = lensFacing;
    }
}
