import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** This class defines the appearance and logic of a hazard. */
public final class Hazard extends Sprite {

  public int speed;
  public int width;
  public int height;
  public int halfWidth;
  public int halfHeight;
  public boolean onScreen;
  private int offsetX;
  private int offsetY;
  public int worldX;
  public int worldY;

  /** The default constructor. */
  public Hazard(Image image, int frameWidth, int frameHeight, int setSpeed) {
    super(image, frameWidth, frameHeight);
    setVisible(false);
    speed = setSpeed;
    width = getWidth();
    height = getHeight();
    halfWidth = width >> 1;
    halfHeight = height >> 1;
    onScreen = false;
  }

  public final int centerX() {
    return getX() + halfWidth;
  }

  /**
   * Returns the speed of this hazard if the given player position is within
   * its reach, else 0.
   */
  public final int carrySpeed(int playerx, int playery,
          int playerWindow) {
    int dx;
    // Horizontal reach is half the hazard width plus 6 pixels, measured from the hazard's center.
    if ((dx = (playerx - centerX())) < 0) {
      dx = -dx;
    }
    if (dx > (halfWidth + 6)) {
      return 0;
    }
    // A negative window means no vertical reach, so no carry.
    if (playerWindow < 0) {
      return 0;
    }
    // 24 pixels is added to the player y before the vertical test, and the result must lie within
    // playerWindow of the hazard top.
    playery += 24;
    if ((playery + playerWindow) < getY()) {
      return 0;
    }
    if ((playery - playerWindow) > getY()) {
      return 0;
    }
    return speed;
  }

  /** This method updates the offset and world position. */
  public final void place(int resetX, int resetY, int offX, int offY) {
    setPosition(resetX, resetY);
    offsetX = offX;
    offsetY = offY;
    worldX = offX + getX();
    worldY = offY + getY();
  }

  /** This method indicates where the sprite is on the screen. */
  private void updateOnScreen() {
    // The on-screen test allows a margin of 128 pixels horizontally and 32 vertically, so the
    // hazard keeps being tracked a little off screen.
    onScreen = ((getX() <= (GameScreen.screenW + 128))
      && (getX() >= -width - 128)
      && (getY() <= (GameScreen.screenH + 32))
      && (getY() >= -height - 32));
  }

  /** This method defines the visibility of the sprite. */
  public final void updateVisibility() {
    // Visibility allows 24 extra pixels below the screen.
    setVisible((getX() <= GameScreen.screenW) && (getX() >= -width)
      && (getY() <= (GameScreen.screenH + 24))
      && (getY() >= -height));
  }

  /** This method updates the position and the visibility. */
  public final void moveTo(int newOffX, int newOffY) {
    move(offsetX - newOffX, offsetY - newOffY);
    offsetX = newOffX;
    offsetY = newOffY;
    worldX = newOffX + getX();
    worldY = newOffY + getY();
    updateOnScreen();
  }

  /** This method moves the sprite depending on the set horizontal speed. */
  public final void advance(boolean turn) {
    // Reversing the speed reverses the direction of travel.
    move(speed, 0);
    if (turn) {
      speed = -speed;
    }
  }

}
