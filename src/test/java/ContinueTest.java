/*
 * Plays level 1 into level 2, leaves the game with # and checks both record stores, then goes up
 * the menu to CONTINUE and resumes. Solving a level records the highest level reached, but only
 * leaving with # writes the continue point. Once a continue point exists, the menu gains entry 1
 * and UP wraps from 1 to 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving a level with # saves it, and CONTINUE puts the game back as it was. */
public class ContinueTest {

    @Test
    public void poundSavesProgressAndContinueResumesTheGameAsItWas() throws Exception {
        Phone phone = Phone.toMenu();
        phone.startLevelOne();
        phone.walk("LLDRRUR");
        Phone.waitFor("level 2", 8000, () -> phone.integer("currentLevel") == 2);
        Phone.pause(300);
        // Reaching level 2 by solving level 1 leaves the continue store empty.
        assertEquals("", Phone.records("puzzlegame"));
        phone.walk("L");
        String eggs = phone.eggs();
        phone.press(Phone.POUND);
        // Read straight after #, so the resumed game can be compared with the clock as it stood
        // when the game was left.
        int time = phone.canvas.timeLeft;
        assertEquals(7, phone.canvas.screenState);
        assertEquals("the continue point", "2;", Phone.records("puzzlegame"));
        assertEquals("the highest level reached", "2;", Phone.records("puzzlegame1"));

        phone.press(Phone.UP);
        assertEquals("CONTINUE shows", 1, phone.integer("menuSelection"));
        phone.press(Phone.UP);
        assertEquals(6, phone.integer("menuSelection"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.integer("menuSelection"));
        // Over a second passes on the menu, so an unchanged timeLeft after resuming shows that the
        // clock was stopped there.
        Phone.pause(1200);
        phone.press(Phone.FIRE);
        Phone.waitFor("the game", 2000, () -> phone.canvas.screenState == 12);
        assertEquals(2, phone.integer("currentLevel"));
        assertEquals(eggs, phone.eggs());
        assertEquals("the clock stood still in the menu", time, phone.canvas.timeLeft);
        assertTrue(phone.playing("gameMusic"));
        phone.walk("R");
        // After one move, the clock has to fall below its saved value within two seconds.
        Phone.waitFor("the clock", 2000, () -> phone.canvas.timeLeft < time);
    }
}
