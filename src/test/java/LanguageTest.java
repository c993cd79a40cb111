import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The texts follow the phone's language, accents included. */
public class LanguageTest {

  @Test
  public void aGermanPhoneShowsGermanTexts() throws Exception {
    GameDriver.start("de-DE", "memory");
    assertEquals("Feuer dr\u00fccken", TextResources.getString(0));
    GameDriver.tap(GameDriver.FIRE);
    // Continue is skipped on stage one, so the second fire opens stage select, where the group
    // names are set.
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(10, 5000);
    assertEquals("Gr\u00fcner Wald", TileMap.groupNames[0]);
    assertEquals("Zur\u00fcck", TextResources.getString(9));
    GameDriver.stop();
  }

  @Test
  public void aPhoneWithoutALanguageShowsEnglishTexts() throws Exception {
    GameDriver.launch("en-US", "memory");
    // A phone may leave microedition.locale unset; the texts load after the logo.
    System.clearProperty("microedition.locale");
    GameDriver.tap(GameDriver.FIRE);
    GameDriver.waitState(1, 20000);
    assertEquals("Press fire", TextResources.getString(0));
    GameDriver.stop();
  }
}
