/*
 * Runs with a file-backed record store under a fresh home directory. It turns vibration off,
 * records a played spot 0, and lets spot 2's time run out, then quits. Next it reads record 1
 * field by field, clears the statics, and restarts. Coins, cursor, settings and the count of lost
 * levels must all come back from the file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {

    @Test
    public void recordStoreSKeepsTheProgressAcrossARestart() throws Exception {
        File home = Files.createTempDirectory("phone-home").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        Phone.holdUntil(Phone.KEY_6, "the vibration option", () -> Phone.canvas.menuSelection == 1);
        Phone.press(Phone.KEY_5);
        Phone.await("vibration off", () -> !GameCanvas.vibrationOn);
        Phone.toMap();
        // Spot 0 gets 4 coins and spot 1 is marked played with 0, so the cursor can reach spot 2.
        // Its level is left to time out, which counts one lost level.
        GameCanvas.coinTable[0] = 4;
        GameCanvas.coinTable[1] = 0;
        Phone.play(2);
        Phone.await("the cloud to end the level", () -> GameCanvas.state == Phone.MAP);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the exit question", () -> GameCanvas.state == Phone.EXIT_QUESTION);
        Phone.press(Phone.KEY_8);
        Phone.await("the quit", () -> !Phone.canvas.runnerThread.isAlive());

        // The record is read as saveSize coin bytes, one cursor byte, sound and vibration
        // booleans, then lostCount as a 4-byte int. That makes saveSize + 7 bytes, as StartTest
        // expects. Spot 2's byte stays -1 even though its level was lost.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Phone.savedRecord()));
        byte[] coins = new byte[GameCanvas.saveSize];
        record.readFully(coins);
        assertEquals(4, coins[0]);
        assertEquals(-1, coins[2]);
        assertEquals("cursor", 2, record.read());
        assertTrue("sound", record.readBoolean());
        assertFalse("vibration", record.readBoolean());
        assertEquals("levels lost", 1, record.readInt());
        assertTrue("on disk", new File(home, ".microemulator").isDirectory());

        // Clearing these statics before the restart means the asserts below can only pass if start
        // reloads them from the file.
        GameCanvas.coinTable[0] = 0;
        GameCanvas.cursorIndex = 0;
        GameCanvas.lostCount = 0;
        GameCanvas.vibrationOn = true;
        // start launches a new MIDlet here because the previous runner thread has ended.
        Phone.start("--rms", "file");
        assertEquals(4, GameCanvas.coinTable[0]);
        assertEquals(-1, GameCanvas.coinTable[2]);
        assertEquals(2, GameCanvas.cursorIndex);
        assertEquals(1, GameCanvas.lostCount);
        assertTrue(GameCanvas.soundOn);
        assertFalse(GameCanvas.vibrationOn);
        Phone.assertNothingThrown();
    }
}
