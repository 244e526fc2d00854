/*
 * Stand-in for the device's GL surface, which Robolectric never gives a GLSurfaceView: once a
 * renderer is set, a thread plays the GL thread's part. It calls onSurfaceCreated with a GL10 that
 * answers only glGetString, onSurfaceChanged with the view's size once it is laid out, then
 * onDrawFrame every FRAME ms while the view is not paused, until it leaves its window. Nothing is
 * drawn: the renderer itself (the engine's GL natives) is the engine stand-in's.
 */
package standin;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLView extends ShadowGLSurfaceView {
    private static final long FRAME = 100;

    @RealObject
    private GLSurfaceView view;
    private volatile boolean paused;

    @Implementation
    protected void setRenderer(final GLSurfaceView.Renderer renderer) {
        final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> method.getName().equals("glGetString") ? "standin" : null);
        Thread thread = new Thread(() -> {
            renderer.onSurfaceCreated(gl, null);
            boolean attached = false;
            int width = 0, height = 0;
            while (!attached || view.getWindowToken() != null) {
                attached |= view.getWindowToken() != null;
                if (!paused && view.getWidth() > 0) {
                    if (view.getWidth() != width || view.getHeight() != height)
                        renderer.onSurfaceChanged(gl, width = view.getWidth(), height = view.getHeight());
                    renderer.onDrawFrame(gl);
                }
                try {
                    Thread.sleep(FRAME);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "gl");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Implementation
    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }
}
