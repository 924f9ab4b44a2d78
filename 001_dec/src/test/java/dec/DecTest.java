/*
 * Checks the static helpers Params, LogTrace and Info through their public calls, and each test
 * writes its own properties file into a temporary folder. Params and LogTrace keep their state in
 * static fields, so the AfterEach step closes both, and no loaded file or open log carries over
 * into the next test.
 */
package dec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecTest
{
  @TempDir
  Path dir;

  @AfterEach
  void closeAll()
  {
    Params.close();
    LogTrace.close();
  }

  /**
   * Overwrites p.properties in the temporary folder on every call and returns its path for
   * Params.init.
   */
  private String props(String in_text) throws Exception
  {
    Path file = dir.resolve("p.properties");
    Files.writeString(file, in_text);
    return file.toString();
  }

  @Test
  void paramsMissingFileGivesNullEverywhere()
  {
    // Without a properties file, every read and every set gives null, even when a default is
    // passed.
    Params.init(dir.resolve("lipsa.properties").toString());
    assertNull(Params.getProperty("a"));
    assertNull(Params.getProperty("a", "implicit"));
    assertNull(Params.setProperty("a", "1"));
  }

  @Test
  void paramsSetPropertyIsSavedOnCloseAndReadBack() throws Exception
  {
    String file = props("a=1\n");
    Params.init(file);
    // setProperty returns the previous value, or null for a new key; the re-init below shows that
    // the change is saved by close.
    assertEquals("1", Params.setProperty("a", "2"));
    assertNull(Params.setProperty("b", "3"));
    Params.close();
    Params.init(file);
    assertEquals("2", Params.getProperty("a"));
    assertEquals("3", Params.getProperty("b", "x"));
    assertEquals("x", Params.getProperty("c", "x"));
  }

  @Test
  void establishPathWithValidPartition() throws Exception
  {
    // For 1234, %i is 1234 mod 16 = 2, padded to 02, and %s is its last two digits, 34. For 1243
    // they are 11 and 43. An empty extension appends the separator and the number, and a pattern
    // ending in a slash takes the number and extension directly.
    Params.init(props("partitionare=date%i:16\n"));
    String sep = File.separator;
    assertEquals("/arh/date02/34", Params.establishPath("/arh/%p/%s", 1234));
    assertEquals("/arh/date02/34" + sep + "1234", Params.establishPath("/arh/%p/%s", 1234, ""));
    assertEquals("/arh/date05/05/1205.xml", Params.establishPath("/arh/%p/%s/", 1205, ".xml"));
    assertEquals("/arh/date11/43", Params.establishPath("/arh/%p/%s", 1243));
    // Properties loading turns the doubled backslash in the file into one.
    Params.init(props("partitionare=arh\\\\date%i:16\n"));
    assertEquals("arh\\date02/34", Params.establishPath("%p/%s", 1234));
  }

  @Test
  void establishPathWithoutValidPartition() throws Exception
  {
    // Each of these invalid partitions leaves %p as written, while %s is still replaced.
    for ( String part : new String[] { "", "partitionare=date:16\n", "partitionare=date%i\n", "partitionare=date%i:x\n" } )
    {
      Params.init(props(part));
      assertEquals("/arh/%p/34", Params.establishPath("/arh/%p/%s", 1234), part);
    }
  }

  @Test
  void logFileNameAndModePrefixes() throws Exception
  {
    // %d becomes today's date and %n the number 7. The messages start on the third line, and the
    // mode picks the prefix: 0 a timestamp, 1 "#", 2 "?", 5 blanks, -1 none.
    LogTrace.init(dir + "/log-%d-%n.log", null, 7, 0, true);
    for ( int mode : new int[] { 0, 1, 2, 5, -1 } ) assertNull(LogTrace.log("m" + mode, mode));
    LogTrace.close();
    String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    String[] lines = Files.readString(dir.resolve("log-" + day + "-7.log")).split("\\R");
    assertTrue(lines[2].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d m0"), lines[2]);
    assertEquals("#   m1", lines[3]);
    assertEquals("?   m2", lines[4]);
    assertEquals("    m5", lines[5]);
    assertEquals("m-1", lines[6]);
  }

  @Test
  void traceBelowMinimumLevelIsNotWritten() throws Exception
  {
    // Level 4 is below the minimum of 5, so the trace file is not even created. A flush is needed
    // before reading, and with no log file, log still returns null.
    LogTrace.init(null, dir + "/t%n.trc", 3, 5, false);
    LogTrace.trace("jos", 4, 0);
    assertFalse(Files.exists(dir.resolve("t3.trc")));
    LogTrace.trace("sus", 5, -1);
    LogTrace.flushTrace();
    assertEquals(System.lineSeparator() + "sus", Files.readString(dir.resolve("t3.trc")));
    assertNull(LogTrace.log("fara log", 0));
  }

  @Test
  void infoArrayLength()
  {
    // Only array values have a length; a plain string or a missing key gives 0.
    Info info = new Info();
    info.setValue("linii", new String[] { "a", "b" });
    info.setValue("cif", "123");
    assertEquals(2, info.getArrayLength("linii"));
    assertEquals("b", info.getValue("linii", 1));
    assertEquals(0, info.getArrayLength("cif"));
    assertEquals(0, info.getArrayLength("lipsa"));
  }
}
