/**
 * Simulates one enemy as a state machine whose position and speeds are kept in eighths of a pixel.
 * Each game step, update() reads where the player is and lets checkHit() settle blows, stomps and
 * contact. When the idle cooldown runs out, reactToTarget() picks a jump, a float or an attack;
 * update() then moves the enemy, adds gravity, resolves tiles through moveVertical() and advances
 * the pose in animate(). All these methods share the state codes: -1 standing, 1 to 4 in the air,
 * 5 thrown, 6 lying harmless, 7 hidden, 8 waking, 10 floating up and 11 attacking. spawn() must
 * run first, and while awake is false update() only refreshes visible.
 */
public class Enemy {
    public static final int width = 45;
    public static final int height = 44;
    /**
     * The fall cap is in eighths of a pixel per step, which is at most 16 px a step.
     */
    public static final int maxFallSpeed = 128;

    /**
     * Vertical speeds are in eighths of a pixel per step, and negative is up; a super-jump doubles
     * both jumpSpeed and dashSpeed.
     */
    public static final int jumpUpSpeed = -60;
    public static final int jumpSpeed = -24;
    public static final int dashSpeed = 120;
    /**
     * These are px distances to the target: over 80 allows a super-jump, over 16 a jump or attack,
     * and at 16 or less the enemy stays put.
     */
    public static final int superJumpDistance = 80;
    public static final int jumpDistance = 16;
    /**
     * These are added to the speeds, in eighths of a pixel, when the player's blow lands.
     */
    public static final int kickForce = 200;
    public static final int kickLift = 40;
    /**
     * These px sizes shape the boxes in checkHit() and the reach point set by startAttack().
     */
    public static final int attackRange = 52;
    public static final int attackOffset = 36;
    public static final int duckOffset = 24;
    public static final int attackYOffset = 21;
    public static final int hitOffsetLeft = 34;
    public static final int hitOffsetRight = 45;

    /**
     * If the target is at least this many px above, an enemy with canDive floats up instead of
     * jumping.
     */
    public static final int diveThreshold = 60;
    /**
     * velX is divided by 4 after each move, so a dash of 120 moves 120, 30, 7 and then 1 eighths,
     * 158 in all, or about 20 px.
     */
    public static final int velocityShift = 2;
    public static final int gravity = 8;

    /**
     * These are the centre x and the foot y, in eighths of a pixel.
     */
    public int posX;
    public int posY;
    /**
     * pose indexes the unmirrored images, and getPose() adds 6 for the other side; facing 2 goes
     * with negative velX and facing 3 with positive.
     */
    public int pose;
    public int state;
    public int facing;
    public int stateTimer;
    /**
     * These are movement limits in eighths of a pixel, set by spawn().
     */
    public int minX;
    public int minY;
    public int maxX;
    /**
     * This counts the steps left before an idle enemy reacts; because it starts at 0, the first
     * idle step reacts at once.
     */
    public int cooldown;
    public int hurtTimer;
    /**
     * The value is -1 before a blow and 0 on the wind-up frame, then 1 and 2 alternate while the
     * arm is out.
     */
    public int attackPhase;
    public int attackTargetX;
    public int attackTargetY;
    public int blinkCount;
    public int velX;
    public int velY;
    /**
     * This is the player's offset from the enemy's top-left corner in px, refreshed every step
     * except in state 5.
     */
    public int targetDx;
    public int targetDy;

    public boolean active;
    public boolean visible;
    public boolean canAttack;
    public boolean awake;
    public boolean canSuperJump;
    public boolean canDive;
    public boolean ducking;
    public boolean hidden;

    public Player player;

    public static byte[] markOffsets;
    public static byte[] hiddenMarkOffsets;

