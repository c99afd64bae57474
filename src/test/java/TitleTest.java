/*
 * On the title, the boy walks to each option and 5 toggles it; sound's new value is saved at once.
 * Turning vibration off must leave sound off, and walking off the right edge then reaches the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TitleTest {

    @Test
    public void theBoyTogglesAnOptionAndWalksOffTheRightEdgeToTheMap() throws Exception {
        Phone.start();
        // Holding 4 walks the boy left until menuSelection 0, the sound option, is under him.
        Phone.holdUntil(Phone.KEY_4, "the sound option", () -> Phone.canvas.menuSelection == 0);
        Phone.press(Phone.KEY_5);
        Phone.await("sound off", () -> !GameCanvas.soundOn);
        // Byte 34 of record 1 is sound, already 0 right after the toggle.
        assertEquals("saved", 0, Phone.savedRecord()[34]);

        Phone.holdUntil(Phone.KEY_6, "the vibration option", () -> Phone.canvas.menuSelection == 1);
        Phone.press(Phone.KEY_5);
        Phone.await("vibration off", () -> !GameCanvas.vibrationOn);
        assertFalse("sound stays off", GameCanvas.soundOn);
        Phone.toMap();
        Phone.assertNothingThrown();
    }
}
