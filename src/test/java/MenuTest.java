/*
 * Runs one MIDlet from its logo to EXIT, with the tests in name order so that each starts on the
 * screen and highlight the previous one left. Menu entries are numbered 1 to 6. FIRE on entries 2
 * to 5 opens the screen with the same number, and FIRE on 6 closes the MIDlet. Entry 1, CONTINUE,
 * appears only once a continue point has been stored. The sound tests move the volume between 0
 * and 5, read it back from the green pixels of the painted bar, and check which of menuMusic and
 * gameMusic is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, the menu and its screens, the tunes, and exit: one game, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static Phone phone;

    @BeforeClass
    public static void start() {
        // Started with start rather than toMenu, so that t1 still sees the logo and splash
        // screens.
        phone = Phone.start("memory", false);
    }

    @Test
    public void t1StartShowsLogoThenSplashThenMenuWithItsTune() {
        long start = System.currentTimeMillis();
        assertEquals(8, phone.canvas.screenState);
        Phone.waitFor("the splash", 3000, () -> phone.canvas.screenState == 9);
        long splash = System.currentTimeMillis();
        // Timing begins only after start returns, when the logo is already showing, so the bound
        // is set below 2 s.
        assertTrue("logo for about 2 s", splash - start >= 1700);
        Phone.waitFor("the menu", 2000, () -> phone.canvas.screenState == 7);
        assertTrue("splash for about 1 s", System.currentTimeMillis() - splash >= 800);
        Phone.waitFor("the menu tune", 3000, () -> phone.playing("menuMusic"));
    }

    @Test
    public void t2UpAndDownMoveTheHighlightAndWrapWithoutContinue() {
        // With no continue point the highlight starts on 2, DOWN cycles 3 to 6 and back to 2, and
        // UP from 2 wraps to 6 without passing 1.
        assertEquals(2, phone.integer("menuSelection"));
        int[] down = {3, 4, 5, 6, 2};
        for (int expected : down) {
            phone.press(Phone.DOWN);
            assertEquals(expected, phone.integer("menuSelection"));
        }
        phone.press(Phone.UP);
        assertEquals(6, phone.integer("menuSelection"));
        phone.press(Phone.DOWN);
        assertEquals(2, phone.integer("menuSelection"));
    }

    @Test
    public void t3HelpAndAboutOpenAndReturnWithPoundOrFive() {
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(3, phone.canvas.screenState);
        phone.press(Phone.POUND);
        assertEquals(7, phone.canvas.screenState);
        // The highlight stays where it was when a screen returns to the menu, so two DOWNs from 3
        // reach 5, and one UP from 5 reaches 4.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(5, phone.canvas.screenState);
        phone.press(Phone.FIRE);
        assertEquals(7, phone.canvas.screenState);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(4, phone.canvas.screenState);
    }

    @Test
    public void t4SoundScreenSetsTheVolumeAndItsBar() {
        // Six LEFT presses reach 0 from any volume between 0 and 5, so the result does not depend
        // on the starting volume.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.LEFT);
        }
        assertEquals(0, phone.integer("soundVolume"));
        assertFalse("0 turns sound off", phone.flag("soundEnabled"));
        assertEquals(0, barWidth());
        phone.press(Phone.RIGHT);
        assertTrue("a step up turns it on", phone.flag("soundEnabled"));
        // After the first step to 1, six more RIGHT presses stop at 5, since the volume goes no
        // higher; the bar is 10 pixels per step, so 5 gives 50 and 3 gives 30.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(5, phone.integer("soundVolume"));
        assertEquals(50, barWidth());
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(3, phone.integer("soundVolume"));
        assertEquals(30, barWidth());
        // Three LEFT presses from 3 bring the volume to 0 and turn sound off before # returns to
        // the menu.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.LEFT);
        }
        phone.press(Phone.POUND);
        assertEquals(7, phone.canvas.screenState);
        Phone.pause(300);
        assertEquals("no menu tune with sound off", null, phone.get("menuMusic"));
    }

    /** The "on" part of the volume bar, painted as the sound screen paints it, in pixels. */
    private static int barWidth() {
        // Paints into an image the size of the emulated 240x320 screen, then counts the pixels on
        // row 160 whose RGB, with alpha masked off, is exactly 0x00c000.
        Image screen = Image.createImage(240, 320);
        phone.canvas.paint(screen.getGraphics());
        int[] row = new int[240];
        screen.getRGB(row, 0, 240, 0, 160, 240, 1);
        int width = 0;
        for (int pixel : row) {
            width += (pixel & 0xffffff) == 0x00c000 ? 1 : 0;
        }
        return width;
    }

    @Test
    public void t5LevelSelectWithNothingReachedOpensLevelOneSilentWithSoundOff() {
        // Two UPs from 4 reach 2, NEW GAME.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.canvas.screenState);
        assertEquals("one open slot", 1, phone.integer("currentLevel"));
        // With nothing reached, only slot 1 is open, so RIGHT and DOWN leave the selection on 1.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.integer("selectedLevel"));
        phone.press(Phone.FIRE);
        assertEquals(12, phone.canvas.screenState);
        // Sound is still off from t4, so no game tune is created.
        assertEquals(null, phone.get("gameMusic"));
        phone.press(Phone.POUND);
        assertEquals(7, phone.canvas.screenState);
    }

    @Test
    public void t6SoundOnAgainPlaysTheMenuTuneThenTheGameTuneUntilLeaving() {
        // Two DOWNs from 2 reach 4, the sound screen, where one RIGHT sets volume 1 and turns
        // sound back on.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(4, phone.canvas.screenState);
        phone.press(Phone.RIGHT);
        phone.press(Phone.POUND);
        Phone.waitFor("the menu tune", 3000, () -> phone.playing("menuMusic"));
        // The first FIRE opens the level select from 2 and the second starts level 1, which stops
        // the menu tune and starts the game tune.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(12, phone.canvas.screenState);
        assertEquals(null, phone.get("menuMusic"));
        assertTrue(phone.playing("gameMusic"));
        phone.press(Phone.POUND);
        assertEquals(7, phone.canvas.screenState);
        assertEquals("the game tune stops when leaving", null, phone.get("gameMusic"));
        Phone.waitFor("the menu tune", 3000, () -> phone.playing("menuMusic"));
    }

    @Test
    public void t7ExitClosesTheMidlet() {
        // Leaving a game with # has stored a continue point by now, so UP from 2 stops at 1 before
        // wrapping to 6, EXIT.
        phone.press(Phone.UP);
        assertEquals("CONTINUE shows now", 1, phone.integer("menuSelection"));
        phone.press(Phone.UP);
        assertEquals(6, phone.integer("menuSelection"));
        phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to close", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
