import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** This class defines the appearance and logic of a projectile sprite. */
public final class Projectile extends Sprite {

  /** The current frame number. */
  public int frame;
  /** The total number of frames this sprite has. */
  public int frameCount;
  /** The current horizontal speed. */
  public int speed;
  /** The width of the sprite. */
  public int width;
  /** The height of the sprite. */
  public int height;
  /** If its active. */
  public boolean active;
  private int offsetX;
  private int offsetY;
  public int worldX;
  public int worldY;

  public Projectile(Image image, int frameWidth, int frameHeight, int moveSpeed) {
    super(image, frameWidth, frameHeight);
    frameCount = super.getRawFrameCount();
    setVisible(false);
    frame = 0;
    speed = moveSpeed;
    width = getWidth();
    height = getHeight();
    active = false;
  }

  /** This method advances the sprite. */
  public final void advance(boolean stop) {
    if (stop) {
      setVisible(false);
      return;
    }
    advanceAnimation();
    move(speed, 0);
  }

  /** This method indicates whether it hits an enemy sprite. */
  public final boolean hitsSprite(Sprite t) {
    if (!isVisible()) {
      return false;
    }
    int px = getX();
    // The leading edge is tested: the right side when moving right, the left side when moving
    // left.
    if (speed > 0) {
      px += width;
    }
    // Only the bottom edge of the projectile has to fall within the target's vertical span.
    if ((getY() + height) < t.getY()) {
      return false;
    }
    if ((getY() + height) > (t.getY() + t.getHeight())) {
      return false;
    }
    if (px < t.getX()) {
      return false;
    }
    if (px > (t.getX() + t.getWidth())) {
      return false;
    }
    return true;
  }

  /** This method indicates whether it hits the player sprite. */
  public final boolean hitsPlayer(Player p) {
    if (!isVisible()) {
      return false;
    }
    int py = p.getY();
    int pHeight = p.getHeight();
    // A ducking player has the top 12 pixels removed from the target box.
    if (p.wantsDuck) {
      py += 12;
      pHeight -= 12;
    }
    int px = getX();
    if (speed > 0) {
      px += width;
    }

    if (getY() > py + pHeight) {
      return false;
    }
    if ((getY() + height) < py) {
      return false;
    }
    // Horizontally, only the middle columns of the player, from x+4 to x+20, can be hit.
    if (px < p.getX() + 4) {
      return false;
    }
    if (px > (p.getX() + 20)) {
      return false;
    }
    return true;
  }

  /** This method fires the projectile in the given direction. */
  public final void launch(boolean orientRight, int spawnX, int spawnY,
          int offX, int offY) {
    setFlip(orientRight);
    frame = 0;
    if (orientRight) {
      // The speed keeps its magnitude and only its sign follows the direction.
      if (speed < 0) {
        speed = -speed;
      }
    } else {
      if (speed > 0) {
        speed = -speed;
      }
    }
    place(spawnX, spawnY, offX, offY);
    updateVisibility();
  }

  /** This method prepares the projectile, hidden, beside the shooter. */
  public final void spawn(boolean orientRight, int spawnX, int spawnY,
          int offX, int offY) {
    setFlip(orientRight);
    frame = 0;
    // spawn always resets the speed to 7, whatever speed was given to the constructor.
    speed = 7;
    if (orientRight) {
      // A projectile fired to the right starts 24 pixels to the right, past the shooter; one fired
      // to the left starts one projectile width to the left.
      spawnX += 24;
    } else {
      speed = -speed;
      spawnX -= width;
    }
    active = true;
    setVisible(false);
    place(spawnX, spawnY, offX, offY);
  }

  /** This method deactivates it. */
  public final void deactivate() {
    if (speed != 0) {
      setVisible(false);
    }
  }

  /** This method sets the flip if needed. */
  private void setFlip(boolean arg) {
    int pX = getX();
    int pY = getY();
    if (arg) {
      setTransform(TRANS_NONE);
    } else {
      setTransform(TRANS_MIRROR);
    }
    setPosition(pX, pY);
  }

  /** This method updates its visibility based on the viewport. */
  public final void updateVisibility() {
    setVisible((getX() < (GameScreen.screenW + width)) && (getX() > -width)
      && (getY() < (GameScreen.screenH + height))
      && (getY() > -height));
  }

  /** This method updates the position and the visibility. */
  public final void moveTo(int newOffX, int newOffY) {
    // The offset is a scroll position, so the sprite moves by the opposite of the change in
    // offset. For example, offset 10 changing to 14 moves the sprite 4 pixels left.
    move(offsetX - newOffX, offsetY - newOffY);
    offsetX = newOffX;
    offsetY = newOffY;
    worldX = newOffX + getX();
    worldY = newOffY + getY();
    updateVisibility();
  }

  /** This method updates the offset and world position. */
  public final void place(int spawnX, int spawnY, int offX, int offY) {
    setPosition(spawnX, spawnY);
    offsetX = offX;
    offsetY = offY;
    worldX = offX + getX();
    worldY = offY + getY();
  }

  /** This method updates the graphics only. */
  public final boolean handleTick(int playerFrame) {
    // The shooter's frame 9 reveals a spawned projectile and ends its wait.
    if (playerFrame == 9) {
      setVisible(true);
      active = false;
    }
    advanceAnimation();
    return isVisible();
  }

  /** This method advances the animation cycle. */
  private void advanceAnimation() {
    // Frames loop from 0 to frameCount-1.
    if (frame >= frameCount) {
      frame = 0;
    }
    setFrame(frame++);
  }
}
