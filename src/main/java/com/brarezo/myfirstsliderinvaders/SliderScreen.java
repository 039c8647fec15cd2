/*
 * Runs a sliding-tile puzzle over one picture at one of three grid sizes. init computes cell
 * rectangles for every level, load allocates the full-screen bitmaps, and startGame only flags a
 * rebuild, so the next doDraw builds the images, creates the pieces and shuffles them. Touching a
 * piece next to the empty cell slides it with an animation whose end checks completion, and any
 * other touch fades in a quit prompt. Once every piece is home, doDraw plays a timed three-step
 * fade, and a later touch reports the model to the listener. Piece reads and updates the shared
 * mPiecesBounds and mEmptyPos.
 */
package com.brarezo.myfirstsliderinvaders;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class SliderScreen extends ScreenAbstract {

	/**
	 * Each end-sequence step lasts 800 ms, and the ENDSTEP marks are cumulative step ends at 800,
	 * 1600 and 2400 ms. QUITDURATION (400 ms) times both the quit prompt fade and each piece
	 * slide.
	 */
	private static final long FADEDURATION = 800L;
	private static final long ENDSTEP1 = 1 * FADEDURATION;
	private static final long ENDSTEP2 = 2 * FADEDURATION;
	private static final long ENDSTEP3 = 3 * FADEDURATION;
	private static final long QUITDURATION = FADEDURATION/2L;

    private static final int[] MODELS = new int[] {
		R.drawable.ipad_image_1,
		R.drawable.ipad_image_2,
		R.drawable.ipad_image_3,
		R.drawable.ipad_image_4,
		R.drawable.ipad_image_5
    };

	/**
	 * Indexed by level, so it needs one entry per row of LEVELS.
	 */
	private static final int[] FRAME = new int[] {
		R.drawable.ipad_case_01,
		R.drawable.ipad_case_02,
		R.drawable.ipad_case_03
	};

	/**
	 * Each row is {columns, lines} for one level, read through COLUMNS and LINES; level 0 is a 2x3
	 * grid with 5 pieces.
	 */
	private static final int[][] LEVELS = new int[][]{
		new int[] {2,3},
		new int[] {3,3},
		new int[] {4,4}
	};

    /**
     * These also index the two-element {column, line} arrays held by mEmptyPos and Piece.
     */
    private static final int COLUMNS = 0;
	private static final int LINES = 1;

	private int mLevel;
	private int mModel;

	/**
	 * Indexed [level][column][line] and gives each cell's rectangle in canvas pixels; it is the
	 * same for source and destination because mPiecesImg is canvas-sized.
	 */
	private Rect[][][] mPiecesBounds;
	private Piece[] mPieces;
	/**
	 * The {column, line} cell with no piece; Piece.slide swaps it with the moved piece's cell.
	 */
	private int[] mEmptyPos;

	private boolean mRedrawNeeded;

	private Bitmap mCompleteImg;
	private Bitmap mPiecesImg;
	private boolean mEndSeq;
	private Bitmap mEndImg;
	/**
	 * Start time of the quit fade or of the end sequence, whichever is running.
	 */
	private long mAnimTime;
	private Paint mFadePaint;

	private Bitmap mQuitImg;
	private Rect mQuitYesBounds;
	/**
	 * mQuitPop keeps the prompt drawn; mQuitRev makes it fade out instead of in.
	 */
	private boolean mQuitPop;
	private boolean mQuitRev;

	/**
	 * Reused by every animating piece in draw, so it holds only the current frame's transform.
	 */
	private Transformation mTrans = new Transformation();

	private int mStartSnd;
	private int mEndSnd;
	private int mApplaudSnd;

	public SliderScreen(ScreenSwitcher parent) {
		super(parent);

		mStartSnd = SoundManager.load(mParent.getContext(), R.raw.commencer_puzzle);
		mEndSnd = SoundManager.load(mParent.getContext(), R.raw.quitter_puzzle);
		mApplaudSnd = SoundManager.load(mParent.getContext(), R.raw.applaud);
	}

	@Override
	public void init() {
		final float cvWidth = mParent.getActualWidth();
		final float cvHeight = mParent.getActualHeight();

		mPiecesBounds = new Rect[LEVELS.length][][];
		for (int l=0; l<mPiecesBounds.length; l++) {
			mPiecesBounds[l] = new Rect[LEVELS[l][COLUMNS]][LEVELS[l][LINES]];
			// Cell sizes are rounded, so the last row or column can be off by a pixel; e.g. width
			// 1000 over 3 columns gives w=333.
			final int w = Math.round(cvWidth/LEVELS[l][COLUMNS]);
			final int h = Math.round(cvHeight/LEVELS[l][LINES]);
			for (int i=0; i<LEVELS[l][COLUMNS]; i++) {
				for (int j=0; j<LEVELS[l][LINES]; j++) {
					Rect r = new Rect(0,0,w,h);
					r.offset(w*i, h*j);
					mPiecesBounds[l][i][j] = r;
				}
			}
		}

		final float scale = mParent.getScale();
		// The rectangle is scaled by the same factor and shifted by the same deltas as mQuitImg
		// when it is drawn, so the hit area stays on the drawn image.
		mQuitYesBounds = new Rect(Math.round(148.0f*scale), Math.round((1472.0f-918.0f)*scale), Math.round(366.0f*scale), Math.round((1472.0f-714.0f)*scale));
		mQuitYesBounds.offset(mParent.getDeltaX(), mParent.getDeltaY());

		mFadePaint = new Paint();
	}

	/**
	 * Only resets state; the pieces and images are rebuilt on the next doDraw.
	 */
	public void startGame(final int level, final int model) {
		SoundManager.play(mStartSnd);

		mLevel = level;
		mModel = model;
		mEndSeq = false;
		mQuitPop = false;
		mQuitRev = false;
		mRedrawNeeded = true;
	}

	@Override
	public void load() {
		final int width = mParent.getActualWidth();
		final int height = mParent.getActualHeight();

		// Both bitmaps are canvas-sized, so cell rectangles address them directly.
		mCompleteImg = Bitmap.createBitmap(width, height, Config.RGB_565);
		mPiecesImg = Bitmap.createBitmap(width, height, Config.RGB_565);

		Bitmap bmp = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.ipad_gagne);
		mEndImg = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth()*mParent.getScale()),
				Math.round(bmp.getHeight()*mParent.getScale()), true);
		// createScaledBitmap can return its input when the size is unchanged, so the source is
		// recycled only when a new bitmap was made.
		if (bmp != mEndImg) bmp.recycle();

		bmp = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.ipad_quitter);
		mQuitImg = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth()*mParent.getScale()),
				Math.round(bmp.getHeight()*mParent.getScale()), true);
		if (bmp != mQuitImg) bmp.recycle();
	}

	private void redraw() {
		Bitmap bmp = BitmapFactory.decodeResource(mParent.getResources(), MODELS[mModel]);
		final Canvas cpCanvas = new Canvas(mCompleteImg);
		cpCanvas.drawBitmap(bmp, null, new Rect(0,0,mCompleteImg.getWidth(),mCompleteImg.getHeight()), mParent.mPaint);
		bmp.recycle();

		final Canvas piCanvas = new Canvas(mPiecesImg);
		// The pieces image starts as a copy of the complete picture, then each cell gets the
		// level's frame drawn over it.
		piCanvas.drawBitmap(mCompleteImg, 0, 0, null);
		bmp = BitmapFactory.decodeResource(mParent.getResources(), FRAME[mLevel]);
		for (int i=0; i<LEVELS[mLevel][COLUMNS]; i++) {
			for (int j=0; j<LEVELS[mLevel][LINES]; j++) {
				piCanvas.drawBitmap(bmp, null, mPiecesBounds[mLevel][i][j], mParent.mPaint);
			}
		}
		bmp.recycle();
		final Paint p = new Paint();
		p.setColor(Color.BLACK);
		// The bottom-right cell becomes the empty tile: black with the quit text centered on it.
		// doDraw and Piece.draw copy this region wherever the empty look is needed.
		final Rect emptyBounds = mPiecesBounds[mLevel][LEVELS[mLevel][COLUMNS]-1][LEVELS[mLevel][LINES]-1];
		piCanvas.drawRect(emptyBounds, p);

		bmp = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.ipad_quitter_texte);
		final Rect emptyImgBounds = new Rect(0, 0, Math.round(bmp.getWidth()*mParent.getScale()), Math.round(bmp.getHeight()*mParent.getScale()));
		// Centering example: a 512-wide cell and a 200-wide text gives a left offset of
		// (512-200)/2 = 156.
		emptyImgBounds.offset(emptyBounds.left+(emptyBounds.width()-emptyImgBounds.right)/2, emptyBounds.top+(emptyBounds.height()-emptyImgBounds.bottom)/2);
		piCanvas.drawBitmap(bmp, null, emptyImgBounds, mParent.mPaint);
		bmp.recycle();

		// One cell stays empty; a 3x3 grid gives 8 pieces.
		mPieces = new Piece[LEVELS[mLevel][COLUMNS]*LEVELS[mLevel][LINES]-1];
		for (int c=0; c<LEVELS[mLevel][COLUMNS]; c++) {
			for (int l=0; l<LEVELS[mLevel][LINES]; l++) {
				// The index runs column by column; the break fires only at the last cell (e.g.
				// 3x3: c=2, l=2 gives 8), so the bottom-right cell gets no piece.
				final int i = LEVELS[mLevel][LINES]*c+l;
				if (i == mPieces.length) break;
				mPieces[i] = new Piece(c,l);
			}
		}
		mEmptyPos = new int[] {LEVELS[mLevel][COLUMNS]-1, LEVELS[mLevel][LINES]-1};

		// The shuffle is done by random legal moves, so the puzzle stays solvable. Picks that are
		// not next to the empty cell do nothing, and the null listener means no animation.
		for (int i=0; i<1000; i++) {
			mPieces[(int) (Math.random()*mPieces.length)].slide(null);
		}
	}

	@Override
	public void doDraw(final Canvas canvas) {
		canvas.drawColor(Color.BLACK);

		if (mRedrawNeeded) {
			redraw();
			mRedrawNeeded = false;
		}

		if (!mEndSeq) {
			canvas.drawColor(Color.BLACK);
			// Paints the empty tile at the current empty cell; every other uncovered area stays
			// black.
			canvas.drawBitmap(mPiecesImg, mPiecesBounds[mLevel][LEVELS[mLevel][COLUMNS]-1][LEVELS[mLevel][LINES]-1], mPiecesBounds[mLevel][mEmptyPos[COLUMNS]][mEmptyPos[LINES]], null);
			for (int i=0; i<mPieces.length; i++) {
				mPieces[i].draw(canvas);
			}

			if (mQuitPop) {
				float animTime = Math.max(1L, AnimationUtils.currentAnimationTimeMillis() - mAnimTime);
				// Example: 200 ms after the start gives 200/400 = 0.5 and an alpha of 128 on
				// fade-in.
				if (animTime < QUITDURATION) {
					// Animation
					animTime = animTime / QUITDURATION;
					if (mQuitRev) {
						mFadePaint.setAlpha(255 - Math.round(255.0f * animTime));
					} else {
						mFadePaint.setAlpha(Math.round(255.0f * animTime));
					}
				} else {
					// When a reversed fade ends, the flags are cleared, so the prompt stops being
					// drawn from the next frame.
					if (mQuitRev) {
						// End animation on reversed quit
						mQuitPop = false;
						mQuitRev = false;
					} else {
						mFadePaint.setAlpha(255);
					}
				}
				canvas.drawBitmap(mQuitImg, mParent.getDeltaX(), mParent.getDeltaY(), mFadePaint);
			}
		} else {
			float animTime = Math.max(1L, AnimationUtils.currentAnimationTimeMillis() - mAnimTime);
			// Step 1 fades the win image in over the pieces, step 2 fades it out, and step 3
			// cross-fades the pieces away to reveal the complete picture. For example, at 2000 ms
			// the factor is (2000-1600)/800 = 0.5, giving alpha 127.
			if (animTime < ENDSTEP1) {
				// Animation step 1: faded 'win' image
				animTime = animTime / FADEDURATION;
				mFadePaint.setAlpha(Math.round(255.0f * animTime));
				canvas.drawBitmap(mPiecesImg, 0, 0, null);
				canvas.drawBitmap(mEndImg, mParent.getDeltaX(), mParent.getDeltaY(), mFadePaint);
			} else if (animTime < ENDSTEP2) {
				// Animation step 2: 'win' image
				animTime = (animTime - ENDSTEP1) / FADEDURATION;
				mFadePaint.setAlpha(255 - Math.round(255.0f * animTime));
				canvas.drawBitmap(mPiecesImg, 0, 0, null);
				canvas.drawBitmap(mEndImg, mParent.getDeltaX(), mParent.getDeltaY(), mFadePaint);
			} else if (animTime < ENDSTEP3) {
				// Animation step 3: faded completed image
				animTime = (animTime - ENDSTEP2) / FADEDURATION;
				mFadePaint.setAlpha(255 - Math.round(255.0f * animTime));
				canvas.drawBitmap(mCompleteImg, 0, 0, null);
				canvas.drawBitmap(mPiecesImg, 0, 0, mFadePaint);
			} else {
				// Animation end: completed image
				canvas.drawBitmap(mCompleteImg, 0, 0, null);
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Only touch-down is handled, so moves and releases return false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final int x = Math.round(event.getX());
			final int y = Math.round(event.getY());

			// While the prompt is up, every touch is consumed. Touches are acted on only after the
			// 400 ms fade has finished; a reversal restarts the timer, so touches during the
			// fade-out are ignored too.
			if (mQuitPop) {
				if (AnimationUtils.currentAnimationTimeMillis() - mAnimTime >= QUITDURATION) {
					// Check button pressed
					if (mQuitYesBounds.contains(x, y)) {
						SoundManager.play(mEndSnd);
						if (mListener != null) mListener.onBack();
					} else {
						// Reverse animation on 'no'
						mAnimTime = AnimationUtils.currentAnimationTimeMillis();
						mQuitRev = true;
					}
				}
				return true;
			}

				if (!mEndSeq) {
					// The first piece whose current cell holds the touch takes it. The touch is
					// consumed even when that piece cannot move.
					for (int i=0; i<mPieces.length; i++) {
						if (mPieces[i].matches(x, y)) {
							// Completion is checked from the animation's end callback, so it
							// happens after the slide has been drawn to its end.
							mPieces[i].slide(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) { }

								@Override
								public void onAnimationRepeat(Animation animation) { }

								@Override
								public void onAnimationEnd(Animation animation) {
									checkCompletion();
								}

							});
							return true;
						}
					}

					// Ask for quit on any other touch
					mAnimTime = AnimationUtils.currentAnimationTimeMillis();
					mQuitPop = true;
					mQuitRev = false;
					return true;
				} else {
					// Touches are ignored until the whole 2400 ms end sequence has played.
					if (AnimationUtils.currentAnimationTimeMillis() - mAnimTime > ENDSTEP3) {
						if (mListener != null) mListener.onButtonPressed(mModel);
						return true;
					}
				}
		}

		return false;
	}

	/**
	 * The puzzle is solved when every piece sits in its home cell; applause and non-looping win
	 * music then start the end sequence.
	 */
	private void checkCompletion() {
		for (int i=0; i<mPieces.length; i++) {
			if (mPieces[i].complete() == false) {
				return;
			}
		}

		SoundManager.play(mApplaudSnd);
		SoundManager.prepareMusic(mParent.getContext(), R.raw.gagne, false);
		SoundManager.resumeMusic();

		mAnimTime = AnimationUtils.currentAnimationTimeMillis();
		mEndSeq = true;
	}

	@Override
	public void unload() {
		// Each field is nulled after recycling, so a second unload skips it.
		if (mCompleteImg != null) { mCompleteImg.recycle(); mCompleteImg = null; }
		if (mPiecesImg != null) { mPiecesImg.recycle(); mPiecesImg = null; }
		if (mEndImg != null) { mEndImg.recycle(); mEndImg = null; }
		if (mQuitImg != null) { mQuitImg.recycle(); mQuitImg = null; }
	}

	@Override
	public void back() {
		// Allow to cancel an quit request also using the back key
		if (mQuitPop && !mQuitRev) {
			mAnimTime = AnimationUtils.currentAnimationTimeMillis();
			mQuitRev = true;
		} else {
			super.back();
		}
	}

	/**
	 * mImgIdx is the piece's home cell and picks its region in mPiecesImg; mPosIdx is the cell
	 * where it is currently drawn.
	 */
	private class Piece {

		private final int[] mImgIdx;
		private final int[] mPosIdx;
		private Animation mAnim;

		public Piece(final int imgCol, final int imgLn) {
			mImgIdx = new int[] {imgCol, imgLn};
			mPosIdx = new int[] {imgCol, imgLn};
		}

		public void slide(final Animation.AnimationListener listener) {
			// Moves only when the piece is directly above, below, left or right of the empty cell;
			// otherwise nothing changes.
			if (((mEmptyPos[COLUMNS] == mPosIdx[COLUMNS]) && (Math.abs(mEmptyPos[LINES]-mPosIdx[LINES]) == 1)) ||
				((mEmptyPos[LINES] == mPosIdx[LINES]) && (Math.abs(mEmptyPos[COLUMNS]-mPosIdx[COLUMNS]) == 1))) {
				final int posCol = mEmptyPos[COLUMNS];
				final int posLn = mEmptyPos[LINES];
				mEmptyPos[COLUMNS] = mPosIdx[COLUMNS]; mPosIdx[COLUMNS] = posCol;
				mEmptyPos[LINES] = mPosIdx[LINES]; mPosIdx[LINES] = posLn;
				if (listener != null) {
					final Rect empty = mPiecesBounds[mLevel][mEmptyPos[COLUMNS]][mEmptyPos[LINES]];
					final Rect piece = mPiecesBounds[mLevel][mPosIdx[COLUMNS]][mPosIdx[LINES]];
					// After the swap, the empty cell is the old position, so the translation
					// starts there and ends at 0. For example, moving from column 0 to column 1
					// with 512-pixel cells starts at -512.
					mAnim = new TranslateAnimation(empty.left-piece.left, 0.0f, empty.top-piece.top, 0.0f);
					mAnim.setDuration(QUITDURATION);
					mAnim.setAnimationListener(listener);
					// The translation uses absolute pixel values, so zero sizes are enough to
					// initialize it.
					mAnim.initialize(0, 0, 0, 0);
				}
			}
		}

		public boolean complete() {
			return mImgIdx[COLUMNS] == mPosIdx[COLUMNS] && mImgIdx[LINES] == mPosIdx[LINES];
		}

		public boolean matches(int x, int y) {
			return mPiecesBounds[mLevel][mPosIdx[COLUMNS]][mPosIdx[LINES]].contains(x, y);
		}

		public void draw(final Canvas canvas) {
			final int saveCount = canvas.save();

			// During a slide, the empty tile is painted under the piece's destination so that cell
			// keeps the empty look until the piece covers it. Save and restore keep the
			// translation to this piece only.
			if (mAnim != null && mAnim.hasEnded() == false) {
				canvas.drawBitmap(mPiecesImg, mPiecesBounds[mLevel][LEVELS[mLevel][COLUMNS]-1][LEVELS[mLevel][LINES]-1], mPiecesBounds[mLevel][mPosIdx[COLUMNS]][mPosIdx[LINES]], null);
				mAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
				canvas.concat(mTrans.getMatrix());
			}
			canvas.drawBitmap(mPiecesImg, mPiecesBounds[mLevel][mImgIdx[COLUMNS]][mImgIdx[LINES]], mPiecesBounds[mLevel][mPosIdx[COLUMNS]][mPosIdx[LINES]], null);

			canvas.restoreToCount(saveCount);
		}
	};

}
