/*
 * Marks all 32 map spots as holding one coin and steps the cursor from 31 to spot 32. Pressing 5
 * there must open the ending, where the coin total and the score's bits from 20 up both come to
 * 32. Any key after a few frames then returns to the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    @Test
    public void theLastSpotShowsTheEndingAndAnyKeyGoesBackToTheMap() {
        Phone.start();
        Phone.toMap();
        for (int i = 0; i < 32; i++) GameCanvas.coinTable[i] = 1;
        GameCanvas.cursorIndex = 31;
        Phone.moveTo(32);
        Phone.press(Phone.KEY_5);
        Phone.await("the ending", () -> GameCanvas.state == Phone.ENDING);
        assertEquals("coins taken", 32, Phone.canvas.totalCollectedCoins());
        assertEquals("the score counts them", 32, Phone.canvas.computeScore() >> 20);
        Phone.frames(3);
        Phone.press(Phone.KEY_2);
        Phone.await("the map", () -> GameCanvas.state == Phone.MAP);
        Phone.assertNothingThrown();
    }
}
