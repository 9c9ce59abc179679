/*
 * Hides the canvas behind an Alert, as a phone call would, and checks what the game does while it
 * is hidden and after it shows again. call() waits for the exit prompt, then puts the canvas back
 * and waits until it is current. t1 checks the saved continue point, the released tune and the
 * stopped clock, then closes the prompt and unpauses the game with *. t2 hides the game again and
 * exits with #.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The phone hides the game during play, as an incoming call does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptionTest {

    private static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.toMenu();
        phone.startLevelOne();
        // After this D the eggs stand at 2,1 and 3,0, so the U at the end of t1 brings them to 2,0
        // and 3,1.
        phone.walk("D");
    }

    private static void call() {
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Alert("Incoming call"));
        Phone.waitFor("the exit prompt", 2000, () -> phone.flag("exitPromptShown"));
        display.setCurrent(phone.canvas);
        // No key is pressed until the display has the canvas current again.
        Phone.waitFor("the game back", 2000, () -> display.getCurrent() == phone.canvas);
    }

    @Test
    public void t1HiddenGameIsSavedAndStarClosesThePromptThenResumes() throws Exception {
        call();
        assertEquals("the continue point", "1;", Phone.records("puzzlegame"));
        assertEquals("level 1 is never recorded as reached", "", Phone.records("puzzlegame1"));
        assertEquals("the game tune is released", null, phone.get("gameMusic"));
        int time = phone.canvas.timeLeft;
        // Over a second passes here, so an unchanged timeLeft shows that the clock stopped.
        Phone.pause(1200);
        assertEquals("the clock stops", time, phone.canvas.timeLeft);

        // The first * only closes the prompt and leaves the game paused; the second unpauses it,
        // which restarts the tune and the clock.
        phone.press(Phone.STAR);
        assertFalse(phone.flag("exitPromptShown"));
        assertTrue("the game stays paused", phone.flag("paused"));
        phone.press(Phone.STAR);
        assertFalse(phone.flag("paused"));
        assertTrue(phone.playing("gameMusic"));
        Phone.waitFor("the clock", 2000, () -> phone.canvas.timeLeft < time);
        phone.walk("U");
        assertEquals("2,0 3,1", phone.eggs());
    }

    @Test
    public void t2PoundOnTheExitPromptExits() {
        call();
        // # on the prompt closes the MIDlet, so the current MIDlet stops being this one.
        phone.press(Phone.POUND);
        Phone.waitFor("the MIDlet to close", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
