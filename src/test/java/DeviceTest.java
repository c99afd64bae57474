/*
 * Drives the game with the Phone helper and checks its effects on the device: a key press sets the
 * light level to 100, each of the 21 tones becomes the current sound with data while sound is on,
 * and turning sound off in the menu stops playback and silences later tones. In play, an enemy
 * strike must start a vibration, and after vibration is turned off from the left soft key menu, a
 * second strike must leave vibraDuration at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

public class DeviceTest {

    @Test
    public void soundsPlayWhileSoundIsOnHitsVibrateAndKeysLightThePhone() {
        Phone.start();
        DeviceControl.lightLevel = 0;
        Phone.press(Phone.KEY_6);
        assertEquals("lights on", 100, DeviceControl.lightLevel);

        for (int id = 0; id < 21; id++) {
            GameCanvas.playTone(id, 1);
            assertEquals(id, SoundKeyManager.currentSound);
            assertTrue("sound " + id, Sound.playing.data.length > 0);
        }
        Phone.holdUntil(Phone.KEY_4, "the sound option", () -> Phone.canvas.menuSelection == 0);
        Phone.press(Phone.KEY_5);
        Phone.await("sound off", () -> !GameCanvas.soundOn);
        assertNull("stopped", Sound.playing);
        GameCanvas.playTone(3, 1);
        assertNull("silent while sound is off", Sound.playing);

        Phone.play(1);
        Enemy enemy = Phone.canvas.enemies[0];
        // It is cleared first so that any later positive value comes from the hit.
        DeviceControl.vibraDuration = 0;
        Phone.awaitStrike("a hit", () -> enemy.posX >> 3, 192);
        Phone.await("the vibration", () -> DeviceControl.vibraDuration > 0);
        Phone.pressWhenReady(Phone.LEFT_SOFT);
        Phone.press(Phone.KEY_8);
        Phone.await("vibration off", () -> !GameCanvas.vibrationOn);
        Phone.pressWhenReady(Phone.LEFT_SOFT);
        Phone.await("play again", () -> !GameCanvas.paused);
        DeviceControl.vibraDuration = 0;
        Phone.awaitStrike("a hit", () -> enemy.posX >> 3, 192);
        Phone.frames(2);
        assertEquals("no vibration while it is off", 0, DeviceControl.vibraDuration);
        Phone.assertNothingThrown();
    }
}
