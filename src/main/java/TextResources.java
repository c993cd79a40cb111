import java.io.InputStream;
import java.io.InputStreamReader;

/**
  * This class is responsible for loading the string resources.
  */
public final class TextResources {

  /** The strings array */
  private static String[] strings;

  /** The default constructor. */
  public TextResources() {
    // The array holds 39 slots; a resource with more than 38 line breaks throws an index error,
    // which the catch below swallows, leaving the strings loaded so far.
    strings = new String[39];
    try {
      int nLang = languageIndex(System.getProperty("microedition.locale"));
      loadStrings(nLang);
    } catch (Exception nEx) {
      // A missing resource leaves the strings unloaded.
    }
  }

  /**
    * This method translates the raw characters among strings.
    * @param origString The original string.
    * @return the translated string.
    */
  private static String translateChars(String origString) {
    String ret = "";
    // Each placeholder character in the resource text becomes an accented letter, so the resource
    // file itself can stay in plain ASCII.
    for (int i = 1; i <= origString.length(); i++) {
      String tempStr = origString.substring(i - 1, i);
      if (tempStr.compareTo("|") == 0) {
        tempStr = "à";
      } else if (tempStr.compareTo("~") == 0) {
        tempStr = "é";
      } else if (tempStr.compareTo(";") == 0) {
        tempStr = "ä";
      } else if (tempStr.compareTo("`") == 0) {
        tempStr = "ö";
      } else if (tempStr.compareTo("=") == 0) {
        tempStr = "å";
      } else if (tempStr.compareTo("{") == 0) {
        tempStr = "ë";
      } else if (tempStr.compareTo("}") == 0) {
        tempStr = "ü";
      }
      ret = ret + tempStr;
    }
    return ret;
  }

  /**
    * This method translates the language code to the language index.
    * @param lang The language code.
    * @return the index. */
  private static int languageIndex(String lang) {
    int ret = 0;
    // Only the first two characters are read. A missing or shorter locale, and codes not listed,
    // fall back to index 0.
    if (lang == null || lang.length() < 2) {
      return ret;
    }
    String curLang = lang.substring(0, 2).toLowerCase();

    if (curLang.equals("fr")) {
      ret = 1;
    } else if (curLang.equals("cf")) {
      ret = 1;
    } else if (curLang.equals("en")) {
      ret = 0;
    } else if (curLang.equals("de")) {
      ret = 2;
    } else if (curLang.equals("es")) {
      ret = 3;
    } else if (curLang.equals("it")) {
      ret = 4;
    } else if (curLang.equals("sv")) {
      ret = 5;
    } else if (curLang.equals("pl")) {
      ret = 6;
    } else if (curLang.equals("pt")) {
      ret = 7;
    }
    return ret;
  }

  /**
    * This method returns the string with the given index.
    * @param index The index.
    * @return the string.
    */
  public static final String getString(int index) {
    // Throws if the slot was never filled, because translateChars calls length() on null.
    return translateChars(strings[index]);
  }

  /**
    * This method loads the strings.
    * @param language The language index.
    * @throws Exception
    */
  private void loadStrings(int language) throws Exception {
    // Slot 0 receives the text before the first line break, so string index n is line n of the
    // file, counting from 0.
    strings[0] = "";
    int resNumber = 0;
    // For example, language 2 reads "/l2.bin".
    String resFileName = "/l" + language + ".bin";
    String resBuffer = readResource(resFileName);
    for (int i = 1; i <= resBuffer.length(); i++) {
      String c = resBuffer.substring(i - 1, i);
      // Each newline starts the next slot; carriage returns are dropped, so files with CRLF line
      // endings load the same as files with LF.
      if (c.compareTo("\n") == 0) {
        resNumber++;
        strings[resNumber] = "";
      } else if (c.compareTo("\r") != 0) {
        strings[resNumber] = strings[resNumber] + c;
      }
    }
  }

  /**
    * This method reads the resources.
    * @param filename The file name.
    * @return the string representation of the file.
    */
  public final String readResource(String filename) {
    InputStream in = null;
    StringBuffer buffer = null;
    InputStreamReader reader = null;

    try {
      in = getClass().getResourceAsStream(filename);
      if (null == in) {
        throw new Exception("File Does Not Exist");
      }

      // Each byte becomes one char, so only Latin-1 text survives; any other encoding is misread.
      reader = new InputStreamReader(in, "ISO8859_1");
      buffer = new StringBuffer();

      int length = -1;

      while ((length = reader.read()) > -1) {
        buffer.append((char) length);
      }

      reader.close();
    } catch (Exception ex) {
      System.out.println(ex);
    }

    // If the resource is missing, buffer is still null here and this line throws
    // NullPointerException, which the constructor then swallows.
    return buffer.toString();
  }
}
