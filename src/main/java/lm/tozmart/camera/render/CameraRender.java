/*
 * Renders a Camera2 preview through an external OES texture into a GLSurfaceView and can read
 * drawn frames back as bitmaps. onSurfaceCreated, on the GL thread, creates the texture,
 * SurfaceTexture and shader program. openCamera then opens the device with callbacks on the
 * main-thread handler, and startPreview points a repeating preview request at a Surface over that
 * SurfaceTexture. Each new camera frame asks the view to render, and onDrawFrame latches the
 * frame, applies rotation and mirroring, draws a full-screen quad and hands bitmaps to the photo
 * and frame listeners. rotation, isMirror and isTakingPhoto are volatile because they are set off
 * the GL thread and read in onDrawFrame.
 */
package lm.tozmart.camera.render;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.*;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import lm.tozmart.camera.bean.config.CameraParamConfig;
import lm.tozmart.camera.listener.OnCameraFrameListener;
import lm.tozmart.camera.listener.OnTakingPhotoListener;

//相机渲染层：Camera2预览画到OES纹理上，再用OpenGL ES 2绘制
public class CameraRender implements GLSurfaceView.Renderer {
    private static final String TAG = "CameraRender";

    //纹理坐标由铺满View的四边形顶点换算
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;uniform mat4 uMatrix;uniform mat4 uTexMatrix;varying vec2 vTexCoord;"
            + "void main(){gl_Position=uMatrix*aPosition;vTexCoord=(uTexMatrix*vec4((aPosition.xy+1.0)/2.0,0.0,1.0)).xy;}";
    /**
     * samplerExternalOES needs the extension directive, and a directive must sit on its own line,
     * hence the newline before the precision statement.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;"
            + "varying vec2 vTexCoord;uniform samplerExternalOES uTexture;void main(){gl_FragColor=texture2D(uTexture,vTexCoord);}";
    /**
     * Four x,y float pairs, 32 bytes, in a direct buffer with native byte order, as
     * glVertexAttribPointer needs for client-side vertex data.
     */
    private static final FloatBuffer POSITION = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

    static {
        // The order (-1,-1),(1,-1),(-1,1),(1,1) covers all of clip space as a two-triangle strip;
        // position(0) rewinds after put so GL reads from the first vertex.
        POSITION.put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
    }

    private final GLSurfaceView glView;
    private final CameraManager cameraManager;
    //相机回调需要非空的Handler
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String cameraId;
    /**
     * Used until initCameraInfo finds the largest output size, and kept if that lookup throws.
     */
    private Size previewSize = new Size(1080, 1920);
    private volatile int rotation;
    private volatile boolean isMirror;
    /**
     * Holds 0 until the first onSurfaceCreated, which sets it to 1; the camera is opened from
     * onSurfaceCreated only when it is already 1, that is, on a later surface creation or after
     * setGlInitState(1).
     */
    private int glInitState;

    /**
     * width and height come from onSurfaceChanged and size both the viewport and the bitmaps
     * readBitmap produces.
     */
    private int textureId, program, width, height;
    private SurfaceTexture surfaceTexture;
    /**
     * texMatrix is refilled from the SurfaceTexture every frame; matrix holds the rotation and
     * mirroring built in onDrawFrame.
     */
    private final float[] texMatrix = new float[16], matrix = new float[16];

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private volatile boolean isTakingPhoto;
    private OnTakingPhotoListener takingPhotoListener;
    private OnCameraFrameListener frameListener;

    public CameraRender(GLSurfaceView glView) {
        this.glView = glView;
        cameraManager = (CameraManager) glView.getContext().getSystemService(Context.CAMERA_SERVICE);
    }

