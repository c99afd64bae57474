/*
 * Plays level 1 from start to finish. Along the way the boy blows to take off, floats up to the
 * floating key, and so opens the closed goal. The test then checks that the goal sends him to the
 * map, and that spot 1's coin count is kept in memory and in the save. It also checks that the
 * cursor can now reach spot 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aLevelIsPlayedToItsOpenGoalAndTheSpotKeepsItsCoins() throws Exception {
        Phone.start();
        Phone.play(1);
        Player boy = GameCanvas.player;

        Phone.press(Phone.KEY_5);
        // Pressing 5 is taken as the blow once the boy reaches state 8; holding 6 then runs until
        // his charge is 16.
        Phone.await("the blow", () -> boy.state == 8);
        Phone.holdUntil(Phone.KEY_6, "the air", () -> boy.charge == 16);
        // pendingAction 1000 marks the boy standing at the goal; reaching it closed, he has one
        // coin and one key still missing.
        Phone.holdUntil(Phone.KEY_6, "the closed goal", () -> GameCanvas.pendingAction == 1000);
        assertEquals("coin on the way", 1, GameCanvas.pickupCount);
        assertEquals("one key left", 1, GameCanvas.keyCount);

        Phone.press(Phone.KEY_5);
        Phone.await("the missing key shown", () -> boy.bubbleIcon == 2 && boy.bubbleTimer > 0);
        Phone.await("the camera back", () -> GameCanvas.subState == 0 && !GameCanvas.scrolling);

        // pixelX under 182 is taken as the column beneath the floating key. The floor y is
        // recorded there so that the rise and the later landing can be checked against it.
        Phone.holdUntil(Phone.KEY_4, "the floating key's column", () -> Player.pixelX < 182);
        int floor = boy.posY;
        Phone.holdUntil(Phone.KEY_2, "the floating key", () -> GameCanvas.keyCount == 0);
        assertTrue("rose", boy.posY < floor);
        Phone.await("the camera on the goal", () -> GameCanvas.scrolling);
        Phone.await("the goal open", () -> GameCanvas.items[GameCanvas.goalIndex].frame == 1);
        Phone.await("the gauge to drain afloat", () -> boy.charge < 16);

        // Holding 8 ends the float, seen as phase 0, and the boy must land back on exactly the
        // recorded floor y.
        Phone.holdUntil(Phone.KEY_8, "the fall", () -> boy.phase == 0);
        Phone.await("the landing", () -> boy.posY == floor);
        Phone.holdUntil(Phone.KEY_6, "the open goal", () -> GameCanvas.pendingAction == 1000);
        Phone.press(Phone.KEY_5);
        Phone.await("the map", () -> GameCanvas.state == Phone.MAP);

        // Spot 1's one coin is kept both in coinTable[1] and in byte 1 of the record, so the
        // record's leading bytes follow coinTable by spot.
        assertEquals(1, GameCanvas.coinTable[1]);
        assertEquals("saved", 1, Phone.savedRecord()[1]);
        Phone.await("the repeat delay", () -> GameCanvas.stateTimer == 0);
        // With spot 1 now played, a single press of 6 moves the cursor on to spot 2.
        Phone.press(Phone.KEY_6);
        Phone.await("the next spot open", () -> GameCanvas.cursorIndex == 2);
        Phone.assertNothingThrown();
    }
}
