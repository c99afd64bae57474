import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseTest {

    private static void toggle() {
        Phone.await("the input delay", () -> GameCanvas.inputCooldown == 0);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void theLeftSoftKeyPausesWithSoundAndVibrationAndTheRightLeaves() throws Exception {
        Phone.start();
        Phone.play(1);
        toggle();
        Phone.await("the pause menu", () -> GameCanvas.paused);
        Phone.press(Phone.KEY_2);
        Phone.await("sound off", () -> !GameCanvas.soundOn);
        Phone.press(Phone.KEY_8);
        Phone.await("vibration off", () -> !GameCanvas.musicOn);
        RecordStore store = RecordStore.openRecordStore("s", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("sound saved", 0, record[34]);
        assertEquals("vibration saved", 0, record[35]);
        toggle();
        Phone.await("play again", () -> !GameCanvas.paused);

        Phone.canvas.showNotify();
        assertTrue("back from hidden", GameCanvas.paused);
        toggle();
        Phone.await("play again", () -> !GameCanvas.paused);
        Phone.toMap();
        Phone.assertNothingThrown();
    }
}
