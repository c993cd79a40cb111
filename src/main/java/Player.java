import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** This class holds the appearance and the logic of the player sprite. */
public final class Player extends Sprite {

  /** The number of the current frame. */
  public int frameStep = 0;
  /** The direction of the frame. */
  public int frameDir;
  /** The current frame time cycle. */
  public int tic = 0;
  /** The state ID. */
  private byte state;
  /** If its feet are on ground. */
  public boolean onGround;
  public boolean wantsDuck;
  public boolean wantsAttack;
  public boolean wantsShoot;
  public boolean wantsClimb;
  public boolean canMove;
  public boolean hasKey;
  public int speed;
  public boolean wantsJump;
  public int energy;
  public int platformSpeed;
  public int attackReach;
  public int attackDir;
  public boolean facingRight;
  public boolean stunned;

  public int lives;
  public int shots;

  /*
   * States: 1 standing, 2 rising, 4 falling, 5 ground attack, 6 air attack.
   */
  public Player(Image image, int frameWidth, int frameHeight) throws Exception {
    super(image, frameWidth, frameHeight);
    frameDir = 1;
    onGround = true;
    wantsClimb = false;
    canMove = true;
    wantsJump = false;
    facingRight = true;
    platformSpeed = 0;
    // The state codes used below: 7 is shooting, 8 is strike dash, 9 is the cycle pose, 10 is
    // ducking and 11 is climbing, in addition to those listed above.
    state = 1;
    speed = 3;
    attackReach = 22;
    wantsDuck = false;
    hasKey = false;
    wantsAttack = false;
    wantsShoot = false;
    stunned = false;
    attackDir = 0;
    setVisible(true);
    setFrame(1);
  }

  /** Enters state 9 and reports true on every 25th tick. */
  public final boolean isCycleDone() {
    if (state != 9) {
      state = 9;
      // The first call only switches into state 9 and sets tic to 1; the pre-increment then makes
      // it 2, so the first true comes after 23 more calls.
      setFrame(7);
      tic = 1;
    }
    if (++tic % 25 == 0) {
      return true;
    }
    return false;
  }

  public final int getCenterX() {
    return getX() + 12;
  }

  public final int getCenterY() {
    return getY() + 12;
  }

  /**
   * Returns -1 without energy and 0 if it cannot move; otherwise stores the
   * given direction, spends 4 energy and returns 1.
   */
  public final int takeHit(boolean directionRight) {
    if (energy <= 0) {
      return -1;
    }
    if (canMove) {
      if (directionRight) {
        attackDir = 1;
      } else {
        attackDir = -1;
      }
      // Energy is only checked for being positive, so a strike taken with 1 to 3 energy leaves it
      // negative.
      energy -= 4;
      return 1;
    }
    return 0;
  }

