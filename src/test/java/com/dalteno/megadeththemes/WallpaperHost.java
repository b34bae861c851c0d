/*
 * Implements SurfaceHolder so a wallpaper engine draws into an in-memory bitmap. Each lockCanvas
 * returns a new canvas over that bitmap that records the String texts drawn, and
 * unlockCanvasAndPost counts frames. The constructor sets the engine's private attachment wrapper
 * by reflection so isPreview answers as asked, then calls onCreate, onSurfaceChanged and
 * onVisibilityChanged(true) in that order. frame() runs one main-looper task at a time.
 * giveSystemWallpaper separately replaces WallpaperManager's service interface with a proxy.
 */
package com.dalteno.megadeththemes;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the system's part for a live wallpaper: creates the service and its engine, attaches the
 * engine as not a preview, and gives it a surface whose canvas draws into a bitmap.
 */
class WallpaperHost implements SurfaceHolder {

    /**
     * The surface's pixels. Its size is fixed by the constructor and is what getSurfaceFrame
     * reports.
     */
    final Bitmap bitmap;
    final WallpaperService.Engine engine;
    /** Texts drawn on the last frame. */
    final List<String> texts = new ArrayList<>();
    /**
     * Counts unlockCanvasAndPost calls since construction; it is never reset.
     */
    int framesPosted;

    WallpaperHost(Class<? extends WallpaperService> service, int width, int height) throws Exception {
        this(service, width, height, false);
    }

    WallpaperHost(Class<? extends WallpaperService> service, int width, int height, boolean preview) throws Exception {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // setupService creates the service and runs its onCreate; the engine comes from its
        // onCreateEngine.
        engine = Robolectric.setupService(service).onCreateEngine();
        // isPreview() reads the wrapper the system attaches.
        Field wrapper = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        wrapper.setAccessible(true);
        // allocateInstance builds the wrapper without running any constructor, so all its fields
        // keep default values except mIsPreview, which is set next.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object attached = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapper.getType());
        Field isPreview = wrapper.getType().getDeclaredField("mIsPreview");
        isPreview.setAccessible(true);
        isPreview.setBoolean(attached, preview);
        // The wrapper is set before onCreate, so isPreview already gives the chosen value during
        // onCreate.
        wrapper.set(engine, attached);
        engine.onCreate(this);
        // The format is always RGBA_8888, and the size is the bitmap's size.
        engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
    }

    /**
     * Does the wallpaper service's part, which Robolectric leaves out: answers WallpaperManager
     * with a plain wallpaper image of the given colour.
     */
    static void giveSystemWallpaper(int color) throws Exception {
        // The PNG is written once; each getWallpaperWithFeature call opens a new read-only
        // descriptor on it.
        File png = File.createTempFile("wallpaper", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap wallpaper = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
            wallpaper.eraseColor(color);
            wallpaper.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Class<?> service = Class.forName("android.app.IWallpaperManager");
        // isWallpaperSupported gives true and getWallpaperWithFeature gives the PNG. Every other
        // method gives false, 0 or null, depending on its return type.
        Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (self, method, args) -> {
            if (method.getName().equals("isWallpaperSupported")) return true;
            if (method.getName().equals("getWallpaperWithFeature")) {
                return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        });
        // getInstance is called first so the static holder read below already exists.
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        Field globals = WallpaperManager.class.getDeclaredField("sGlobals");
        globals.setAccessible(true);
        Field serviceField = globals.getType().getDeclaredField("mService");
        serviceField.setAccessible(true);
        serviceField.set(globals.get(null), proxy);
    }

    /** Runs the next posted task, which is the next frame. */
    void frame() {
        // runOneTask runs only the earliest queued task; if another task is queued ahead of the
        // engine's frame, that task runs instead.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    boolean framePending() {
        // A zero duration means nothing is queued; any other value is taken as a pending frame.
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    void touch() {
        long now = SystemClock.uptimeMillis();
        // Only a down event at (10, 10) is sent; no up event follows.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Override
    public Canvas lockCanvas() {
        // Clearing on each lock leaves only the last frame's texts. Only this drawText overload is
        // recorded, not the char-array or CharSequence forms.
        texts.clear();
        return new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
    }

    @Override
    public Canvas lockHardwareCanvas() {
        // Hardware draws also go to the same bitmap through the recording canvas.
        return lockCanvas();
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // The dirty rectangle is ignored; the whole bitmap is always handed out.
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Only counts; the pixels are already in bitmap, because the canvas draws straight into
        // it.
        framesPosted++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        // No real Surface exists; an engine that asks for one gets null.
        return null;
    }

    /**
     * Callbacks are neither kept nor called, so the engine gets surface events only from the
     * constructor's direct calls.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
