import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, under the system class loader, and plays
 * it the way a player does: key presses and releases on the phone's display.
 */
final class GameDriver {

  static final int FIRE = Canvas.KEY_NUM5;
  static final int UP = Canvas.KEY_NUM2;
  static final int DOWN = Canvas.KEY_NUM8;
  static final int LEFT = Canvas.KEY_NUM4;
  static final int RIGHT = Canvas.KEY_NUM6;
  static final int SHOOT = Canvas.KEY_NUM7;
  /**
   * Soft keys have no Canvas constant, so their raw codes are used; the pause tests rely on left
   * pausing and right quitting.
   */
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;

  private GameDriver() {
  }

  /** Starts the MIDlet as the phone does, with the phone's language, and waits for its screen. */
  static GameScreen launch(String locale, String rms) throws Exception {
    // Set before the host starts, so the MIDlet reads this language when its texts load.
    System.setProperty("microedition.locale", locale);
    // The system loader keeps the MIDlet in the test's loader, so the test can cast to GameScreen
    // and Player and read statics such as Sprites.actors.
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
      "--resizableDevice", "128", "160", "Midlet"});
    // Any GameScreen counts, including the logo in state 15.
    waitFor(() -> screen() != null, 10000);
    return screen();
  }

  /** Starts the MIDlet, skips the logo and waits for the title screen. */
  static GameScreen start(String locale, String rms) throws Exception {
    GameScreen screen = launch(locale, rms);
    tap(FIRE);
    // Assets load between the logo and the title, hence the longer wait.
    waitState(1, 20000);
    return screen;
  }

  /** Ends the game loop of the screen on display, if any, before the next MIDlet starts. */
  static void stop() {
    GameScreen screen = screen();
    if (screen != null) {
      screen.stopGame();
    }
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static GameScreen screen() {
    // Null while an alert or no displayable is current.
    Displayable d = display() == null ? null : display().getCurrent();
    return d instanceof GameScreen ? (GameScreen) d : null;
  }

  static Object field(Object owner, String name) throws Exception {
    Class<?> c = owner.getClass();
    // getDeclaredField sees only one class's own fields, so the search climbs to superclasses and
    // rethrows once Object has been passed.
    while (true) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException e) {
        c = c.getSuperclass();
        if (c == null) {
          throw e;
        }
      }
    }
  }

  static int value(String name) throws Exception {
    return ((Number) field(screen(), name)).intValue();
  }

  static int state() throws Exception {
    return value("state");
  }

  static Player player() throws Exception {
    return (Player) field(screen(), "player");
  }

  static SettingsStorage config() throws Exception {
    return (SettingsStorage) field(screen(), "config");
  }

  static int cursorY() throws Exception {
    return ((Projectile) field(screen(), "cursor")).getY();
  }

  /** Saves progress the way the tally does, as if an earlier game had reached it. */
  static void seed(int stage, int lives, int shots, int energy, int score, int unlocked)
          throws Exception {
    config().updateSettings(stage, lives, shots, energy, score, unlocked);
  }

  static void press(int key) {
    display().keyPressed(key);
  }

  static void release(int key) {
    display().keyReleased(key);
  }

  /** A press held for a few frames, then released, as a thumb gives it. */
  static void tap(int key) throws Exception {
    press(key);
    Thread.sleep(160);
    release(key);
    // The pause after release lets the next tap register as a fresh press.
    Thread.sleep(160);
  }

  /** From the title: the main menu, new game, group 1, past the stage intro into play. */
  static void newGame() throws Exception {
    tap(FIRE);
    // New game goes through stage select (10) and the stage intro (3) before play (0).
    waitState(2, 5000);
    tap(FIRE);
    waitState(10, 5000);
    tap(FIRE);
    waitState(3, 10000);
    tap(FIRE);
    waitState(0, 5000);
  }

  /** From the title: the main menu's first entry, which continues the saved game. */
  static void continueGame() throws Exception {
    tap(FIRE);
    waitState(2, 5000);
    tap(FIRE);
    waitState(0, 10000);
  }

  /**
   * From the title: continues a saved game on its last life and without energy, and walks right
   * into the first thing that hurts, through the death cycle, to the game over screen.
   */
  static void loseTheLastLife(int score, int unlocked) throws Exception {
    // Stage 2 with no lives left and 1 energy, so the first hit ends the game.
    seed(2, 0, 3, 1, score, unlocked);
    continueGame();
    press(RIGHT);
    // 16 is the game over screen.
    waitState(16, 20000);
    release(RIGHT);
  }

  static int worldX() throws Exception {
    return player().getX() + value("scrollX");
  }

  /**
   * Plays the stage toward the exit on the right as a player would: walks right, shoots or strikes
   * an enemy ahead, and jumps where a wall or a pit is ahead. Returns once play has left state 0
   * or the check holds.
   */
  static void playRight(Check until, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    int held = 0;
    while (state() == 0 && !until.ok() && System.currentTimeMillis() < end) {
      Player p = player();
      byte[][] grid = ((TileMap) field(screen(), "level")).tileGrid;
      // Tiles are 24 px; the row under the player's middle, e.g. world y 84 gives (84 + 12) / 24 =
      // 4.
      int row = (p.getY() + value("scrollY") + 12) / 24;
      // The column 30 px ahead, e.g. world x 100 gives 130 / 24 = 5.
      int ahead = (worldX() + 30) / 24;
      int enemy = 999;
      for (int i = 0; i < Sprites.actorCount; i++) {
        Enemy e = Sprites.actors[i];
        int dx = e.getX() - p.getX();
        // Only visible enemies ahead and within 12 px vertically count.
        if (e.isVisible() && dx > 0 && Math.abs(e.getY() - p.getY()) < 12) {
          enemy = Math.min(enemy, dx);
        }
      }
      boolean exit = false;
      for (int r = row; r <= row + 1; r++) {
        // Tile 9 is the exit; near it the driver walks on instead of jumping.
        exit |= grid[r][ahead] == 9 || grid[r][ahead + 1] == 9;
      }
      boolean shoot = enemy < 110 && p.shots > 0 && p.onGround
        && !((Projectile) field(screen(), "cursor")).isVisible();
      int want = shoot ? SHOOT : enemy < 34 ? FIRE
        : !exit && (grid[row][ahead] >= 28 || grid[row + 1][ahead] < 28) ? UP : RIGHT;
      // A held fire strikes once and a held 7 shoots once, so each is released after use.
      if (want != held || want == FIRE || want == SHOOT) {
        if (held != 0) {
          release(held);
        }
        // RIGHT is pressed again each time, so walking continues while another key is swapped.
        press(RIGHT);
        // A repeated fire or shot becomes RIGHT for one round, so the next round gives a fresh
        // press.
        held = want == held ? RIGHT : want;
        press(held);
      }
      Thread.sleep(60);
    }
    if (held != 0) {
      release(held);
    }
    // RIGHT stays pressed the whole time and is released last.
    release(RIGHT);
  }

  interface Check {
    boolean ok() throws Exception;
  }

  static void waitFor(Check check, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // The check runs once more after the deadline before failing; a timeout surfaces as an
    // assertion failure.
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      Thread.sleep(10);
    }
  }

  static void waitState(int wanted, long millis) throws Exception {
    // screen() is tested first so state() is never read from a missing screen.
    waitFor(() -> screen() != null && state() == wanted, millis);
  }
}