  /** This method indicates whether the strike hits the enemy. */
  public final boolean isInHitWindow(int distance) {
    // A hit counts only during the single active frame of an attack: frame 9 on the ground and
    // frame 11 in the air.
    if (!((state == 5) || (state == 6))) {
      return false;
    }
    if (state == 5) {
      if ((distance < attackReach) && (getFrame() == 9)) {
        return true;
      }
      return false;
    } else if (state == 6) {
      if ((distance < attackReach) && (getFrame() == 11)) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * This method updates the graphics status of the player when its grounded.
   * It returns the direction towards it moves.
   */
  public final int updateGrounded(int npcDirectionSpeedX,
          int npcDirectionSpeedY) {
    // The transform is reapplied before any frame change, so a turn made on the previous tick
    // shows up now.
    applyTransform();
    int direction = npcDirectionSpeedX;
    canMove = true;

    // Any vertical speed overrides all grounded logic and forces the rising pose.
    if (npcDirectionSpeedY == 0) {
      if ((attackDir == 0) && (state != 8)) {
        // The first tick that wants to duck only enters state 10; the next tick, if ducking is
        // still wanted, shows frame 14. Releasing down drops back to standing.
        if (wantsDuck || (state == 10)) {
          direction = 0;
          if (wantsDuck && (state == 10)) {
            setFrame(14);
          } else if (wantsDuck) {
            state = 10;
            frameStep = 0;
          } else {
            state = 1;
            frameStep = 0;
            setFrame(0);
          }
        } else if (wantsShoot || (state == 7)) {
          direction = 0;
          if (wantsShoot) {
            frameStep = 0;
            tic = 0;
            state = 7;
            setFrame(12);
          } else if (frameStep < 2) {
            setFrame(9);
            // Each recovery frame of the shot and the attack is held for 2 ticks, so each runs
            // for about 4 ticks before returning to standing.
            if (++tic % 2 == 0) {
              frameStep++;
              tic = 0;
            }
          } else {
            state = 1;
            frameStep = 0;
            setFrame(1);
          }
        } else if (wantsAttack || (state == 5)) {
          if (wantsAttack) {
            frameStep = 0;
            tic = 0;
            state = 5;
            // The attack nudges the player 3 pixels in the facing direction on its first tick
            // only.
            if (facingRight) {
              direction = 3;
            } else {
              direction = -3;
            }
          } else if (frameStep < 2) {
            setFrame(frameStep + 8);
            if (++tic % 2 == 0) {
              frameStep++;
              tic = 0;
            }
          } else {
            state = 1;
            frameStep = 0;
            setFrame(1);
          }
        } else {
          if (state != 1) {
            frameStep = 0;
            state = 1;
          }
          // Speeds over 3 use the run frames, which start at frame 3; slower speeds use the walk
          // frames, which start at frame 0.
          if (npcDirectionSpeedX < -3) {
            setFrame(frameStep + 3);
            facingRight = false;
          } else if ((npcDirectionSpeedX >= -3) && (npcDirectionSpeedX < 0)) {
            setFrame(frameStep + 0);
            facingRight = false;
          } else if (npcDirectionSpeedX == 0) {
            frameStep = 1;
            setFrame(frameStep + 0);
          } else if ((npcDirectionSpeedX > 0) && (npcDirectionSpeedX <= 3)) {
            setFrame(frameStep + 0);
            facingRight = true;
          } else if (npcDirectionSpeedX > 3) {
            setFrame(frameStep + 3);
            facingRight = true;
          }
          // The walk cycle ping-pongs frameStep through 0, 1, 2, 1, 0 and so on, advancing once
          // every 3 ticks.
          if (++tic % 3 == 0) {
            frameStep += frameDir;
            tic = 0;
          }
          if (frameDir < 0) {
            if (frameStep < 0) {
              frameStep = 1;
              frameDir = 1;
            }
          } else {
            if (frameStep > 2) {
              frameStep = 1;
              frameDir = -1;
            }
          }
        }
      } else {
        // A strike starts a dash of 3 pixels per tick in the stored direction and consumes
        // attackDir. The dash ends only once horizontal speed reaches 0.
        canMove = false;
        if (attackDir != 0) {
          frameStep = 0;
          direction = 3;
          if (attackDir == -1) {
            direction = -3;
          }
          state = 8;
          setFrame(7);
          attackDir = 0;
        } else if (frameStep < 1) {
          frameStep++;
          setFrame(7);
        } else if (npcDirectionSpeedX == 0) {
          state = 1;
          frameStep = 0;
          setFrame(1);
        }
      }
    } else {
      state = 2;
      setFrame(6);
    }
    return direction;
  }

  /**
   * This method updates the graphics status of the player when its falling.
   * It returns the direction towards the player moves.
   */
  public final int updateAir(int npcDirectionSpeedX, int npcDirectionSpeedY) {
    applyTransform();
    int direction = npcDirectionSpeedX;
    canMove = true;

    if ((attackDir == 0) && (state != 8)) {
      if (!wantsClimb && (wantsShoot || wantsAttack || state == 6)) {
        if (npcDirectionSpeedX > 0) {
          facingRight = true;
        } else if (npcDirectionSpeedX < 0) {
          facingRight = false;
        }
        if (!wantsShoot && !wantsAttack) {

          // The first air-attack frame lasts 3 ticks and the next lasts 6, after which the attack
          // ends in the falling pose.
          if (frameStep == 0) {
            if (++tic % 3 == 0) {
              frameStep++;
              tic = 0;
            }
          } else {
            if (++tic % 6 == 0) {
              frameStep++;
              tic = 0;
            }
          }

          if (frameStep < 2) {
            setFrame(frameStep + 10);
          } else {
            state = 1;
            frameStep = 0;
            tic = 0;
            setFrame(7);
          }

        } else {
          frameStep = 0;
          tic = 0;
          state = 6;
          setFrame(10);
        }
      } else if (wantsClimb) {
        // The flag is cleared every tick, so the caller must set it again each tick to keep the
        // climbing going.
        wantsClimb = false;
        if (state != 11) {
          frameStep = 0;
          tic = 0;
          state = 11;
          setFrame(13);
        } else {
          // While vertical speed is -1 the spin stops; otherwise the facing flips every 2 frame
          // steps of 4 ticks each.
          if (npcDirectionSpeedY != -1) {

            if (++tic % 4 == 0) {
              frameStep++;
              tic = 0;
            }

            if (frameStep > 1) {
              facingRight = !facingRight;
              frameStep = 0;
              tic = 0;
            }
          }
        }
      } else {
        if (npcDirectionSpeedX > 0) {
          facingRight = true;
        } else if (npcDirectionSpeedX < 0) {
          facingRight = false;
        }

        // A jump launched at speed -10 keeps the rising frame without changing state.
        if (wantsJump && (npcDirectionSpeedY == -10)) {
          setFrame(6);
        } else if (npcDirectionSpeedY < 0) {
          state = 2;
          setFrame(6);
        } else if (npcDirectionSpeedY > 1) {
          state = 4;
          setFrame(7);
        }
      }
    } else {
      canMove = false;
      if (attackDir != 0) {
        frameStep = 0;
        // An air strike dashes 5 pixels per tick, faster than the 3 used on the ground.
        direction = 5;
        if (attackDir == -1) {
          direction = -5;
        }
        state = 8;
        setFrame(7);
        attackDir = 0;
      } else if (frameStep < 1) {
        frameStep++;
        setFrame(7);
      } else if (npcDirectionSpeedX == 0) {
        state = 2;
        frameStep = 0;
        setFrame(7);
      }
    }
    return direction;
  }

  /** This method sets the transform of the sprite. */
  private void applyTransform() {
    int itsXPos = getX();
    int itsYPos = getY();
    if (facingRight) {
      setTransform(TRANS_NONE);
    } else {
      setTransform(TRANS_MIRROR);
    }
    // Changing the transform can move the sprite's reference point, so the saved position is
    // restored afterwards.
    setPosition(itsXPos, itsYPos);
  }

  public final boolean isFree() {
    return ((state != 5) && (state != 6));
  }

  public final boolean isClimbing() {
    return state == 11;
  }

}
