/*
 * Plays the whole game in one MIDlet run, with the tests in name order so that each starts where
 * the previous one left the phone. t1 walks every stored solution and checks the cells and key it
 * changes. t2 opens the level select with all 30 slots and moves the hand across its rows. t3
 * replays level 30 from there and leaves the congratulations with #. The records checks rely on
 * Phone.records adding a ';' after each record, so "30;" means exactly one record holding 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The whole game, level 1 to 30, then the level select with every slot open. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FullGameTest {

    /** Each level's moves from its start to both goals. */
    static final String[] SOLUTIONS = {
        "LLDRRUR", "LUUURURR", "UUURRUR", "DRRULR", "DDRR", "DLRUURRR", "RDDDU", "RDRURRD", "DDR", "RULRRRDDDDU",
        "LDLUULRR", "RRURRDDUUR", "UURRRRDDDDL", "RURRRR", "DRRURRDLLR", "RURDDDLLURU", "URULDDRRRDD", "RURURRDRDDD",
        "DDLLLUUUL", "UUDDRRUDRRU", "DDLLLDLDU", "UUUURRRDRD", "DRRDDLLLU", "ULUUUUUDD", "LLLLU", "URRDDD", "ULUURRR",
        "URRRLD", "LUUULLRDDD", "UULLDLDDDL"};

    /**
     * Cells that a solution changes, as level, column, row and the tile after: a bonus taken
     * (floor), a crumbling tile left (wall 14), and the cell that each key opens (floor).
     */
    static final int[][] CHANGED = {{2, 4, 3, 1}, {3, 4, 3, 14}, {5, 4, 3, 1}, {17, 2, 4, 1}, {18, 5, 1, 1}, {27, 3, 4, 1}};

    private static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.toMenu();
        phone.startLevelOne();
    }

    @Test
    public void t1EveryLevelPlaysThroughToTheCongratulations() throws Exception {
        for (int level = 1; level <= 30; level++) {
            assertEquals(level, phone.integer("currentLevel"));
            Sprite key = (Sprite) phone.get("keySprite");
            boolean keyLevel = key.isVisible();
            // The loop keeps the last matching entry, and no level appears twice in CHANGED, so
            // changed ends as that level's entry or null; for level 3 it is {3, 4, 3, 14}.
            int[] changed = null;
            for (int[] cell : CHANGED) {
                changed = cell[0] == level ? cell : changed;
            }
            // This check comes before the walk, so the cell has to actually change during the
            // solution; on level 3, cell 4,3 must not already be wall 14.
            if (changed != null) {
                assertTrue("level " + level + " starts without the change", phone.cell(changed[1], changed[2]) != changed[3]);
            }
            phone.walk(SOLUTIONS[level - 1]);
            if (changed != null) {
                assertEquals("level " + level, changed[3], phone.cell(changed[1], changed[2]));
            }
            // keyLevel is read at the level's start, so this fails only when a key was showing and
            // is still visible after the solution.
            assertFalse("level " + level + ": the key is taken", keyLevel && key.isVisible());
            final int next = level + 1;
            // Level 30 has no next level, so its solution is followed by the congratulations wait
            // below instead.
            if (level < 30) {
                Phone.waitFor("level " + next, 10000, () -> phone.integer("currentLevel") == next);
                Phone.pause(300);
            }
        }
        // After level 30 the congratulations show on the game screen, and the game then returns to
        // the menu without a key press.
        Phone.waitFor("the congratulations", 4000, () -> phone.flag("levelComplete"));
        assertEquals(12, phone.canvas.screenState);
        Phone.waitFor("the menu", 5000, () -> phone.canvas.screenState == 7);
        assertEquals("level 30 recorded", "30;", Phone.records("puzzlegame1"));
        assertEquals("no continue point after the last level", "", Phone.records("puzzlegame"));
    }

    @Test
    public void t2LevelSelectOpensAllSlotsAndTheHandWrapsByRows() {
        // FIRE on the menu opens the level select; with level 30 recorded, currentLevel holds the
        // number of open slots here.
        phone.press(Phone.FIRE);
        assertEquals(2, phone.canvas.screenState);
        assertEquals("30 open slots", 30, phone.integer("currentLevel"));
        Sprite hand = (Sprite) phone.get("handSprite");
        int firstX = hand.getX(), firstY = hand.getY();
        // Rows hold five slots: four steps right from slot 1 reach slot 5, and the fifth step
        // wraps to slot 6 at the start of the second row.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(5, phone.integer("selectedLevel"));
        assertTrue(hand.getX() > firstX);
        phone.press(Phone.RIGHT);
        assertEquals(6, phone.integer("selectedLevel"));
        assertEquals("next row, first column", firstX, hand.getX());
        assertTrue(hand.getY() > firstY);
        phone.press(Phone.LEFT);
        assertEquals(5, phone.integer("selectedLevel"));
        assertEquals("back to the row above", firstY, hand.getY());
        // UP from slot 5 in the top row leaves the selection where it is.
        phone.press(Phone.UP);
        assertEquals("no row above", 5, phone.integer("selectedLevel"));
        // From slot 5, five steps down pass 10, 15, 20 and 25 to reach 30, and the sixth finds no
        // row below.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals("no row below", 30, phone.integer("selectedLevel"));
        phone.press(Phone.FIRE);
        assertEquals(12, phone.canvas.screenState);
        assertEquals(30, phone.integer("currentLevel"));
        assertTrue(phone.playing("gameMusic"));
        // A new game starts its clock at 60, so a value below 60 shows that the clock is running.
        Phone.waitFor("the clock in a new game", 2000, () -> phone.canvas.timeLeft < 60);
    }

    @Test
    public void t3PoundOnTheCongratulationsGoesStraightToTheMenu() throws Exception {
        // t2 left the game on level 30, so this solution leads straight to the congratulations.
        phone.walk(SOLUTIONS[29]);
        Phone.waitFor("the congratulations", 4000, () -> phone.flag("levelComplete"));
        // # leaves before the automatic return to the menu; no continue point is written, so the
        // menu has no CONTINUE entry.
        phone.press(Phone.POUND);
        assertEquals(7, phone.canvas.screenState);
        assertFalse("no CONTINUE", phone.flag("menuFull"));
        assertEquals("30;", Phone.records("puzzlegame1"));
        assertEquals("", Phone.records("puzzlegame"));
        Phone.pause(3500);
        // The first FIRE opens the level select from NEW GAME, and the second starts the selected
        // slot, which is level 1 here.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.integer("currentLevel"));
        Phone.waitFor("the clock in a new game", 2000, () -> phone.canvas.timeLeft < 60);
    }
}
