/*
 * Models one map enemy as a MIDP Sprite whose behaviour is picked by a kind code in setKind and
 * whose frame numbers come from configure. faceTowardsPlayer measures the horizontal distance to
 * the player and may turn the enemy, strikesPlayer can set blocked for a melee swing, and
 * triggerAttack can set shooting. update reads those flags and runs one animation routine: a frame
 * loop for kind 54, then hurt, blocked, shooting or walking, in that priority. Position is kept in
 * screen coordinates, with offsetX and offsetY holding the scroll so worldX and worldY stay
 * current. The routines share stateTimer, cooldown and animFrame, so a change of state carries
 * their values over.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Enemy
extends Sprite
{
    /**
     * World coordinates, recomputed by placeAt and moveTo as the stored scroll offset plus the
     * sprite's screen position.
     */
    public int                  worldX;
    public int                  worldY;
    public int                  height;
    public int                  width;
    /**
     * Set by moveTo with a 24-pixel margin around the screen, so it covers a wider area than the
     * visibility test in updateVisible.
     */
    public boolean              onScreen;
    public boolean              facingRight;
    /**
     * Written by faceTowardsPlayer and, for kinds 57 and 58, pinned by isInLane; applyHit compares
     * the hit direction against it.
     */
    public boolean              playerOnRight;
    /**
     * Walking step for walk, and also the countdown that animateOnce uses for the hurt animation;
     * it starts at 4 and is put back to 4 when that animation ends.
     */
    public int                  stepSize;
    /**
     * Set by strikesPlayer when the player is within maxDistance. Cleared when animateAttack
     * finishes or when a hit lands on an enemy that is not hurt.
     */
    public boolean              blocked;
    public int                  points;
    /**
     * Projectile this enemy fires; it stays null for the kinds that Sprites.spawnActor does not
     * attach one to.
     */
    public Projectile                  attachment;
    public int                  health;
    /**
     * Absolute horizontal distance from the sprite's center to the player x, updated by
     * faceTowardsPlayer and read by strikesPlayer and triggerAttack.
     */
    public int                  distanceToPlayer;
    public boolean              hurt;
    public boolean              shooting;

    private int                 offsetX;
    private int                 offsetY;
    /**
     * Value recorded by turnAround on a collision and compared against worldX and the player's
     * world x in faceTowardsPlayer.
     */
    private int                 turnX;
    private int                 kind;
    /**
     * Signed horizontal speed used by turnAround; its sign flips on every turn, and zero marks a
     * kind that never walks or acts.
     */
    private int                 velocity;
    private int                 maxDistance;
    private int                 cooldown;
    private int                 alertRange;
    private int                 animDelay;
    private int                 restTime;
    /**
     * Tick counter shared by animateLoop, animateAttack and animateKind; setKind seeds it with
     * attackTime.
     */
    private int                 stateTimer;
    private int                 animFrame;
    private int                 attackTime;
    private int                 restAfter;
    private int                 baseFrame;
    private int                 walkStart;
    private int                 deathFrame;
    private int                 attackStart;
    private int                 attackLength;
    private int                 frameCount;
    private int                 hitFrame;
    private int                 halfWidth;
    private int                 halfHeight;
    /**
     * True only for kinds 52, 53, 57, 58 and 59, the ones that shoot; triggerAttack and
     * isAttachmentVisible do nothing for the rest.
     */
    private boolean             active;
    /**
     * Set for kind 52, which then turns only on tile collisions and ignores horizontal ones.
     */
    private boolean             noTurn;
    private boolean             turning;
    /**
     * Set for kinds 54, 57 and 58; such enemies ignore hits and are exempt from the 48-pixel
     * minimum in triggerAttack.
     */
    private boolean             stationary;


    public Enemy(
            Image image,
            int tileWidth,
            int tileHeight,
            int step,
            int reach,
            int range,
            int hitPoints,
            int points)
    {
        super(image,
              tileWidth,
              tileHeight);
        // The sprite starts hidden until updateVisible finds it on screen. width and height are
        // the frame size, and the half sizes feed getCenterX and getCenterY.
        setVisible(false);
        width = getWidth();
        height = getHeight();
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        turnX = 0;
        attachment = null;
        // step becomes the signed speed, while reach and range become maxDistance and alertRange,
        // which gate the melee swing and the shot.
        velocity = step;
        facingRight = true;
        health = hitPoints;
        this.points = points;
        distanceToPlayer = 0;
        onScreen = false;
        hurt = false;
        stepSize = 4;
        maxDistance = reach;
        alertRange = range;
        animFrame = 0;
        cooldown = 0;
        stateTimer = 0;
        restTime = 0;
        restAfter = 0;
        shooting = false;
        turning = false;
    }


    public final boolean canAct()
    {
        // A zero step (the stationary kinds) never acts, and neither does an enemy that is blocked
        // or shooting.
        if (velocity == 0)
            return false;

        if (blocked)
            return false;

        if (shooting)
            return false;
        
        return true;
    }


    public final int getCenterX()
    {
        return getX() + halfWidth;
    }


    public final int getCenterY()
    {
        return getY() + halfHeight;
    }


    /**
     * A hit counts only from the side selected by direction against playerOnRight; a stationary
     * enemy ignores hits. A hurt enemy still reports the hit but loses no health.
     */
    public final boolean applyHit(
            boolean direction,
            int dmg)
    {
        if (stationary)
            return false;

        if (direction && playerOnRight)
            return false;

        if (!direction && !playerOnRight)
            return false;

        if (!hurt)
        {
            blocked = false;
            // Damage is subtracted with no floor, so health can reach zero or below; nothing here
            // removes the enemy. Clearing blocked ends a melee swing in progress.
            health -= dmg;
        }

        return true;
    }


    public final boolean isAttachmentVisible()
    {
        // Only the kinds marked active are the ones Sprites.spawnActor gives a projectile, so this
        // check keeps attachment from being read while it is null.
        if (!active)
            return false;

        return attachment.isVisible();
    }


    public final void configure(
            int idleFrame,
            int animLen,
            int loopStart,
            int loopFrame,
            int endFrame,
            int tickFrame,
            int actFrame,
            int actLen,
            int launchFrame,
            int launchEnd)
    {
        // baseFrame is the idle and wind-up frame, frameCount the length of the walk cycle,
        // walkStart the frame shown at the end of a melee swing, deathFrame the frame shown when a
        // shot leaves, attackStart and attackLength the hurt animation, and hitFrame the frame on
        // which strikesPlayer lands a blow.
        baseFrame = idleFrame;
        frameCount = animLen;
        walkStart = loopStart;
        hitFrame = launchFrame;
        deathFrame = endFrame;
        attackStart = actFrame;
        attackLength = actLen;
        setFrame(baseFrame);
    }


    public final void attach(
            Image image,
            int tileWidth,
            int tileHeight,
            int padding)
    {
        // The projectile joins the shared layer list at index 3; Sprites.spawnActor inserts the
        // enemy at the same index right after, which pushes the projectile one slot further down
        // the list.
        attachment = new Projectile(
                image,
                tileWidth,
                tileHeight,
                padding);

        GameScreen.layers.insert(
                attachment,
                3);
    }


    public final boolean isInLane(
            int playerY,
            int playerHeight)
    {
        // Example: a player band at y 100 with height 24 and a sprite at y 110 with height 24
        // overlap, since 124 > 110 and 100 < 134.
        boolean result = false;

        // Kinds 58 and 57 never report being in lane; they only fix playerOnRight to the side each
        // faces in setKind, 58 left and 57 right.
        if (kind == 58)
        {
            playerOnRight = false;
        }
        else if (kind == 57)
        {
            playerOnRight = true;
        }
        else
        {
            // This is a vertical overlap test between the band from playerY of height playerHeight
            // and the sprite's own height.
            result = playerY + playerHeight > getY() &&
               playerY < getY() + height;
        }

        return result;
    }


    public final boolean strikesPlayer(
            boolean playerOnGround)
    {
        // Kinds 57 and 58 fall straight through to false, so the turrets never strike in melee.
        if (kind != 58 &&
            kind != 57)
        {
            // At distance 0 or 1 a non-stationary enemy just reports whether the player is on
            // ground. Otherwise it strikes only on its hit frame while within maxDistance and
            // not turning.
            if (distanceToPlayer >= 2 ||
                stationary)
            {
                if (turning)
                    return false;

                // For kind 59, spawned with reach 20, a distance of 10 starts a swing while a
                // distance of 20 or more does not.
                if (distanceToPlayer < maxDistance)
                {
                    if (!hurt)
                    {
                        // Setting blocked makes update run animateAttack. In every
                        // Sprites.spawnActor configuration walkStart equals hitFrame, so the end
                        // frame of that swing is the striking frame. A hurt enemy does not start a
                        // swing.
                        blocked = true;
                    }

                    // Kind 54 strikes on two consecutive frames: with hitFrame 0 from its
                    // configure call and animateLoop cycling frames 0 to 2, it hurts on frames 0
                    // and 1 but not on 2.
                    if (kind == 54)
                    {
                        if (getFrame() == hitFrame ||
                            getFrame() == hitFrame + 1)
                            return true;
                    }
                    else
                    {
                        if (getFrame() == hitFrame)
                            return true;
                    }
                }
            }
            else
            {
                return playerOnGround;
            }
        }

        return false;
    }


    private void flipDirection()
    {
        velocity = -velocity;
        facingRight = !facingRight;
    }


    /**
     * All flags are reset first, so a kind not handled below ends up inactive, able to turn, and
     * not stationary.
     */
    public final void setKind(
            int type)
    {
        active = false;
        noTurn = false;
        stationary = false;
        kind = type;

        switch (kind)
        {
            case 58 :
                facingRight = false;
                // Turrets start with stateTimer at attackTime, so animateKind fires on their
                // second update and then once every 31 updates, as a shot needs stateTimer above
                // 30. The turret branch of animateKind never clears shooting.
                attackTime = 30;
                restAfter = 0;
                stateTimer = attackTime;
                active = true;
                stationary = true;
                shooting = true;
                break;

            // For the walking shooters, animDelay is the wind-up before a melee swing, restTime
            // the delay for swing and walk frames, attackTime the wind-up before a shot and
            // restAfter the pause after it.
            case 59 :
                animDelay = 5;
                restTime = 3;
                attackTime = 14;
                restAfter = 5;
                stateTimer = attackTime;
                active = true;
                break;

            case 53 :
                animDelay = 7;
                restTime = 5;
                attackTime = 18;
                restAfter = 7;
                stateTimer = attackTime;
                active = true;
                break;

            case 57 :
                facingRight = true;
                attackTime = 30;
                restAfter = 0;
                stateTimer = attackTime;
                active = true;
                stationary = true;
                shooting = true;
                break;

            case 52 :
                animDelay = 3;
                restTime = 2;
                attackTime = 9;
                restAfter = 3;
                stateTimer = attackTime;
                active = true;
                noTurn = true;
                break;

            // Kinds 56 and 55 only walk and swing: they stay inactive, so triggerAttack ignores
            // them, and their attackTime and restAfter are left unset.
            case 56 :
                animDelay = 6;
                restTime = 4;
                break;

            case 55 :
                animDelay = 7;
                restTime = 5;
                break;

            // Kind 54 is built with step 0 and is not active, so it neither walks nor shoots;
            // update only cycles its three frames.
            case 54 :
                animDelay = 5;
                restTime = 1;
                stationary = true;
                break;

        }
    }


    public final void placeAt(
            int tileX,
            int tileY,
            int scrollX,
            int scrollY)
    {
        // The sprite's bottom is aligned with the bottom of the 24-pixel tile: a 24-high sprite
        // sits at tileY, a 30-high one at tileY - 6. worldX and worldY then hold the absolute
        // position.
        setPosition(
                tileX,
                tileY - (height - 24));
        offsetX = scrollX;
        offsetY = scrollY;
        worldX = offsetX + getX();
        worldY = offsetY + getY();
    }


    private void updateOnScreen()
    {
        // Example with width 24: any x from -48 up to screenW + 24 counts as on screen.
        onScreen = (getX() <= GameScreen.screenW + 24) &&
                   (getX() >= -width  - 24) &&
                   (getY() <= GameScreen.screenH + 24) &&
                   (getY() >= -height - 24);
    }


    private void animateOnce(
            int startFrame,
            int length)
    {
        // Example with attackStart 3 and attackLength 1, as Sprites configures: the first call
        // jumps to frame 3 without counting, and each later call clamps back to frame 3 and
        // decrements stepSize, so frame 3 shows for five updates in all.
        if (animFrame < startFrame)
        {
            animFrame = startFrame;
        }
        else
        {
            if (animFrame > (startFrame + length - 1))
            {
                animFrame = startFrame + length - 1;
            }

            stepSize--;
        }

        setFrame(animFrame++);

        // After four further ticks, hurt clears and the animation is reset. The same stepSize
        // counter is the walking step, so it must be back at 4 afterwards.
        if (stepSize == 0)
        {
            hurt = false;
            stepSize = 4;
            animFrame = 0;
        }
    }


    public final void faceTowardsPlayer(
            int playerX,
            int scrollX)
    {
        // The player x is compared with the sprite's center in screen space, while adding scrollX
        // gives a world x for the turn point checks. A player exactly at the center counts as on
        // the left.
        int playerDistX = playerX - getCenterX();
        turning = false;

        if (playerDistX > 0)
        {
            distanceToPlayer = playerDistX;
            playerOnRight = true;

            if (!facingRight)
            {
                // turning stays true for this update even when the enemy does flip, so
                // strikesPlayer and triggerAttack skip it this time.
                turning = true;

                // The enemy turns toward the player only once it has passed the recorded turn
                // point, or when the player's center is on the far side of that point.
                if (worldX > turnX)
                    flipDirection();
                else if (playerX + scrollX < turnX)
                    flipDirection();
            }
        }
        else
        {
            distanceToPlayer = -playerDistX;
            playerOnRight = false;

            if (facingRight)
            {
                turning = true;

                if (worldX < turnX)
                    flipDirection();
                else if (playerX + scrollX > turnX)
                    flipDirection();
            }
        }
    }


    private void animateLoop(
            int startFrame)
    {
        // Each frame holds until stateTimer passes a threshold counted from the last change: twice
        // animDelay for the first, animDelay for the second, three times for the third. With kind
        // 54's animDelay of 5 the thresholds are 10, 5 and 15. animFrame must already be one of
        // the three frames, or no branch matches and it never advances.
        if (animFrame == startFrame)
        {
            if (stateTimer > (animDelay << 1))
            {
                animFrame = startFrame + 1;
                stateTimer = 0;
            }
        }
        else if (animFrame == startFrame + 1)
        {
            if (stateTimer > animDelay)
            {
                animFrame = startFrame + 2;
                stateTimer = 0;
            }
        }
        else if (animFrame == startFrame + 2)
        {
            if (stateTimer > (animDelay << 1) + animDelay)
            {
                animFrame = startFrame;
                stateTimer = 0;
            }
        }

        stateTimer++;
        setFrame(animFrame);
    }


    private void animateAttack(
            int startFrame,
            int endFrame)
    {
        // stateTimer is not reset on entry, so a value left by setKind or another routine can skip
        // the wind-up. Example for kind 59 (animDelay 5, restTime 3): once stateTimer passes 5 the
        // end frame is set, the cooldown counts down over three updates, and the fourth update
        // clears blocked.
        if (stateTimer > animDelay)
        {
            if (cooldown == 0)
            {
                if (getFrame() != endFrame)
                {
                    setFrame(endFrame);
                    cooldown = restTime;
                }
                else
                {
                    blocked = false;
                    stateTimer = 0;
                }
            }
            else
            {
                cooldown--;
            }
        }
        else
        {
            stateTimer++;
            setFrame(startFrame);
        }
    }


    private void animateKind(
            int startFrame,
            int endFrame)
    {
        int shotX;

        switch (kind)
        {
            case 58 :
            case 57 :
                if (stateTimer > attackTime)
                {
                    stateTimer = 0;
                    // Facing left, the shot starts its own width minus 2 pixels left of the
                    // sprite; facing right, 2 pixels past 24 minus its width. For a 5-pixel
                    // projectile these are -3 and 21.
                    shotX = -attachment.width + 2;

                    if (facingRight)
                        shotX = 24 -
                                     attachment.width +
                                     2;

                    attachment.launch(
                            facingRight,
                            shotX,
                            3,
                            worldX,
                            worldY);
                }

                stateTimer++;
                return;

            case 59 :
            case 53 :
            case 52 :
                // Clearing shooting here means the ranged kinds fire once per triggerAttack, then
                // go back to walking.
                shooting = false;

                // stateTimer and cooldown persist between calls, so the attackTime wind-up and the
                // restAfter pause resume where they left off whenever shooting is set again.
                if (stateTimer > attackTime)
                {
                    if (cooldown == 0)
                    {
                        if (getFrame() != endFrame)
                        {
                            setFrame(endFrame);
                            shotX = 0;

                            // Walkers launch from x 0 facing left, or from 24 minus the projectile
                            // width facing right, so the shot starts flush with the sprite's edge
                            // on that side.
                            if (facingRight)
                                shotX = 24 -
                                             attachment.width;

                            attachment.launch(
                                    facingRight,
                                    shotX,
                                    4,
                                    worldX,
                                    worldY);
                            cooldown = restAfter;
                        }
                        else
                        {
                            stateTimer = 0;
                        }
                    }
                    else
                    {
                        cooldown--;
                    }
                }
                else
                {
                    stateTimer++;
                    setFrame(startFrame);
                }
        }
    }


    public final void updateTransform()
    {
        // setTransform keeps the reference pixel fixed, which can shift the top-left corner when
        // mirroring; restoring the saved position keeps the sprite where it was.
        int tempX = getX();
        int tempY = getY();

        if (facingRight)
        {
            setTransform(TRANS_NONE);
        }
        else
        {
            setTransform(TRANS_MIRROR);
        }

        setPosition(
                tempX,
                tempY);
    }


    public final void updateVisible()
    {
        // Any partial overlap with the screen makes the sprite visible; onScreen uses a wider
        // margin.
        setVisible( (getX() < GameScreen.screenW) &&
                    (getX() > -width) &&
                    (getY() < GameScreen.screenH) &&
                    (getY() > -height));
    }


    private void animateRepeat(
            int startFrame,
            int length)
    {
        // Example for kind 59 (baseFrame 0, frameCount 2, restTime 3): frames 0 and 1 alternate,
        // each held for four updates, one to show it and three to count cooldown down. Enemies
        // with velocity 0 keep their current frame.
        if (velocity == 0)
            return;

        if ((animFrame < startFrame) ||
            (animFrame >= (startFrame + length)))
            animFrame = startFrame;

        if (cooldown == 0)
        {
            setFrame(animFrame++);
            cooldown = restTime;
        }
        else
        {
            cooldown--;
        }
    }


    public final void moveTo(
            int worldX,
            int worldY)
    {
        // The parameters are the new scroll offsets and shadow the fields of the same name. The
        // sprite moves by the opposite of the scroll change, so scrolling from 0 to 24 moves it 24
        // pixels left and its world position stays put.
        move(offsetX - worldX, offsetY - worldY);
        offsetX = worldX;
        offsetY = worldY;
        this.worldX = offsetX + getX();
        this.worldY = offsetY + getY();
        updateOnScreen();
    }


    public final void triggerAttack()
    {
        if (!active)
            return;

        if (turning)
            return;

        // A non-stationary enemy will not attack when closer than 48 pixels; it attacks only within
        // alertRange.
        if (!stationary &&
            distanceToPlayer < 48)
            return;

        // Turrets are built with range 0, so this never sets shooting for them; setKind has
        // already set it.
        if (distanceToPlayer < alertRange)
        {
            shooting = true;
        }
    }


    public final void update()
    {
        updateTransform();

        // The state order matters: kind 54 only loops, then hurt, blocked and shooting take
        // priority over walking.
        if (kind == 54)
        {
            animateLoop(baseFrame);
        }
        else if (hurt)
        {
            animateOnce(
                    attackStart,
                    attackLength);
        }
        else if (blocked)
        {
            animateAttack(
                    baseFrame,
                    walkStart);
        }
        else if (shooting)
        {
            animateKind(
                    baseFrame,
                    deathFrame);
        }
        else
        {
            animateRepeat(
                    baseFrame,
                    frameCount);
        }
    }


    public final void turnAround(
            boolean tileCollision,
            boolean horizontalCollision,
            int reverseX)
    {
        boolean shouldTurn;

        if (noTurn)
        {
            shouldTurn = tileCollision;
        }
        else
        {
            shouldTurn = tileCollision ||
                         horizontalCollision;
        }

        // A turn flips the direction and records reverseX as the turn point for faceTowardsPlayer.
        // The enemy then steps velocity pixels whether or not it turned.
        if (shouldTurn)
        {
            velocity = -velocity;
            facingRight = !facingRight;
            turnX = reverseX;
        }

        move(
                velocity,
                0);
    }


    public final void walk(
            boolean tileCollision,
            boolean horizontalCollision)
    {
        boolean shouldTurn;

        if (noTurn)
        {
            shouldTurn = tileCollision;
        }
        else
        {
            shouldTurn = tileCollision ||
                         horizontalCollision;
        }

        // walk moves stepSize pixels opposite to facingRight, and not at all when a collision is
        // reported. stepSize is the counter animateOnce lowers, so the step shrinks while the hurt
        // animation runs.
        if (!shouldTurn)
        {
            if (facingRight)
            {
                move(
                        -stepSize,
                        0);
            }
            else
            {
                move(
                        stepSize,
                        0);
            }
        }
    }

}
