/*
 * Builds TextMenu objects inside the running MIDlet through Emu.make and drives them directly with
 * handleKey and update, reading getSelected, topRow and scrollPx. The last test instead uses the
 * canvas's own main menu, so that SELECT reaches the game's listener and toggles soundOn.
 * Emu.launch comes first, because game classes load only through the MIDlet's class loader.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** TextMenu as the game's menus use it: moving, wrapping, scrolling and telling the listener. */
public class TextMenuTest {

    /**
     * The item array, visible rows and columns go to the five-argument constructor; a sixth
     * argument, such as the width 240 in the text test, selects the six-argument one.
     */
    private static Object menu(Object items, int visibleRows, int columns, Object... more) {
        Emu.launch();
        return more.length == 0 ? Emu.make("TextMenu", items, 4, 4, visibleRows, columns)
                : Emu.make("TextMenu", items, 5, 5, visibleRows, columns, more[0]);
    }

    private static void press(Object menu, int... keys) {
        for (int key : keys) {
            Emu.call(menu, "handleKey", key);
        }
    }

    private static int selected(Object menu) {
        return (Integer) Emu.call(menu, "getSelected");
    }

    /**
     * In one row of three, UP, DOWN and '8' leave the selection at 0, LEFT wraps 0 to 2, RIGHT
     * wraps back, and '6' moves right like RIGHT.
     */
    @Test
    public void oneRowMovesSidewaysAndWrapsAtBothEnds() {
        Object menu = menu(new Image[3], 1, 3);
        press(menu, Emu.UP, Emu.DOWN, '8');
        assertEquals(0, selected(menu));
        press(menu, Emu.LEFT);
        assertEquals(2, selected(menu));
        press(menu, Emu.RIGHT);
        assertEquals(0, selected(menu));
        press(menu, '6', '6');
        assertEquals(2, selected(menu));
    }

    @Test
    public void oneColumnScrollsItsWindowAndWrapsAtBothEnds() {
        Object menu = menu(new Image[6], 3, 1);
        // With 3 visible rows out of 6, topRow stays 0 until selection 3, then follows as
        // selection minus 2, and stops at 3 = 6 − 3.
        int[] tops = {0, 1, 2, 3, 3};
        for (int i = 0; i < tops.length; i++) {
            press(menu, Emu.DOWN);
            assertEquals(i + 1, selected(menu));
            assertEquals(tops[i], Emu.num(menu, "topRow"));
        }
        press(menu, Emu.DOWN);
        assertEquals(0, selected(menu));
        assertEquals(0, Emu.num(menu, "topRow"));
        press(menu, Emu.UP);
        assertEquals(5, selected(menu));
        assertEquals(3, Emu.num(menu, "topRow"));
    }

    /**
     * Five items in three columns make two rows, so UP from 0 lands on 3, the first cell of the
     * last row; two items fit in four rows, so topRow stays 0.
     */
    @Test
    public void upFromTheTopRowGoesToTheLastRow() {
        Object grid = menu(new Image[5], 2, 3);
        press(grid, Emu.UP);
        assertEquals(3, selected(grid));
        Object shortList = menu(new Image[2], 4, 1);
        press(shortList, Emu.UP);
        assertEquals(1, selected(shortList));
        assertEquals(0, Emu.num(shortList, "topRow"));
    }

    /**
     * Without clipped, update does not scroll. With it set, 19 updates move one row and the
     * further updates stop at topRow 2 = 12 − 10 with scrollPx back at 0.
     */
    @Test
    public void clippedTextScrollsByItselfToTheLastWindow() {
        Object text = menu(new String[12], 10, 1, 240);
        Emu.call(text, "update");
        assertEquals(0, Emu.num(text, "scrollPx"));
        Emu.set(text, "clipped", true);
        for (int i = 0; i < 19; i++) {
            Emu.call(text, "update");
        }
        assertEquals(1, Emu.num(text, "topRow"));
        for (int i = 0; i < 100; i++) {
            Emu.call(text, "update");
        }
        assertEquals(2, Emu.num(text, "topRow"));
        assertEquals(0, Emu.num(text, "scrollPx"));
    }

    /**
     * DOWN reaches the sound entry. The right soft key and RIGHT do not toggle it, while '5' and
     * the left soft key each do. Once enabled is false, SELECT and DOWN are ignored, leaving
     * soundOn and the selection at 1.
     */
    @Test
    public void listenerHearsSelectKeysOnlyWhileTheMenuIsEnabled() {
        Emu.load(4);
        Emu.set(Emu.canvas(), "state", 11);
        Object menu = Emu.get(Emu.canvas(), "mainMenu");
        press(menu, Emu.DOWN);
        boolean sound = (Boolean) Emu.get(Emu.canvas(), "soundOn");
        press(menu, Emu.SOFT_RIGHT, Emu.RIGHT);
        assertEquals(sound, Emu.get(Emu.canvas(), "soundOn"));
        press(menu, '5');
        assertEquals(!sound, Emu.get(Emu.canvas(), "soundOn"));
        press(menu, Emu.SOFT_LEFT);
        assertEquals(sound, Emu.get(Emu.canvas(), "soundOn"));
        Emu.set(menu, "enabled", false);
        press(menu, Emu.SELECT, Emu.DOWN);
        assertEquals(sound, Emu.get(Emu.canvas(), "soundOn"));
        assertEquals(1, selected(menu));
    }
}
