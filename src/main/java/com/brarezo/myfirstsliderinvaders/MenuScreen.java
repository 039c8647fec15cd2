/*
 * Shows the start menu: five picture buttons, each with a row of three stars for its completed
 * levels, and a row of three level buttons that sets the level used when a picture is picked.
 * init() places every item in screen pixels from fixed design coordinates, using the parent's
 * scale and offsets; load() then decodes and scales each bitmap to those bounds, so init() must
 * run first. doDraw() slides the picture rows in from the top and the level rows in from the
 * bottom with two shared-timing animations. A tap on a picture reports its index to the listener.
 * loadPrefs() and levelCompleted() keep the star grid in step with one key per picture and level.
 */
package com.brarezo.myfirstsliderinvaders;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class MenuScreen extends ScreenAbstract
{
	private static final long ANIM_DURATION = 800;
	private static final String COMPLETED_PREF_KEY = "ModelCompleted";
	private final static int MODELS[] = new int[] {R.drawable.ipad_bouton_1, R.drawable.ipad_bouton_2,
												   R.drawable.ipad_bouton_3, R.drawable.ipad_bouton_4,
												   R.drawable.ipad_bouton_5};
	private final static int LEVELS_ON[] = new int[] {R.drawable.ipad_case_2x3_on, R.drawable.ipad_case_3x3_on,
												      R.drawable.ipad_case_4x4_on};
	private final static int LEVELS_OFF[] = new int[] {R.drawable.ipad_case_2x3_off, 
													   R.drawable.ipad_case_3x3_off,
													   R.drawable.ipad_case_4x4_off};
	/**
	 * One row per picture and one column per level (5 x 3), read when drawing the stars.
	 */
	private final boolean mModelCompleted[][];
	
	private Bitmap mBackground;
	private Bitmap[] mModels;
	private Rect[] mModelsBounds;
	private Animation mTopAnim;
	private Animation mBottomAnim;
	/**
	 * Shared by both animations in doDraw(); each use reads it right after filling it, so one
	 * instance is enough.
	 */
	private Transformation mTrans = new Transformation();
	private Rect[] mLevelsBounds;
	private Bitmap[] mLevelsOn;
	private Bitmap[] mLevelsOff;
	private Bitmap mLevelsLabel;
	private Rect mLevelsLabelBounds;
	private Rect[][] mStarsBounds;
	private Bitmap mStarOn;
	private Bitmap mStarOff;
	private Bitmap mMore;
	private Rect mMoreBounds;
	// current selected level, zero based
	private int mSelectedLevel;
	
	public MenuScreen(ScreenSwitcher parent)
	{
		super(parent);
		mModelCompleted = new boolean[MODELS.length][LEVELS_ON.length];
	}

	@Override
	public void init()
	{
		int actualWidth = mParent.getActualWidth();
		int actualHeight = mParent.getActualHeight();
		float scale = mParent.getScale();
		int deltaX = mParent.getDeltaX();
		int deltaY = mParent.getDeltaY();
		
		Resources res = mParent.getResources();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only reads image sizes without allocating pixels; the same options object is reused
		// below, and each decode overwrites outWidth and outHeight.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, MODELS[0], opts);
		int itemWidth = Math.round(opts.outWidth * scale);
		int itemHeight = Math.round(opts.outHeight * scale);
		// Design coordinates are scaled and shifted by deltaX/deltaY. With scale 1 and no offsets,
		// picture 2 starts at x = 2 * 150 + 20 = 320, y = 400.
		int y = deltaY + Math.round(400 * scale);
		mModelsBounds = new Rect[MODELS.length];
		for (int i = 0; i < MODELS.length; i++)
		{
			mModelsBounds[i] = new Rect(0, 0, itemWidth, itemHeight);
			int offset = Math.round((i * 150 + 20) * scale);
			mModelsBounds[i].offset(deltaX + offset, y);
		}
		
		BitmapFactory.decodeResource(res, R.drawable.ipad_etoile_on, opts);
		itemWidth = Math.round(opts.outWidth * scale);
		itemHeight = Math.round(opts.outHeight * scale);
		y = deltaY + Math.round(580 * scale);
		mStarsBounds = new Rect[MODELS.length][LEVELS_ON.length];
		for (int i = 0; i < MODELS.length; i++)
		{
			for (int j = 0; j < LEVELS_ON.length; j++)
			{
				mStarsBounds[i][j] = new Rect(0, 0, itemWidth, itemHeight);
				int offset = Math.round((j * 30 + 20) * scale);
				// Stars are placed relative to their picture's left edge, which already includes
				// deltaX. With scale 1, star 1 under the picture at 320 sits at 320 + 50 = 370.
				mStarsBounds[i][j].offset(mModelsBounds[i].left + offset, y);
			}
		}

		y = deltaY + Math.round(620 * scale);
		BitmapFactory.decodeResource(res, R.drawable.ipad_texte_taille, opts);
		mLevelsLabelBounds = new Rect(0, 0, Math.round(opts.outWidth * scale), Math.round(opts.outHeight * scale));
		mLevelsLabelBounds.offset(deltaX + Math.round(400 * scale), y);
		
		BitmapFactory.decodeResource(res, LEVELS_ON[0], opts);
		itemWidth = Math.round(opts.outWidth * scale);
		itemHeight = Math.round(opts.outHeight * scale);
		y = deltaY + Math.round(680 * scale);
		mLevelsBounds = new Rect[LEVELS_ON.length];
		for (int i = 0; i < LEVELS_ON.length; i++)
		{
			mLevelsBounds[i] = new Rect(0, 0, itemWidth, itemHeight);
			int offset = Math.round((i * 90 + 470) * scale);
			mLevelsBounds[i].offset(deltaX + offset, y);
		}
		
		BitmapFactory.decodeResource(res, R.drawable.ipad_plusdejeux, opts);
		mMoreBounds= new Rect(0, 0, Math.round(opts.outWidth * scale), Math.round(opts.outHeight * scale));
		// The rect starts at the origin, so right and bottom equal its width and height: it is
		// centred horizontally on the full screen and touches the bottom edge, with no
		// deltaX/deltaY.
		mMoreBounds.offset((actualWidth - mMoreBounds.right) / 2, actualHeight - mMoreBounds.bottom);
		
		// The top rows start shifted up by the stars' bottom edge, so they begin just above the
		// screen and slide down to their place.
		mTopAnim = new TranslateAnimation(0, 0, -mStarsBounds[0][0].bottom, 0);
		mTopAnim.setDuration(ANIM_DURATION);
		// The animations are never attached to a view, so they are initialized by hand; their
		// offsets are absolute pixels, so the sizes given do not matter.
		mTopAnim.initialize(0, 0, 0, 0);
		
		// The bottom rows start shifted down by the label's top. With scale 1 and no offset, the
		// label first appears at y = 1240 and slides up to 620.
		mBottomAnim = new TranslateAnimation(0, 0, mLevelsLabelBounds.top, 0);
		mBottomAnim.setDuration(ANIM_DURATION);
		mBottomAnim.initialize(0, 0, 0, 0);
	}
	
	/**
	 * Makes fresh entry animations for each return to the menu. Their start offset of one switch
	 * transition delays the slide until the switch has ended.
	 */
	public void reset()
	{
		mTopAnim = new TranslateAnimation(0, 0, -mStarsBounds[0][0].bottom, 0);
		mTopAnim.setDuration(ANIM_DURATION);
		mTopAnim.setStartOffset(ScreenSwitcher.TRANSITION_ANIM_DURATION);
		mTopAnim.initialize(0, 0, 0, 0);
		
		mBottomAnim = new TranslateAnimation(0, 0, mLevelsLabelBounds.top, 0);
		mBottomAnim.setDuration(ANIM_DURATION);
		mBottomAnim.setStartOffset(ScreenSwitcher.TRANSITION_ANIM_DURATION);
		mBottomAnim.initialize(0, 0, 0, 0);
	}
		
	/**
	 * Scales every bitmap to the bounds computed in init(). The unscaled decode is recycled at
	 * once to keep peak memory down, unless it already had the bounds' size and is kept as is.
	 */
	@Override
	public void load()
	{
		int actualWidth = mParent.getActualWidth();
		int actualHeight = mParent.getActualHeight();
		
		Resources res = mParent.getResources();
		Bitmap tmp = BitmapFactory.decodeResource(res, R.drawable.menu);
		mBackground = Bitmap.createScaledBitmap(tmp, actualWidth, actualHeight, true);
		// createScaledBitmap can return the source itself when the size already matches, and
		// recycling it then would destroy the kept bitmap.
		if (tmp != mBackground) tmp.recycle();
		
		int itemWidth = mModelsBounds[0].width();
		int itemHeight = mModelsBounds[0].height();
		mModels = new Bitmap[MODELS.length];
		for (int i = 0; i < MODELS.length; i++)
		{
			tmp = BitmapFactory.decodeResource(res, MODELS[i]);
			mModels[i] = Bitmap.createScaledBitmap(tmp, itemWidth, itemHeight, true);
			if (tmp != mModels[i]) tmp.recycle();
		}
		
		itemWidth = mLevelsBounds[0].width();
		itemHeight = mLevelsBounds[0].height();
		mLevelsOn = new Bitmap[LEVELS_ON.length];
		for (int i = 0; i < LEVELS_ON.length; i++)
		{
			tmp = BitmapFactory.decodeResource(res, LEVELS_ON[i]);
			mLevelsOn[i] = Bitmap.createScaledBitmap(tmp, itemWidth, itemHeight, true);
			if (tmp != mLevelsOn[i]) tmp.recycle();
		}
		mLevelsOff = new Bitmap[LEVELS_OFF.length];
		for (int i = 0; i < LEVELS_OFF.length; i++)
		{
			tmp = BitmapFactory.decodeResource(res, LEVELS_OFF[i]);
			mLevelsOff[i] = Bitmap.createScaledBitmap(tmp, itemWidth, itemHeight, true);
			if (tmp != mLevelsOff[i]) tmp.recycle();
		}
		
		tmp = BitmapFactory.decodeResource(res, R.drawable.ipad_texte_taille);
		mLevelsLabel = Bitmap.createScaledBitmap(tmp, mLevelsLabelBounds.width(), mLevelsLabelBounds.height(), true);
		if (tmp != mLevelsLabel) tmp.recycle();
		
		tmp = BitmapFactory.decodeResource(res, R.drawable.ipad_plusdejeux);
		mMore = Bitmap.createScaledBitmap(tmp, mMoreBounds.width(), mMoreBounds.height(), true);
		if (tmp != mMore) tmp.recycle();
		
		tmp = BitmapFactory.decodeResource(res, R.drawable.ipad_etoile_on);
		mStarOn = Bitmap.createScaledBitmap(tmp, mStarsBounds[0][0].width(), mStarsBounds[0][0].height(), true);
		if (tmp != mStarOn) tmp.recycle();
		tmp = BitmapFactory.decodeResource(res, R.drawable.ipad_etoile_off);
		mStarOff = Bitmap.createScaledBitmap(tmp, mStarsBounds[0][0].width(), mStarsBounds[0][0].height(), true);
		if (tmp != mStarOff) tmp.recycle();
	}
	
	// return zero based current selected level
	public int getLevel()
	{
		return mSelectedLevel;
	}

	@Override
	public void doDraw(Canvas canvas)
	{
		// The background is drawn before saving the canvas, so it never moves.
		canvas.drawBitmap(mBackground, 0, 0, null);
		int sc = canvas.save();
		// Once an animation has ended, its matrix is no longer applied and the items stay at their
		// computed bounds.
		if (mTopAnim != null && !mTopAnim.hasEnded())
		{
			mTopAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
			canvas.concat(mTrans.getMatrix());
		}
		for (int i = 0; i < MODELS.length; i++)
		{
			canvas.drawBitmap(mModels[i], null, mModelsBounds[i], null);
			for (int j = 0; j < LEVELS_ON.length; j++)
			{
				Bitmap img = mModelCompleted[i][j] ? mStarOn : mStarOff; 
				canvas.drawBitmap(img, null, mStarsBounds[i][j], null);
			}
		}
		// Drops the top animation's matrix before the bottom rows get their own transform.
		canvas.restoreToCount(sc);
		canvas.save();
		if (mBottomAnim != null && !mBottomAnim.hasEnded())
		{
			mBottomAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
			canvas.concat(mTrans.getMatrix());
		}
		canvas.drawBitmap(mLevelsLabel, null, mLevelsLabelBounds, null);
		for (int i = 0; i < LEVELS_ON.length; i++)
		{
			Bitmap img = (i == mSelectedLevel) ? mLevelsOn[i] : mLevelsOff[i];
			canvas.drawBitmap(img, null, mLevelsBounds[i], null);
		}
		// The second save was made at the same depth as the first, so restoring to sc also removes
		// it.
		canvas.restoreToCount(sc);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the first touch counts. Hit tests use the final bounds, even while the rows are
		// still sliding.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());
			for (int i = 0; i < mModelsBounds.length; i++)
			{
				if (mModelsBounds[i].contains(x, y))
				{
					if (mListener != null) 
					{
						// The picture index is passed as the screen number; the activity reads it
						// as the picture to play.
						mListener.onButtonPressed(i);
					}
					return true;
				}
			}
			for (int i = 0; i < mLevelsBounds.length; i++)
			{
				if (mLevelsBounds[i].contains(x, y))
				{
					// Only changes the lit button. The new level is used at the next picture tap
					// and by levelCompleted().
					mSelectedLevel = i;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void unload()
	{
		// Each bitmap is set to null after recycling, so a second unload() is harmless; load()
		// must run again before the next doDraw().
		if (mBackground != null)
		{
			mBackground.recycle();
			mBackground = null;
		}
		if (mLevelsLabel != null)
		{
			mLevelsLabel.recycle();
			mLevelsLabel = null;
		}
		if (mStarOn != null)
		{
			mStarOn.recycle();
			mStarOn = null;
		}
		if (mStarOff != null)
		{
			mStarOff.recycle();
			mStarOff = null;
		}
		if (mMore != null)
		{
			mMore.recycle();
			mMore = null;
		}
		if (mModels != null)
		{
			for (int i = 0; i < mModels.length; i++)
			{
				mModels[i].recycle();
			}
			mModels = null;
		}
		if (mLevelsOn != null)
		{
			for (int i = 0; i < mLevelsOn.length; i++)
			{
				mLevelsOn[i].recycle();
			}
			mLevelsOn = null;
		}
		if (mLevelsOff != null)
		{
			for (int i = 0; i < mLevelsOff.length; i++)
			{
				mLevelsOff[i].recycle();
			}
			mLevelsOff = null;
		}
	}
	
	public void loadPrefs(SharedPreferences prefs)
	{
		for (int i = 0; i < MODELS.length; i++)
		{
			for (int j = 0; j < LEVELS_ON.length; j++)
			{
				// Keys read like "ModelCompleted3_1" for picture 3, level 1. A key that is absent
				// reads as not completed.
				mModelCompleted[i][j] = prefs.getBoolean(COMPLETED_PREF_KEY + i + "_" + j, false);
			}
		}
	}
	
	/**
	 * Marks the level that is selected now, so the selection must not change between starting the
	 * game and finishing it. modelId must be 0 to 4, or the array access throws.
	 */
	public void levelCompleted(SharedPreferences prefs, int modelId)
	{
		// level <mSelectedLevel> was completed on model <modelId>
		mModelCompleted[modelId][mSelectedLevel] = true;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(COMPLETED_PREF_KEY + modelId + "_" + mSelectedLevel, true);
		// commit() writes synchronously, so the star is saved before the screen switch that
		// follows.
		edit.commit();
	}
}
