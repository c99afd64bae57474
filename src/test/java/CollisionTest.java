/*
 * Starts the game, enters play with Phone.play(1) and checks the depths GameCanvas.hitTestTile
 * answers at fixed px points: 0 resting on a surface, the depth inside a floor, step, wall or
 * hotspot, and -1 in open air. Other probe arguments give the distance to a wall's edge and let
 * hotspots be passed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollisionTest {

    @Test
    public void tilesAndHotspotsAnswerHowDeepAPointIsInThem() {
        Phone.start();
        Phone.play(1);
        assertEquals("on the floor", 0, GameCanvas.hitTestTile(100, 192, 1, 1));
        assertEquals("in the floor", 5, GameCanvas.hitTestTile(100, 197, 1, 1));
        assertEquals("a one-tile step is climbed", 8, GameCanvas.hitTestTile(568, 196, 1, 1));
        assertEquals("a wall", 32, GameCanvas.hitTestTile(8, 100, 1, 1));
        assertEquals("from the side, to the tile's edge", 12, GameCanvas.hitTestTile(8, 100, 2, 3));
        assertEquals("open air", -1, GameCanvas.hitTestTile(300, 100, 1, 1));
        assertEquals("on the spring", 4, GameCanvas.hitTestTile(544, 180, 1, 1));
        assertEquals("side probes pass hotspots", -1, GameCanvas.hitTestTile(544, 180, 3, 3));
        assertEquals("the hazard from below", 9, GameCanvas.hitTestTile(776, 71, 0, 1));
        Phone.assertNothingThrown();
    }
}
