/*
 * Drives the level map cursor and checks its rules. It will not step past an unplayed spot. It
 * steps one spot per press once stateTimer's repeat delay is 0. Pressing 5 on a spot slides out
 * into the level given by levelFlags for that spot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {

    @Test
    public void theCursorStepsAPressASpotUpToTheFirstUnplayedAndStartsItsLevel() {
        Phone.start();
        Phone.toMap();
        // Spot 0 starts unplayed, with -1 in the save as StartTest reads, so pressing 6 leaves the
        // cursor on it.
        Phone.press(Phone.KEY_6);
        Phone.frames(12);
        assertEquals("spot 0 is not played yet", 0, GameCanvas.cursorIndex);

        // Spots 0 and 1 are marked played, so spot 2, the first unplayed one, is as far as the
        // cursor may go. The loop runs 0 to 1 to 2 to 1 to 2, picking 6 or 4 by direction.
        GameCanvas.coinTable[0] = 0;
        GameCanvas.coinTable[1] = 3;
        for (int expected : new int[] {1, 2, 1, 2}) {
            int from = GameCanvas.cursorIndex;
            Phone.await("the repeat delay", () -> GameCanvas.stateTimer == 0);
            Phone.press(expected > from ? Phone.KEY_6 : Phone.KEY_4);
            Phone.await("spot " + expected, () -> GameCanvas.cursorIndex == expected);
        }
        Phone.frames(12);
        Phone.press(Phone.KEY_6);
        Phone.frames(12);
        assertEquals("spot 2 is the first unplayed", 2, GameCanvas.cursorIndex);
        Phone.await("the spot's bubble", () -> GameCanvas.animFrameCount > 4);

        Phone.press(Phone.KEY_5);
        Phone.await("the slide", () -> GameCanvas.state == Phone.SLIDE_OUT);
        Phone.await("the level", () -> GameCanvas.state == Phone.LEVEL);
        // The level started is levelFlags[2], not the spot number itself.
        assertEquals(GameCanvas.levelFlags[2], GameCanvas.levelIndex);
        Phone.assertNothingThrown();
    }
}
