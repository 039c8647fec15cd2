package com.brarezo.myfirstsliderinvaders;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The shared setup of the tests: the game started by the start's own steps, on the menu once its
 * slide-in has ended, and what the tests read of it.
 */
public abstract class GameFixture {

    protected final Play play = new Play();

    @Before
    public void launch() throws Exception {
        play.start();
        // Sounds played while the game starts are cleared, so each test sees only the sounds its
        // own taps cause.
        sounds().clearPlayed();
        // One second lets the menu's slide-in end before any test taps it.
        play.waitMs(1000);
    }

    @After
    public void close() {
        play.destroy();
    }

    protected MenuScreen menu() {
        // The menu is screen 0 and the puzzle is screen 1. If that order changes, these casts
        // throw ClassCastException.
        return (MenuScreen) play.switcher.mScreens[0];
    }

    protected SliderScreen game() {
        return (SliderScreen) play.switcher.mScreens[1];
    }

    protected static ShadowSoundPool sounds() {
        return shadowOf((SoundPool) field(SoundManager.class, "m_pool"));
    }

    protected static MediaPlayer music() {
        return field(SoundManager.class, "mCurMusic");
    }

    /** A screen switch runs to its end and the new screen draws itself. */
    protected void settle() throws InterruptedException {
        play.waitMs(1000);
        play.surface().awaitFrame();
    }

    protected void tap(Rect r) {
        play.tap(r.centerX(), r.centerY());
    }

    protected Rect[] menuBounds(String name) {
        return field(menu(), name);
    }

    /** Starts the puzzle of that model at that level, from the menu. */
    protected void startPuzzle(int model, int level) throws InterruptedException {
        tap(menuBounds("mLevelsBounds")[level]);
        tap(menuBounds("mModelsBounds")[model]);
        settle();
    }

    /** The frame shows that drawable within those bounds, compared at one point (fractions of the size). */
    protected void assertShows(int drawable, Rect at, float fx, float fy) {
        assertClose(pixelOf(drawable, fx, fy),
                drawn(at.left + Math.round(at.width() * fx), at.top + Math.round(at.height() * fy)));
    }

    protected int pixelOf(int drawable, float fx, float fy) {
        Bitmap img = BitmapFactory.decodeResource(play.activity.getResources(), drawable);
        return img.getPixel(Math.round(img.getWidth() * fx), Math.round(img.getHeight() * fy));
    }

    protected int drawn(int x, int y) {
        return play.surface().copyFrame().getPixel(x, y);
    }

