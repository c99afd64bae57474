/*
 * Simulates and draws one inflatable player on a tile map, keeping position in eighth-pixel units
 * and velocity in static fields that every instance shares. Input methods (setKey, inflate,
 * deflate, blow, hurt) change velocity, state and the inflation phase. update runs once per tick:
 * it moves the player, clamps to bounds, applies lift or gravity, runs checkPitFall and
 * resolveCollisions against GameCanvas tile tests, then calls updateAnimation. draw renders the
 * resulting frames and writes the head position back to GameCanvas. spawn sets the bounds that
 * update clamps to, and frameOffsets and phaseHeights must be assigned before update or draw runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player {
    public static final int MAX_SPEED = 80;
    public static final int AIR_MAX_SPEED = 14;
    public static final int GRAVITY = 14;
    public static final int GROUND_ACCEL = 12;
    public static final int AIR_ACCEL = 4;
    public static final int FRICTION_SHIFT = 3;
    public static final int RISE_SPEED_SHIFT = 4;
    public static final int BOOST_SHIFT = 2;
    /**
     * Upward speed forced on every falling collision pass while forcedFall is set; 190
     * eighth-pixels is about 23 pixels per tick.
     */
    public static final int LAUNCH_SPEED = -190;
    /**
     * Downward speed cap; when gravity reaches it, update also switches the phase to 4.
     */
    public static final int MAX_FALL_SPEED = 128;
    /**
     * Set to MAX_SPEED in the static block, so a wall bump moves posX back 80 eighth-pixels, which
     * is 10 pixels.
     */
    public static final int WALL_PUSH;
    /**
     * Offset from the foot point to the top-left corner of the head image, used by getScreenX and
     * getScreenY.
     */
    public static final int PIVOT_X = 18;
    public static final int PIVOT_Y = 46;
    /**
     * Offset from the foot point to the top-left corner of the body image, used by getDrawX and
     * getDrawY.
     */
    public static final int DRAW_OFFSET_X = 16;
    public static final int DRAW_OFFSET_Y = 16;
    public static final int EFFECT_X = 45;
    public static final int EFFECT_Y = 35;
    public static final int HIT_BOX_W = 75;
    public static final int HIT_BOX_H = 45;
    public static final int BOUNCE_OFFSET = 8;
    public static final int PROBE_X_NARROW = 2;
    public static final int PROBE_X_WIDE = 24;
    public static final int VIEW_MARGIN = 16;
    public static final int SQUASH_FRAMES = 8;
    public static final int EFFECT_WIDTH = 34;
    public static final int BODY_HEIGHT = 32;
    public static final int BODY_WIDTH = 32;
    public static final int FOOT_OFFSET = 16;
    public static final int CLOUD_MARGIN = 8;
    public static final int BOUNCE_SPEED = -40;
    public static final int SIGNAL_FRAME = 21;
    public static final int LANDING_STEP = 12;
    public static final int IMAGE_COUNT = 21;
    /**
     * Set true in the static block; it enables idle head cycling and the animTimer re-arm on each
     * landing.
     */
    public static final boolean ANIMATED;
    // positions and velocities are kept in 1/8 pixel units
    public int posX;
    public int posY;
    /**
     * Inflation level 0–4 while alive, also used to pick the head image; blow, combo and death
     * sequences reuse it as 12–15, 10–19 and -1.
     */
    public int phase;
    /**
     * Body image index 0–4; getBodyFrame adds 5 when facing is not 3.
     */
    public int frame;
    public int effectFrame;
    /**
     * 0 on ground, 1 rising, 2 falling, 3 pit recovery, 4 squash after a hard landing, 5 dying, 7
     * and 8 the blow sequence.
     */
    public int state;
    /**
     * Holds the last key code passed to setKey; 2 moves toward negative x.
     */
    public int facing;
    /**
     * -1 when no direction key is held.
     */
    public int heldKey;
    /**
     * Counter shared by checkTimer and the combo sequence, so a new state starts with whatever
     * count the previous one left.
     */
    public int timer;
    /**
     * Movement bounds in eighth-pixels; update recomputes minY every tick from phaseHeights.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * Makes inflate ignore every second call.
     */
    private int cooldown;
    /**
     * Set by setKey so the update right after a key press skips friction.
     */
    private int inputLock;
    private int animTimer;
    /**
     * Number of hover ticks without gravity after the player fully deflates on the ground.
     */
    private int airTimer;
    private int stateTimer;
    private int effectTimer;
    public int fallTimer;
    public int hurtFrames;
    public int idleTimer;
    /**
     * Accepted hits; the fourth one starts the death sequence.
     */
    public int strikes;
    public int blinkTimer;
    public int recoveryTimer;
    public int comboCount;
    public int headOffsetY;
    public int drawOffsetY;
    public int footX;
    public int footY;
    /**
     * Static, so every Player instance shares one velocity.
     */
    public static int velocityX;
    public static int velocityY;
    /**
     * velocityX as it was when update moved the player; wall pushes read it because collisions may
     * already have zeroed velocityX.
     */
    public static int lastDeltaX;
    /**
     * Pixel copies of the body draw position, refreshed each update and used by the side probes.
     */
    public static int pixelX;
    public static int pixelY;
    public boolean stepping;
    public boolean airborne;
    public boolean jumping;
    public boolean ready;
    public boolean knockedOut;
    public boolean forcedFall;
    public boolean hurting;
    public boolean hurtToggle;
    public boolean stunned;
    public boolean showEffect;
    public boolean spinning;
    public boolean wasGrounded;
    public int bubbleTimer;
    public int bubbleIcon;
    public int idleFrame;
    public int charge;
    public int landingLine;
    public int sparkX;
    public int sparkY;
    public int sparkTimer;
    public Image[] headImages;
    public Image[] bodyImages;
    public Image[] effectImages;

    /**
     * Two bytes per head image, x then y adjustment, indexed by headFrame * 2.
     */
    public byte[] frameOffsets;
    /**
     * One pixel height per phase, used as the top bound and as the ceiling probe distance above
     * the feet.
     */
    public byte[] phaseHeights;

    /**
     * The bubble stays up for 20 draw calls; draw counts it down.
     */
    public void showBubble(int icon) {
        this.bubbleIcon = icon;
        this.bubbleTimer = 20;
    }

    /**
     * Clamps charge to 0..32 and redraws the gauge on every call, even when delta is zero.
     */
    public void addCharge(int delta) {
        this.charge += delta;
        if (this.charge > 32) {
            this.charge = 32;
        } else if (this.charge < 0) {
            this.charge = 0;
        }
        GameCanvas.drawAirGauge();
    }

    /**
     * Only the image arrays are set here; frameOffsets and phaseHeights are left null.
     */
    public Player(Image[] bodyImages, Image[] headImages, Image[] effectImages) {
        this.bodyImages = bodyImages;
        this.headImages = headImages;
        this.effectImages = effectImages;
    }

    /**
     * Anchor 20 is the MIDP TOP|LEFT constant. While subState is 0, blinkTimer drops once per draw
     * and the sprite is hidden on even values, so 25 gives hidden at 24, shown at 23, and so on.
     */
    public void draw(Graphics g, int camX, int statusBarH) {
        try {
            int drawX = this.getDrawX();
            int drawY = this.getDrawY() + this.drawOffsetY;
            boolean visible = true;
            if (this.blinkTimer > 0 && GameCanvas.subState == 0) {
                --this.blinkTimer;
                if (this.blinkTimer % 2 == 0) {
                    visible = false;
                }
            }
            int screenX = this.getScreenX();
            int screenY = this.getScreenY();
            // The head position is published even when the sprite is hidden this frame.
            GameCanvas.headX = screenX;
            GameCanvas.headY = screenY;
            if (visible) {
                int headFrame = this.getHeadFrame();
                try {
                    // A failed image draw is printed, and the bubble and effect are still drawn.
                    g.drawImage(this.bodyImages[this.getBodyFrame()], drawX, drawY, 20);
                    if (headFrame != -1) {
                        // Head frame 7, for example, uses bytes 14 and 15 as its x and y
                        // adjustments.
                        g.drawImage(this.headImages[headFrame], screenX + this.frameOffsets[headFrame << 1], screenY + this.headOffsetY + this.frameOffsets[(headFrame << 1) + 1], 20);
                        // The published head y includes the frame's y offset but not headOffsetY.
                        GameCanvas.headY += this.frameOffsets[(headFrame << 1) + 1];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (this.bubbleTimer > 0) {
                --this.bubbleTimer;
                GameCanvas.drawSpeechBubble(g, this.facing, screenX, screenY, EFFECT_X, EFFECT_Y, GameCanvas.mapPixelWidth, EFFECT_WIDTH, BODY_HEIGHT, this.bubbleIcon, -1);
            }
            if (this.showEffect) {
                // The effect sprite sits 1 pixel left of and 2 pixels above the body.
                g.drawImage(this.effectImages[this.effectFrame], drawX - 1, drawY - 2, 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetForLevel() {
        // Clears accepted hits, charge, and the pit threshold offset for a fresh level.
        this.strikes = this.charge = this.landingLine = 0;
    }

    /**
     * Takes pixel coordinates and stores them shifted into eighth-pixels.
     */
    public void spawn(int x, int y) {
        this.posX = x << 3;
        this.posY = y << 3;
        this.frame = 1;
        this.phase = 0;
        if (ANIMATED) {
            this.animTimer = 8;
        }
        this.state = 0;
        this.facing = 3;
        this.heldKey = -1;
        this.timer = 1;
        velocityY = velocityX = 0;
        this.recoveryTimer = 0;
        // Multiplication and subtraction bind before the shift; with tileSize 16, minY is 384 (48
        // pixels) and maxX is (mapPixelWidth - 16) << 3.
        this.minY = GameCanvas.tileSize * 3 << 3;
        this.minX = GameCanvas.tileSize << 3;
        this.maxX = GameCanvas.mapPixelWidth - GameCanvas.tileSize << 3;
        this.maxY = GameCanvas.mapPixelHeight - GameCanvas.tileSize << 3;
        this.showEffect = false;
        this.ready = true;
        this.airTimer = 0;
        this.stepping = false;
        this.stunned = false;
        this.cooldown = 0;
        this.sparkTimer = 0;
        this.blinkTimer = 0;
    }

    /**
     * Does nothing at phase 0, at phase 4, or while dying; otherwise it lowers the phase by one.
     */
    public void deflate() {
        if (this.phase == 0 || this.phase == 4 || this.state == 5) {
            return;
        }
        --this.phase;
        // Reaching empty on the ground starts a fall with 5 gravity-free hover ticks.
        if (this.phase == 0 && !this.jumping && !this.airborne) {
            this.state = 2;
            this.jumping = true;
            this.airTimer = 5;
            velocityY = 0;
        }
        // Clearing stepping lets inflate act again.
        this.stepping = false;
    }

    /**
     * Phase 4 makes the rise branch in update stop, and stunned blocks inflate until a landing
     * clears it.
     */
    public void stun() {
        this.phase = 4;
        this.stepping = false;
        this.stunned = true;
        GameCanvas.playTone(5, 1);
    }

    /**
     * Ignored while hurting, stepping, stunned or dying. Phase steps: 0→1, 1→3 (sets stepping and
     * starts the 3/2 animation), 2→3, 3→2 (the 4 folds back), and 4→1.
     */
    public void inflate() {
        if (this.hurting || this.stepping || this.stunned || this.state == 5) {
            return;
        }
        if (this.charge == 0) {
            // With a zero delta this only redraws the gauge.
            this.addCharge(0);
        }
        // cooldown 1 makes calls alternate: the first acts, the second only counts down, the third
        // acts.
        if (this.cooldown > 0) {
            --this.cooldown;
            return;
        }
        GameCanvas.playTone(7, 1);
        this.airborne = this.jumping = false;
        this.ready = true;
        this.frame = 2;
        if (this.phase == 4) {
            this.phase = 1;
        } else {
            if (this.phase == 0) {
                this.wasGrounded = true;
            }
            ++this.phase;
            if (this.phase == 2) {
                this.phase = 3;
                this.animTimer = 4;
                this.stepping = true;
            }
            if (this.phase > 3) {
                this.phase = 2;
            }
        }
        this.cooldown = 1;
    }

    /**
     * facing 3 uses bodies 0–4; any other facing uses 5–9.
     */
    public int getBodyFrame() {
        if (this.facing == 3) {
            return this.frame;
        }
        return this.frame + 5;
    }

    /**
     * Calling this advances the hurt and idle counters, so it should run once per drawn frame.
     */
    public int getHeadFrame() {
        // During a hit the head alternates between 10 and 11 for 11 calls (hurtFrames 10 down to
        // -1), then 25 blink frames follow.
        if (this.hurting && GameCanvas.subState == 0) {
            --this.hurtFrames;
            if (this.hurtFrames < 0) {
                this.hurting = false;
                this.blinkTimer = 25;
            }
            return (this.hurtToggle = !this.hurtToggle) ? 10 : 11;
        }
        // idleFrame cycles 0..10, and values 7–10 show images 19 or 20, so the alternate head
        // shows for 4 calls out of every 11.
        if (ANIMATED && this.phase == 0) {
            ++this.idleFrame;
            if (this.idleFrame > 10) {
                this.idleFrame = 0;
            }
            if (this.idleFrame > 6) {
                if (this.facing == 3) {
                    return 19;
                }
                return 20;
            }
            if (this.facing == 3) {
                return 0;
            }
            return 5;
        }
        // Blow, combo and death phases are image indices already, so they are not shifted by
        // facing.
        if (this.facing != 3 && this.state != 7 && this.state != 8 && this.state != 5) {
            return this.phase + 5;
        }
        return this.phase;
    }

    /**
     * Works only on the ground in state 0, when not moving upward and not hurting; the start image
     * depends on facing.
     */
    public void blow() {
        if (this.state != 0 || velocityY < 0 || this.hurting) {
            return;
        }
        this.comboCount = 0;
        this.state = 7;
        if (this.facing == 3) {
            this.phase = 12;
        } else {
            this.phase = 13;
        }
        GameCanvas.playTone(8, 1);
    }

    /**
     * Ignored while dying, already hurting, or blinking after a hit, so one hit cannot count
     * twice.
     */
    public void hurt(int charge) {
        if (this.state == 5) {
            return;
        }
        if (this.hurting || this.blinkTimer > 0) {
            return;
        }
        // A hit cancels an ongoing combo before it is counted.
        if (this.state == 8) {
            this.state = 0;
            this.phase = 0;
        }
        GameCanvas.playTone(10, 1);
        GameCanvas.vibrate();
        ++this.strikes;
        // The counts go 1, 2, 3; the fourth hit starts the death sequence with strikes held at 3.
        if (this.strikes > 3) {
            this.drawOffsetY = -1;
            this.frame = 4;
            this.phase = 10;
            this.strikes = 3;
            this.state = 5;
            GameCanvas.startDeath();
            this.hurting = false;
            return;
        }
        this.hurting = true;
        this.hurtFrames = 10;
        // The argument is added to charge, clamped by addCharge.
        this.addCharge(charge);
    }

    /**
     * The arithmetic shift divides by 8 and rounds toward negative infinity: 80 → 10 (kept, since
     * 10 ≥ 9) → 1 → 0, and -80 → -10 → -2 → 0.
     */
    public void decelerate() {
        velocityX >>= FRICTION_SHIFT;
        if (Math.abs(velocityX) < 9) {
            velocityX = 0;
            this.frame = 1;
            this.heldKey = -1;
        }
    }

    public int getDrawX() {
        return (this.posX >> 3) - DRAW_OFFSET_X;
    }

    public int getDrawY() {
        return (this.posY >> 3) - DRAW_OFFSET_Y;
    }

    /**
     * frozen still moves the player by its velocity and runs animation, but skips clamping,
     * gravity, pit checks and collisions.
     */
    public void update(boolean frozen) {
        GameCanvas.landedHard = false;
        this.posX += velocityX;
        this.posY += velocityY;
        lastDeltaX = velocityX;
        if (!frozen) {
            if (this.posX < this.minX) {
                this.posX = this.minX;
                velocityX = 0;
                this.frame = 1;
            } else if (this.posX > this.maxX) {
                this.posX = this.maxX;
                velocityX = 0;
                this.frame = 1;
            }
            // The top bound depends on the current phase, so each phase reached while not frozen
            // needs an entry.
            this.minY = this.phaseHeights[this.phase] << 3;
            if (this.posY < this.minY) {
                this.posY = this.minY;
                velocityY = 0;
            } else if (this.posY > this.maxY) {
                this.posY = this.maxY;
                velocityY = 0;
            }
        }
        pixelX = this.getDrawX();
        pixelY = this.getDrawY();
        if (this.state != 5) {
            if (this.inputLock > 0) {
                --this.inputLock;
            } else if (velocityX != 0) {
                this.decelerate();
            }
            // The squash lasts 17 updates unless setKey cancels it.
            if (this.state == 4) {
                ++this.stateTimer;
                if (this.stateTimer > 16) {
                    this.stateTimer = 0;
                    this.state = 0;
                }
            }
            // State 7 lasts one update, then the combo timing in updateAnimation takes over.
            if (this.state == 7) {
                this.state = 8;
                GameCanvas.vibrate();
            }
            // Lift applies only at phases 1–3.
            if (this.state != 6 && this.phase > 0 && this.phase < 4) {
                ++this.fallTimer;
                if (this.fallTimer > 30) {
                    this.fallTimer = 0;
                    // Every 31 rising ticks the charge drops by 1 at phase 1 and by 2 at phases 2
                    // and 3.
                    this.addCharge(-((this.phase >> 1) + 1));
                }
                // With no charge left, the player is stunned after 6 such ticks; idleTimer keeps
                // its count between episodes.
                if (this.charge == 0) {
                    ++this.idleTimer;
                    if (this.idleTimer > 5) {
                        this.idleTimer = 0;
                        this.stun();
                    }
                }
                // Phase 3 adds -12 per tick up to a cap of -48 (6 pixels per tick); phase 1 adds
                // -4 up to -16.
                velocityY -= this.phase << BOOST_SHIFT;
                int maxRise = -(this.phase << RISE_SPEED_SHIFT);
                if (velocityY < maxRise) {
                    velocityY = maxRise;
                }
                this.state = 1;
            } else if (this.airTimer > 0) {
                --this.airTimer;
                this.airborne = false;
            } else if (!frozen) {
                // The first gravity tick after a deflation hover turns jumping into airborne and
                // kills horizontal speed.
                velocityY += GRAVITY;
                if (this.jumping) {
                    this.airborne = true;
                    this.jumping = false;
                    velocityX = 0;
                }
                if (velocityY > MAX_FALL_SPEED) {
                    velocityY = MAX_FALL_SPEED;
                    this.phase = 4;
                }
            }
            if (!frozen) {
                if (GameCanvas.autoScroll) {
                    this.checkPitFall();
                }
                this.resolveCollisions();
            }
            // Shifting by 3 removes the eighth-pixel part, and tileShift converts pixels to tiles.
            GameCanvas.playerTileX = this.posX >> (3 + GameCanvas.tileShift);
            GameCanvas.playerTileY = this.posY >> (3 + GameCanvas.tileShift);
        }
        this.updateAnimation();
        this.headOffsetY = 0;
        this.drawOffsetY = 0;
        // The squash drops the head 9 pixels and the body 8; body frames 0 and 4 drop the head by
        // 1.
        if (this.state == 4) {
            this.headOffsetY = 9;
            this.drawOffsetY = 8;
        } else if (this.frame == 0 || this.frame == 4) {
            this.headOffsetY = 1;
        }
    }

    /**
     * footX and footY are pixel coordinates of the feet. Side probes sit half a body width ahead
     * at mid-body height, and a hit pushes posX back 16 eighth-pixels, which is 2 pixels.
     */
    public void resolveCollisions() {
        int ground;
        this.footX = this.posX >> 3;
        this.footY = this.posY >> 3;
        GameCanvas.footX = this.footX;
        GameCanvas.footY = this.footY;
        if (this.facing == 3 && velocityX > 0) {
            if (GameCanvas.hitTestTile(this.footX + (BODY_WIDTH >> 1), this.footY - (FOOT_OFFSET + (BODY_HEIGHT >> 1)), 3, 3) != -1) {
                this.posX -= BODY_WIDTH >> 1;
                velocityX = 0;
            }
        } else if (this.facing == 2 && velocityX < 0) {
            if (GameCanvas.hitTestTile(this.footX - (BODY_WIDTH >> 1), this.footY - (FOOT_OFFSET + (BODY_HEIGHT >> 1)), 2, 3) != -1) {
                this.posX += BODY_WIDTH >> 1;
                velocityX = 0;
            }
        }
        // After inflating from rest, wasGrounded sends the first pass through the ground branch,
        // which clears the flag and lifts the feet out of the floor.
        if (velocityY < 0 && !this.wasGrounded) {
            if (velocityX != 0) {
                int probeX = PROBE_X_NARROW;
                if (velocityX > 0) {
                    probeX = PROBE_X_WIDE;
                }
                // The probe is 2 pixels into the draw box when moving toward negative x, and 24
                // pixels when moving toward positive x.
                if (GameCanvas.hitTestTile(pixelX + probeX, pixelY, this.facing, 0) != -1) {
                    // The push direction comes from the last movement, falling back to facing when
                    // the player did not move.
                    if (lastDeltaX < 0) {
                        this.posX += WALL_PUSH;
                    } else if (lastDeltaX > 0) {
                        this.posX -= WALL_PUSH;
                    } else {
                        if (this.facing == 2) {
                            this.posX += WALL_PUSH;
                        } else {
                            this.posX -= WALL_PUSH;
                        }
                    }
                    velocityX = 0;
                }
            }
            // The value returned is used as a pixel depth; the probe sits phaseHeights[phase]
            // pixels above the feet.
            int ceiling = GameCanvas.hitTestTile(this.footX, this.footY - this.phaseHeights[this.phase], 0, 0);
            if (ceiling != -1) {
                // A deep ceiling hit with a direction held undoes two ticks of horizontal travel.
                if (this.heldKey != -1 && ceiling > 4) {
                    this.posX -= velocityX << 1;
                    velocityX = 0;
                }
                // The player is pushed down only when no ground is under the feet, so it is not
                // pressed into the floor.
                if (GameCanvas.hitTestTile(this.footX, this.footY, 1, 0) == -1) {
                    this.posY += ceiling << 3;
                }
                velocityY = 0;
            }
        } else {
            this.wasGrounded = false;
            if (GameCanvas.walkerInView) {
                int probeX = 2;
                if (this.facing == 3) {
                    probeX = 12;
                }
                GameCanvas.hitTestTile(pixelX + probeX, pixelY, this.facing, 0);
            }
            // A non-negative result is the pixel depth of ground at the feet.
            ground = GameCanvas.hitTestTile(this.footX, this.footY, 1, 0);
            if (this.forcedFall) {
                velocityY = LAUNCH_SPEED;
            } else if (ground != -1) {
                // Landing from pit recovery also resets the pit threshold offset.
                if (this.state == 3) {
                    this.phase = 0;
                    if (ANIMATED) {
                        this.animTimer = 8;
                    }
                    this.frame = 1;
                    this.landingLine = 0;
                    this.state = 0;
                }
                // Ground deeper than a tile is treated as a wall: the player is pushed back
                // instead of landing.
                if (ground > GameCanvas.tileSize) {
                    if (lastDeltaX < 0) {
                        this.posX += WALL_PUSH;
                    } else if (lastDeltaX > 0) {
                        this.posX -= WALL_PUSH;
                    }
                    velocityX = 0;
                } else {
                    if (this.state == 2 || this.phase == 4) {
                        this.phase = 0;
                        if (ANIMATED) {
                            this.animTimer = 8;
                        }
                        this.frame = 1;
                        if (this.stunned) {
                            this.showBubble(0);
                        }
                        this.state = 0;
                    }
                    // Landing faster than 64 (8 pixels per tick) after a fall starts the landing
                    // effect at frame 3 and the squash state. It sinks the player 8 pixels and
                    // bounces it at -20 before the depth correction below.
                    if (velocityY > 64) {
                        if (this.airborne) {
                            GameCanvas.landHard(this.footX, this.footY);
                            this.effectFrame = 3;
                            this.showEffect = true;
                            this.knockedOut = false;
                            this.frame = 4;
                            this.state = 4;
                            this.posY += 64;
                            velocityY = -20;
                        } else {
                            velocityY = 0;
                        }
                    } else {
                        velocityY = 0;
                    }
                    this.airborne = false;
                    this.stunned = false;
                    // Lifts the feet out of the ground by its pixel depth.
                    this.posY -= ground << 3;
                }
            } else if (this.state != 8 && this.state != 5) {
                this.state = 2;
            }
        }
    }

    public void checkPitFall() {
        // Addition binds before the shift, so scrollY 100 gives 928 eighth-pixels, 116 pixels
        // down.
        int limitY = GameCanvas.scrollY + 16 << 3;
        if (this.posY - this.landingLine > limitY) {
            // The push is half the overshoot past limitY, and upward speed from it is held to at
            // most 18.
            velocityY -= this.posY - limitY >> 1;
            if (velocityY < -18) {
                velocityY = -18;
            }
            this.airborne = false;
            // Each triggering tick moves the threshold 12 eighth-pixels lower; landing from state
            // 3 and resetForLevel clear it.
            this.landingLine += LANDING_STEP;
            this.state = 3;
            // Forces the phase into 1–4 so the head shows an inflation image.
            if (this.phase < 1 || this.phase > 4) {
                this.phase = 4;
            }
            this.stepping = false;
            // The knocked-out effect and tone fire once until inflate or spawn sets ready again.
            if (this.ready && !this.showEffect) {
                this.knockedOut = true;
                this.ready = false;
                this.showEffect = true;
                this.effectFrame = 0;
                this.effectTimer = 0;
                GameCanvas.playTone(9, 1);
            }
        }
    }

    public void updateAnimation() {
        switch (this.state) {
            case 0:
                if (velocityX == 0) {
                    this.frame = 1;
                    break;
                }
                // checkTimer(2) toggles frames every third tick; exactly MAX_SPEED toggles every
                // second tick.
                int walkDelay = 2;
                if (velocityX == MAX_SPEED) {
                    walkDelay = 1;
                }
                if (this.checkTimer(walkDelay)) {
                    if (this.frame == 1) {
                        this.frame = 0;
                    } else {
                        this.frame = 1;
                    }
                }
                break;
            case 1:
                // Over half of MAX_SPEED, the rising body uses frame 3.
                if (Math.abs(velocityX) > MAX_SPEED >> 1) {
                    this.frame = 3;
                    break;
                }
                this.frame = 2;
                break;
            case 2:
            case 3:
                int fallRate = MAX_FALL_SPEED;
                if (this.state == 3) {
                    fallRate = velocityY;
                }
                if (this.airborne) {
                    this.frame = 4;
                    break;
                }
                // Frames run 0→1→0. While jumping, the delay is the vertical speed, so faster
                // motion flips more slowly.
                if (this.jumping && this.checkTimer(Math.abs(velocityY)) || !this.jumping && this.checkTimer(1)) {
                    ++this.frame;
                    if (this.frame <= 1) break;
                    this.frame = 0;
                }
                break;
            // Death trace: phase 10 holds for 71 ticks, then goes 11, 16, 17 (tone), 18, 19 at
            // 4-tick steps, then -1. With lowMemory it jumps from 17 to -1. Phase -1 holds for 71
            // ticks, then returns to the map screen.
            case 5:
                int deathDelay = 3;
                if (this.phase == 10 || this.phase == -1) {
                    deathDelay = 70;
                }
                if (this.checkTimer(deathDelay)) {
                    if (this.phase == -1) {
                        GameCanvas.resetToMap();
                        GameCanvas.state = 15;
                        return;
                    } else {
                        if (this.phase == 11) {
                            this.phase = 16;
                        } else {
                            ++this.phase;
                        }
                    }
                    if (this.phase == 17) {
                        GameCanvas.playTone(5, 1);
                        if (GameCanvas.lowMemory) {
                            this.phase = -1;
                        }
                    }
                    if (this.phase == 19) {
                        this.phase = -1;
                    }
                }
                // Returning here freezes animTimer and effect frames during death.
                return;
            case 8:
                ++this.timer;
                // Trace: phase 12 or 13 waits 5 ticks, then 14. Each 14→15 step adds one to
                // comboCount, and 15 waits comboCount + 1 ticks. The third 15 ends the combo back
                // at phase 0.
                if (this.phase < 14 && this.timer > 4 || this.phase > 13 && this.timer > this.comboCount) {
                    this.timer = 0;
                    if (this.phase == 14) {
                        this.phase = 15;
                        ++this.comboCount;
                        if (this.comboCount == 3) {
                            this.state = 0;
                            this.phase = 0;
                            if (ANIMATED) {
                                this.animTimer = 8;
                            }
                        }
                    } else {
                        this.phase = 14;
                    }
                    GameCanvas.vibrate();
                }
                break;
            default:
                break;
        }
        // Phase 3 is held for 4 ticks and phase 2 for 12, alternating; at other phases the timer
        // simply runs out.
        if (this.animTimer > 0) {
            --this.animTimer;
            if (this.animTimer == 0) {
                if (this.phase == 2) {
                    this.phase = 3;
                    this.animTimer = 4;
                } else if (this.phase == 3) {
                    this.phase = 2;
                    this.animTimer = 12;
                }
            }
        }
        // Effect frames advance every third update: a hard-landing run goes 3, 4, 5 then hides at
        // 6, and a knocked-out run goes 0, 1, 2 then hides at 3.
        if (this.showEffect) {
            ++this.effectTimer;
            if (this.effectTimer > 2) {
                this.effectTimer = 0;
                ++this.effectFrame;
                if (!this.knockedOut) {
                    if (this.effectFrame == 6) {
                        this.showEffect = false;
                    } else if (this.effectFrame == 2) {
                        GameCanvas.vibrate();
                    }
                } else if (this.effectFrame == 3) {
                    this.showEffect = false;
                }
            }
        }
    }

    /**
     * Returns true once every n + 1 calls, so n = 2 fires on every third call and n = 0 on every
     * call; the counter is shared with other states.
     */
    public boolean checkTimer(int n) {
        ++this.timer;
        if (this.timer > n) {
            this.timer = 0;
            return true;
        }
        return false;
    }

    public void setKey(int code) {
        if (this.state == 5) {
            return;
        }
        // Any key skips friction on the next update, so repeated presses build speed.
        this.inputLock = 1;
        boolean released = false;
        // Pressing the opposite of the held key clears it, and the speed-limit check is bypassed
        // so the player can brake at full speed.
        if (this.heldKey == GameCanvas.opposite(code)) {
            this.heldKey = -1;
            released = true;
            this.timer = 3;
        } else if (this.heldKey == -1) {
            if (this.state == 1) {
                this.frame = 3;
            } else {
                this.frame = 0;
            }
            this.timer = 3;
            this.heldKey = code;
        }
        // Any direction key cancels the squash at once.
        if (this.state == 4) {
            this.state = 0;
            this.phase = 0;
            if (ANIMATED) {
                this.animTimer = 8;
            }
            this.frame = 1;
        }
        // Acceleration applies only below the limit, so the speed can pass it by less than one
        // step: from rest, seven ground presses reach 84.
        int speedLimit = MAX_SPEED;
        if (this.jumping || this.airborne) {
            speedLimit = AIR_MAX_SPEED;
        }
        if (Math.abs(velocityX) < speedLimit || released) {
            // Pit recovery uses the weaker air acceleration.
            if (this.state == 3) {
                if (code == 2) {
                    velocityX -= AIR_ACCEL;
                } else {
                    velocityX += AIR_ACCEL;
                }
            } else if (code == 2) {
                velocityX -= GROUND_ACCEL;
            } else {
                velocityX += GROUND_ACCEL;
            }
        }
        this.facing = code;
    }

    /**
     * Head image x in pixels, used by draw and the speech bubble.
     */
    public int getScreenX() {
        return (this.posX >> 3) - PIVOT_X;
    }

    /**
     * Head image y in pixels, before headOffsetY and the frame's y adjustment are added.
     */
    public int getScreenY() {
        return (this.posY >> 3) - PIVOT_Y;
    }

    static {
        WALL_PUSH = MAX_SPEED;
        ANIMATED = true;
    }
}