    /**
     * Returns -1, meaning draw nothing, while hidden, and while waking until animate() first sets
     * a pose other than 0. Facing 3 and states 5, 6 and 10 use pose directly; otherwise poses 0-5
     * map to images 6-11.
     */
    public int getPose() {
        if (state == 7 || (state == 8 && pose == 0)) {
            return -1;
        }
        if (facing == 3 || state == 10 || state == 5 || state == 6) {
            return pose;
        }
        return pose + 6;
    }

    /**
     * Blow frames are 0-2 for facing 3 and 3-5 for the other side.
     */
    public int getHitFrame() {
        if (facing == 3) {
            return attackPhase;
        }
        return attackPhase + 3;
    }

    public Enemy(Player player) {
        this.player = player;
    }


    /**
     * Places the enemy at the given position, in px, and resets its state.
     */
    public void spawn(int x, int y) {
        // Shifting by 3 turns px into eighths: x = 100 gives posX 800.
        posX = x << 3;
        posY = y << 3;
        pose = 0;
        state = 4;
        facing = 2;
        stateTimer = 0;
        attackPhase = -1;
        // In eighths, 192 is 24 px, and 64 and mapPixelWidth - 8 keep the centre 8 px in from each
        // map edge.
        minY = 192;
        minX = 64;
        maxX = ((GameCanvas.mapPixelWidth - 8) << 3);
        active = true;
        awake = false;
        // A hidden enemy starts in state 7 and is drawn as nothing until checkHit() finds the
        // player nearby.
        if (hidden) {
            state = 7;
            blinkCount = 0;
            attackPhase = 0;
        }
    }

    /**
     * Returns the enemy's left edge in pixels.
     */
    public int getLeftX() {
        // posX is the centre: posX 800 gives 100 - 22 = 78.
        return (posX >> 3) - (width >> 1);
    }
    
    /**
     * Returns the enemy's top edge in pixels.
     */
    public int getTopY() {
        // posY is the feet: posY 1536 gives 192 - 44 = 148.
        return (posY >> 3) - height;
    }


    /**
     * Jump straight up without horizontal movement.
     */
    public void jumpUp() {
        state = 3;
        velY = jumpUpSpeed;
        // Tones play only for visible enemies, so off-screen enemies stay silent.
        if (visible) {
            GameCanvas.playTone(19, 1);
        }
    }

    /**
     * Start a jump in the given facing direction.
     */
    public void startJump(int dir) {
        state = 1;
        facing = dir;
        velY = jumpSpeed;
        if (facing == 2) {
            velX = -dashSpeed;
        } else {
            velX = dashSpeed;
        }
        if (visible) {
            GameCanvas.playTone(19, 1);
        }
    }

    /**
     * Start a super-jump in the given facing direction.
     */
    public void startSuperJump(int dir) {
        state = 2;
        facing = dir;
        // Both speeds are doubled, giving velY -48 and velX ±240.
        velY = jumpSpeed << 1;
        if (facing == 2) {
            velX = -(dashSpeed << 1);
        } else {
            velX = dashSpeed << 1;
        }
        if (visible) {
            GameCanvas.playTone(19, 1);
        }
    }
    
    /**
     * React to the target's position.
     */
    public void reactToTarget() {
        int dir;
        int distance;

        // A target mostly above (|dy| > |dx| and dy < 0) gets a vertical move: with dx 10 and
        // canDive set, dy -70 floats up, while dy -40 jumps straight up.
        if (Math.abs(targetDy) > Math.abs(targetDx) && targetDy < 0) {
            if (targetDy <= -diveThreshold && canDive) {
                if (state != 10 && visible) {
                    GameCanvas.playTone(7, 1);
                }
                state = 10;
            } else {
                jumpUp();
            }
        } else {
            // A dx of 0 counts as facing 2.
            if (targetDx > 0) {
                dir = 3;
            } else {
                dir = 2;
            }
            distance = Math.abs(targetDx);
            // A dx of -100 with canSuperJump gives a super-jump facing 2; a dx of 40 jumps, or
            // attacks if canAttack is set and nextRandom() is below 5; a dx of 10 does nothing.
            if (distance > superJumpDistance && canSuperJump) {
                startSuperJump(dir);

            } else if (distance > jumpDistance) {
                if (canAttack && GameCanvas.nextRandom() < 5) {
                    startAttack(dir);
                } else {
                    startJump(dir);
                }
            }
        }
    }