    protected static void assertClose(int expected, int actual) {
        // Alpha is ignored, and each colour channel may differ by at most 23. For example, red 200
        // expected passes at 177 drawn but fails at 176.
        assertTrue(String.format("expected #%06x, drawn #%06x", expected & 0xffffff, actual & 0xffffff),
                Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    // The puzzle as the game holds it: cells by {column, line}, pieces with their image and place.

    protected Rect[][] cells() {
        // The bounds are indexed by level first, then by column and line.
        return ((Rect[][][]) field(game(), "mPiecesBounds"))[(Integer) field(game(), "mLevel")];
    }

    protected Object[] pieces() {
        return field(game(), "mPieces");
    }

    protected static int[] place(Object piece) {
        return field(piece, "mPosIdx");
    }

    protected int[] hole() {
        return field(game(), "mEmptyPos");
    }

    protected Rect cellOf(int[] place) {
        return cells()[place[0]][place[1]];
    }

    protected boolean nextToHole(Object piece) {
        int[] p = place(piece);
        // A distance of exactly 1 means one cell up, down, left or right. A diagonal neighbour
        // gives 2.
        return Math.abs(p[0] - hole()[0]) + Math.abs(p[1] - hole()[1]) == 1;
    }

    /** A piece that is, or is not, next to the hole. */
    protected Object aPiece(boolean nextToHole) {
        for (Object p : pieces()) {
            if (nextToHole(p) == nextToHole) {
                return p;
            }
        }
        throw new AssertionError("no such piece");
    }

    /** Solves the puzzle by taps, each slide played to its end: the last one wins. */
    protected void solve() throws InterruptedException {
        List<Integer> taps = solution();
        // An empty solution means the board is already solved. Every cell next to the hole holds a
        // piece, so this loop always finds one, and tapping it twice leaves the board solved
        // again.
        for (int i = 0; taps.isEmpty(); i++) {
            // The shuffle left it solved: a piece goes out of its place and back.
            if (nextToHole(pieces()[i])) {
                taps = List.of(i, i);
            }
        }
        for (int piece : taps) {
            tap(cellOf(place(pieces()[piece])));
            // The slide is given 500 ms to finish before the next tap.
            play.waitMs(500);
        }
    }

    /** Wins the puzzle, lets the end sequence play, and a tap goes back to the menu. */
    protected void winAndGoBack() throws InterruptedException {
        solve();
        play.waitMs(2500);
        // This is the centre of the 720x1280 surface.
        play.tap(360, 640);
        settle();
    }

    /** The pieces to tap in turn, found by a search over the positions of the board. */
    private List<Integer> solution() {
        Object[] pieces = pieces();
        int lines = cells()[0].length;
        // Cell {column, line} is stored at index column * lines + line. With 3 lines, {2, 1} is at
        // index 7.
        byte[] start = new byte[cells().length * lines];
        byte[] goal = new byte[start.length];
        start[hole()[0] * lines + hole()[1]] = -1;
        // When solved, the hole sits in the last cell, the last column and last line.
        goal[goal.length - 1] = -1;
        for (byte i = 0; i < pieces.length; i++) {
            start[place(pieces[i])[0] * lines + place(pieces[i])[1]] = i;
            int[] home = field(pieces[i], "mImgIdx");
            goal[home[0] * lines + home[1]] = i;
        }
        // ISO-8859-1 maps each byte to exactly one char. Each board therefore gets its own key,
        // and the hole's -1 becomes char 0xff.
        String goalKey = new String(goal, StandardCharsets.ISO_8859_1);
        Map<String, String> from = new HashMap<>();
        Map<String, Integer> moved = new HashMap<>();
        ArrayDeque<byte[]> queue = new ArrayDeque<>();
        queue.add(start);
        from.put(new String(start, StandardCharsets.ISO_8859_1), null);
        // This is a breadth-first search, so the taps found are a shortest sequence. If the goal
        // can't be reached, the queue empties and remove() throws NoSuchElementException.
        while (!from.containsKey(goalKey)) {
            byte[] board = queue.remove();
            String key = new String(board, StandardCharsets.ISO_8859_1);
            int h = key.indexOf((char) 0xff);
            for (int n : new int[] {h - lines, h + lines, h - 1, h + 1}) {
                // A neighbour must share the hole's column or line. With 3 lines, h = 3 is {1, 0},
                // and h - 1 = 2 is {0, 2}, which is skipped.
                if (n < 0 || n >= board.length || (n / lines != h / lines && n % lines != h % lines)) {
                    continue;
                }
                byte[] next = board.clone();
                next[h] = board[n];
                next[n] = -1;
                String nextKey = new String(next, StandardCharsets.ISO_8859_1);
                if (!from.containsKey(nextKey)) {
                    from.put(nextKey, key);
                    // The piece that moves into the hole is the piece that was tapped.
                    moved.put(nextKey, (int) board[n]);
                    queue.add(next);
                }
            }
        }
        List<Integer> taps = new ArrayList<>();
        // The start board maps to null, which ends the walk back from the goal. The taps come out
        // last first, so they are reversed.
        for (String k = goalKey; from.get(k) != null; k = from.get(k)) {
            taps.add(moved.get(k));
        }
        Collections.reverse(taps);
        return taps;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        // A Class as owner reads a static field, with null as the instance.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
