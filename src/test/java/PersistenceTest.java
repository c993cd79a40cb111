/*
 * Points user.home at a new temporary directory so that the file-backed record stores start empty.
 * The test loses the last life with a high score, taps fire through the letter entry, so the name
 * stays AAA, and exits from the main menu. A second start on the same files must then show that
 * score at the top, with the stage reset to 1 and the unlock kept.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Saved progress and high scores live in record stores that outlast the MIDlet. */
public class PersistenceTest {

  @Test
  public void scoresAndProgressSurviveClosingAndRestarting() throws Exception {
    System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    GameDriver.start("en-US", "file");
    GameDriver.loseTheLastLife(5000, 1);
    int score = GameDriver.value("score");
    // The first three taps enter the three letters unchanged and the fourth confirms the name,
    // which leads to the table (state 14).
    for (int i = 0; i < 4; i++) {
      GameDriver.tap(GameDriver.FIRE);
    }
    GameDriver.waitState(14, 5000);
    GameDriver.tap(GameDriver.FIRE);
    for (int i = 0; i < 3; i++) {
      GameDriver.tap(GameDriver.DOWN);
    }
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet), 5000);

    HighScores shown = (HighScores) GameDriver.field(GameDriver.start("en-US", "file"), "scores");
    assertEquals("AAA", shown.names[0]);
    assertEquals(score, shown.scores[0]);
    assertEquals(1, GameDriver.config().getUnlocked());
    assertEquals(1, GameDriver.config().getStage());
    GameDriver.stop();
  }
}
