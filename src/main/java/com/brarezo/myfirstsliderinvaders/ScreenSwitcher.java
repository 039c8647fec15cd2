/*
 * A SurfaceView that hosts the screens array and runs a render thread, restarted on every
 * surfaceChanged, which draws the current screen each frame. Scale and centering offsets fit a
 * 768x1024 virtual area into the surface, with the surface's sides first put in portrait order.
 * switchScreen only arms a transition. On its next frame the render thread unloads the old screen,
 * loads the new one, snapshots both into bitmaps and slides them across for 200 ms. mScreens must
 * be assigned before the surface first changes, because initScale indexes it.
 */
package com.brarezo.myfirstsliderinvaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

public class ScreenSwitcher extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Virtual portrait design size that every screen is scaled to fit.
     */
    protected static final int VWIDTH = 768;
    protected static final int VHEIGHT = 1024;

    public final static boolean MORE_GAMES = false;

    /**
     * RGB_565 has no alpha channel and uses two bytes per pixel, which halves snapshot memory.
     */
    private static final Bitmap.Config BITMAPCONFIG = Bitmap.Config.RGB_565;

    /**
     * SLIDE_RIGHT moves the current screen off to the right while the next enters from the left;
     * SLIDE_LEFT mirrors this.
     */
    public static final int SLIDE_RIGHT = 0;
    public static final int SLIDE_LEFT = 1;

    public static final long TRANSITION_ANIM_DURATION = 200;

    private int mCurrentScreen;

    /**
     * Index of the target screen while a transition is pending or running, otherwise -1.
     */
    private int mTransitionToScreen = -1;
    /**
     * Set by switchScreen so that the render thread takes both snapshots on its first animated
     * frame, then clears it.
     */
    private boolean mInitialize = false;

    private int mTransitionType;
    private long mTransitionTime;
    /**
     * Volatile because the render thread and touch handling both read it, and switchScreen writes
     * it last to publish the other transition fields.
     */
    private volatile boolean mIsAnimating;

    private Bitmap mStaticScreenBefore;
    private Bitmap mStaticScreenAfter;

    protected final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int mWidth;
    private int mHeight;

    private float mScale;
    private int mDeltaX;
    private int mDeltaY;

    /**
     * Cleared when the surface size changes, so the next render thread recomputes the scale and
     * initializes every screen again.
     */
    private boolean mHasBeenInitialized;

    public Screen[] mScreens;

    public Bitmap.Config getConfig() {
        return BITMAPCONFIG;
    }

    public int getActualWidth() {
        return mWidth;
    }

    public int getActualHeight() {
        return mHeight;
    }

    public float getScale() {
        return mScale;
    }

    public int getDeltaX() {
        return mDeltaX;
    }

    public int getDeltaY() {
        return mDeltaY;
    }

    private class SurfaceThread extends Thread {
        /**
         * Volatile so that the stop request from surfaceChanged or surfaceDestroyed reaches the
         * loop.
         */
        private volatile boolean mRun = false;

        public void setRunning(boolean run) {
            mRun = run;
        }

        @Override
        public void run() {
            Canvas c;
            // Runs on the render thread before the first frame, so screen init and load happen off
            // the UI thread.
            initScale();
            while (mRun) {
                c = null;
                try {
                    // lockCanvas returns null when the surface cannot be locked; that frame is
                    // skipped and the loop tries again.
                    c = mHolder.lockCanvas(null);
                    if (c != null) {
                        doDraw(c);
                    }
                } finally {
                    if (c != null) {
                        mHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        private void doDraw(Canvas canvas) {
            if (mIsAnimating) {
                // The transition clock starts only after the outgoing screen is unloaded and the
                // incoming one is loaded and drawn, so a slow load does not use up the 200 ms.
                if (mInitialize) {
                    Canvas cv = new Canvas(mStaticScreenBefore);
                    mScreens[mCurrentScreen].doDraw(cv);
                    mScreens[mCurrentScreen].unload();

                    cv = new Canvas(mStaticScreenAfter);

                    mScreens[mTransitionToScreen].load();
                    mScreens[mTransitionToScreen].doDraw(cv);

                    mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
                    mInitialize = false;
                }

                float animationTime = AnimationUtils.currentAnimationTimeMillis()
                        - mTransitionTime;

                // Example: at 100 ms with SLIDE_LEFT the current snapshot sits at -0.5 width and
                // the next at +0.5 width, so each shows half.
                if (animationTime < TRANSITION_ANIM_DURATION) {
                    canvas.drawBitmap(mStaticScreenBefore, 0, 0, mPaint);

                    float positionCurrentScreen = 0f;
                    float positionNextScreen = 0f;
                    // Any other direction value leaves both positions at 0, and the after snapshot
                    // simply covers the before one.
                    switch (mTransitionType) {
                        case SLIDE_RIGHT:
                            positionCurrentScreen = animationTime / TRANSITION_ANIM_DURATION;
                            positionNextScreen = positionCurrentScreen - 1f;
                            break;

                        case SLIDE_LEFT:
                            positionCurrentScreen = -animationTime / TRANSITION_ANIM_DURATION;
                            positionNextScreen = positionCurrentScreen + 1f;
                            break;
                    }
                    canvas.drawBitmap(mStaticScreenBefore, mStaticScreenBefore.getWidth()
                            * positionCurrentScreen, 0, null);
                    canvas.drawBitmap(mStaticScreenAfter, mStaticScreenAfter.getWidth()
                            * positionNextScreen, 0, null);
                } else {
                    // The transition is committed here on the render thread. The index switches,
                    // the target resets and this frame shows the final snapshot, so live drawing
                    // resumes on the next frame.
                    mIsAnimating = false;
                    mCurrentScreen = mTransitionToScreen;
                    mTransitionToScreen = -1;
                    canvas.drawBitmap(mStaticScreenAfter, 0, 0, null);
                }
            } else {
                mScreens[mCurrentScreen].doDraw(canvas);
            }
        }
    }

    private SurfaceThread mThread;
    private final SurfaceHolder mHolder;

    /**
     * Example: a 1080x1920 surface gives sx 1.40625 and sy 1.875, so the scale is 1.40625, deltaX
     * is 0 and deltaY is (1920-1440)/2 = 240.
     */
    private void initScale() {
        if (!mHasBeenInitialized) {
            float sx = mWidth / (float) VWIDTH;
            float sy = mHeight / (float) VHEIGHT;
            mScale = Math.min(sx, sy);
            mDeltaX = Math.round(mWidth - mScale * VWIDTH) / 2;
            mDeltaY = Math.round(mHeight - mScale * VHEIGHT) / 2;
            for (int i = 0; i < mScreens.length; i++) {
                mScreens[i].init();
            }
            // Screen 0 is reloaded after every init so it is ready as the first screen shown.
            mScreens[0].unload();
            mScreens[0].load();
            mHasBeenInitialized = true;
        }
    }

    public Screen getCurrentScreen() {
        return mScreens[mCurrentScreen];
    }

    public ScreenSwitcher(Context context, AttributeSet attrs) throws Exception {
        this(context, attrs, 0);
    }

    public ScreenSwitcher(Context context) throws Exception {
        this(context, null, 0);
    }

    public ScreenSwitcher(Context context, AttributeSet attrs, int def) throws Exception {
        super(context, attrs, 0);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are dropped during transitions and before the first initialization.
        if (!mIsAnimating && mHasBeenInitialized) {
            return mScreens[mCurrentScreen].onTouchEvent(event);
        } else {
            return false;
        }
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    /**
     * Stops the render thread through surfaceDestroyed, which uses mThread, so the surface must
     * have changed at least once before this is called.
     */
    public void release() {
        surfaceDestroyed(null);
        for (int i = 0; i < mScreens.length; i++) {
            mScreens[i].unload();
        }

        if (mStaticScreenBefore != null) {
            mStaticScreenBefore.recycle();
            mStaticScreenBefore = null;
        }

        if (mStaticScreenAfter != null) {
            mStaticScreenAfter.recycle();
            mStaticScreenAfter = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int swidth, int sheight) {
        Log.d(getClass().getName(), "surface changed " + format + ":" + swidth + ":" + sheight);

        // The old render thread is stopped and joined before a new one is made, so two threads
        // never draw at once; an interrupt just retries the join.
        if (mThread != null) {
            boolean retry = true;
            mThread.setRunning(false);
            while (retry) {
                try {
                    mThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }

        mThread = new SurfaceThread();
        mThread.setRunning(true);

        // Puts the sides in portrait order: a 1920x1080 report becomes width 1080 and height 1920.
        int t = Math.min(swidth, sheight);
        sheight = Math.max(swidth, sheight);
        swidth = t;

        // Only a real size change forces screens to initialize again; the same size keeps them
        // loaded.
        if (mWidth != swidth || mHeight != sheight) {
            mWidth = swidth;
            mHeight = sheight;

            mHasBeenInitialized = false;
        }

        // Started last because run calls initScale, which needs the new width and height.
        mThread.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Intro music starts only while the screens have not yet been initialized.
        if (!mHasBeenInitialized) {
            SoundManager.prepareMusic(getContext(), R.raw.intro, false);
            SoundManager.resumeMusic();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        // Blocks until the render thread finishes its current frame and exits, so nothing draws to
        // the surface after this returns.
        mThread.setRunning(false);
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Fresh snapshots sized to the actual surface replace the old ones, which are recycled first
     * to free their pixel memory.
     */
    public void switchScreen(int screen, int direction) {
        if (mStaticScreenBefore != null) {
            mStaticScreenBefore.recycle();
        }
        mStaticScreenBefore = Bitmap.createBitmap(mWidth, mHeight, getConfig());

        if (mStaticScreenAfter != null) {
            mStaticScreenAfter.recycle();
        }
        mStaticScreenAfter = Bitmap.createBitmap(mWidth, mHeight, getConfig());

        mTransitionToScreen = screen;
        mTransitionType = direction;

        mInitialize = true;
        // Written after mInitialize and the target index because this volatile write makes those
        // fields visible to the render thread before it sees the animation flag.
        mIsAnimating = true;
    }
}
