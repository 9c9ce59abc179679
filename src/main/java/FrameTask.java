import java.util.TimerTask;

/**
 * The frame timer. PuzzleCanvas schedules it every 100 ms, and each tick it raises the values that
 * run() waits for: a step of the pending move, the solve animation, the tile animations, the key's
 * bob, the rising +10, the clock and the restart after time has run out. run() reacts to them and
 * puts them back.
 */
public class FrameTask extends TimerTask {

    private final PuzzleCanvas canvas;
    private int ticks;
    // The clock counts real seconds, whatever the delay between ticks.
    private long nextSecond = System.currentTimeMillis() + 1000;

    public FrameTask(PuzzleCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        ticks++;
        // One step of the pending move per tick: 4 steps up or down, 3 left or right.
        if (canvas.moveUpPending || canvas.moveDownPending || canvas.moveLeftPending || canvas.moveRightPending) {
            canvas.moveRequested = 1;
        }
        if (canvas.bothOnGoal) {
            canvas.solveRequested = 1;
        }
        canvas.solveFrameDelay++;
        // Tiles change frame every 200 ms; the key bobs and the +10 rises and goes every 300 ms.
        if (ticks % 2 == 0) {
            canvas.bonusTileAnimTrigger = 1;
            canvas.blueGoalTileAnimTrigger = 1;
            canvas.orangeGoalTileAnimTrigger = 1;
            canvas.crumblingTileAnimTrigger = 1;
        }
        if (ticks % 3 == 0) {
            // run() moves the key on at 2 and 4; the states between are this task's.
            if (canvas.keyBobState == 0 || canvas.keyBobState == 1 || canvas.keyBobState == 3) {
                canvas.keyBobState++;
            }
            if (canvas.orangeBonusShown) {
                canvas.orangeBonusState++;
            }
            if (canvas.blueBonusShown) {
                canvas.blueBonusState++;
            }
        }
        for (long now = System.currentTimeMillis(); now >= nextSecond; nextSecond += 1000) {
            if (canvas.timerRunning) {
                canvas.timeLeft--;
            }
            // "try again" stays on screen for 3 s before run() restarts the level.
            if (canvas.timeoutFlag && canvas.restartRequested < 3) {
                canvas.restartRequested++;
            }
        }
    }
}
