/**
 * Per-frame behaviour of a map object, chosen by state, where each state tests whether the
 * player's foot point (footX, Player.pixelY) lies within pickupRange of a tile-offset point on the
 * object. States 0 and 4 only set GameCanvas.pendingAction while in range (to 1000, or to value
 * with pendingIndex from timer). State 1 bounces frames 0–2; once touched it stores tileIndex,
 * then moves with value as vertical speed, starting at 4 and dropping to -4. State 2 either bobs
 * using bobOffsets, which must be set first, or hops randomly over six steps, and is collected
 * once. State 3 cycles timed hidden and visible frames, granting 16 charge.
 */
public class Walker {
public int x, y, state, frame, timer, value, kind, tileIndex;
public boolean active, rising, visible;
  
  public static byte[] bobOffsets;

  public Walker(int kind) {
	this.kind = kind;
    active = true;
  }

  public void update() {
      switch (state) {
        case 0:
          if (Math.abs(GameCanvas.footX - (x + (2<<GameCanvas.tileShift))) < GameCanvas.pickupRangeX
              && Math.abs(Player.pixelY - (y + (2<<GameCanvas.tileShift))) < GameCanvas.pickupRangeY) {
            GameCanvas.pendingAction = 1000;
          }
          break;
                  
        case 1:
          // Not animated in low memory mode.
          if (!GameCanvas.lowMemory) {
            timer++;
            if (timer > 3) {
              timer = 0;
              if (frame != 3) {
                if (rising) {
                  frame--;
                  if (frame == 0) {
                    rising = false;
                    timer = -2;
                  }
                } else {
                  frame++;
                  if (frame == 2) {
                    rising = true;
                    timer = -2;
                  }
                }
              }
            }
          }
          
          // Collected: fly away.
          if (frame == GameCanvas.itemCounts[1]-1) {
            if (y > -(GameCanvas.tileSize<<1)) y += value;
            if (value > -4) value--;
            break;
          }
          
          // Check collection.
          if (Math.abs(GameCanvas.footX - (x + (1<<GameCanvas.tileShift))) < GameCanvas.pickupRangeX
              && Math.abs(Player.pixelY - (y + (1<<GameCanvas.tileShift))) < GameCanvas.pickupRangeY) {
            GameCanvas.storeSlotByte((byte) tileIndex);
            GameCanvas.collectKey();
            frame = GameCanvas.itemCounts[1]-1;
            value = 4;
            GameCanvas.playTone(1, 1);
          }
          break;
        
        case 2:
          if (!active) break;
          
          timer++;
          if (rising) {
            if (timer == bobOffsets.length) timer = 0;
            
            if (timer % 2 == 0) {
              frame = 0;
            } else {
              frame = 2;
            }
            y += bobOffsets[timer];
          } else {
            if (timer > 3) {
              if (value > -1) {
                timer = 0;
                value++;
                if (value > 5) {
                  value = -1;
                  frame = 0;
                } else {
                  frame = (value < 3) ? value : 0;
                  switch (value) {
                    case 3:
                      y -= 3;
                      break;
                      
                    case 4:
                      y += 2;
                      break;
                      
                    case 5:
                      frame = 1;
                      y++;
                      break;

                    default:
                      break;
                  }
                }
              } else {
                if (GameCanvas.nextRandom() == 0) {
                  if (GameCanvas.nextRandom() < 3) value = 0;
                }
              }
            }
          }
          if (Math.abs(GameCanvas.footX - (x + (1<<GameCanvas.tileShift))) < GameCanvas.pickupRangeX
                  && Math.abs(Player.pixelY - (y + (1<<GameCanvas.tileShift))) < GameCanvas.pickupRangeY) {
              active = false;
              GameCanvas.addEffect((byte) (x >> GameCanvas.tileShift), (byte) (y >> GameCanvas.tileShift));
              GameCanvas.storeSlotByte((byte) tileIndex);
              GameCanvas.flashCoin();
          }
          break;

        case 3:
          timer--;
          if (timer < 0) {
            if (!active) {
              active = true;
              timer = 64;
            } else if (frame == 0) {
              frame = 1;
              timer = 6;
              if (visible) {
                GameCanvas.playTone(11, 1);
              }
            } else {
              if (GameCanvas.lowMemory) {
                frame = 1;
              } else {
                frame = 2;
              }
              timer = 127;
            }
          }

          // Allow collection only in the visible frame.
          int target = 2;
          if (GameCanvas.lowMemory) target = 1;
          if (frame == target && Math.abs(GameCanvas.footX - (x + (1<<GameCanvas.tileShift))) < GameCanvas.pickupRangeX
              && Math.abs(Player.pixelY - (y + (1<<GameCanvas.tileShift))) < GameCanvas.pickupRangeY) {
            GameCanvas.addEffect((byte) (x >> GameCanvas.tileShift), (byte) (y >> GameCanvas.tileShift));
            active = false;
            timer = 64;
            frame = 0;
            GameCanvas.player.addCharge(16);
            GameCanvas.playTone(0, 1);
          }
          break;

        case 4:
          if (Math.abs(GameCanvas.footX - (x + (1<<GameCanvas.tileShift))) < GameCanvas.pickupRangeX
                  && Math.abs(Player.pixelY - (y + (1<<GameCanvas.tileShift))) < GameCanvas.pickupRangeY) {
              GameCanvas.pendingAction = value;
              GameCanvas.pendingIndex = timer;
          }
          break;
      }
  }
}
