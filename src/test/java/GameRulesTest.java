/*
 * Brings a stage into play once, stops its loop, and then drives single game rules by reflective
 * calls on the live objects: map parsing, tile effects, bounce landings, localised texts, text
 * measuring, record stores, the player's strike cycle and collisions. The screen, map and player
 * are shared by every test, and tests write into the live map grid and player fields, so those
 * values carry over between tests. Several tests build their own game objects from the suite's
 * images instead of using the shared ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the game's own objects inside the host. */
public class GameRulesTest {

  /**
   * Set once before the first test. Because the loop is stopped, these objects change only when a
   * test changes them.
   */
  private static GameScreen screen;
  private static TileMap level;
  private static Player player;

  /** A stage in play, its loop stopped, so each rule can be driven one call at a time. */
  @BeforeClass
  public static void stageOneInPlay() throws Exception {
    // start waits until the title screen is up (state 1), and newGame plays through to state 0.
    screen = GameDriver.start("en-US", "memory");
    GameDriver.newGame();
    // The short pause lets any frame already in progress finish before the fields are read and
    // written by hand.
    screen.stopGame();
    Thread.sleep(200);
    level = (TileMap) GameDriver.field(screen, "level");
    player = GameDriver.player();
  }

  /**
   * Calls the first declared method with this name, whatever its visibility. Only the object's own
   * class is searched, not its superclasses, and overloads are not told apart. When no method
   * matches, NoSuchMethodException is thrown.
   */
  private static Object invoke(Object target, String name, Object... args) throws Exception {
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Writes an int field declared on GameScreen itself into the shared screen.
   */
  private static void set(String name, int value) throws Exception {
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    f.setInt(screen, value);
  }

  /** Puts the tile in a cell of the visible map and touches it as the player would. */
  private static boolean touch(String rule, int tile) throws Exception {
    // Picks the cell two tiles right of and two tiles below the top left of the view. Tiles are 24
    // pixels, so with scrollX 48 and scrollY 0 this is column 4, row 2. The rule is then called
    // with that cell's centre, (108, 60).
    int col = GameDriver.value("scrollX") / 24 + 2;
    int row = GameDriver.value("scrollY") / 24 + 2;
    level.tileGrid[row][col] = (byte) tile;
    return (Boolean) invoke(screen, rule, col * 24 + 12, row * 24 + 12);
  }

  /**
   * Reads back the cell that touch writes, to see whether a rule cleared the tile or kept it.
   */
  private static int cell() throws Exception {
    return level.tileGrid[GameDriver.value("scrollY") / 24 + 2][GameDriver.value("scrollX") / 24 + 2];
  }

  @Test
  public void mapParsingReadsTheHeaderShiftsValuesAndLeavesEmptyFieldsEmpty() throws Exception {
    // The map is built for id 2, but levelId is changed to 99 before parsing, so the 3 by 10 grid
    // checked below is the data parsed for id 99.
    Field id = TileMap.class.getDeclaredField("levelId");
    id.setAccessible(true);
    TileMap map = new TileMap((byte) 2);
    id.setByte(map, (byte) 99);
    invoke(map, "parseLevel");
    assertEquals(3, map.rows);
    assertEquals(10, map.columns);
    assertArrayEquals(new byte[] {28, 0, 6, 13, 0, 0, 0, 0, 0, 28}, map.tileGrid[0]);
    assertArrayEquals(new byte[] {0, 5, 0, 0, 0, 0, 0, 0, 0, 0}, map.tileGrid[1]);
    assertArrayEquals(new byte[] {28, 50, 0, 0, 0, 0, 0, 0, 0, 0}, map.tileGrid[2]);
    // These pin the edges of the tile groups: 6 is in group 1, 7 in group 2, 18 in group 3, and 19
    // in none (0).
    assertEquals(1, TileMap.tileGroup((byte) 6));
    assertEquals(2, TileMap.tileGroup((byte) 7));
    assertEquals(3, TileMap.tileGroup((byte) 18));
    assertEquals(0, TileMap.tileGroup((byte) 19));
  }

  @Test
  public void tilesActWhenThePlayerTouchesThem() throws Exception {
    // 28 is the first tile for which useTile returns true. GameDriver.playRight uses the same 28
    // threshold to decide what blocks its path.
    assertTrue(touch("useTile", 28));
    assertFalse(touch("useTile", 27));
    // A pickup adds to coinCount and clears its cell. Tile 5 is worth 10 and tile 7 is worth 30,
    // so the total rises to coins + 40.
    int coins = GameDriver.value("coinCount");
    assertFalse(touch("useTile", 5));
    assertEquals(coins + 10, GameDriver.value("coinCount"));
    assertEquals(0, cell());
    touch("useTile", 7);
    assertEquals(coins + 40, GameDriver.value("coinCount"));
    player.shots = 8;
    touch("useTile", 2);
    assertEquals(9, player.shots);
    player.energy = 5;
    touch("useTile", 10);
    assertEquals(39, player.energy);
    // Without the key, tile 11 returns true and stays in place. After tile 8 gives the key, the
    // same tile returns false and its cell is cleared.
    player.hasKey = false;
    assertTrue(touch("useTile", 11));
    assertEquals(11, cell());
    touch("useTile", 8);
    assertTrue(player.hasKey);
    assertFalse(touch("useTile", 11));
    assertEquals(0, cell());
    set("velY", 0);
    touch("useTile", 3);
    assertEquals(35, player.energy);
    assertEquals(3, GameDriver.value("velY"));
    assertEquals(3, cell());
    touch("useTile", 15);
    assertEquals(-8, GameDriver.value("velY"));
    player.wantsJump = true;
    // With wantsJump set, tile 12 leaves velY at -4, while tile 15 just above gives -8.
    touch("useTile", 12);
    assertEquals(-4, GameDriver.value("velY"));
    player.wantsJump = false;
    // Tile 9 puts the game in state 4, the state that PlayJobsTest expects once the exit has been
    // reached.
    touch("useTile", 9);
    assertEquals(4, GameDriver.state());
  }

  @Test
  public void bounceTilesThrowUpOnlyAPlayerLandingDeep() throws Exception {
    int scrollY = GameDriver.value("scrollY");
    set("velY", 4);
    // The player is falling at velY 4. At world y 24 * 4 + 10 the landing is too shallow and velY
    // stays 4. Four pixels deeper, at + 14, it becomes -16.
    player.setPosition(player.getX(), 24 * 4 + 10 - scrollY);
    assertFalse(touch("landsOn", 1));
    assertEquals(4, GameDriver.value("velY"));
    player.setPosition(player.getX(), 24 * 4 + 14 - scrollY);
    touch("landsOn", 1);
    assertEquals(-16, GameDriver.value("velY"));
    assertTrue(touch("landsOn", 30));
  }

  @Test
  public void textsFollowTheLanguageAndTurnPlaceholdersIntoAccents() throws Exception {
    // Each new TextResources reads microedition.locale again: sv-SE gives Swedish and cf gives
    // French. The unsupported ja-JP gets the English texts, in which entry 10 is empty.
    System.setProperty("microedition.locale", "sv-SE");
    new TextResources();
    assertEquals("Forts\u00e4tt", TextResources.getString(1));
    System.setProperty("microedition.locale", "cf");
    new TextResources();
    assertEquals("F\u00e9licitations!", TextResources.getString(37));
    System.setProperty("microedition.locale", "ja-JP");
    new TextResources();
    assertEquals("Continue", TextResources.getString(1));
    assertEquals("", TextResources.getString(10));
    // The seven placeholder characters map one for one, in order, to the seven accented letters.
    assertEquals("\u00e0\u00e9\u00e4\u00f6\u00e5\u00eb\u00fc",
      invoke(new TextResources(), "translateChars", "|~;`={}"));
  }

  @Test
  public void textIsMeasuredByCapitalsAndOtherGlyphs() throws Exception {
    // At width 128, a capital counts 9 pixels and other glyphs count 5. So "Abc." centres at (128
    // - 9 - 15) / 2 = 52, and "A1" is right-aligned at 114. Text wider than the screen gives a
    // negative x, which is not clamped.
    TextRenderer.init(128);
    assertEquals((128 - 9 - 5 * 3) / 2, TextRenderer.centerX("Abc."));
    assertEquals(128 - 9 - 5, TextRenderer.rightX("A1"));
    assertEquals(-4, TextRenderer.centerX("ABCDEFGHIJKLMNO"));
    TextRenderer.setSmallText(true);
    assertEquals(128 - 18, TextRenderer.rightX("a1"));
    TextRenderer.setSmallText(false);
    // Glyph indexes: letters run 0 to 25, digits 29 to 38, é is 44 and the space is 50.
    assertEquals(25, TextRenderer.charIndex('z'));
    assertEquals(29, TextRenderer.charIndex('0'));
    assertEquals(38, TextRenderer.charIndex('9'));
    assertEquals(44, TextRenderer.charIndex('\u00e9'));
    assertEquals(50, TextRenderer.charIndex(' '));
  }

  /** Stage, lives, shots, energy, score and unlock count, as the settings store keeps them. */
  private static int[] saved(SettingsStorage s) {
    // The order matches the arguments of updateSettings.
    return new int[] {s.getStage(), s.getLives(), s.getShots(), s.getEnergy(),
      s.getScore(), s.getUnlocked()};
  }

  @Test
  public void recordStoresKeepDefaultsRoundTripsAndShiftScores() throws Exception {
    // A store with no saved data gives stage 1, 3 lives, 3 shots, 39 energy, score 0 and no
    // unlocks. A second instance that loads the same name proves updateSettings has written to the
    // record store.
    SettingsStorage fresh = new SettingsStorage("rules_cfg");
    fresh.load();
    assertArrayEquals(new int[] {1, 3, 3, 39, 0, 0}, saved(fresh));
    fresh.updateSettings(9, 2, 5, 17, 1234, 1);
    SettingsStorage again = new SettingsStorage("rules_cfg");
    again.load();
    assertArrayEquals(new int[] {9, 2, 5, 17, 1234, 1}, saved(again));

    // The default table runs from 3000 down in steps of 300. 2500 goes into slot 2 and pushes the
    // entries below it down one, so 2400 lands in slot 3 and 900 in slot 8. 310 takes the last
    // slot and the old 300 drops out.
    HighScores scores = new HighScores("rules_his");
    scores.load();
    scores.insertScore("ABC", 2500, 2);
    scores.insertScore("XYZ", 310, 9);
    HighScores stored = new HighScores("rules_his");
    stored.load();
    assertEquals("FPX", stored.names[1]);
    assertEquals("ABC", stored.names[2]);
    assertEquals(2400, stored.scores[3]);
    assertEquals(900, stored.scores[8]);
    assertEquals("XYZ", stored.names[9]);
    assertEquals(310, stored.scores[9]);
  }

  @Test
  public void thePlayerStrikesOnlyWithEnergyHitsInItsWindowAndEndsItsCycle() throws Exception {
    // With energy 0, takeHit(true) returns -1. With energy 10, takeHit(false) returns 1, costs 4
    // energy and sets attackDir to -1. While canMove is false it returns 0 and costs nothing.
    Player p = new Player(Image.createImage("/hs.o"), 24, 24);
    p.energy = 0;
    assertEquals(-1, p.takeHit(true));
    p.energy = 10;
    assertEquals(1, p.takeHit(false));
    assertEquals(6, p.energy);
    assertEquals(-1, p.attackDir);
    p.canMove = false;
    assertEquals(0, p.takeHit(true));
    assertEquals(6, p.energy);

    Player q = new Player(Image.createImage("/hs.o"), 24, 24);
    // The attack request is set for a single update to start the strike. Right after that the hit
    // window is still closed.
    q.wantsAttack = true;
    q.updateGrounded(0, 0);
    q.wantsAttack = false;
    assertFalse(q.isInHitWindow(10));
    // Three more updates reach frame 9, where the window covers 21 but not 22. Two updates after
    // that, the player is free and the window is closed.
    for (int tick = 0; tick < 3; tick++) {
      q.updateGrounded(0, 0);
    }
    assertEquals(9, q.getFrame());
    assertTrue(q.isInHitWindow(21));
    assertFalse(q.isInHitWindow(22));
    q.updateGrounded(0, 0);
    q.updateGrounded(0, 0);
    assertTrue(q.isFree());
    assertFalse(q.isInHitWindow(10));

    // calls starts at 1 so that the call which returns true is counted: isCycleDone first returns
    // true on its 24th call.
    int calls = 1;
    while (!q.isCycleDone()) {
      calls++;
    }
    assertEquals(24, calls);
  }

  @Test
  public void collisionsNeedReachWindowAndTheRightSide() throws Exception {
    Hazard platform = new Hazard(Image.createImage("/pf1.o"), 24, 24, 2);
    // The platform is at (50, 80) with speed 2. It carries a player at x up to 80 and y from 53 to
    // 56, falling or at rest. At x 81, at y 50 or while rising (velY -1), it gives 0.
    platform.setPosition(50, 80);
    assertEquals(2, platform.carrySpeed(62, 56, 0));
    assertEquals(2, platform.carrySpeed(80, 53, 4));
    assertEquals(0, platform.carrySpeed(81, 56, 4));
    assertEquals(0, platform.carrySpeed(62, 50, 4));
    assertEquals(0, platform.carrySpeed(62, 56, -1));

    Projectile shot = new Projectile(Image.createImage("/sh.o"), 10, 10, 0);
    Enemy target = new Enemy(Image.createImage("/gh.o"), 24, 24, 1, 20, 60, 1, 50);
    target.setPosition(40, 30);
    // After spawn the shot is not yet visible and hits nothing. Once made visible it hits the
    // enemy at (40, 30), but not after it moves to (34, 46).
    shot.spawn(true, 10, 40, 0, 0);
    assertFalse(shot.hitsSprite(target));
    shot.setVisible(true);
    assertTrue(shot.hitsSprite(target));
    shot.setPosition(34, 46);
    assertFalse(shot.hitsSprite(target));
    Player p = new Player(Image.createImage("/hs.o"), 24, 24);
    p.setPosition(10, 32);
    shot.setPosition(8, 24);
    assertTrue(shot.hitsPlayer(p));
    // The same shot that hits a standing player misses once the player ducks.
    p.wantsDuck = true;
    assertFalse(shot.hitsPlayer(p));

    // With the player on the right, a hit with true is refused and a hit with false lands and
    // takes health to 0. While hurt, a hit is accepted but costs no health, and kind 54 refuses
    // hits.
    target.playerOnRight = true;
    assertFalse(target.applyHit(true, 1));
    assertTrue(target.applyHit(false, 1));
    assertEquals(0, target.health);
    target.health = 3;
    target.hurt = true;
    assertTrue(target.applyHit(false, 1));
    assertEquals(3, target.health);
    target.setKind(54);
    assertFalse(target.applyHit(false, 1));
  }
}
