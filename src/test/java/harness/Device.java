package harness;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the app under Robolectric and no more: each SurfaceView gets a
 * surface whose canvas is a bitmap, its callbacks are called as a device would, and the frames
 * shown are kept (a few a second) and written as PNG under target/frames.
 */
@Implements(SurfaceView.class)
public class Device extends ShadowSurfaceView {
    public static final int WIDTH = 480, HEIGHT = 800;
    public static final List<Bitmap> frames = new ArrayList<>();
    private static long lastFrame;
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Keeps a copy of the frame and writes it as PNG, at most four a second. */
    public static synchronized void frame(Bitmap shown) {
        long now = System.currentTimeMillis();
        if (now - lastFrame < 250) return;
        lastFrame = now;
        Bitmap copy = shown.copy(Bitmap.Config.ARGB_8888, false);
        frames.add(copy);
        File file = new File("target/frames/" + String.format("%04d.png", frames.size()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            copy.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates the surface of the activity's content view, then idles the main looper until the activity finishes. */
    public static void runSurface(Activity activity, long timeoutMs) throws InterruptedException {
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Holder h = (Holder) ((SurfaceView) view).getHolder();
        for (SurfaceHolder.Callback c : h.callbacks) {
            c.surfaceCreated(h);
            c.surfaceChanged(h, 1, WIDTH, HEIGHT);
        }
        long end = System.currentTimeMillis() + timeoutMs;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();
        final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

        public void addCallback(Callback c) { callbacks.add(c); }
        public void removeCallback(Callback c) { callbacks.remove(c); }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int w, int h) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean on) { }
        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { frame(bitmap); }
        public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
        public Surface getSurface() { return null; }
    }
}
