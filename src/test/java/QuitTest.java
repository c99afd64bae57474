/*
 * Checks the three ways the game loop stops: destroyApp, walking off the title's left edge, and
 * answering 8 to the exit question on the map. It also checks that 2, left soft and right soft
 * each answer that question by going back to the map.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitTest {

    /**
     * The game loop is taken to have ended once the canvas runner thread is no longer alive.
     */
    private static void awaitQuit() {
        Phone.await("the game loop to stop", () -> !Phone.canvas.runnerThread.isAlive());
    }

    @Test
    public void destroyAppStopsTheGameLoop() throws Exception {
        Phone.start();
        Phone.midlet.destroyApp(true);
        awaitQuit();
    }

    @Test
    public void walkingOffTheTitlesLeftEdgeQuits() {
        Phone.start();
        Phone.holdUntil(Phone.KEY_4, "the quit", () -> !Phone.canvas.runnerThread.isAlive());
    }

    @Test
    public void theExitQuestionGoesBackToTheMapOrQuits() {
        Phone.start();
        Phone.toMap();
        // Each answer in turn first reopens the exit question with right soft, then must lead back
        // to the map.
        for (int answer : new int[] {Phone.KEY_2, Phone.LEFT_SOFT, Phone.RIGHT_SOFT}) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.await("the exit question", () -> GameCanvas.state == Phone.EXIT_QUESTION);
            Phone.press(answer);
            Phone.await("the map again", () -> GameCanvas.state == Phone.MAP);
        }
        // The left soft key opens the same exit question, and there 8 ends the loop.
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the exit question", () -> GameCanvas.state == Phone.EXIT_QUESTION);
        Phone.press(Phone.KEY_8);
        awaitQuit();
        assertFalse(Phone.canvas.runnerThread.isAlive());
    }
}
