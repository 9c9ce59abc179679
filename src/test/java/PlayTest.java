/*
 * Plays level 1 in one MIDlet run, with the tests in name order. Most tests first press 0, which
 * puts the eggs back at 2,0 and 3,0 with a full clock. Each move sends orange in the pressed
 * direction and blue in the opposite one, and each egg stops on its own at a border or a wall.
 * Special tiles, pause, time-out and the solve are checked through canvas fields, some of which
 * FrameTask sets on its 100 ms ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1: moves, special tiles, restart, pause, the clock and the solve. Level 1 starts with
 * orange at 2,0 and blue at 3,0; its file puts a crumbling tile at 2,1 and a bonus at 2,2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    private static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.toMenu();
        phone.startLevelOne();
    }

    private static void restart() {
        // press returns once the key has been handled, so the eggs can be checked straight after.
        phone.press(Phone.ZERO);
        assertEquals("2,0 3,0", phone.eggs());
    }

    @Test
    public void t1ArrowsMoveBothEggsInMirrorEachStoppedOnItsOwn() {
        restart();
        phone.walk("D");
        assertEquals("orange down, blue stopped by the border", "2,1 3,0", phone.eggs());
        // U starts from 2,1 and 3,0, so orange goes back to 2,0 and blue moves down to 3,1.
        phone.walk("U");
        assertEquals("orange up, blue down", "2,0 3,1", phone.eggs());
        restart();
        phone.walk("L");
        assertEquals("orange left, blue stopped by the wall at 4,0", "1,0 3,0", phone.eggs());
        restart();
        phone.walk("R");
        assertEquals("orange right, blue left", "3,0 2,0", phone.eggs());
    }

    @Test
    public void t2BonusGivesTenSecondsAndCrumblingTileTurnsWall() {
        restart();
        // The tile ids are read from the fresh board, so the restart at the end can be compared
        // with them without knowing their numbers.
        int bonusId = phone.cell(2, 2), crumblingId = phone.cell(2, 1);
        phone.walk("D");
        assertEquals("the crumbling tile holds while the egg is on it", crumblingId, phone.cell(2, 1));
        int before = phone.canvas.timeLeft;
        phone.walk("D");
        // The bonus adds 10 s, but the clock may tick once during the move, so the check allows a
        // gain of 9.
        assertTrue("+10 s", phone.canvas.timeLeft >= before + 9);
        assertTrue("+10 shows", phone.canvas.orangeBonusShown);
        assertEquals("the bonus becomes floor", 1, phone.cell(2, 2));
        // Orange left 2,1 for 2,2, so 2,1 is now wall 14; in the next U, orange stays at 2,2 while
        // blue goes from 3,0 down to 3,1.
        assertEquals("the crumbling tile left behind is a wall", 14, phone.cell(2, 1));
        phone.walk("U");
        assertEquals("the wall stops orange, blue goes down", "2,2 3,1", phone.eggs());
        restart();
        assertEquals(bonusId, phone.cell(2, 2));
        assertEquals(crumblingId, phone.cell(2, 1));
    }

    @Test
    public void t3ZeroRestartsTheLevelWithSixtySeconds() {
        restart();
        phone.walk("R");
        // The clock must first drop below 60, so that 60 after pressing 0 shows a reset and not a
        // clock that never ran.
        Phone.waitFor("the clock", 3000, () -> phone.canvas.timeLeft < 60);
        phone.press(Phone.ZERO);
        assertEquals("2,0 3,0", phone.eggs());
        assertEquals(60, phone.canvas.timeLeft);
    }

    @Test
    public void t4StarPausesAndResumesTheClock() {
        restart();
        Phone.waitFor("the clock", 3000, () -> phone.canvas.timeLeft < 60);
        phone.press(Phone.STAR);
        assertTrue(phone.flag("paused"));
        int paused = phone.canvas.timeLeft;
        // 1.5 s spans at least one of FrameTask's whole-second steps, so an unchanged timeLeft
        // shows the clock stopped.
        Phone.pause(1500);
        assertEquals("the clock stops", paused, phone.canvas.timeLeft);
        phone.press(Phone.DOWN);
        assertFalse("no moves while paused", phone.canvas.moveDownPending);
        phone.press(Phone.STAR);
        assertFalse(phone.flag("paused"));
        Phone.waitFor("the clock again", 2000, () -> phone.canvas.timeLeft < paused);
    }

    @Test
    public void t5ClockAtZeroShowsTryAgainThenRestartsTheLevel() {
        restart();
        phone.walk("D");
        // 62 s is the full 60 s clock plus a margin.
        Phone.waitFor("time to run out", 62000, () -> phone.flag("outOfTime"));
        long out = System.currentTimeMillis();
        assertEquals(0, phone.canvas.timeLeft);
        Phone.waitFor("the restart", 6000, () -> !phone.flag("outOfTime"));
        // While the time-out shows, FrameTask raises restartRequested once a second up to 3; the
        // first second can be partial, so the check uses 2000 ms.
        assertTrue("try again stays a moment", System.currentTimeMillis() - out >= 2000);
        assertEquals("2,0 3,0", phone.eggs());
        assertEquals(60, phone.canvas.timeLeft);
        Phone.waitFor("the clock", 3000, () -> phone.canvas.timeLeft < 60);
    }

    @Test
    public void t6SolvedLevelAnimatesShowsLevelCompleteThenTheNextLevel() {
        restart();
        phone.walk("LLDRRUR");
        // The solve animation begins within a second of the last move; level complete then shows
        // for about 3 s, checked against 2700 ms to allow for polling.
        Phone.waitFor("the solve animation", 1000, () -> phone.flag("solving"));
        Phone.waitFor("level complete", 4000, () -> phone.flag("levelComplete"));
        long complete = System.currentTimeMillis();
        Phone.waitFor("level 2", 5000, () -> phone.integer("currentLevel") == 2);
        assertTrue("level complete shows 3 s", System.currentTimeMillis() - complete >= 2700);
        assertEquals(12, phone.canvas.screenState);
    }

    @Test
    public void t7LevelStartedAfterLeavingTryAgainPlaysWithoutTheTimeOut() {
        // t6 left the game running on level 2, so its clock runs out here; # leaves the try-again
        // screen for the menu.
        Phone.waitFor("time to run out", 62000, () -> phone.flag("outOfTime"));
        phone.press(Phone.POUND);
        assertEquals(7, phone.canvas.screenState);
        Phone.pause(1200);
        phone.startLevelOne();
        assertFalse("no try again", phone.flag("outOfTime"));
        phone.walk("R");
        // 3.5 s after the move is longer than the 3-second try-again countdown, so a restart left
        // over from the old time-out would already have moved the eggs back.
        Phone.pause(3500);
        assertEquals("no restart from the old time-out", "3,0 2,0", phone.eggs());
        assertTrue(phone.canvas.timeLeft < 60);
    }
}
