import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Progress kept in file record stores survives closing the program and starting it again: each
 * run is its own JVM, as the phone runs the program, with a home folder of the test's own.
 */
public class SavedProgressTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void highestLevelAndContinuePointSurviveARestart() throws Exception {
        File home = folder.getRoot();
        assertEquals("first run: reach level 2, leave it and exit", 0, run(home, "leave"));
        assertEquals("second run: both stores read back", 0, run(home, "check"));
    }

    private static int run(File home, String step) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process program = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "SavedProgressTest", step).inheritIO().start();
        if (!program.waitFor(60, TimeUnit.SECONDS)) {
            program.destroyForcibly();
            fail(step + " did not end");
        }
        return program.exitValue();
    }

    /** One run of the program. EXIT ends the JVM with 0 (--quit), as does a good check. */
    public static void main(String[] args) {
        try {
            Phone phone = Phone.start("file", true);
            Phone.waitFor("the menu", 6000, () -> phone.canvas.screenState == 7);
            if (args[0].equals("leave")) {
                phone.startLevelOne();
                phone.walk("LLDRRUR");
                Phone.waitFor("level 2", 8000, () -> phone.integer("currentLevel") == 2);
                Phone.pause(300);
                phone.press(Phone.POUND);
                phone.press(Phone.UP);
                phone.press(Phone.UP);
                phone.press(Phone.FIRE);
                Phone.pause(5000);
                throw new AssertionError("EXIT did not close the program");
            }
            assertEquals("the highest level reached", "2;", Phone.records("puzzlegame1"));
            assertEquals("the continue point", "2;", Phone.records("puzzlegame"));
            phone.press(Phone.FIRE);
            assertEquals(2, phone.canvas.screenState);
            assertEquals("two open slots", 2, phone.integer("currentLevel"));
            System.exit(0);
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
    }
}