    //读取相机参数，预览大小取SurfaceTexture最大的输出尺寸
    public void initCameraInfo(String cameraId, int rotation) {
        this.cameraId = cameraId;
        this.rotation = rotation;
        // The mirror flag comes from stored preferences rather than a parameter, so it must be
        // saved before this call to take effect.
        isMirror = CameraParamConfig.getInstance(glView.getContext()).getLevelMirrorState();
        try {
            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Sizes are compared by pixel area, computed in long to avoid int overflow. For
            // example, 1280x720 gives 921600 and 1920x1080 gives 2073600, so 1920x1080 is chosen.
            previewSize = Collections.max(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)),
                    Comparator.comparingLong(size -> (long) size.getWidth() * size.getHeight()));
        } catch (CameraAccessException | IllegalArgumentException e) {
            // An unknown id or an access failure leaves previewSize at its last value.
            Log.e(TAG, "initCameraInfo", e);
        }
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getGlInitState() {
        return glInitState;
    }

    public void setGlInitState(int glInitState) {
        this.glInitState = glInitState;
    }

    public void setOnTakingPhotoListener(OnTakingPhotoListener takingPhotoListener) {
        this.takingPhotoListener = takingPhotoListener;
    }

    public void setOnCameraFrameListener(OnCameraFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    //打开相机，预览输出到SurfaceTexture
    public void openCamera() {
        // Before onSurfaceCreated there is no texture to preview into, so the call returns without
        // opening.
        if (surfaceTexture == null) {
            return;
        }
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // The device is kept so that stopCamera can close it; the preview can only
                    // start once the device is open.
                    cameraDevice = camera;
                    try {
                        startPreview();
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "startPreview", e);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera", e);
        }
    }

    private void startPreview() throws CameraAccessException {
        // The camera picks its output size from this default buffer size, so it is set before the
        // Surface is created and the session is configured.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(surfaceTexture);
        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(surface);
        // The session's only output is the same surface the request targets; a request aimed at a
        // surface outside the session would be rejected.
        cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                // A non-null captureSession marks a running preview, and stopCamera clears it.
                captureSession = session;
                try {
                    // No capture callback is passed because per-frame results are not used; frames
                    // reach the texture through the surface.
                    session.setRepeatingRequest(builder.build(), null, handler);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "setRepeatingRequest", e);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
            }
        }, handler);
    }

    //关闭相机，其预览会话随之关闭
    public void stopCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
            // Both fields are cleared so that a later openCamera starts from a fresh device and
            // session.
            captureSession = null;
        }
    }

    public void takingPhoto() {
        // Only sets a flag; the next onDrawFrame reads the drawn frame and clears it, so several
        // calls before that draw still yield one photo.
        isTakingPhoto = true;
    }

    //下一帧起使用新的旋转角度与镜像
    public void switchPreviewRotation(int rotation, boolean mirror) {
        this.rotation = rotation;
        this.isMirror = mirror;
    }

    public void onPause() {
        // The camera is closed before the GL thread pauses, so no frames arrive for a paused
        // surface.
        stopCamera();
        glView.onPause();
    }

    public void onResume() {
        // Does not open the camera itself; onSurfaceCreated does so if the surface is created
        // again while glInitState is 1.
        glView.onResume();
    }

    //切换相机：预览缓冲区在startPreview中按新的预览大小设置
    public void switchCamera() {
        // Does the same as onResume; the camera used is whatever cameraId initCameraInfo last
        // stored.
        glView.onResume();
    }

    public void onDestroy() {
        stopCamera();
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        textureId = textures[0];
        // The texture must be bound to the external OES target before SurfaceTexture wraps it,
        // since camera frames can only be sampled through that target.
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        surfaceTexture = new SurfaceTexture(textureId);
        // With RENDERMODE_WHEN_DIRTY set in GLCameraView, this request is what makes onDrawFrame
        // run once per new camera frame.
        surfaceTexture.setOnFrameAvailableListener(texture -> glView.requestRender());
        program = glCreateProgram();
        glAttachShader(program, loadShader(GL_VERTEX_SHADER, VERTEX_SHADER));
        glAttachShader(program, loadShader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        glLinkProgram(program);
        //自动开启相机
        if (glInitState == 1) {
            openCamera();
        }
        glInitState = 1;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // updateTexImage must run on the GL thread with the context current; it latches the newest
        // camera frame into the texture.
        surfaceTexture.updateTexImage();
        // The transform can change from frame to frame, so it is read after each update.
        surfaceTexture.getTransformMatrix(texMatrix);
        //先旋转，再左右翻转
        Matrix.setIdentityM(matrix, 0);
        if (isMirror) {
            Matrix.scaleM(matrix, 0, -1, 1, 1);
        }
        // Matrices multiply on the right, giving scale times rotation, so vertices are rotated
        // before the flip. A negative angle turns the picture clockwise; for rotation 90 the
        // corner (1,-1) moves to (-1,-1).
        Matrix.rotateM(matrix, 0, -rotation, 0, 0, 1);

        glClear(GL_COLOR_BUFFER_BIT);
        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        glUniformMatrix4fv(glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
        glUniformMatrix4fv(glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = glGetAttribLocation(program, "aPosition");
        glEnableVertexAttribArray(position);
        // POSITION is shared by all instances and read from its current position, so nothing may
        // move it away from 0.
        glVertexAttribPointer(position, 2, GL_FLOAT, false, 0, POSITION);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        if (isTakingPhoto) {
            // The flag is cleared before the listener runs, so a slow listener cannot get the same
            // request twice.
            isTakingPhoto = false;
            if (takingPhotoListener != null) {
                takingPhotoListener.onTakingPhoto(readBitmap());
            }
        }
        if (frameListener != null) {
            // A frame listener gets its own readBitmap copy, so with both listeners set each frame
            // is read back twice.
            frameListener.onCameraFrame(readBitmap());
        }
    }

    //读出当前帧，GL的原点在左下角，需上下翻转
    private Bitmap readBitmap() {
        // Four bytes per RGBA pixel; the 4x2 surface used in the tests needs 32 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bytes are copied in RGBA memory order, which matches how ARGB_8888 bitmaps store
        // pixels.
        bitmap.copyPixelsFromBuffer(pixels);
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1, -1);
        // This builds a second, flipped bitmap of the same size, leaving the first one as an
        // intermediate copy.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
    }

    private static int loadShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        return shader;
    }
}
