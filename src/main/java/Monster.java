public class Monster {
  // Position (x, y).
  public int x, y;
  // The type of monster.
  public int state;
  
  public int frame, timer;
  // Vertical velocity while rising or falling.
  public int fallSpeed;
  // Horizontal step of walking monsters.
  public int walkSpeed;
  // State of the monster.
  public int phase;
  // Resting height for type 1; for type 5, 1 means the player moves along with it.
  public int layer;
  // Set to 1 once the monster has landed.
  public int grounded;
  public boolean jumped;
  // Whether it is in view: only then do landing and turning play a sound.
  public boolean visible;

  public void update() {
    switch (state) {
      case 0:
        if (y > GameCanvas.scrollY) y = GameCanvas.scrollY;
        
        int depth = checkHit(0, 1, GameCanvas.footX, GameCanvas.footY);
        if (depth > 0) GameCanvas.player.posY -= depth << 3;
        break;
      
      case 1:
        if (y > layer && !jumped) {
          fallSpeed -= GameCanvas.riseStep;
          if (fallSpeed < -GameCanvas.maxSpeed) fallSpeed = -GameCanvas.maxSpeed;
          
          if (fallSpeed < 0) y += fallSpeed;
        } else if (y < layer){
          y = layer;
        } else {
          fallSpeed = 0;
        }
        
        if (!jumped) grounded = 0;
        jumped = false;
        break;
      
      case 2:
        if (phase == 1) {
          // Low memory mode has one frame less.
          int f = 3;
          if (GameCanvas.lowMemory) f = 2;
          timer++;

          if (frame < 2 && timer < 20) {
            if (frame == 0) {
              frame = 1;
            } else {
              frame = 0;
            }
          } else if (timer == 20) {
            timer = 0;
            frame = 2;
          } else if (!GameCanvas.lowMemory && frame == 2 && timer > 3) {            
            frame = 3;
            timer = 0;
          } else {
            if (frame > f - 1) {
              timer = 0;
              if (frame == f) {
                frame = f + 1;
                y -= GameCanvas.jumpPadding;
              } else {
                frame = f;
              }
            }
          }
        }
        break;
      
      case 3:
        
        // Proximity test.
        if (GameCanvas.landedHard && Math.abs(GameCanvas.landingX - (x+GameCanvas.tileSize)) < GameCanvas.tileSize<<2
            && Math.abs(GameCanvas.landingY - (y+GameCanvas.tileSize)) < GameCanvas.tileSize<<2) {
          phase = 1;
          GameCanvas.playTone(8, 1);
        }
        // Shake for 30 frames, then fall.
        if (phase > 0) {  
          if (phase < 30) {
            phase++;
            if ((phase&1) == 0) y++; else y--;
          } else if (grounded == 0) {
            bounce();
          }
        }
        break;
      
      case 4:
        if (phase == 1) {
          timer++;
          if (timer > 4) {
            timer = 0;
            frame++;
            if (frame == 3) {
              frame = 0;
              phase = 0;
            }
            
            switch (frame) {
              case 0:
                y += 4;
                break;

              case 1:
                y += 2;
                GameCanvas.player.posY += 16;
                break;

              case 2:
                y -= 6;
                GameCanvas.player.forcedFall = true;
                GameCanvas.player.posY -= 48; 
                GameCanvas.playTone(19, 1);
                break;

              default:
                break;
            }
          }
          phase = 0;
        } else {
          // Undo the offset of the current frame.
          switch (frame) {
            case 1:
              y -= 2;
              break;

            case 2:
              y += 4;
              break;

            default:
              break;
          }
          frame = 0;
        } 
        break;

      case 5:
        timer = 0;
        
        if (phase == 0) {
          walkSpeed = -GameCanvas.walkerSpeed;
          frame++;
          if (frame == 3) frame = 0;
          
          // Hit test, then turn around.
          if (GameCanvas.hitTestTile(x-GameCanvas.walkerProbe, y + GameCanvas.tileSize, 2, 1) != -1) {
            walkSpeed = 0;
            phase = 1;
            if (visible) GameCanvas.playTone(4, 1);
          }
        } else {
          walkSpeed = GameCanvas.walkerSpeed;
          frame--;
          if (frame == -1) frame = 2;

          // Hit test, then turn around.
          if (GameCanvas.hitTestTile(x + GameCanvas.hotspotSizes[(5 << 1)] + GameCanvas.walkerProbe, y + GameCanvas.tileSize, 2, 1) != -1) {
            walkSpeed = 0;
            phase = 0;
            if (visible) GameCanvas.playTone(4, 1);
          }
        }

        x += walkSpeed;

        if (layer == 1) {
          GameCanvas.player.posX += walkSpeed << 3;
        } else {
          if ((Player.velocityY > 0 || GameCanvas.player.phase > 0) && checkHit(5, GameCanvas.jumpLimit, GameCanvas.footX, GameCanvas.footY - Player.FOOT_OFFSET - (Player.BODY_HEIGHT >> 2)) != -1) {
            GameCanvas.player.hurt(-8);
          }
        }
        layer = 0;
        break;
      
      case 6:
        timer++;
        if (timer > 2) {
          timer = 0;
          // Animate.
          phase++;
          if (phase == 4) phase = 0;
          frame = phase;
          if (frame == 3) frame = 1;
        }
        
        if (checkHit(6, 0, GameCanvas.footX, GameCanvas.headY) != -1) {
          GameCanvas.player.hurt(-4);
        }
        break;
      
      default:
        break;
    }
  }

  public void bounce() {
    fallSpeed++;

    if (fallSpeed > GameCanvas.maxSpeed) fallSpeed = GameCanvas.maxSpeed;
    y += fallSpeed;

    // Test the tile below the monster's foot.
    int j = GameCanvas.hitTestTile(x + GameCanvas.tileSize, y + (GameCanvas.tileSize<<1)+1, 1, 1);
    if (j != -1) {
      grounded = 1;
      fallSpeed = 0;
      y -= j - 1;
      
      if (visible) GameCanvas.playTone(4, 1);
    }
  }
  
  // Returns the depth of the point inside the monster's hit box, or -1 if outside.
  public int checkHit(int type, int offset, int hitLeft, int hitTop) {
    // Obtain the monster's hit box.
    int hitRight = x + GameCanvas.hotspotSizes[(type << 1)];
    int hitBottom = hitTop - 1;
    int hitBottomMonster = y + GameCanvas.hotspotSizes[(type << 1) + 1];
    
    // Test for a hit.
    return (hitLeft >= x && hitLeft <= hitRight && hitTop >= (y + offset) && hitBottom <= hitBottomMonster) 
      ? hitBottom - y : -1;
  }
}
