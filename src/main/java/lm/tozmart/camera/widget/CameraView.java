/*
 * Hosts a camera preview: it inflates a layout holding a GL container, a grid-line overlay and a
 * settings button, and only builds the GLCameraView and its CameraRender on onResume once camera
 * permission is held. The host must call setActivity before onResume, because permission checks,
 * toasts, dialogs and OpenCV loading all use mActivity. The settings button opens a bottom dialog
 * whose three choices (camera id, preview rotation, mirror plus grid lines) write into the shared
 * CameraParamConfig singleton, notify onChangeListener and then reconfigure the render. Public
 * actions forward to the render, or show a toast while it does not exist yet. onPause and onResume
 * use isStop to reopen the camera after a pause.
 */
package lm.tozmart.camera.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import lm.tozmart.camera.R;
import lm.tozmart.camera.bean.CameraSettingInfo;
import lm.tozmart.camera.bean.CameraType;
import lm.tozmart.camera.bean.config.CameraParamConfig;
import lm.tozmart.camera.dialog.BottomDialog;
import lm.tozmart.camera.dialog.CameraDialog;
import lm.tozmart.camera.listener.OnCameraFrameListener;
import lm.tozmart.camera.listener.OnCameraMirrorListener;
import lm.tozmart.camera.listener.OnCameraSelectListener;
import lm.tozmart.camera.listener.OnCameraSettingChangedListener;
import lm.tozmart.camera.listener.OnCameraSettingListener;
import lm.tozmart.camera.listener.OnTakingPhotoListener;
import lm.tozmart.camera.render.CameraRender;
import lm.tozmart.camera.util.CameraUtil;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class CameraView extends FrameLayout {

    /**
     * Allocated by mLoaderCallback each time OpenCV reports SUCCESS.
     */
    private Mat imageMat;
    private Activity mActivity = null;

    /**
     * Kept as a string because the rotation dialog works with string options. Every use parses it
     * with Integer.parseInt, so it must stay numeric. It starts at "0" and is replaced from
     * CameraParamConfig in initCamera.
     */
    private String defaultRotation = "0";
    private CameraRender mRender = null;

    private CameraSettingInfo cameraSettingInfo;
    private boolean isShowSettingButton = false;
    private boolean isShowGridLine = false;
    /**
     * Last mirror state applied to the render. otherSetting compares against it so an unchanged
     * choice neither notifies the listener nor redraws.
     */
    private boolean defaultVerticalState = false;

    private ImageButton imagesetting = null;
    private GLCameraView glcameraview = null;

    private FrameLayout frameGl = null;
    private LineView lineview = null;

    //是否已经stop了
    private boolean isStop = false;


    /**
     * Type codes passed to CameraDialog so the same dialog shows either the camera list or the
     * rotation list.
     */
    private static final int TYPE_DIALOG_CAMERA = 1;
    private static final int TYPE_DIALOG_ORITATION = 2;

    //是否自动开启相机
    private int isAutoOpenCameraCode;
    /**
     * The host activity receives this code in its permission result. After a grant, the next
     * onResume retries initCamera because mRender is still null.
     */
    public static final int PERMISSION_REQUEST_CODE = 1601;

    /**
     * 是否获取了相机权限
     **/
    private boolean isGetCameraPermission;


    public CameraView(@NonNull Context context) {
        super(context);
        initView();
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    //初始化相机
    private void initCamera(final Activity activity) {

        // Without permission no render is built, so every later public call only toasts until a
        // resume after the grant.
        isGetCameraPermission = (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (isGetCameraPermission) {
            // The back-camera id only confirms that a camera exists; the render itself is built
            // with the id stored in CameraParamConfig.
            String defaultCameraId = getDefaultCameraId();
            if (TextUtils.isEmpty(defaultCameraId)) {
                Toast.makeText(activity, "没有识别到相机设备", Toast.LENGTH_SHORT).show();
            } else {
                //创建GLSurfaceView
                glcameraview = new GLCameraView(activity);
                // Clearing the container first keeps repeated initialisation from stacking several
                // GL surfaces.
                frameGl.removeAllViews();
                frameGl.addView(glcameraview);
                setCameraId(CameraParamConfig.getInstance(activity).getCameraId());
                defaultRotation = String.valueOf(CameraParamConfig.getInstance(mActivity).getPreviewOritation());
                //创建渲染层
                mRender = glcameraview.initCameraRender(CameraParamConfig.getInstance(mActivity).getCameraId(), Integer.parseInt(defaultRotation));
                mRender.setGlInitState(isAutoOpenCameraCode);
            }
        } else {
            //请求相机权限
            requestPermission(activity);
        }
    }

    //请求相机权限
    private void requestPermission(Activity activity) {
        // The request is asynchronous; this method returns before the user answers, and a null
        // activity simply skips it.
        if (activity != null) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);
            activity.requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * 同步设置预设相机CameraId
     **/
    private void setCameraId(String cameraId) {
        CameraParamConfig.getInstance(getContext()).setCameraId(cameraId);
    }

    /**
     * 获取默认的相机Id
     **/
    private String getDefaultCameraId() {
        return CameraUtil.getInstance(mActivity).getCurrentCameraId(CameraType.CAMERA_BACK);
    }


    /**
     * 设置相机预览方向
     **/
    public void setPreviewOritation(int orientation) {
        // Only the stored config changes; an existing render picks this up on the next initCamera
        // or the next change made through the settings dialog.
        CameraParamConfig.getInstance(getContext()).setPreviewOritation(orientation);
    }


    /**
     * 设置相机镜像
     **/
    public void setMirrorState(boolean isLevelMirror) {
        // Like setPreviewOritation, this changes the stored config only and does not redraw a
        // running render.
        CameraParamConfig.getInstance(getContext()).setLevelMirrorState(isLevelMirror);
    }


    /**
     * 是否显示设置按钮
     **/
    public void isShowSettingButton(boolean isShowSettingButton) {
        // Visibility is applied at once, so this can be called before or after the camera starts.
        this.isShowSettingButton = isShowSettingButton;
        initSettingButton();
    }

    /**
     * 对外接口：是否显示分割线
     **/
    public void isShowGridLine(boolean isShowLine) {
        this.isShowGridLine = isShowLine;
        initGridLineView();
    }

    /**
     * 初始化界面
     **/
    private void initView() {
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so findViewById below can resolve them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_camera_view, this, true);
        frameGl = findViewById(R.id.frame_gl);
        lineview = findViewById(R.id.lineview);
        imagesetting = findViewById(R.id.imagesetting);
        // Built from the initial "0" rotation because the stored config is not read until
        // initCamera.
        cameraSettingInfo = new CameraSettingInfo(false, false, Integer.parseInt(defaultRotation));
        defaultVerticalState = cameraSettingInfo.isVertical();
        initSettingButton();
        initCameraSettingDialog();
        //默认没有自动开启
        isAutoOpenCameraCode = 0;
    }

    //显示相机设置按钮
    private void initSettingButton() {
        if (isShowSettingButton) {
            imagesetting.setVisibility(VISIBLE);
        } else {
            imagesetting.setVisibility(GONE);
        }
    }

    //是否显示分割线
    private void initGridLineView() {
        if (isShowGridLine) {
            lineview.setVisibility(VISIBLE);
        } else {
            lineview.setVisibility(GONE);
        }
    }

    //初始化相机设置对话框
    private void initCameraSettingDialog() {
        imagesetting.setOnClickListener(v -> handleSettingEvent());
    }

    /**
     * 获取相机预览分辨率大小
     ***/
    public Size getPreviewSize() {
        // Before the render exists, a fixed portrait size of 1080x1920 is returned.
        if (mRender != null) {
            return mRender.getPreviewSize();
        }
        return new Size(1080, 1920);
    }


    /**
     * 对外接口
     *
     * @apiNote 打开相机
     **/
    public void openCamera() {
        if (mRender != null) {
            // A render that exists but reports an init state other than 1 is treated the same as a
            // missing render.
            if (mRender.getGlInitState() == 1) {
                mRender.openCamera();
            } else {
                showInitToast();
            }
        } else {
            showInitToast();
        }
    }


    /**
     * 对外接口
     *
     * @apiNote 关闭相机
     **/
    public void stopCamera() {
        if (mRender != null) {
            mRender.stopCamera();
        }
    }

    private void showInitToast() {
        Toast.makeText(mActivity, "请先初始化相机", Toast.LENGTH_SHORT).show();
    }


    //相机设置事件处理
    private void handleSettingEvent() {

        // Each of the dialog's three callbacks routes to its own second dialog below.
        BottomDialog.showCameraSettingDialog(getContext(), new OnCameraSettingListener() {
            @Override
            public void onSwitchCamera() {
                //切换相机
                switchCamera();
            }

            @Override
            public void onTurnPreviewDirection() {
                //预览旋转
                turnPreviewDirection();
            }

            @Override
            public void onOtherSetting() {
                //其他设置
                otherSetting();
            }
        });
    }

    /**
     * 切换相机
     **/
    private void switchCamera() {
        // Offers every camera from CameraUtil. Selecting an empty id or the current id does
        // nothing.
        CameraDialog.showCameraDialog(mActivity, CameraUtil.getInstance(mActivity).getCameraList(), new OnCameraSelectListener() {
            @Override
            public void onCameraSelect(String cameraId) {
                if (!TextUtils.isEmpty(cameraId) && !CameraParamConfig.getInstance(mActivity).getCameraId().equals(cameraId)) {
                    // The listener fires before the render check, so it is notified even when only
                    // the config changes and a toast follows.
                    if (onChangeListener != null) {
                        onChangeListener.onCameraSettingChanged(true);
                    }
                    CameraParamConfig.getInstance(mActivity).setCameraId(cameraId);
                    CameraParamConfig.getInstance(getContext()).setCameraId(cameraId);
                    if (mRender == null) {
                        showInitToast();
                        return;
                    }
                    // Order matters: pause the render, reload it with the new id and current
                    // rotation, request a frame, then switch and reopen, so the old camera is
                    // released before the new one opens.
                    mRender.onPause();
                    mRender.initCameraInfo(cameraId, Integer.parseInt(defaultRotation));
                    glcameraview.requestRender();
                    mRender.switchCamera();
                    mRender.openCamera();
                }
            }
        }, TYPE_DIALOG_CAMERA);
    }


    /**
     * 预览旋转
     **/
    private void turnPreviewDirection() {
        // The rotation choices are built relative to the current defaultRotation; choosing the
        // current value is ignored.
        CameraDialog.showCameraDialog(mActivity, CameraUtil.getInstance(mActivity).getRotations(defaultRotation), new OnCameraSelectListener() {
            @Override
            public void onCameraSelect(String orientation) {
                if (!TextUtils.isEmpty(orientation) && !defaultRotation.equals(orientation)) {
                    if (onChangeListener != null) {
                        onChangeListener.onCameraSettingChanged(true);
                    }
                    // The field and the config are updated before the render check, so the choice
                    // persists even without a render.
                    defaultRotation = orientation;
                    CameraParamConfig.getInstance(getContext()).setPreviewOritation(Integer.parseInt(defaultRotation));
                    if (mRender == null) {
                        showInitToast();
                        return;
                    }
                    glcameraview.requestRender();
                    // Rotation is reapplied together with the stored mirror state, so mirroring
                    // survives a rotation change.
                    mRender.switchPreviewRotation(Integer.parseInt(defaultRotation), CameraParamConfig.getInstance(getContext()).getLevelMirrorState());
                }
            }
        }, TYPE_DIALOG_ORITATION);
    }

    /**
     * 其他设置
     **/
    private void otherSetting() {
        CameraDialog.showCameraDialog(mActivity, cameraSettingInfo, new OnCameraMirrorListener() {
            @Override
            public void onCameraMirror(CameraSettingInfo settingInfo) {
                // Grid-line visibility is applied on every confirm, even when the mirror state is
                // unchanged and the method returns early.
                isShowGridLine = settingInfo.isShowLine();
                boolean verticalState = settingInfo.isVertical();
                initGridLineView();
                if (defaultVerticalState == verticalState) {
                    return;
                }
                if (onChangeListener != null) {
                    onChangeListener.onCameraSettingChanged(true);
                }
                defaultVerticalState = verticalState;
                CameraParamConfig.getInstance(getContext()).setLevelMirrorState(verticalState);
                if (mRender == null) {
                    showInitToast();
                    return;
                }
                glcameraview.requestRender();
                // Reuses the current rotation with the new mirror flag, e.g. rotation "90" with
                // mirroring on calls switchPreviewRotation(90, true).
                mRender.switchPreviewRotation(Integer.parseInt(defaultRotation), verticalState);
            }
        });
    }

    /**
     * 对外接口
     *
     * @apiNote 拍照
     **/
    public void takingPhoto() {
        if (mRender != null) {
            mRender.takingPhoto();
        } else {
            showInitToast();
        }
    }

    /**
     * 对外接口
     *
     * @apiNote 设置拍照回调
     **/
    public void setOnTakingPhotoListener(OnTakingPhotoListener takingPhotoListener) {
        // A listener set before the first successful onResume is not stored anywhere; only a toast
        // is shown, so the host must set it again after the render exists.
        if (mRender != null) {
            mRender.setOnTakingPhotoListener(takingPhotoListener);
        } else {
            showInitToast();
        }
    }


    /**
     * 对外接口
     *
     * @apiNote 设置相机预览帧回调
     **/
    public void setOnCameraFrameListener(OnCameraFrameListener frameListener) {
        if (mRender != null) {
            mRender.setOnCameraFrameListener(frameListener);
        } else {
            showInitToast();
        }
    }


    public void onResume() {
        // OpenCV is initialised on every resume, and each success allocates a new imageMat.
        initOpencv();
        if (mRender == null) {
            // A null render means the camera was never built or permission was missing, so
            // initialisation is retried here.
            initCamera(mActivity);
        } else {
            mRender.onResume();
            // The camera is reopened only if onPause ran while a render existed.
            if (isStop) {
                if (mRender != null) {
                    mRender.openCamera();
                }
                isStop = false;
            }
        }
    }

    public void onPause() {
        if (mRender != null) {
            mRender.onPause();
            // Marks the pause so the next onResume reopens the camera.
            isStop = true;
        }
    }

    public void onDestroy() {
        if (mRender != null) {
            mRender.onDestroy();
        }
    }

    private OnCameraSettingChangedListener onChangeListener;

    /**
     * 相机设置属性改变回调
     **/
    public void setOnCameraSettingChangedListener(OnCameraSettingChangedListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * 初始化opencv环境
     **/
    private void initOpencv() {
        // initDebug tries the libraries packaged with the app. Only if that fails is the async
        // manager loader used; otherwise SUCCESS is delivered synchronously to the same callback.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("4.0.1", mActivity, mLoaderCallback);
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Built as a field initializer, so it receives whatever mActivity holds while the view is
     * constructed, before setActivity can run.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(mActivity) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    imageMat = new Mat();
                }
                break;
                // These failure statuses are ignored silently: no Mat is created and no message is
                // shown.
                case LoaderCallbackInterface.INCOMPATIBLE_MANAGER_VERSION:
                case LoaderCallbackInterface.INIT_FAILED:
                case LoaderCallbackInterface.INSTALL_CANCELED:
                case LoaderCallbackInterface.MARKET_ERROR:
                    break;
                default: {
                    // Any other status falls back to BaseLoaderCallback's own handling.
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };
}
