import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** This class deals with the high scores. */
public final class HighScores extends RecordStorage {
  public String[] names;
  public int[] scores;

  /**
   * Every default entry uses this name. Its scores descend by a tenth of defaultScore: 3000, 2700,
   * and so on down to 300.
   */
  public static String defaultName = "FPX";
  public static int defaultScore = 3000;
  public static int entryCount = 10;

  /** The default constructor. */
  public HighScores(String name) {
    super(name);
    names = new String[entryCount];
    scores = new int[entryCount];
  }

  /** This method writes the default records into the highscores file. */
  protected final void createDefaultData() throws Exception {
    try {
      ByteArrayOutputStream nBStream = new ByteArrayOutputStream();
      DataOutputStream nDStream = new DataOutputStream(nBStream);

      for (int i = 0; i < names.length; i++) {
        nDStream.writeUTF(defaultName);
        nDStream.writeInt(defaultScore - (defaultScore / 10) * i);
      }

      nDStream.flush();
      nDStream.close();

      byte[] b = nBStream.toByteArray();

      this.getStore().addRecord(b, 0, b.length);

    } catch (Exception e) {
      throw new Exception(getName() + "::createDefaultData::" + e);
    }
  }

  /** This method loads the data from the high scores file. */
  protected final void loadData() throws Exception {
    try {
      // All entries are stored together in record 1 as UTF name and int score pairs, in rank
      // order.
      byte[] temp = getStore().getRecord(1);
      DataInputStream nDStream = new DataInputStream(
        new ByteArrayInputStream(temp, 0, temp.length));

      for (int i = 0; i < names.length; i++) {
        names[i] = nDStream.readUTF();
        scores[i] = nDStream.readInt();
      }
    } catch (Exception exc) {
      throw new Exception(getName() + "::loadData::" + exc);
    }
  }

  /** This method inits the values and loads them from the highscores file. */
  public final void load() throws Exception {
    try {
      // The first open can create the default record; the second then finds the record and reads
      // it through loadData.
      open();
      close();
      open();
      if (this.getStore() != null) {
        close();
      }
    } catch (Exception exc) {
      throw new Exception("Error loading Highscores" + exc);
    }
  }

  /** This method saves the data contained in the highscores file. */
  protected final void saveData() throws Exception {
    try {
      ByteArrayOutputStream nBStream = new ByteArrayOutputStream();
      DataOutputStream nDStream = new DataOutputStream(nBStream);

      for (int i = 0; i < names.length; i++) {
        nDStream.writeUTF(names[i]);
        nDStream.writeInt(scores[i]);
      }

      nDStream.flush();
      nDStream.close();

      byte[] b = nBStream.toByteArray();

      this.getStore().setRecord(1, b, 0, b.length);

    } catch (Exception e) {
      throw new Exception(getName() + "::updateData::" + e);
    }
  }

  /**
   * This method inserts a score in the list of highscores in the player's
   * position. */
  public final void insertScore(String name, int score, int pos) throws Exception {
    try {
      open();

      // Entries from pos downward shift one place, and the last entry is dropped. pos must be
      // between 0 and entryCount-1.
      for (int n = entryCount - 2; n >= pos; n--) {
        names[n + 1] = names[n];
        scores[n + 1] = scores[n];
      }
      names[pos] = name;
      scores[pos] = score;
      // The save rewrites record 1, so open must have created or loaded it first.
      saveData();
      if (this.getStore() != null) {
        close();
      }
    } catch (Exception exc) {
      throw new Exception(getName() + "::updateScore::" + exc);
    }
  }
}
