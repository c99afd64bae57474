/*
 * Pauses a running level with the left soft key and turns sound and vibration off from the pause
 * menu. It checks that both settings reach the saved record, and that showNotify pauses the game
 * again after it was resumed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theLeftSoftKeyPausesWithSoundAndVibrationAndTheRightLeaves() throws Exception {
        Phone.start();
        Phone.play(1);
        // pressWhenReady waits for inputCooldown to reach 0, since a soft key pressed during the
        // delay that follows a pause toggle would be missed.
        Phone.pressWhenReady(Phone.LEFT_SOFT);
        Phone.await("the pause menu", () -> GameCanvas.paused);
        Phone.press(Phone.KEY_2);
        Phone.await("sound off", () -> !GameCanvas.soundOn);
        Phone.press(Phone.KEY_8);
        Phone.await("vibration off", () -> !GameCanvas.vibrationOn);
        byte[] record = Phone.savedRecord();
        // Bytes 34 and 35 of record 1 hold sound and vibration, with 0 meaning off.
        assertEquals("sound saved", 0, record[34]);
        assertEquals("vibration saved", 0, record[35]);
        Phone.pressWhenReady(Phone.LEFT_SOFT);
        Phone.await("play again", () -> !GameCanvas.paused);

        // showNotify is the call made when the app comes back on screen, and it must leave the
        // game paused.
        Phone.canvas.showNotify();
        assertTrue("back from hidden", GameCanvas.paused);
        Phone.pressWhenReady(Phone.LEFT_SOFT);
        Phone.await("play again", () -> !GameCanvas.paused);
        Phone.toMap();
        Phone.assertNothingThrown();
    }
}
