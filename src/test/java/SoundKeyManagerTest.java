/*
 * Checks SoundKeyManager's key table, its queue of pressed actions and its held-key state, calling
 * its statics directly without a running game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundKeyManagerTest {

    @Test
    public void phoneKeysMapToTheGamesActions() {
        // Each row is a key code followed by its expected actions. Keys 2, 8, 4, 6 and 5 give the
        // digit and then one of 10 to 14. Codes -1 to -7 give 10 to 16 alone, and 21 and 22 give
        // 15 and 16.
        int[][] keys = {{50, 2, 10}, {56, 8, 11}, {52, 4, 12}, {54, 6, 13}, {53, 5, 14},
            {-1, 10}, {-2, 11}, {-3, 12}, {-4, 13}, {-5, 14}, {-6, 15}, {-7, 16}, {21, 15}, {22, 16}};
        for (int[] key : keys) {
            int[] actions = new int[key.length - 1];
            System.arraycopy(key, 1, actions, 0, actions.length);
            assertArrayEquals("key " + key[0], actions, SoundKeyManager.getKeyActions(key[0]));
        }
        assertNull(SoundKeyManager.getKeyActions(65));
    }

    @Test
    public void pressesQueueTheirActionsInOrderAndTheFullQueueDropsTheOldest() {
        // resetInput empties the queue and the held keys, so results from earlier tests cannot
        // leak in.
        SoundKeyManager.resetInput();
        SoundKeyManager.pressKey(50);
        assertTrue(SoundKeyManager.isKeyPressed(10));
        SoundKeyManager.releaseKey(50);
        assertFalse("released", SoundKeyManager.isKeyPressed(10) || SoundKeyManager.isKeyPressed(2));
        // A press queues its actions in table order, here 2 then 10, and releasing the key does
        // not remove them. An empty queue polls as -66.
        assertEquals(2, SoundKeyManager.pollKey());
        assertEquals(10, SoundKeyManager.pollKey());
        assertEquals("empty", -66, SoundKeyManager.pollKey());

        int[] codes = {48, 49, 51, 55, 57};
        // Polling just the first action per press shows that each of these codes queues one
        // action. Of the 20 presses, the polls return the 19 from the second press on, in order,
        // then -66, so the oldest press was dropped.
        for (int i = 0; i < 20; i++) SoundKeyManager.pressKey(codes[i % 5]);
        for (int i = 1; i < 20; i++) assertEquals(SoundKeyManager.getKeyActions(codes[i % 5])[0], SoundKeyManager.pollKey());
        assertEquals("the oldest was dropped", -66, SoundKeyManager.pollKey());

        SoundKeyManager.pressKey(53);
        // clearQueue drops pending actions but leaves the key held, while clearKeys releases it.
        SoundKeyManager.clearQueue();
        assertEquals(-66, SoundKeyManager.pollKey());
        assertTrue("still held", SoundKeyManager.isKeyPressed(14));
        SoundKeyManager.clearKeys();
        assertFalse(SoundKeyManager.isKeyPressed(14));
    }
}
