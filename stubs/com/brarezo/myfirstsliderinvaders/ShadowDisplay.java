/*
 * Stand-in for the phone's display. Robolectric's own SurfaceView holder has no surface: it returns
 * no canvas and never calls its callbacks. This shadow hands the render thread a real Canvas on a
 * Bitmap of the surface size, and lockCanvas/unlockCanvasAndPost guard that bitmap as a surface
 * lock does, so that a copy always holds a whole frame.
 */
package com.brarezo.myfirstsliderinvaders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplay extends ShadowSurfaceView {

    private final Surface mSurface = new Surface();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mSurface;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public static class Surface extends FakeSurfaceHolder {
        /** About one refresh of a phone's screen: a surface gives no canvas faster than that. */
        private static final long FRAME_MS = 8;

        // Fair, so that a copy of the frame gets its turn between two frames of the render thread.
        private final ReentrantLock mLock = new ReentrantLock(true);
        private final Condition mPosted = mLock.newCondition();
        private Bitmap mBitmap;
        private int mFrames;

        /** The surface appears with this size, as a phone's window does: created, then changed. */
        public void show(int width, int height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
            }
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty area is ignored, and every lock hands out the whole bitmap. As on Android,
            // pixels that are not redrawn keep their earlier values.
            if (mBitmap == null) {
                return null;
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mLock.lock();
            return new Canvas(mBitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mFrames++;
            mPosted.signalAll();
            mLock.unlock();
        }

        /** Returns once a whole frame has been drawn after this call. */
        public void awaitFrame() throws InterruptedException {
            mLock.lock();
            try {
                int target = mFrames + 1;
                while (mFrames < target) {
                    if (!mPosted.await(10, TimeUnit.SECONDS)) {
                        throw new IllegalStateException("no frame was drawn on the surface");
                    }
                }
            } finally {
                mLock.unlock();
            }
        }

        /** A copy of the last whole frame. */
        public Bitmap copyFrame() {
            mLock.lock();
            try {
                return mBitmap.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                mLock.unlock();
            }
        }
    }
}