    /**
     * Begin a melee attack in the given direction.
     */
    public void startAttack(int dir) {
        if (visible) {
            GameCanvas.playTone(8, 1);
        }
        facing = dir;
        state = 11;
        attackPhase = -1;
        stateTimer = 0;
        // The reach point lies 34 px before the left edge or 45 px after it, which is the right
        // edge since width is 45, and 21 px below the top.
        if (facing == 2) {
            attackTargetX = getLeftX() - hitOffsetLeft;
        } else {
            attackTargetX = getLeftX() + hitOffsetRight;
        }
        attackTargetY = getTopY() + attackYOffset;
    }

    /**
     * Resolve vertical collision with tiles.
     */
    public void moveVertical(int dir) {
        int hit;

        // dir 1 probes the foot point; any other value probes the point one height above it.
        if (dir == 1) {
            // The answer is the depth in px of the point inside a tile or hotspot, or -1 in open
            // air.
            hit = GameCanvas.hitTestTile(posX >> 3, posY >> 3, 1, 5);
            if (hit == -1) {
                // With nothing below, a falling enemy in an ordinary state turns to 4, while
                // states 5 to 8 keep their own.
                if (velY > 0 && state != 5 && state != 6 && state != 7 && state != 8) {
                    state = 4;
                }
            } else {
                // On landing, a thrown enemy (5) becomes 6 and most others stand at -1; states 6,
                // 7 and 8 stay as they are.
                if (state != 7 && state != 8) {
                    if (state == 5) {
                        state = 6;
                    } else if (state != 6) {
                        state = -1;
                    }
                }
                // The feet are lifted by the depth and all motion stops.
                posY -= hit;
                velY = 0;
                velX = 0;
            }
        } else {
            hit = GameCanvas.hitTestTile(posX >> 3, (posY >> 3) - height, 1, 5);
            if (hit != -1) {
                velY = 0;
                // A head bump stops the rise and starts a fall, unless the enemy is thrown or
                // lying.
                if (state != 5 && state != 6) {
                    state = 4;
                }
            }
        }
        // A depth deeper than one tile means the probe is inside a wall: the enemy is pushed back
        // half its width against its motion, or its facing when still, and a jump ends in state
        // -1.
        if (hit > GameCanvas.tileSize) {
            if (velX < 0) {
                posX += width >> 1;
                if (state == 1 || state == 2 || state == 3) {
                    state = -1;
                }
            } else if (velX > 0) {
                posX -= width >> 1;
                if (state == 1 || state == 2 || state == 3) {
                    state = -1;
                }
            } else if (facing == 2) {
                posX += width >> 1;
                if (state == 1 || state == 2 || state == 3) {
                    state = -1;
                }
            } else {
                posX -= width >> 1;
                if (state == 1 || state == 2 || state == 3) {
                    state = -1;
                }
            }
        }
    }


