import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.vodafone.v10.sound.SoundTrack;

public final class SoundKeyManager {
  private static Sound[] sounds;
  private static SoundTrack[] tracks = null; 
  private static int vibrateDuration;
  
  public static int volume = 0x7F;

  // The current sound playing.
  public static int currentSound;
  
  public static final int[] keyCodes = {
    // Numeric.
    48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
    -10, -11, -13, -12, -20, -21,
    -1, -2, -3, -4, -6, -7,
    21, 22, 1, 6, 2, 5, 8, -5, 105, 106
  };

  // Note that the keyActions array is not indexed by keycode,
  // but by whatever order you put the keyCodes in. You have to search through
  // the keyCodes array to find the key and then index into keyActions with
  // that index.
  // Also note that the keyCodes and keyActions array need to be in the same order.
  private static final int[][] keyActions = {
    {0},{1},{2,10},{3},{4,12},{5,14},
    {6,13},{7},{8,11},{9},

    {10},{11},{12},{13},{15},{16},

    {10},{11},{12},{13},{15},{16},

    {15},{16},{10},{11},{12},{13},{14},{14},{15},{16}
  };
  
  // Player pressed/released a button.
  public static boolean[] keyPressed = new boolean[17];
  
  // Number of actions (keys pressed) to record in the buffer before we start overwriting old ones.
  private static final int KEY_BUFFER_SIZE = 20;
  // Index in keyQueue[] array where the queue (circular, virtual) begins.
  private static int queueHead = 0;
  // Index in keyQueue[] array where the queue (circular, virtual) ends.
  private static int queueTail = 0;
  // Storage for the queued actions.
  private static int[] keyQueue = new int[KEY_BUFFER_SIZE];

  public static void loadSounds(String[] names) {
    sounds = new Sound[names.length];
    for (int i = names.length; --i >= 0; ) sounds[i] = parseSound(names[i]);
  }
  
  // Each byte is encoded as two letters 'A'..'P' (high nibble first).
  private static Sound parseSound(String s) {
    int i = 0, j = 0;
    byte[] b = new byte[s.length() >> 1];
    
    for (i = 0; i < b.length; i++) {
      b[i] = (byte) (((s.charAt(j++) - 'A') << 4) + (s.charAt(j++) - 'A'));
    }
    return new Sound(b, 1);
  }
  
  // Priority is ignored for this implementation
  public static void playSound(int soundId, int priority) {
    try {
      sounds[currentSound].stop();
      sounds[soundId].play(1);
      currentSound = soundId;
    } catch (Exception e) {
    }
  }
  
  public static void stopSound() {
    sounds[currentSound].stop();
  }
  
  public static void vibrate(int intensity, int duration) {
    vibrateDuration = duration;
    DeviceControl.startVibra(intensity, duration);
  }
  
  public static void stopAll() {
  }
  
  public static int[] getKeyActions(int k)  {
    for (int i = 0; i < keyCodes.length; i++) {
      if (k == keyCodes[i]) return keyActions[i];
    }
    return null;
  }

  // Add all the keys associated with this key code to the key buffer.
  public static void pressKey(int k) {
    int[] a = getKeyActions(k);
    if (a == null) return;  // Was some key we don't map.
    
    // Add to queue.
    for (int i = 0; i < a.length; i++) {
      int key = a[i];
      enqueueKey(key);
      
      // Mark as pressed.
      keyPressed[key] = true;
    }
  }
  
  private static void enqueueKey(int key) {
    // Add to queue.
    keyQueue[queueTail++] = key;
    
    // Wrap tail around?
    if (queueTail >= KEY_BUFFER_SIZE) queueTail = 0;
    
    // Overflow? Dump the oldest one (wrap/bump head).
    if (queueTail == queueHead) {
      queueHead++;
      // Wrap the head around?
      if (queueHead >= KEY_BUFFER_SIZE) queueHead = 0;
    }
  }

  // Mark all the key actions associated with this hardware key code as released.
  public static void releaseKey(int k) {
    int[] a = getKeyActions(k);
    if (a == null) return; // Was some key we don't map.
    
    for (int i = 0; i < a.length; i++) {
      int key = a[i];
      // Already not pressed? Ignore... no real state change.
      if (!keyPressed[key]) continue;
  
      // Mark as released, but do not add to key "action" queue.
      keyPressed[key] = false; 
    }
  }
  
  public static boolean isKeyPressed(int key) {
    return keyPressed[key];
  }

  public static int pollKey()  {
    // Key stroke buffer empty?
    if (queueHead == queueTail) return -66;
    
    // Pull the oldest key strike off the virtual circular buffer queue.
    int key = keyQueue[queueHead++];
    
    // Wrap head around?
    if (queueHead >= KEY_BUFFER_SIZE) queueHead = 0;
    
    return key;
  }
  
  // Makes sure no keys are stuck.
  public static void clearKeys()  {
    for (int i = keyPressed.length; --i >= 0; )  {
      keyPressed[i] = false;
    }
  }
  
  // Called to "swallow/dump" the key stroke buffer.
  public static void clearQueue() {
    queueTail = queueHead;
  }
  
  // Combination of clearQueue() and clearKeys()
  public static void resetInput() {
    queueTail = queueHead;
    clearKeys();
  }
}
