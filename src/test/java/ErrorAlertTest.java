/*
 * Builds a MIDlet suite from the compiled classes alone, with no images or other resources, and
 * boots MicroEmulator's headless host on it in a class loader that sees only the emulator and that
 * suite. It then polls the host's display until an Alert is current and checks the alert's title,
 * timeout, type and message. The reflective helper is needed because every class on the phone side
 * comes from another loader, so none of it can be cast to the test's own types.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

/** A game screen that cannot be built shows the error alert. */
public class ErrorAlertTest {

  /**
   * Looks the method up on the object's runtime class, so it works on objects from the phone's
   * loader. It takes public no-argument methods only, and setAccessible lets the call go through
   * even when the declaring class itself is not public.
   */
  private static Object call(Object target, String method) throws Exception {
    java.lang.reflect.Method m = target.getClass().getMethod(method);
    m.setAccessible(true);
    return m.invoke(target);
  }

  @Test
  public void aSuiteWithoutItsLogoShowsTheErrorAlert() throws Exception {
    // The suite holds the classes alone, and the host sees nothing else of this project.
    File classes = new File(Midlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    File suite = Files.createTempDirectory("suite").toFile();
    // Only top-level .class files are copied, so /logo.png and every other resource stays behind
    // and the screen cannot be built.
    for (File f : classes.listFiles((dir, name) -> name.endsWith(".class"))) {
      Files.copy(f.toPath(), new File(suite, f.getName()).toPath());
    }
    URL host = Headless.class.getProtectionDomain().getCodeSource().getLocation();
    // The parent is the system loader's parent, so nothing on the test classpath, this project's
    // Midlet included, is visible through this loader.
    ClassLoader phone = new URLClassLoader(new URL[] {host}, ClassLoader.getSystemClassLoader().getParent());
    // The host reads classes from the suite directory, keeps record stores in memory and starts
    // the class named Midlet.
    phone.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
      (Object) new String[] {"--rms", "memory", "--appclasspath", suite.getPath(), "Midlet"});
    // The bridge comes from the phone's loader so that its static state belongs to the host just
    // started.
    Class<?> bridge = phone.loadClass("org.microemu.MIDletBridge");
    Object[] alert = new Object[1];
    // Before the MIDlet is up, the access or its display can still be null, so each is checked.
    // The one-element array carries the alert out of the lambda.
    GameDriver.waitFor(() -> {
      Object access = bridge.getMethod("getMIDletAccess").invoke(null);
      Object display = access == null ? null : call(access, "getDisplayAccess");
      alert[0] = display == null ? null : call(display, "getCurrent");
      return alert[0] != null && alert[0].getClass().getSimpleName().equals("Alert");
    }, 10000);
    assertEquals("Midlet ERROR", call(alert[0], "getTitle"));
    // -2 is Alert.FOREVER, so the alert stays until it is dismissed.
    assertEquals(-2, call(alert[0], "getTimeout"));
    // ERROR is read through the phone's loader, because the test's own AlertType would be a
    // different class.
    Object error = phone.loadClass("javax.microedition.lcdui.AlertType").getField("ERROR").get(null);
    assertEquals(error, call(alert[0], "getType"));
    assertTrue(((String) call(alert[0], "getString")).contains("/logo.png"));
  }
}
