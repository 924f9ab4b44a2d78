/*
 * Runs the real updater's main on its own thread against a local HTTP server that serves files
 * from a temporary site folder. Each test begins with an emptied install folder holding a fresh
 * config. The test drives the Swing windows by searching their component trees, then checks the
 * installed files and the trace file that the launched application appends to.
 */
package download;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs in target/instalare (see the pom), the updater's install folder, under a display (xvfb-run).
class DownloadTest
{
  /**
   * The working folder doubles as the updater's install folder.
   */
  static final Path INSTALL = Path.of("").toAbsolutePath();
  static final Path TRACE = INSTALL.resolve("aplicatie-pornita.txt");

  @TempDir
  Path site;
  HttpServer server;
  Thread updater;

  @BeforeEach
  void siteAndInstallFolder() throws Exception
  {
    // Port 0 lets the system pick a free port.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange ->
    {
      // Maps the request path onto the site folder. A missing or empty file answers 404 with
      // length -1, which means no body.
      Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
      byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
      exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // Reverse order deletes children before their folders; the install folder itself stays.
    try ( Stream<Path> old = Files.walk(INSTALL) )
    {
      old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(INSTALL)).map(Path::toFile).forEach(File::delete);
    }
    // Both site entries are at version 2, while the install has setari at 1 and no tabela, so both
    // files differ.
    write(site, "versions.properties", "config/setari.properties=2\ndate/tabela.txt=2\n");
    write(site, "config/setari.properties", "setari noi");
    write(site, "date/tabela.txt", "tabela noua");
    config("http://localhost:" + server.getAddress().getPort() + "/versions.properties");
    write(INSTALL, "config/setari.properties", "setari vechi");
    write(INSTALL, "installedVersions.properties", "config/setari.properties=1\n");
  }

  @AfterEach
  void stop() throws Exception
  {
    server.stop(0);
    // Disposes every window so nothing left open reaches the next test, then gives the updater
    // thread time to end.
    for ( Window w : Window.getWindows() ) w.dispose();
    if ( updater != null ) updater.join(10000);
  }

  static void write(Path in_dir, String in_file, String in_text) throws Exception
  {
    Files.createDirectories(in_dir.resolve(in_file).getParent());
    Files.writeString(in_dir.resolve(in_file), in_text);
  }

  static void config(String in_url) throws Exception
  {
    // Blank proxy settings are read as missing. Backslashes in the jar path become slashes because
    // properties loading treats a backslash as an escape.
    write(INSTALL, "config/config.properties", "proxy=\nproxyIP=\nversionsUrl=" + in_url
      + "\nappJar=" + System.getProperty("appJar").replace('\\', '/') + "\n");
  }

  void startUpdater()
  {
    updater = new Thread(() -> Download.main(new String[0]));
    updater.start();
  }

  static <T> T waitFor(Callable<T> in_what) throws Exception
  {
    // Polls up to 400 times, 50 ms apart, about 20 seconds in all; null and FALSE both count as
    // not yet.
    for ( int i = 0; i < 400; i++ )
    {
      T found = in_what.call();
      if ( found != null && !Boolean.FALSE.equals(found) ) return found;
      Thread.sleep(50);
    }
    throw new AssertionError("timeout");
  }

  /**
   * Depth-first search that returns the first component of the type, or null.
   */
  static <T extends Component> T find(Container in_parent, Class<T> in_type)
  {
    for ( Component c : in_parent.getComponents() )
    {
      if ( in_type.isInstance(c) ) return in_type.cast(c);
      if ( c instanceof Container )
      {
        T found = find((Container) c, in_type);
        if ( found != null ) return found;
      }
    }
    return null;
  }

  static <T extends Window> T showing(Class<T> in_type)
  {
    // getWindows also lists disposed windows, so only showing ones count.
    for ( Window w : Window.getWindows() )
      if ( in_type.isInstance(w) && w.isShowing() ) return in_type.cast(w);
    return null;
  }

  // the download frame, once its OK is enabled
  static FinalizeDownloadFrame finishedDownloadFrame() throws Exception
  {
    return waitFor(() ->
    {
      FinalizeDownloadFrame frame = showing(FinalizeDownloadFrame.class);
      // An enabled OK button marks the end of the download and install.
      return frame != null && find(frame, JButton.class).isEnabled() ? frame : null;
    });
  }

  // the updater's error message box: its text, once closed with OK and the updater ended
  String dismissErrorBox() throws Exception
  {
    JDialog box = waitFor(() -> showing(JDialog.class));
    String text = String.valueOf(find(box, javax.swing.JOptionPane.class).getMessage());
    // Closing the box lets the updater go on to launch the application and end.
    find(box, JButton.class).doClick();
    updater.join(10000);
    return text;
  }

  static String label(Container in_frame)
  {
    return find(in_frame, JLabel.class).getText();
  }

