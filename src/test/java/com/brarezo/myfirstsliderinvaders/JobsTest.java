/*
 * Drives each job of the game end to end through Play, as the scripted run does. The fixture's
 * setup has already launched the game, cleared the sound log and waited for the menu's slide-in;
 * each test then taps, presses back, moves the clock or restarts. Results are read from views, the
 * screen switcher, the activity's preferences, the sound pool's play log, the music player, and
 * pixels of the drawn frame compared with decoded drawables within a tolerance. Preferences
 * outlive a restart inside one test, which is how saved stars and the rate dialog's answers are
 * checked.
 */
package com.brarezo.myfirstsliderinvaders;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job of the game, each driven as a person would, through the start's steps. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends GameFixture {

    @Test
    public void startLaysOutTheGameStoresTheInstallDateAndPlaysTheIntro() {
        // Only VISIBLE fails here, so INVISIBLE or GONE both pass; the loading view must be
        // exactly INVISIBLE.
        assertNotEquals(View.VISIBLE, play.activity.findViewById(R.id.more).getVisibility());
        assertEquals(View.INVISIBLE, play.activity.findViewById(R.id.loading).getVisibility());
        assertSame(menu(), play.switcher.getCurrentScreen());
        // The default of -1 makes any positive value proof that the start wrote the date.
        assertTrue(play.activity.getPreferences(0).getLong("InstallDate", -1) > 0);
        assertTrue(music().isPlaying());
        // On the 720x1280 surface the sampled point is at round(720*0.02)=14, round(1280*0.02)=26,
        // matched with the same fraction of the menu image.
        assertShows(R.drawable.menu, new Rect(0, 0, Play.WIDTH, Play.HEIGHT), 0.02f, 0.02f);
    }

    @Test
    public void menuShowsTheModelsTheirStarsAndTheLevels() {
        Rect[][] stars = field(menu(), "mStarsBounds");
        int[] models = {R.drawable.ipad_bouton_1, R.drawable.ipad_bouton_2, R.drawable.ipad_bouton_3,
                R.drawable.ipad_bouton_4, R.drawable.ipad_bouton_5};
        for (int i = 0; i < models.length; i++) {
            assertShows(models[i], menuBounds("mModelsBounds")[i], 0.125f, 0.5f);
            // No puzzle has been won in this test, so every star of every model is expected off.
            for (Rect star : stars[i]) {
                assertShows(R.drawable.ipad_etoile_off, star, 0.5f, 0.5f);
            }
        }
        // Level 0 is selected on a new start, so only the 2x3 box shows its on image.
        assertShows(R.drawable.ipad_case_2x3_on, menuBounds("mLevelsBounds")[0], 0.125f, 0.2f);
        assertShows(R.drawable.ipad_case_3x3_off, menuBounds("mLevelsBounds")[1], 0.125f, 0.2f);
        assertShows(R.drawable.ipad_case_4x4_off, menuBounds("mLevelsBounds")[2], 0.125f, 0.2f);
    }

    @Test
    public void aTapOnALevelBoxSelectsIt() throws Exception {
        tap(menuBounds("mLevelsBounds")[2]);
        // Drawing happens on the surface's frames, so one new frame is awaited before pixels are
        // read.
        play.surface().awaitFrame();
        assertEquals(2, menu().getLevel());
        assertShows(R.drawable.ipad_case_4x4_on, menuBounds("mLevelsBounds")[2], 0.125f, 0.2f);
        assertShows(R.drawable.ipad_case_2x3_off, menuBounds("mLevelsBounds")[0], 0.125f, 0.2f);
    }

    @Test
    public void aTapOnAModelStartsItsPuzzleAtTheSelectedLevel() throws Exception {
        tap(menuBounds("mLevelsBounds")[1]);
        tap(menuBounds("mModelsBounds")[1]);
        // The sounds are checked before settle because they play at the taps, and the log was
        // cleared at launch.
        assertTrue(sounds().wasResourcePlayed(R.raw.button));
        assertTrue(sounds().wasResourcePlayed(R.raw.commencer_puzzle));
        settle();
        assertSame(game(), play.switcher.getCurrentScreen());
        // Level 1 is the 3x3 box: nine cells less the hole leaves eight pieces.
        assertEquals(8, pieces().length);
        // Each piece shows its own part of model 2's picture, wherever the shuffle put it.
        for (Object piece : pieces()) {
            // The piece's home cell, as a fraction of the surface size, picks the point of the
            // whole picture the piece should show; that colour must appear at the centre of the
            // cell where the piece now sits.
            Rect home = cellOf(field(piece, "mImgIdx"));
            Rect at = cellOf(place(piece));
            assertClose(pixelOf(R.drawable.ipad_image_2, home.exactCenterX() / Play.WIDTH,
                    home.exactCenterY() / Play.HEIGHT), drawn(at.centerX(), at.centerY()));
        }
    }

    @Test
    public void aTapOnAPieceNextToTheHoleSlidesItIn() throws Exception {
        startPuzzle(0, 0);
        Object piece = aPiece(true);
        // The copies keep the before values whether the game changes these arrays or replaces
        // them.
        int[] from = place(piece).clone();
        int[] hole = hole().clone();
        tap(cellOf(from));
        play.surface().awaitFrame();
        Animation slide = field(piece, "mAnim");
        // One frame after the tap the slide still runs; 500 ms on the clock is enough for it to
        // end.
        assertFalse(slide.hasEnded());
        play.waitMs(500);
        assertTrue(slide.hasEnded());
        assertArrayEquals(hole, place(piece));
        assertArrayEquals(from, hole());
    }

    @Test
    public void theWinningSlidePlaysTheEndAndATapSavesTheStar() throws Exception {
        startPuzzle(0, 0);
        // solve ends 500 ms after the winning slide, so the end sequence has already begun.
        solve();
        assertTrue(field(game(), "mEndSeq"));
        assertTrue(sounds().wasResourcePlayed(R.raw.applaud));
        assertTrue(music().isPlaying());
        play.waitMs(2500);
        // After 2500 ms more the end sequence takes taps; the tap lands at the surface's centre.
        play.tap(360, 640);
        settle();
        assertSame(menu(), play.switcher.getCurrentScreen());
        // The key is model then level, here 0_0, so only model 0's first star turns on and its
        // level-1 star stays off.
        assertTrue(play.activity.getPreferences(0).getBoolean("ModelCompleted0_0", false));
        Rect[][] stars = field(menu(), "mStarsBounds");
        assertShows(R.drawable.ipad_etoile_on, stars[0][0], 0.5f, 0.5f);
        assertShows(R.drawable.ipad_etoile_off, stars[0][1], 0.5f, 0.5f);
    }

    @Test
    public void theQuitPopupsYesGoesBackToTheMenuWithNoStar() throws Exception {
        startPuzzle(3, 0);
        // A tap on the hole opens the quit popup; the 500 ms wait lets it fade in before Yes can
        // take a tap.
        tap(cellOf(hole()));
        play.waitMs(500);
        tap(field(game(), "mQuitYesBounds"));
        assertTrue(sounds().wasResourcePlayed(R.raw.quitter_puzzle));
        settle();
        assertSame(menu(), play.switcher.getCurrentScreen());
        assertFalse(play.activity.getPreferences(0).getAll().keySet().stream()
                .anyMatch(k -> k.startsWith("ModelCompleted")));
    }

    @Test
    public void onAScreenOfThePageSizeTheArtKeepsItsSizeAndStillDraws() throws Exception {
        // The surface is shown again at the page's own size, with the same created and changed
        // callbacks as at launch.
        play.surface().show(ScreenSwitcher.VWIDTH, ScreenSwitcher.VHEIGHT);
        play.waitMs(1000);
        assertShows(R.drawable.ipad_bouton_1, menuBounds("mModelsBounds")[0], 0.125f, 0.5f);
        startPuzzle(3, 0);
        tap(cellOf(hole()));
        play.waitMs(500);
        // The popup drawable is compared across the whole surface, at a fifth of its width and 35%
        // of its height.
        assertShows(R.drawable.ipad_quitter, new Rect(0, 0, ScreenSwitcher.VWIDTH, ScreenSwitcher.VHEIGHT), 0.2f, 0.35f);
    }

    @Test
    public void aNewStartShowsTheStarsSavedBefore() throws Exception {
        startPuzzle(4, 0);
        winAndGoBack();
        // restart destroys and relaunches the activity; the preferences, and with them model 4's
        // level-0 star, stay.
        play.restart();
        play.waitMs(1000);
        Rect[][] stars = field(menu(), "mStarsBounds");
        assertShows(R.drawable.ipad_etoile_on, stars[4][0], 0.5f, 0.5f);
        assertShows(R.drawable.ipad_etoile_off, stars[3][0], 0.5f, 0.5f);
    }

    @Test
    public void backOnTheMenuClosesTheGameAfterTheRateDialogOnceDue() throws Exception {
        // With the install date just written, a first close finishes at once and no dialog has
        // been created.
        play.back();
        assertTrue(play.activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        play.restart();
        // The install date moved four days back makes the rate dialog due, so back shows it
        // instead of finishing.
        play.days(4);
        play.back();
        assertFalse(play.activity.isFinishing());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(play.activity.getString(R.string.rateTitle), dialog.getTitle().toString());
        // The no answer is the neutral button, and it closes the game too.
        play.step("dialog no");
        assertTrue(play.activity.isFinishing());
        play.restart();
        // After no, a later close finishes and the latest dialog is not showing.
        play.back();
        assertTrue(play.activity.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void soundFollowsTheApp() throws Exception {
        play.controller.pause();
        assertFalse(music().isPlaying());
        play.controller.resume();
        assertTrue(music().isPlaying());

        KeyguardManager keyguard = (KeyguardManager) play.activity.getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard in restricted input, a resume keeps the sound muted.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        play.controller.pause().resume();
        assertFalse(music().isPlaying());
        assertTrue(SoundManager.isMuted());
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // The user-present broadcast is delivered only when the main looper is idled, and then the
        // music comes back.
        play.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(getMainLooper()).idle();
        assertTrue(music().isPlaying());
        assertFalse(SoundManager.isMuted());

        // Taken before destroy, which must stop it; the fixture's close then finds the activity
        // destroyed and does nothing.
        Thread renderThread = field(play.switcher, "mThread");
        play.destroy();
        assertFalse(renderThread.isAlive());
        assertNull(music());
    }
}
