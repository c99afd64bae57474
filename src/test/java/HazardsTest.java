/*
 * Starts level 1 before each test and checks, by teleporting the boy onto each danger, how the
 * level hurts him and reacts to him. Enemy hits count as strikes, and the fourth leads through
 * state 16 back to the map. Each hotspot slot reacts to the boy standing on it or near it. Enemies
 * can be stomped or blown away, and a hidden enemy in spot 4's level wakes as the boy walks toward
 * it.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HazardsTest {
    /**
     * The player object of the level started in startALevel, shared by the test that follows it.
     */
    private Player boy;

    @Before
    public void startALevel() {
        Phone.start();
        Phone.play(1);
        boy = GameCanvas.player;
    }

    @Test
    public void eachHitIsAStrikeAndTheFourthEndsTheLife() {
        Enemy enemy = Phone.canvas.enemies[0];
        for (int strike = 1; strike <= 3; strike++) {
            // awaitStrike re-teleports the boy onto the enemy's current x on every poll and
            // returns as soon as the strike count rises, so each pass adds exactly one strike
            // however the enemy moves.
            Phone.awaitStrike("strike " + strike, () -> enemy.posX >> 3, 192);
        }
        // The fourth hit is awaited through the boy's state 5 rather than the strike count, again
        // re-teleporting on every poll to follow the moving enemy.
        Phone.await("the fourth strike", () -> {
            Phone.teleport(enemy.posX >> 3, 192);
            return boy.state == 5;
        });
        Phone.await("the death animation", () -> GameCanvas.state == 16);
        Phone.await("the map", () -> GameCanvas.state == Phone.MAP);
        Phone.assertNothingThrown();
    }

    @Test
    public void hotspotsActOnTheBoyAsTheirKindsSay() {
        Monster[] hotspots = GameCanvas.hotspots;

        // Hotspot slots 0 to 4 are reached through fixed pixel spots in level 1, so a change to
        // that level's layout moves these coordinates.
        Phone.teleport(432, 150);
        Phone.await("the stepped-on thing to animate", () -> hotspots[0].frame > 0);

        Phone.teleport(488, 110);
        Phone.await("the platform to sink", () -> hotspots[1].y > 128);
        // Moving the boy off the platform to (300, 192) is what lets it climb back to exactly y
        // 128.
        Phone.teleport(300, 192);
        Phone.await("the platform to rise back", () -> hotspots[1].y == 128);

        Phone.teleport(544, 150);
        Phone.await("the spring to throw the boy up", () -> boy.posY >> 3 < 100);

        Phone.teleport(728, 100);
        // Dropping in from y 100 with 2 then 8 gives the hard landing after which block 4 must
        // fall below y 140.
        Phone.press(Phone.KEY_2);
        Phone.press(Phone.KEY_8);
        Phone.await("the block to shake and fall after the hard landing", () -> hotspots[4].y > 140);

        // A constant supplier holds the boy at x 600 until the walker's blow lands.
        Phone.awaitStrike("the walker's blow", () -> 600, 192);
        Phone.awaitStrike("the hazard", () -> 776, 120);
        Phone.assertNothingThrown();
    }

    @Test
    public void enemiesAreStompedBlownAwayAndHiddenOnesWake() {
        // A standalone enemy spawned at (200, 192) px starts at posX 1600 in eighths. The loop
        // runs its update until it leaves state 1, and by then it must be more than dashSpeed past
        // that start.
        Enemy jumper = new Enemy(boy);
        jumper.spawn(200, 192);
        jumper.awake = true;
        jumper.startJump(3);
        do jumper.update(); while (jumper.state == 1);
        assertTrue("a jump carries on after its first frame", jumper.posX - (200 << 3) > Enemy.dashSpeed);

        Enemy plain = Phone.canvas.enemies[0], attacker = Phone.canvas.enemies[1];
        Phone.await("the stomp", () -> {
            // The boy is teleported only while his state is 0, so a stomp already under way is
            // left to finish until the enemy goes inactive.
            if (boy.state == 0) Phone.teleport(plain.posX >> 3, 140);
            return !plain.active;
        });
        Phone.await("the blow", () -> {
            if (boy.state == 0) {
                // Places the boy 40 px left of the attacker and presses 5; the enemy reaching
                // state 5 or 6 counts as being blown away.
                Phone.teleport((attacker.posX >> 3) - 40, 192);
                Phone.press(Phone.KEY_5);
            }
            return attacker.state == 5 || attacker.state == 6;
        });

        // In spot 4's level, slot 1 holds an enemy that starts hidden in state 7. Holding 6 walks
        // the boy until it reaches state 8, and then any later state shows that it acts.
        Phone.play(4);
        Enemy first = Phone.canvas.enemies[0], hidden = Phone.canvas.enemies[1];
        assertTrue(hidden.hidden && hidden.state == 7);
        Phone.holdUntil(Phone.KEY_6, "the hidden enemy to wake", () -> hidden.state == 8);
        Phone.await("it to act", () -> hidden.state != 8);
        assertTrue("the enemies before it still move", first.awake);
        Phone.assertNothingThrown();
    }
}