  @Test
  void changedFilesAreDownloadedAndInstalled() throws Exception
  {
    startUpdater();
    FinalizeDownloadFrame frame = finishedDownloadFrame();
    JProgressBar bar = find(frame, JProgressBar.class);
    // Two files selected, so the bar runs to 2.
    assertEquals(2, bar.getMaximum());
    assertEquals(2, bar.getValue());
    assertTrue(label(frame).contains("Instalare terminata cu succes!"), label(frame));
    assertTrue(label(frame).contains("extensia .bck"), label(frame));
    // main launches the application only after the second latch is released.
    assertFalse(Files.exists(TRACE), "launched only after OK");
    find(frame, JButton.class).doClick();
    updater.join(10000);

    assertEquals("setari noi", Files.readString(INSTALL.resolve("config/setari.properties")));
    assertEquals("setari vechi", Files.readString(INSTALL.resolve("config/setari.properties.bck")));
    assertEquals("tabela noua", Files.readString(INSTALL.resolve("date/tabela.txt")));
    // The installed list now equals the site list, and the temporary copy is gone.
    assertEquals(Files.readString(site.resolve("versions.properties")), Files.readString(INSTALL.resolve("installedVersions.properties")));
    assertFalse(Files.exists(INSTALL.resolve("currentVersions.properties")));
    waitFor(() -> Files.exists(TRACE));
  }

  @Test
  void fileMissingOnTheSiteIsRolledBack() throws Exception
  {
    // The file then answers 404, so its download fails.
    Files.delete(site.resolve("date/tabela.txt"));
    startUpdater();
    FinalizeDownloadFrame frame = finishedDownloadFrame();
    assertTrue(label(frame).contains("Eroare descarcare:"), label(frame));
    assertTrue(label(frame).contains("date/tabela.txt"), label(frame));
    find(frame, JButton.class).doClick();
    updater.join(10000);

    // The flag stays true after a rollback, so the application still starts.
    assertTrue(Download._continuationFlag);
    assertEquals("setari vechi", Files.readString(INSTALL.resolve("config/setari.properties")));
    assertFalse(Files.exists(INSTALL.resolve("config/setari.properties.dwn")));
    // downloadAll may have created the date folder, but no file may be left in it.
    assertFalse(Files.exists(INSTALL.resolve("date")) && Files.list(INSTALL.resolve("date")).count() > 0);
    assertEquals("config/setari.properties=1\n", Files.readString(INSTALL.resolve("installedVersions.properties")));
    waitFor(() -> Files.exists(TRACE));
  }

  @Test
  void unreachableSiteWithoutProxyIsReported() throws Exception
  {
    // With the server stopped and no proxy configured, the message points to the proxy settings.
    server.stop(0);
    startUpdater();
    String text = dismissErrorBox();
    assertTrue(text.contains("Incercati introducerea proxyIP/proxyPort in fisierul config/config.properties"), text);
    waitFor(() -> Files.exists(TRACE));
  }

  @Test
  @SuppressWarnings("removal")
  void cancelWhileWaitingLaunchesTheApplicationAndExitsWithFour() throws Exception
  {
    int[] status = { -1 };
    // A server socket that never accepts or answers keeps the wait window waiting. A backlog of 1
    // is enough for the single connection.
    try ( java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()) )
    {
      config("http://localhost:" + silent.getLocalPort() + "/versions.properties");
      startUpdater();
      DownloadWaitFrame frame = waitFor(() -> showing(DownloadWaitFrame.class));
      // checkExit records the status and throws instead of exiting. checkPermission allows
      // everything else.
      System.setSecurityManager(new SecurityManager()
      {
        public void checkPermission(java.security.Permission in_perm) {}
        public void checkExit(int in_status)
        {
          status[0] = in_status;
          throw new SecurityException("exit");
        }
      });
      try
      {
        find(frame, JButton.class).doClick();
      } finally
      {
        System.setSecurityManager(null);
      }
    }
    // The application had already been launched before the exit was attempted.
    assertEquals(4, status[0]);
    waitFor(() -> Files.exists(TRACE));
    // here System.exit did not end the updater: the cut connection is reported and it launches again
    assertTrue(dismissErrorBox().contains("conectarea a fost intrerupta de utilizator"));
    // A second line shows the application was launched twice.
    waitFor(() -> Files.readAllLines(TRACE).size() == 2);
  }

  @Test
  void nothingNewLaunchesTheApplication() throws Exception
  {
    // Identical lists leave nothing to download, so main launches the application without a second
    // window and deletes the saved list.
    Files.copy(site.resolve("versions.properties"), INSTALL.resolve("installedVersions.properties"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    startUpdater();
    updater.join(10000);
    assertFalse(updater.isAlive());
    for ( Window w : Window.getWindows() ) assertFalse(w instanceof FinalizeDownloadFrame && w.isDisplayable());
    assertFalse(Files.exists(INSTALL.resolve("currentVersions.properties")));
    waitFor(() -> Files.exists(TRACE));
  }
}
