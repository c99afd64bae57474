/*
 * Walks the boy through level 1's door and back again, and checks three things. The boy comes out
 * at the door named by the target level. A coin taken in a level stays taken when he returns
 * through a door. A fresh start of the level from the map brings every coin back. The two helpers
 * count the coins left and take a door once its hint is pending.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorsTest {

    /**
     * Counts items that are still active with state 2, which the asserts here treat as coins not
     * yet picked up.
     */
    private static int coinsLeft() {
        int coins = 0;
        for (int i = 0; i < GameCanvas.itemCount; i++) {
            if (GameCanvas.items[i].state == 2 && GameCanvas.items[i].active) coins++;
        }
        return coins;
    }

    private static void useDoorTo(int level) {
        // Waits until pendingAction names the target level before pressing 5. Then it waits for
        // that level to be the running one, not merely for any level.
        Phone.await("the door's hint", () -> GameCanvas.pendingAction == level);
        Phone.press(Phone.KEY_5);
        Phone.await("level " + level, () -> GameCanvas.levelIndex == level && GameCanvas.state == Phone.LEVEL);
    }

    @Test
    public void doorsLeadToTheDoorNamedAndGoingBackKeepsWhatWasTaken() {
        Phone.start();
        Phone.play(1);
        Player boy = GameCanvas.player;
        Phone.holdUntil(Phone.KEY_6, "the door", () -> GameCanvas.pendingAction == 1);
        int coinsHere = coinsLeft();
        useDoorTo(1);
        // posX is kept in eighths of a pixel, since Phone.teleport shifts by 3, so >> 3 gives
        // pixels; 3 * 16 + 8 is 56 px.
        assertEquals("out of level 1's door", 3 * 16 + 8, boy.posX >> 3);
        assertEquals(2, coinsLeft());
        int taken = GameCanvas.pickupCount;
        Phone.holdUntil(Phone.KEY_6, "a coin", () -> GameCanvas.pickupCount > taken);
        Phone.holdUntil(Phone.KEY_4, "the door back", () -> GameCanvas.pendingAction == 0);
        useDoorTo(0);
        assertEquals("out of level 0's door", 23 * 16 + 8, boy.posX >> 3);
        assertEquals(coinsHere, coinsLeft());
        useDoorTo(1);
        assertEquals("the coin taken stays taken", 1, coinsLeft());

        Phone.play(4);
        assertEquals("a new visit from the map has every coin", 2, coinsLeft());
        Phone.assertNothingThrown();
    }
}
