import javax.microedition.rms.RecordStore;

/** This class holds the common logic of a record storage. */
public abstract class RecordStorage {

  /** The name of the record storage. */
  private String name;
  /** The record store object. */
  private RecordStore store;

  /** The default constructor. */
  RecordStorage(String namePar) {
    this.name = namePar;
  }

  /** This method closes the record store. */
  public final void close() throws Exception {
    if (store != null) {
      try {
        // A failure here is rethrown with the store name added, so the caller can see which store
        // was involved.
        store.closeRecordStore();
      } catch (Exception exc) {
        throw new Exception(name + "::close::" + exc);
      }
    }
  }

  /** This method loads the data in a created record store (default method). */
  abstract void createDefaultData() throws Exception;

  /** This method returns the name. */
  public final String getName() {
    return name;
  }

  /** This return the record store. */
  public final RecordStore getStore() {
    return store;
  }

  /** This method loads the data in a existing record store. */
  abstract void loadData() throws Exception;

  /**
    * This method opens the record store. If it doesn't exist then creates
    * a new one.
    */
  public final void open() throws Exception {
    try {
      // Passing true creates the store if it does not exist; an empty store then gets its default
      // record, so record 1 exists afterwards. A failed open leaves store null.
      store = null;
      store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() > 0) {
        loadData();
      } else {
        createDefaultData();
      }
    } catch (Exception exc) {
      // The record count is only known when openRecordStore itself succeeded.
      throw new Exception((store == null ? "" : store.getNumRecords() + " - ") + name + "::open::"
        + exc);
    }
  }
}