    /**
     * Check for hits between the enemy and the player.
     */
    public void checkHit(){
        int left = getLeftX();
        int right = left + width;
        int top = getTopY();
        int bot = top + height;
        int origLeft = left;
        int origTop = top;
        int origRight = right;

        // Ducking raises the top by 24 px, so the box reaches higher.
        if (ducking) {
            top = origTop - duckOffset;
        }
        // Once the arm is out (phase 1 or 2), the box grows 36 px on the facing side.
        if (state == 11 && attackPhase > 0) {
            if (facing == 2) {
                left = origLeft - attackOffset;
            } else {
                right = origRight + attackOffset;
            }
        }

        // This is the player's point in px, one tile above player.posY.
        int playerX = player.posX >> 3;
        int playerY = (player.posY >> 3) - GameCanvas.tileSize;

        // A player blow needs player state 8 against an enemy not in state 6, from the box's top
        // to a tile below its bottom, and within 52 px of its centre; left 100 gives centre 122,
        // so playerX 71 to 173.
        if (player.state == 8 && state != 6 && playerY >= top && playerY - GameCanvas.tileSize <= bot) {
            int pivotX = origLeft + (width >> 1);
            if (Math.abs(playerX - pivotX) < attackRange) {
                // The blow counts when the player is left of the enemy in phase 14, right of it in
                // phase 15, or exactly at its left edge.
                boolean blowHits = (playerX < origLeft && player.phase  == 14) ||
                        (playerX > origLeft && player.phase  == 15) ||
                        (playerX == origLeft);
                if (blowHits) {
                    attackPhase = -1;
                    state = 5;
                    pose = 14;
                    // If Player.pixelX is left of origLeft the enemy gets +200, otherwise -200,
                    // plus a lift of 40.
                    if (Player.pixelX < origLeft) {
                        velX += kickForce;
                    } else {
                        velX -= kickForce;
                    }
                    velY -= kickLift;
                    player.sparkY = top;
                    player.sparkX = origLeft + GameCanvas.tileSize;
                    player.sparkTimer = 3;
                    GameCanvas.playTone(4, 1);
                    // Returning here skips the contact checks, so a landed blow never also hurts
                    // the player.
                    return;
                }
            }
        }

        // Every later check needs the player's point within the box's height.
        if (playerY < top || playerY > bot) {
            return;
        }
        if (playerX >= left && playerX <= right) {
            // A stomp needs player state 2 and the point within the box's top tile; the player
            // bounces and is moved up so the point sits on the top.
            if (player.state == 2 && playerY < top + GameCanvas.tileSize) {
                // Player lands on our head.
                Player.velocityY = Player.BOUNCE_SPEED;
                player.posY -= (playerY - top) << 3;
                // Stomping a ducking enemy, or the extended arm beyond the body's edge, hurts the
                // player instead.
                if (ducking || (attackPhase > 0 &&
                        ((facing == 2 && playerX < left + attackOffset) ||
                        (facing == 3 && playerX > right - attackOffset)))) {
                    player.hurt(0);
                    return;
                }
                // With active false, update() does nothing more for this enemy.
                attackPhase = -1;
                active = false;
                player.sparkTimer = 6;
                player.sparkX = origLeft;
                player.sparkY = top;
                GameCanvas.playTone(5, 1);
                GameCanvas.vibrate();
            } else if (!(state == 6 || player.state == 8)) {
                // Touching the box hurts the player unless the enemy is in state 6 or the player
                // is in state 8.
                player.hurt(0);
            }

        } else if (state == 7 && Math.abs(playerX - (left + GameCanvas.tileSize)) < (GameCanvas.tileSize << 2)) {
            // Outside the box, a hidden enemy wakes once the player is within four tiles of the
            // point one tile in from its left edge.
            GameCanvas.playTone(2, 1);
            state = 8;
            blinkCount = 0;
        }
    }

