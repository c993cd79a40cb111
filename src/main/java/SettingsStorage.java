/*
 * Keeps one game-state record of six ints (stage, lives, shots, energy, score, unlocked) in a
 * record store, using the open and close steps of RecordStorage. open() calls loadData when the
 * store already has a record, or createDefaultData on an empty store. updateSettings opens the
 * store, overwrites the fields and saves them over record 1 before closing. The getters return
 * whatever was last loaded or set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** This class deals with the settings record storage. */
public final class SettingsStorage extends RecordStorage {

  /**
   * These defaults are written only when the store is empty; changing them does not alter a record
   * that is already saved.
   */
  public static int firstStage = 1;
  public static int defaultLives = 3;
  public static int defaultShots = 3;
  public static int fullEnergy = 39;
  public static int defaultScore = 0;
  public static int defaultUnlocked = 0;

  /**
   * These stay 0 until loadData or updateSettings runs, so the getters read 0 before any load.
   */
  private int energy;
  private int lives;
  private int shots;
  private int stage;
  private int unlocked;
  private int score;

  /** The default constructor. */
  public SettingsStorage(String name) {
    super(name);
  }

  /** This method writes the record into the settings file. */
  protected final void createDefaultData() throws Exception {
    try {
      ByteArrayOutputStream nBStream = new ByteArrayOutputStream();
      DataOutputStream nDStream = new DataOutputStream(nBStream);

      // The default record is a new game, written in the order loadData reads.
      nDStream.writeInt(firstStage);
      nDStream.writeInt(defaultLives);
      nDStream.writeInt(defaultShots);
      nDStream.writeInt(fullEnergy);
      nDStream.writeInt(defaultScore);
      nDStream.writeInt(defaultUnlocked);

      nDStream.flush();
      nDStream.close();

      byte[] b = nBStream.toByteArray();

      // On a freshly created store the first added record gets id 1, which is the id that loadData
      // and saveData read and overwrite.
      this.getStore().addRecord(b, 0, b.length);

    } catch (Exception exc) {
      throw new Exception(this.getName() + "::createDefaultData::" + exc);
    }
  }

  public final int getEnergy() {
    return energy;
  }

  public final int getLives() {
    return lives;
  }

  public final int getStage() {
    return stage;
  }

  public final int getScore() {
    return score;
  }

  public final int getShots() {
    return shots;
  }

  public final int getUnlocked() {
    return unlocked;
  }

  /** This method loads the data form the settings file. */
  protected final void loadData() throws Exception {
    try {
      // The record must hold at least six 4-byte ints (24 bytes); a shorter record makes readInt
      // throw, and the error is rethrown with this method's name.
      byte[] temp = this.getStore().getRecord(1);
      DataInputStream nDStream = new DataInputStream(
        new ByteArrayInputStream(temp, 0, temp.length));

      // createDefaultData and saveData write the fields in this same order.
      stage = nDStream.readInt();
      lives = nDStream.readInt();
      shots = nDStream.readInt();
      energy = nDStream.readInt();
      score = nDStream.readInt();
      unlocked = nDStream.readInt();

    } catch (Exception exc) {
      throw new Exception(getName() + "::loadData::" + exc);
    }
  }

  /** This method loads the settings file. */
  public final void load() throws Exception {
    try {
      // On a fresh store the first open only writes the defaults without setting the fields, so
      // the second open is what reads them in.
      open();
      close();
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

      nDStream.writeInt(stage);
      nDStream.writeInt(lives);
      nDStream.writeInt(shots);
      nDStream.writeInt(energy);
      nDStream.writeInt(score);
      nDStream.writeInt(unlocked);

      nDStream.flush();
      nDStream.close();

      byte[] b = nBStream.toByteArray();

      this.getStore().setRecord(1, b, 0, b.length);

    } catch (Exception exc) {
      throw new Exception(getName() + "::updateData::" + exc);
    }
  }

  /**
   * This method updates the settings data.
   */
  public final void updateSettings(int stage, int lives, int shots, int energy,
          int score, int unlocked) throws Exception {
    try {
      // Opening also loads the stored values, which are then replaced; the open is still required
      // so that getStore is set for saveData.
      open();
      this.stage = stage;
      this.lives = lives;
      this.shots = shots;
      this.energy = energy;
      this.score = score;
      this.unlocked = unlocked;
      saveData();
      if (this.getStore() != null) {
        close();
      }
    } catch (Exception exc) {
      throw new Exception(getName() + "::updateSettings::" + exc);
    }
  }
}
