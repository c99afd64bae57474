/*
 * Starts spot 2 and waits out its time limit. Then autoScroll turns on, the bubble shows icon 1,
 * and the cloud carries hotspot 0 up. The level ends at the map with lostCount raised by one, both
 * in memory and in the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class TimeLimitTest {

    @Test
    public void whenTimeRunsOutTheCloudRisesAndTheLevelEndsWhenItCatchesTheBoy() throws Exception {
        Phone.start();
        Phone.play(2);
        int lost = GameCanvas.lostCount;
        Monster floor = GameCanvas.hotspots[0];
        assertFalse(GameCanvas.autoScroll);
        // autoScroll is false when the level starts and turns true only when the time limit is
        // reached.
        Phone.await("the time limit", () -> GameCanvas.autoScroll);
        assertEquals("time's up shown", 1, GameCanvas.player.bubbleIcon);
        Phone.await("the cloud to carry the floor up", () -> floor.y < 170);
        // The rising floor must sit at or above scrollY, the view's top, once it has climbed past
        // y 170.
        assertTrue(floor.y <= GameCanvas.scrollY);
        Phone.await("the map", () -> GameCanvas.state == Phone.MAP);

        assertEquals(lost + 1, GameCanvas.lostCount);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Phone.savedRecord()));
        // Skipping saveSize coin bytes, the cursor byte and the two setting bytes, saveSize + 3 in
        // all, reaches the lostCount int.
        record.skipBytes(GameCanvas.saveSize + 3);
        assertEquals("saved", lost + 1, record.readInt());
        Phone.assertNothingThrown();
    }
}
