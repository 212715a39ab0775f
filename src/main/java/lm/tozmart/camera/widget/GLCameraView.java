/*
 * Sets up the GL preview view: requests an OpenGL ES 2 context, keeps it across pauses, installs a
 * CameraRender for the given camera, and redraws only when asked.
 */
package lm.tozmart.camera.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;

import lm.tozmart.camera.render.CameraRender;

//相机预览的GLSurfaceView
public class GLCameraView extends GLSurfaceView {

    public GLCameraView(Context context) {
        super(context);
    }

    //创建渲染层并设置为本View的Renderer
    public CameraRender initCameraRender(String cameraId, int rotation) {
        // Must come before setRenderer, which fixes the context version once the GL thread exists.
        setEGLContextClientVersion(2);
        // Keeping the context lets the texture and shader program survive onPause, since
        // onSurfaceCreated may not rebuild them.
        setPreserveEGLContextOnPause(true);
        CameraRender render = new CameraRender(this);
        render.initCameraInfo(cameraId, rotation);
        setRenderer(render);
        // Must follow setRenderer; frames are then drawn only when the SurfaceTexture listener
        // requests one.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        return render;
    }
}
