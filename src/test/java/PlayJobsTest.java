/*
 * Drives play on stage one and later stages with real key presses and checks the results on the
 * screen's fields and its back buffer: continuing, walking and pickups, shooting, enemies and
 * platforms, pause, the exit tally, the final screen, extra lives, death and game over with its
 * name entry. Progress is placed with GameDriver.seed before continuing, and playRight plays whole
 * stages. The @After hook ends the loop so that every test starts a fresh MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The jobs of play: continue, a stage, enemies and platforms, pause, stage clear, lives. */
public class PlayJobsTest {

  @After
  public void stop() {
    GameDriver.stop();
  }

  /**
   * Reads one pixel of the back buffer and drops the alpha byte, so the result compares as plain
   * RGB.
   */
  private static int pixel(int x, int y) throws Exception {
    int[] rgb = new int[1];
    ((Image) GameDriver.field(GameDriver.screen(), "backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /**
   * Holds the key until the check holds. On a timeout, waitFor throws before the key is released.
   */
  private static void hold(int key, GameDriver.Check until) throws Exception {
    GameDriver.press(key);
    GameDriver.waitFor(until, 10000);
    GameDriver.release(key);
  }

  /** Plays to the exit and waits until the tally has counted every pickup into the score. */
  private static void playToTheTally() throws Exception {
    // The check never holds, so playRight stops only when play leaves state 0, or after 90 s. The
    // state must then be 4, the tally, and levelClear marks that every pickup has been counted
    // into the score.
    GameDriver.playRight(() -> false, 90000);
    assertEquals(4, GameDriver.state());
    GameDriver.waitFor(() -> (Boolean) GameDriver.field(GameDriver.screen(), "levelClear"), 20000);
  }

  @Test
  public void continueLoadsTheSavedStageLivesShotsEnergyAndScore() throws Exception {
    GameDriver.start("en-US", "memory");
    GameDriver.seed(5, 2, 7, 20, 450, 0);
    GameDriver.continueGame();
    assertEquals(5, GameDriver.value("stage"));
    Player player = GameDriver.player();
    assertEquals(2, player.lives);
    assertEquals(7, player.shots);
    assertEquals(20, player.energy);
    assertEquals(450, GameDriver.value("score"));
  }

  @Test
  public void playingWalksScrollsPicksUpJumpsShootsAndShowsTheHud() throws Exception {
    GameDriver.start("en-US", "memory");
    GameDriver.newGame();
    Player player = GameDriver.player();
    // Walking to world x 120 on stage one picks up one shot (3 up to 6 is not assumed: the check
    // is 6) and 10 coins, and moves the view right.
    hold(GameDriver.RIGHT, () -> GameDriver.worldX() >= 120);
    assertEquals(6, player.shots);
    assertEquals(10, GameDriver.value("coinCount"));
    assertTrue(GameDriver.value("scrollX") > 0);
    int y = player.getY() + GameDriver.value("scrollY");
    // Up is held until the player is more than one tile (24 pixels) above where the jump began.
    hold(GameDriver.UP, () -> player.getY() + GameDriver.value("scrollY") < y - 24);
    GameDriver.waitFor(() -> player.onGround, 5000);
    GameDriver.tap(GameDriver.SHOOT);
    GameDriver.waitFor(() -> player.shots == 5, 2000);
    GameDriver.playRight(() -> player.hasKey, 60000);
    Thread.sleep(200);
    // Once the key is held, the HUD shows a yellow pixel at (116, 4). The energy bar is red up to
    // x 20 + energy and dark grey from the next pixel on.
    assertEquals(0xf0d000, pixel(116, 4));
    assertEquals(0xff0000, pixel(20 + player.energy, 6));
    assertEquals(0x303030, pixel(21 + player.energy, 6));
  }

  @Test
  public void enemiesFallToStrikesForPointsAndPlatformsCarryThePlayer() throws Exception {
    GameDriver.start("en-US", "memory");
    GameDriver.newGame();
    Player player = GameDriver.player();
    // The first enemy defeated is worth 50 points.
    GameDriver.playRight(() -> GameDriver.value("enemyPoints") > 0, 60000);
    assertEquals(50, GameDriver.value("enemyPoints"));
    GameDriver.playRight(() -> GameDriver.worldX() >= 550 && player.onGround, 60000);
    hold(GameDriver.RIGHT, () -> GameDriver.worldX() >= 575);
    GameDriver.press(GameDriver.UP);
    hold(GameDriver.RIGHT, () -> GameDriver.worldX() >= 598);
    GameDriver.release(GameDriver.UP);
    // Holding up while walking jumps onto the ledge at world y 96, next to the moving platform.
    GameDriver.waitFor(() -> player.onGround && player.getY() + GameDriver.value("scrollY") == 96, 5000);
    Hazard platform = ((TileMap) GameDriver.field(GameDriver.screen(), "level")).objects[0];
    // objects[0] is the platform. The test waits until it moves left and comes within 26 pixels,
    // then steps onto it.
    GameDriver.waitFor(() -> platform.speed < 0 && platform.worldX <= GameDriver.worldX() + 26, 10000);
    hold(GameDriver.RIGHT, () -> player.platformSpeed != 0);
    Thread.sleep(300);
    int x = GameDriver.worldX();
    int platformX = platform.worldX;
    Thread.sleep(300);
    // While the player rides, both move the same distance in the same 300 ms.
    assertEquals(GameDriver.worldX() - x, platform.worldX - platformX);
    hold(GameDriver.RIGHT, () -> GameDriver.worldX() >= platform.worldX);
    Thread.sleep(100);
    assertNotEquals(0, player.platformSpeed);
    // A short left tap does not take the player off the platform.
    GameDriver.press(GameDriver.LEFT);
    Thread.sleep(120);
    GameDriver.release(GameDriver.LEFT);
    Thread.sleep(100);
    assertNotEquals(0, player.platformSpeed);
    assertTrue(player.onGround);
  }

  @Test
  public void softKeysPauseResumeAndQuitToTheTitle() throws Exception {
    GameDriver.start("en-US", "memory");
    GameDriver.newGame();
    // Soft left pauses (state 7) and the player stops moving. Soft left again resumes. Soft right
    // pauses too, and a second soft right quits to the title.
    GameDriver.tap(GameDriver.SOFT_LEFT);
    assertEquals(7, GameDriver.state());
    int y = GameDriver.player().getY();
    Thread.sleep(300);
    assertEquals(y, GameDriver.player().getY());
    GameDriver.tap(GameDriver.SOFT_LEFT);
    assertEquals(0, GameDriver.state());
    GameDriver.tap(GameDriver.SOFT_RIGHT);
    assertEquals(7, GameDriver.state());
    GameDriver.tap(GameDriver.SOFT_RIGHT);
    GameDriver.waitState(1, 5000);
  }

  @Test
  public void theExitTalliesSavesProgressAndLoadsTheNextStage() throws Exception {
    GameDriver.start("en-US", "memory");
    GameDriver.newGame();
    playToTheTally();
    int score = GameDriver.value("score");
    assertTrue(score > 0);
    // The tally folds coins and enemy points into the score and leaves both at 0. Fire then loads
    // stage 2 and saves that stage and the score.
    assertEquals(0, GameDriver.value("coinCount") + GameDriver.value("enemyPoints"));
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(0, 10000);
    assertEquals(2, GameDriver.value("stage"));
    assertEquals(2, GameDriver.config().getStage());
    assertEquals(score, GameDriver.config().getScore());
  }

  @Test
  public void clearingStageEighteenShowsTheFinalScreen() throws Exception {
    GameDriver.start("en-US", "memory");
    // After stage 18, fire shows the final screen (state 17) and then state 16.
    GameDriver.seed(18, 3, 3, 39, 0, 2);
    GameDriver.continueGame();
    playToTheTally();
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(17, 5000);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(16, 5000);
  }

  @Test
  public void countingPastAThousandGivesALife() throws Exception {
    GameDriver.start("en-US", "memory");
    // Starting from 990 with 2 lives, the tally counts past 1000 and the player gains a third
    // life.
    GameDriver.seed(2, 2, 3, 39, 990, 0);
    GameDriver.continueGame();
    playToTheTally();
    assertTrue(GameDriver.value("score") > 1000);
    assertEquals(3, GameDriver.player().lives);
  }

  @Test
  public void runningOutOfEnergyCostsALifeSavesAndRestartsTheStage() throws Exception {
    GameDriver.start("en-US", "memory");
    // With 1 life and 1 energy, the first hurt ends the life: state 5, with 0 lives left.
    GameDriver.seed(2, 1, 3, 1, 0, 0);
    GameDriver.continueGame();
    hold(GameDriver.RIGHT, () -> GameDriver.state() == 5);
    assertEquals(0, GameDriver.player().lives);
    // With no key held, the death cycle still reaches the screen frame by frame.
    Thread.sleep(200);
    assertEquals(5, GameDriver.state());
    assertFalse(TextRenderer.skipDraw);
    // The stage restarts with full energy (39), and the saved lives are already 0.
    GameDriver.waitState(0, 10000);
    assertEquals(2, GameDriver.value("stage"));
    assertEquals(39, GameDriver.player().energy);
    assertEquals(0, GameDriver.config().getLives());
  }

  @Test
  public void gameOverWithAHighScoreTakesThreeLettersIntoTheTable() throws Exception {
    GameDriver.start("en-US", "memory");
    GameDriver.loseTheLastLife(5000, 0);
    int score = GameDriver.value("score");
    StringBuilder name = new StringBuilder();
    for (int letter = 0; letter < 3; letter++) {
      // Holding up longer for each letter moves the letter cursor. The letter shown is read from
      // cursorChar, and fire keeps it and moves on.
      GameDriver.press(GameDriver.UP);
      Thread.sleep(60 * (letter + 1));
      GameDriver.release(GameDriver.UP);
      Thread.sleep(100);
      name.append((char) ('A' + GameDriver.value("cursorChar")));
      GameDriver.tap(GameDriver.FIRE);
    }
    // One more fire confirms the name. The new score takes the top slot, the old 3000 moves to
    // slot 1 and the old 300 drops out, leaving 600 last. The saved stage is reset to 1.
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(14, 5000);
    HighScores stored = new HighScores("his_hq24");
    stored.load();
    assertEquals(name.toString(), stored.names[0]);
    assertEquals(score, stored.scores[0]);
    assertEquals(3000, stored.scores[1]);
    assertEquals(600, stored.scores[9]);
    assertEquals(1, GameDriver.config().getStage());
  }

  @Test
  public void gameOverWithALowScoreGoesStraightToTheTable() throws Exception {
    GameDriver.start("en-US", "memory");
    // A score of 0 makes no entry: a single fire leads to the table, whose last slot still holds
    // 300.
    GameDriver.loseTheLastLife(0, 0);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(14, 5000);
    HighScores stored = new HighScores("his_hq24");
    stored.load();
    assertEquals(300, stored.scores[9]);
  }
}
