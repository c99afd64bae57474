/*
 * Plays spot 0's tutorial, in which the level runs its own script and stops at each scripted
 * action until the matching key is held. It counts those stops, then checks that the spot is
 * marked played. Spot 3 is also a tutorial, but it uses script bank 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    // The key that each scripted action 10-14 waits for.
    private static final int[] KEYS = {Phone.KEY_2, Phone.KEY_8, Phone.KEY_4, Phone.KEY_6, Phone.KEY_5};

    @Test
    public void aTutorialPlaysItselfStopsForEachKeyAndFinishesTheSpot() {
        Phone.start();
        Phone.play(0);
        GameCanvas canvas = Phone.canvas;
        assertTrue(GameCanvas.tutorial);
        assertEquals(0, GameCanvas.scriptBank);
        int waits = 0;
        // The loop lasts as long as the level runs, with a 60 s limit. A negative pendingEvent
        // means the script is waiting for action -event. For example, -12 gives index 2, KEY_4,
        // and stepCount must not advance during the wait.
        for (long end = System.currentTimeMillis() + 60000; GameCanvas.state == Phone.LEVEL; ) {
            assertTrue("the script to end", System.currentTimeMillis() < end);
            int event = canvas.pendingEvent;
            if (event < 0) {
                int step = GameCanvas.stepCount;
                Phone.frames(4);
                assertEquals("it waits for the key", step, GameCanvas.stepCount);
                assertTrue("the hint shows", canvas.pickEvent());
                Phone.holdUntil(KEYS[-event - 10], "the script to go on", () -> canvas.pendingEvent != event);
                waits++;
            }
            Phone.frames(1);
        }
        // Exactly five waits are expected, one for each of the five keys.
        assertEquals(5, waits);
        Phone.await("the map", () -> GameCanvas.state == Phone.MAP);
        assertTrue("the spot is played", GameCanvas.coinTable[0] >= 0);

        // Spot 3 starts a tutorial too, but it uses script bank 1 instead of 0.
        Phone.play(3);
        assertTrue(GameCanvas.tutorial);
        assertEquals("the other tutorial spots' script", 1, GameCanvas.scriptBank);
        Phone.assertNothingThrown();
    }
}
