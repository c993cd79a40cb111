/*
 * Plays the screens around play with key taps only, as a player would: the logo and loading, the
 * main menu cursor, stage select with its locks, the options pages, the high score table, and
 * exit. Each test starts a fresh MIDlet with in-memory record stores and follows the game through
 * its state numbers: 15 logo, 1 title, 2 main menu, 10 stage select, 11 options, 12 controls, 13
 * info, 14 high scores, 3 stage intro and 0 play. The @After hook ends the game loop so that the
 * next MIDlet starts alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs around play: start, main menu, stage select, options, high scores and exit. */
public class MenuJobsTest {

  /**
   * Stops the game loop of whatever GameScreen is still on display, whether the test passed or
   * failed.
   */
  @After
  public void stop() {
    GameDriver.stop();
  }

  @Test
  public void startShowsLogoThenLoadsAssetsThenTitle() throws Exception {
    // launch returns while the logo (state 15) is still up. Fire then loads everything, through
    // initStep 5, up to the title.
    GameDriver.launch("en-US", "memory");
    assertEquals(15, GameDriver.state());
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(1, 20000);
    assertEquals(5, GameDriver.value("initStep"));
    assertEquals("Press fire", TextResources.getString(0));
    assertEquals(1, GameDriver.config().getStage());
    assertNotNull(GameDriver.field(GameDriver.screen(), "player"));
  }

  @Test
  public void mainMenuMovesOneEntryAPressWrapsAndSkipsContinueOnStageOne() throws Exception {
    GameDriver.start("en-US", "memory");
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(2, 5000);
    // Menu entries are 22 pixels apart: 48, 70, 92 and 114. A fourth down wraps back to 48, and an
    // up press at the top leaves the cursor at 48.
    assertEquals(48, GameDriver.cursorY());
    GameDriver.tap(GameDriver.DOWN);
    assertEquals(70, GameDriver.cursorY());
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.DOWN);
    assertEquals(114, GameDriver.cursorY());
    GameDriver.tap(GameDriver.DOWN);
    assertEquals(48, GameDriver.cursorY());
    GameDriver.tap(GameDriver.UP);
    assertEquals(48, GameDriver.cursorY());
  }

  @Test
  public void stageSelectKeepsLocksStartsUnlockedGroupsAndResetsForGroupOne() throws Exception {
    GameDriver.start("en-US", "memory");
    // The saved game is at stage 5 with one group unlocked, so the menu now offers Continue, and
    // one down press reaches the entry for stage select.
    GameDriver.seed(5, 2, 4, 20, 450, 1);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(10, 5000);
    // With one unlock, the entry two down from the first group is locked, so fire leaves the
    // screen in state 10.
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.FIRE);
    assertEquals(10, GameDriver.state());
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(2, 5000);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(10, 5000);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(0, 10000);
    // Starting the unlocked second group begins at stage 7. Two soft-right taps (pause, then quit)
    // lead back to the title.
    assertEquals(7, GameDriver.value("stage"));
    GameDriver.tap(GameDriver.SOFT_RIGHT);
    GameDriver.tap(GameDriver.SOFT_RIGHT);
    GameDriver.waitState(1, 5000);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(10, 5000);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(3, 10000);
    // Choosing group one resets the saved stage and lives to 1 and 3 but keeps the unlock count at
    // 1.
    assertEquals(1, GameDriver.value("stage"));
    assertEquals(1, GameDriver.config().getStage());
    assertEquals(3, GameDriver.config().getLives());
    assertEquals(1, GameDriver.config().getUnlocked());
  }

  @Test
  public void optionsShowControlsThatScrollThenInfoThenBack() throws Exception {
    GameDriver.start("en-US", "memory");
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(11, 5000);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(12, 5000);
    // Holding down scrolls the controls page, and velY holds the scroll offset: -14 after 300 ms.
    // One up tap brings it back to 0.
    GameDriver.press(GameDriver.DOWN);
    Thread.sleep(300);
    GameDriver.release(GameDriver.DOWN);
    assertEquals(-14, GameDriver.value("velY"));
    GameDriver.tap(GameDriver.UP);
    assertEquals(0, GameDriver.value("velY"));
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(11, 5000);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(13, 5000);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(11, 5000);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(2, 5000);
  }

  @Test
  public void highScoreTableShowsTheStoredDefaults() throws Exception {
    GameDriver.start("en-US", "memory");
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(14, 5000);
    // his_hq24 is the store the game keeps its table in. On a fresh store it holds FPX ten times
    // with scores 3000 - 300 * i, and the screen's table shows the same scores.
    HighScores stored = new HighScores("his_hq24");
    stored.load();
    HighScores shown = (HighScores) GameDriver.field(GameDriver.screen(), "scores");
    for (int i = 0; i < 10; i++) {
      assertEquals("FPX", stored.names[i]);
      assertEquals(3000 - 300 * i, stored.scores[i]);
      assertEquals(stored.scores[i], shown.scores[i]);
    }
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(2, 5000);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    GameScreen screen = GameDriver.start("en-US", "memory");
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.DOWN);
    GameDriver.tap(GameDriver.DOWN);
    // Three down presses reach the last entry, at 114.
    assertEquals(114, GameDriver.cursorY());
    GameDriver.tap(GameDriver.FIRE);
    // Exit is over once the host's current MIDlet is no longer a Midlet. gameThread is then null
    // and no GameScreen remains on display.
    GameDriver.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet), 5000);
    assertNull(GameDriver.field(screen, "gameThread"));
    assertFalse(GameDriver.display().getCurrent() instanceof GameScreen);
    assertTrue(GameDriver.screen() == null);
  }
}
