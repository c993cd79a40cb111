import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** This class deals with the settings record storage. */
public final class SettingsStorage extends RecordStorage {

  public static int version = 1;
  public static int defaultVolume = 3;
  public static int defaultDifficulty = 3;
  public static int scoreLimit = 39;
  public static int defaultFlag = 0;
  public static int defaultLanguage = 0;

  private int sfxVolume;
  private int musicVolume;
  private int difficulty;
  private int language;
  private int lives;
  private int vibration;

  /** The default constructor. */
  public SettingsStorage(String name) {
    super(name);
  }

  /** This method writes the record into the settings file. */
  protected final void createDefaultData() throws Exception {
    try {
      ByteArrayOutputStream nBStream = new ByteArrayOutputStream();
      DataOutputStream nDStream = new DataOutputStream(nBStream);

      // The default record is written in this order: version, volume, difficulty, limit, flag,
      // language.
      nDStream.writeInt(version);
      nDStream.writeInt(defaultVolume);
      nDStream.writeInt(defaultDifficulty);
      nDStream.writeInt(scoreLimit);
      nDStream.writeInt(defaultFlag);
      nDStream.writeInt(defaultLanguage);

      nDStream.flush();
      nDStream.close();

      byte[] b = nBStream.toByteArray();

      this.getStore().addRecord(b, 0, b.length);

    } catch (Exception exc) {
      throw new Exception(this.getName() + "::createDefaultData::" + exc);
    }
  }

  public final int getSfxVolume() {
    return sfxVolume;
  }

  public final int getMusicVolume() {
    return musicVolume;
  }

  public final int getLanguage() {
    return language;
  }

  public final int getVibration() {
    return vibration;
  }

  public final int getDifficulty() {
    return difficulty;
  }

  public final int getLives() {
    return lives;
  }

  /** This method loads the data form the settings file. */
  protected final void loadData() throws Exception {
    try {
      byte[] temp = this.getStore().getRecord(1);
      DataInputStream nDStream = new DataInputStream(
        new ByteArrayInputStream(temp, 0, temp.length));

      // The read order differs from the default write order. On a fresh store, language gets the
      // version value, and so on down the fields; only saveData writes in this same order.
      language = nDStream.readInt();
      musicVolume = nDStream.readInt();
      difficulty = nDStream.readInt();
      sfxVolume = nDStream.readInt();
      vibration = nDStream.readInt();
      lives = nDStream.readInt();

    } catch (Exception exc) {
      throw new Exception(getName() + "::loadData::" + exc);
    }
  }

  /** This method loads the settings file. */
  public final void load() throws Exception {
    try {
      open();
      close();
      // The first open can create the default record; the second reads it back through loadData.
      open();
      if (this.getStore() != null) {
        close();
      }
    } catch (Exception exc) {
      throw new Exception("Error loading Settings" + exc);
    }
  }

  /** This method saves the data to the settings file. */
  protected final void saveData() throws Exception {
    try {
      ByteArrayOutputStream nBStream = new ByteArrayOutputStream();
      DataOutputStream nDStream = new DataOutputStream(nBStream);

      nDStream.writeInt(language);
      nDStream.writeInt(musicVolume);
      nDStream.writeInt(difficulty);
      nDStream.writeInt(sfxVolume);
      nDStream.writeInt(vibration);
      nDStream.writeInt(lives);

      nDStream.flush();
      nDStream.close();

      byte[] b = nBStream.toByteArray();

      // Record 1 is overwritten in place, so it must exist first, which open ensures.
      this.getStore().setRecord(1, b, 0, b.length);

    } catch (Exception exc) {
      throw new Exception(getName() + "::updateData::" + exc);
    }
  }

  /**
   * This method updates the settings data.
   */
  public final void updateSettings(int lang, int music, int difficul, int sfx,
          int vibr, int lifes) throws Exception {
    try {
      // The open happens before the fields are assigned, so loading the stored record cannot
      // overwrite the new values.
      open();
      language = lang;
      musicVolume = music;
      difficulty = difficul;
      sfxVolume = sfx;
      vibration = vibr;
      lives = lifes;
      saveData();
      if (this.getStore() != null) {
        close();
      }
    } catch (Exception exc) {
      throw new Exception(getName() + "::updateSettings::" + exc);
    }
  }
}