    /**
     * Advances the enemy's movement, collisions and animation by one step.
     */
    public void update() {
        // Inactive enemies are skipped entirely, even for visibility.
        if (!active) {
            return;
        }
        // Visibility is refreshed even while asleep, because it decides whether tones play.
        visible = GameCanvas.inView(getLeftX(), getTopY(), width, height);
        if (!awake) {
            return;
        }

        // A thrown enemy (5) neither aims nor takes part in hits until it lands.
        if (state != 5) {
            targetDx = Player.pixelX - getLeftX();
            targetDy = Player.pixelY - getTopY();
            checkHit();
            if (state == -1) {
                // The next wait is 80 + 2 * (nextRandom() - 20): a draw of 30 gives 100 steps and
                // a draw of 0 gives 40.
                cooldown--;
                if (cooldown < 0) {
                    cooldown = 80 + (GameCanvas.nextRandom() - 20 << 1);
                    reactToTarget();
                }
            }
            // State 10 rises 3 eighths a step with no gravity, and ends once the target is more
            // than 30 px below the enemy's top.
            if (state == 10) {
                velY = -3;
                if (targetDy > 30) {
                    state = 4;
                }
            }
        }

        // The move comes before the decay, so the full speed counts on the first step.
        posX += velX;
        posY += velY;
        velX >>= velocityShift;
        if (posX < minX) {
            posX = minX;
            velX = 0;
        } else if (posX > maxX) {
            posX = maxX;
            velX = 0;
        }
        // Reaching the top limit stops the rise and ends a float.
        if (posY < minY) {
            posY = minY;
            velY = 0;
            if (state == 10) {
                state = 4;
            }
        }
        // States 10 and 11 keep their velY unchanged and skip tile probing.
        if (state < 9) {
            // Gravity adds 1 px a step each step, capped at 16 px a step.
            velY += gravity;
            if (velY > maxFallSpeed) {
                velY = maxFallSpeed;
            }
            // Rising probes the head; falling or resting probes the feet.
            if (velY < 0) {
                moveVertical(0);
            } else {
                moveVertical(1);
            }
        }
        animate();
    }

    /**
     * Animate the enemy.
     */
    public void animate() {
        switch (state) {
        // stateTimer loops 1..40 and then 0, so pose 0 shows on 0-3, which is 4 of every 41 steps.
        case -1:
            stateTimer++;
            if (stateTimer > 40) {
                stateTimer = 0;
            }
            if (stateTimer < 4) {
                pose = 0;
            } else {
                pose = 1;
            }
            break;
        case 1:
        case 4:
            pose = 2;
            break;
        case 2:
        case 3:
            pose = 3;
            break;
        // After 121 steps the enemy stands again; this is the only place hurtTimer is cleared.
        case 6:
            hurtTimer++;
            pose = 15;
            if (hurtTimer > 120) {
                pose = 1;
                hurtTimer = 0;
                state = -1;
                stateTimer = 0;
            }
            break;
        // The enemy ticks every third step: ticks 1-2 show pose 3 and the rest pose 1, and after 7
        // ticks (21 steps) it stands. Until the first tick pose stays 0, so nothing is drawn.
        case 8:
            stateTimer++;
            if (stateTimer > 2) {
                stateTimer = 0;
                if (blinkCount < 2) {
                    pose = 3;
                } else {
                    pose = 1;
                }
                blinkCount++;
                if (blinkCount == 7) {
                    state = -1;
                    blinkCount = 0;
                }
            }
            break;
        // Pose 13 shows for 5 of every 31 steps, and pose 12 otherwise.
        case 10:
            stateTimer++;
            if (stateTimer > 30) {
                stateTimer = 0;
            }
            if (stateTimer < 5) {
                pose = 13;
            } else {
                pose = 12;
            }
            break;
        // Pose 4 shows for steps 1-5 and pose 5 with phase 0 on step 6; then phase is 2 on odd
        // steps and 1 on even ones, so the longer box in checkHit() is live from step 7 until the
        // return to idle after step 40.
        case 11:
            stateTimer++;
            if (stateTimer < 6) {
                pose = 4;
            } else if (stateTimer < 7) {
                attackPhase = 0;
                pose = 5;
            } else {
                if (stateTimer % 2 == 0) {
                    attackPhase = 1;
                } else {
                    attackPhase = 2;
                }
                if (stateTimer > 40) {
                    state = -1;
                    stateTimer = 0;
                    attackPhase = 0;
                }
            }
            break;
        default:
            break;
        }
    }
}
