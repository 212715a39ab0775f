/*
 * Robolectric tests of CameraView, driving CameraRender without a running GL thread. Helpers
 * register shadow cameras, grant the camera permission and call the renderer's surface callbacks
 * by hand, then read private fields such as mRender, captureSession, rotation and isMirror by
 * reflection. Dialog flows are driven through ShadowDialog by tapping items in the bottom settings
 * dialog and in the dialogs those items open. changes collects every flag sent to
 * OnCameraSettingChangedListener, and config reads what the view stored in preferences.
 */
package lm.tozmart.camera.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;

import lm.tozmart.camera.R;
import lm.tozmart.camera.bean.config.CameraParamConfig;
import lm.tozmart.camera.render.CameraRender;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    private Activity activity;
    private CameraView view;
    private CameraParamConfig config;
    private final List<Boolean> changes = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CameraView(activity);
        activity.setContentView(view);
        view.setActivity(activity);
        view.setOnCameraSettingChangedListener(changes::add);
        // Any wrapper opens the same preferences file the view writes, so config sees its stored
        // values.
        config = CameraParamConfig.getInstance(activity);
    }

    private void addCamera(String id, int facing) {
        CameraCharacteristics info = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(info).set(CameraCharacteristics.LENS_FACING, facing);
        // Both sizes use the PRIVATE format, which is what SurfaceTexture output sizes map to;
        // initCameraInfo should pick 1920x1080 by area.
        shadowOf(info).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080)).build());
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera(id, info);
    }

    //有后置相机时启动，并像GL线程一样创建Surface
    private CameraRender start() {
        // Permission and a back camera are both set up before resuming; without either, the view
        // does not create a renderer.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        view.onResume();
        CameraRender render = getField(view, "mRender");
        // These calls stand in for the GL thread; a 4x2 surface sets the size of every bitmap read
        // back.
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 4, 2);
        return render;
    }

    //相机打开且预览会话已配置
    private boolean isOpen(CameraRender render) {
        // Camera callbacks are posted to the main looper, so it is drained to let onOpened and
        // onConfigured run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return getField(render, "captureSession") != null;
    }

    //点击设置按钮，选择底部对话框的第item项
    private AlertDialog openSetting(int item) {
        view.isShowSettingButton(true);
        view.findViewById(R.id.imagesetting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fixes the bottom dialog's item order, which the item indices passed in rely on.
        assertArrayEquals(new String[]{"切换相机", "预览旋转", "其他设置"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(item);
        // Returns the dialog opened by the tapped item.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingButtonAndGridLineHiddenUntilShown() {
        View button = view.findViewById(R.id.imagesetting), lines = view.findViewById(R.id.lineview);
        // Both views start hidden and appear only through the explicit show calls.
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.GONE, lines.getVisibility());
        view.isShowSettingButton(true);
        view.isShowGridLine(true);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, lines.getVisibility());
    }

    @Test
    public void resumeNeedsPermissionThenCamera() {
        // Without permission, resume requests it and yet still creates imageMat.
        view.onResume();
        assertEquals(CameraView.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotNull(getField(view, "imageMat"));
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // With only a front camera there is no back camera, so a toast is expected and no GL view
        // is added.
        view.onResume();
        assertEquals("没有识别到相机设备", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) view.findViewById(R.id.frame_gl)).getChildCount());
    }

    @Test
    public void resumeBuildsOneGlViewWithStoredSettingsAndPreviewSize() {
        // Settings are stored before start so that the renderer picks them up when it is built.
        view.setPreviewOritation(90);
        view.setMirrorState(true);
        // Before any camera is read, the renderer's default size is reported.
        assertEquals(new Size(1080, 1920), view.getPreviewSize());
        CameraRender render = start();
        assertEquals(new Size(1920, 1080), view.getPreviewSize());
        view.onPause();
        view.onResume();
        ViewGroup frame = view.findViewById(R.id.frame_gl);
        // Pausing and resuming must reuse the GL view, not add a second one.
        assertEquals(1, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof GLCameraView);
        assertEquals(90, (int) getField(render, "rotation"));
        // The renderer reads the mirror flag from preferences, as initCameraInfo does.
        assertTrue(getField(render, "isMirror"));
    }

    @Test
    public void openStopPauseResumeDestroy() {
        view.openCamera();
        // Opening before start has no renderer, so only a toast is expected.
        assertEquals("请先初始化相机", ShadowToast.getTextOfLatestToast());
        CameraRender render = start();
        view.openCamera();
        assertTrue(isOpen(render));
        view.stopCamera();
        // stopCamera nulls captureSession, which is what isOpen checks.
        assertFalse(isOpen(render));
        view.openCamera();
        assertTrue(isOpen(render));
        view.onPause();
        assertFalse(isOpen(render));
        view.onResume();
        // Resume must reopen the camera on the same renderer.
        assertTrue(isOpen(render));
        view.onDestroy();
        assertFalse(isOpen(render));
    }

    @Test
    public void photoIsNextFrameOnceAndFramesGoOnEachDraw() {
        CameraRender render = start();
        List<Bitmap> photos = new ArrayList<>(), frames = new ArrayList<>();
        view.setOnTakingPhotoListener(photos::add);
        view.setOnCameraFrameListener(frames::add);
        view.takingPhoto();
        render.onDrawFrame(null);
        render.onDrawFrame(null);
        // takingPhoto yields one photo over two draws, while the frame listener gets one bitmap
        // per draw.
        assertEquals(1, photos.size());
        // The photo has the 4x2 size set by onSurfaceChanged in start.
        assertEquals(new Size(4, 2), new Size(photos.get(0).getWidth(), photos.get(0).getHeight()));
        assertEquals(2, frames.size());
    }

    @Test
    public void switchCameraStoresRebuildsAndReopens() {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // Before start, picking camera "1" is still stored, but opening fails with a toast.
        shadowOf(openSetting(0)).clickOnItem(0);
        assertEquals("1", config.getCameraId());
        assertEquals("请先初始化相机", ShadowToast.getTextOfLatestToast());
        CameraRender render = start();
        AlertDialog dialog = openSetting(0);
        // Camera "1" was registered before "0", so it is listed first.
        assertArrayEquals(new String[]{"1", "0"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        // Reselecting a camera still reports a change.
        assertEquals(1, changes.size());
        shadowOf(openSetting(0)).clickOnItem(1);
        assertEquals("0", config.getCameraId());
        // Each switch adds one true, so two switches give two.
        assertEquals(List.of(true, true), changes);
        assertEquals("0", getField(render, "cameraId"));
        // After the switch the renderer holds the new id and its preview session is configured
        // again.
        assertTrue(isOpen(render));
    }

    @Test
    public void turnPreviewOffersOtherRotationsAndStoresPick() {
        CameraRender render = start();
        AlertDialog dialog = openSetting(1);
        // The stored rotation 0 is left out of the offered list.
        assertArrayEquals(new String[]{"90", "180", "270"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        assertEquals(180, config.getPreviewOritation());
        assertEquals(180, (int) getField(render, "rotation"));
        // A rotation pick reports one change and reaches the renderer without a restart.
        assertEquals(List.of(true), changes);
    }

    //其他设置里勾选第item项并确定
    private void tickAndConfirm(int item) {
        AlertDialog dialog = openSetting(2);
        // The tap goes through the shadow, so only the local checked array changes until the
        // positive button is pressed.
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void otherSettingShowsLinesAndStoresMirror() {
        CameraRender render = start();
        tickAndConfirm(0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.lineview).getVisibility());
        // Showing grid lines alone is not reported as a setting change.
        assertTrue(changes.isEmpty());
        tickAndConfirm(1);
        assertTrue(config.getLevelMirrorState());
        assertTrue(getField(render, "isMirror"));
        // Turning mirroring on reports one change.
        assertEquals(List.of(true), changes);
        shadowOf(openSetting(1)).clickOnItem(0);
        // A rotation change keeps the mirror flag the renderer already holds.
        assertTrue(getField(render, "isMirror"));
    }
}
