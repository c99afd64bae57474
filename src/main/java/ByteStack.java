/**
 * Byte stack of up to 32 entries, searched newest-first; reset empties it and clears both flags
 * but leaves cloudY and steps unchanged.
 */
public class ByteStack {
  public byte[] buffer = new byte[32];
  public int count, cloudY, steps;
  public boolean cloudRising, goalOpen;
  
  public void push(byte b) {
    buffer[count++] = b;
  }
  
  public boolean contains(byte b) {
    for (int i = count; --i >= 0;) if (buffer[i] == b) return true;
    return false;
  }
  
  public void reset() {
    count = 0;
    goalOpen = cloudRising = false;
  }
}
