import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TileMidlet in MicroEmulator as the host does, presses its keys and reads the canvas.
 * The game thread never ends, so each test class (one JVM) runs one game.
 */
final class Phone {

    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', STAR = '*', POUND = '#', ZERO = '0';

    final MIDlet midlet;
    final PuzzleCanvas canvas;

    private Phone(MIDlet midlet, PuzzleCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the MIDlet on a 240x320 screen with the given record stores ("memory" or "file"). */
    static Phone start(String rms, boolean quitOnExit) {
        Headless.main(quitOnExit
                ? new String[] {"--resizableDevice", "240", "320", "--rms", rms, "--appclassloader", "system", "--quit", "TileMidlet"}
                : new String[] {"--resizableDevice", "240", "320", "--rms", rms, "--appclassloader", "system", "TileMidlet"});
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", 5000, () -> Display.getDisplay(midlet).getCurrent() != null);
        return new Phone(midlet, (PuzzleCanvas) Display.getDisplay(midlet).getCurrent());
    }

    /** Starts the game and waits through the logo and splash for the menu. */
    static Phone toMenu() {
        Phone phone = start("memory", false);
        waitFor("the menu", 6000, () -> phone.canvas.screenState == 7);
        return phone;
    }

    /**
     * A key as the keypad gives it. The host handles keys on its own event thread, so this waits
     * for an event queued after the key, or for the MIDlet to close.
     */
    void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        final boolean[] handled = {false};
        Display.getDisplay(midlet).callSerially(() -> handled[0] = true);
        waitFor("key " + (char) key, 5000, () -> handled[0] || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Plays a move sequence (U, D, L, R), waiting for each move to end. */
    void walk(String moves) {
        for (char move : moves.toCharArray()) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(move == 'U' ? UP : move == 'D' ? DOWN : move == 'L' ? LEFT : RIGHT);
            waitFor("move " + move, 2000, this::moving);
            waitFor("end of move " + move, 2000, () -> !moving());
        }
    }

    private boolean moving() {
        return canvas.moveUpPending || canvas.moveDownPending || canvas.moveLeftPending || canvas.moveRightPending;
    }

    /** From the menu with NEW GAME highlighted: the level select, then the first open level. */
    void startLevelOne() {
        press(FIRE);
        waitFor("level select", 2000, () -> canvas.screenState == 2);
        press(FIRE);
        waitFor("level 1", 2000, () -> canvas.screenState == 12);
    }

    Object get(String name) {
        try {
            Field field = PuzzleCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int integer(String name) {
        return ((Integer) get(name)).intValue();
    }

    boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    int cell(int col, int row) {
        return ((TiledLayer) get("board")).getCell(col, row);
    }

    /** Column and row of both eggs: orange first. */
    String eggs() {
        return integer("orangeCol") + "," + integer("orangeRow") + " " + integer("blueCol") + "," + integer("blueRow");
    }

    boolean playing(String player) {
        Player tune = (Player) get(player);
        return tune != null && tune.getState() == Player.STARTED;
    }

    /** The records of a store, as the phone keeps them. */
    static String records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        StringBuilder text = new StringBuilder();
        for (int id = 1; id < store.getNextRecordID(); id++) {
            text.append(new String(store.getRecord(id))).append(';');
        }
        store.closeRecordStore();
        return text.toString();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
