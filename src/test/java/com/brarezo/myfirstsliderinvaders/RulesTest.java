/*
 * Checks the narrower rules the jobs rest on, through the same fixture and steps: how the page
 * fits the surface, when keys and taps are ignored, how the quit popup and back behave, how a win
 * is stored per level, and how the rate dialog's yes and later answers are kept.
 */
package com.brarezo.myfirstsliderinvaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends GameFixture {

    // The page

    @Test
    public void thePageIsScaledIntoTheSurfaceAndCentred() {
        // deltaX 0 means the scaled page fills the width, so it is 720/0.9375 = 768 wide; 1280
        // less 160 above and below leaves 960, which is 1024 on the page.
        assertEquals(0.9375f, play.switcher.getScale(), 0f);
        assertEquals(0, play.switcher.getDeltaX());
        assertEquals(160, play.switcher.getDeltaY());
    }

    @Test
    public void keysAreIgnoredWhileASwitchRuns() throws Exception {
        tap(menuBounds("mModelsBounds")[0]);
        // Back comes without settle, while the switch to the game still runs: it neither closes
        // the activity nor stops the switch.
        play.back();
        assertFalse(play.activity.isFinishing());
        settle();
        assertSame(game(), play.switcher.getCurrentScreen());
    }

    // The puzzle

    @Test
    public void aPieceNotNextToTheHoleStays() throws Exception {
        startPuzzle(0, 0);
        // Only a tap on the hole opens the quit popup; a piece not next to it neither moves nor
        // opens it.
        Object piece = aPiece(false);
        int[] from = place(piece).clone();
        tap(cellOf(from));
        play.waitMs(500);
        assertArrayEquals(from, place(piece));
        assertFalse(field(game(), "mQuitPop"));
    }

    @Test
    public void theQuitPopupIgnoresTapsUntilFadedInThenATapElsewhereFadesItOut() throws Exception {
        startPuzzle(0, 0);
        tap(cellOf(hole()));
        // Yes is tapped right after the tap that opens the popup, before its fade-in, so no switch
        // starts.
        tap(field(game(), "mQuitYesBounds"));
        play.waitMs(100);
        assertSame(game(), play.switcher.getCurrentScreen());
        assertFalse(play.switcher.isAnimating());
        play.waitMs(400);
        // At 500 ms the popup has faded in; a tap near the top-right corner closes it and the game
        // stays.
        play.tap(Play.WIDTH - 10, 10);
        play.waitMs(500);
        assertFalse(field(game(), "mQuitPop"));
        assertSame(game(), play.switcher.getCurrentScreen());
    }

    @Test
    public void backClosesAnOpenPopupElseGoesBackToTheMenu() throws Exception {
        startPuzzle(0, 0);
        tap(cellOf(hole()));
        play.waitMs(500);
        // The first back only closes the popup; the second leaves the puzzle.
        play.back();
        play.waitMs(500);
        assertFalse(field(game(), "mQuitPop"));
        assertSame(game(), play.switcher.getCurrentScreen());
        play.back();
        settle();
        assertSame(menu(), play.switcher.getCurrentScreen());
    }

    @Test
    public void tapsDuringTheEndSequenceAreIgnoredUntilItHasPlayed() throws Exception {
        startPuzzle(0, 0);
        solve();
        // At 2300 ms after solve returns a tap starts no switch; at 2500 ms, the wait the jobs
        // use, one does.
        play.waitMs(2300);
        play.tap(360, 640);
        assertFalse(play.switcher.isAnimating());
        play.waitMs(200);
        play.tap(360, 640);
        assertTrue(play.switcher.isAnimating());
    }

    @Test
    public void theStarIsRecordedAtTheLevelSelectedWhenThePuzzleStarted() throws Exception {
        startPuzzle(2, 1);
        winAndGoBack();
        SharedPreferences prefs = play.activity.getPreferences(0);
        assertTrue(prefs.getBoolean("ModelCompleted2_1", false));
        assertFalse(prefs.getBoolean("ModelCompleted2_0", false));
        Rect[][] stars = field(menu(), "mStarsBounds");
        assertShows(R.drawable.ipad_etoile_on, stars[2][1], 0.5f, 0.5f);
    }

    // The rate dialog

    @Test
    public void rateYesIsRememberedAndSaysWhenThereIsNoStoreApp() throws Exception {
        play.days(4);
        play.back();
        // Yes is the positive button; with no store app the game shows its not-found toast, still
        // closes, and stores ShowRatePopup false against a read default of true.
        play.step("dialog yes");
        assertEquals(play.activity.getString(R.string.marketNotFound), ShadowToast.getTextOfLatestToast());
        assertTrue(play.activity.isFinishing());
        assertFalse(play.activity.getPreferences(0).getBoolean("ShowRatePopup", true));
    }

    @Test
    public void rateLaterAsksAgainOnTheNextClose() throws Exception {
        // later is the negative button; the install date stays moved back across restart, so the
        // next close asks again.
        play.days(4);
        play.back();
        play.step("dialog later");
        assertTrue(play.activity.isFinishing());
        play.restart();
        play.back();
        assertFalse(play.activity.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
