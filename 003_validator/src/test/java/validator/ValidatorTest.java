/*
 * Drives Validator through main in its one-off mode, with "-" as the first argument, and through
 * its instance API. A declaration type name picks the plug-in: Stub loads lib/StubValidator.jar,
 * and a type Gol is looked up as class golvalidator.Validator. runMain captures what main prints,
 * and the checks read the "return = n;" line along with the error and log files written beside the
 * declaration.
 */
package validator;

import static org.junit.jupiter.api.Assertions.*;

import dec.Options;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs in target/ (see the pom): the plug-ins load from target/lib, where the build puts StubValidator.jar.
class ValidatorTest
{
  /**
   * A non-numeric year, month 13 and no cif give the first three errors; checking against 2013-L1
   * adds two more.
   */
  static final String FAULTY = "<declaratie an=\"20x3\" luna=\"13\" tip_perioada=\"L\" denumire=\"Gresit SRL\"/>";

  @TempDir
  Path dir;

  static String runMain(String... in_args)
  {
    // System.out is restored in finally, even when main throws, and the captured text is returned.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      Validator.main(in_args);
    } finally
    {
      System.setOut(out);
    }
    return buf.toString();
  }

  Path declaration(String in_root) throws Exception
  {
    Path xml = dir.resolve("d.xml");
    Files.writeString(xml, in_root);
    return xml;
  }

  @Test
  void oneOffRunLoadsThePluginJar() throws Exception
  {
    Path xml = declaration(FAULTY);
    Path err = dir.resolve("d.err");
    // The arguments are type, declaration, error file, period or version, and options. 2013-L1
    // means year 2013, period type L, month 1.
    String out = runMain("-", "Stub", xml.toString(), err.toString(), "2013-L1", "2");
    assertTrue(out.contains("tip declaratie = Stub"), out);
    assertTrue(out.contains("return = 5;"), out);
    assertEquals(List.of("an nenumeric: 20x3", "luna trebuie sa fie intre 1 si 12: 13", "cif lipsa",
      "an diferit de 2013", "luna diferita de 1"), Files.readAllLines(err));
    assertFalse(Files.exists(dir.resolve("d.xml.log")), "nothing to log on a normal end");

    // "0" as the error file writes d.xml.err.txt. Version X runs only the three checks that need
    // no period.
    assertTrue(runMain("-", "Stub", xml.toString(), "0", "X", "1").contains("return = 3;"));
    assertEquals(3, Files.readAllLines(dir.resolve("d.xml.err.txt")).size());
    // Version J9 gives one error more than X.
    assertTrue(runMain("-", "Stub", xml.toString(), "0", "J9", "1").contains("return = 4;"));
  }

  @Test
  void badArguments() throws Exception
  {
    assertEquals("numar incorect de parametri", runMain("-", "Stub", "d.xml").trim());
    // A period without a dash is rejected as a whole, while a non-numeric month after the dash
    // fails the year-month parse.
    assertEquals("parametru an-luna/versiune incorect", runMain("-", "Stub", "d.xml", "0", "2013L1", "1").trim());
    assertEquals("parametru an-luna incorect", runMain("-", "Stub", "d.xml", "0", "2013-LX", "1").trim());
  }

  @Test
  void missingJarAndMissingClass() throws Exception
  {
    Path xml = declaration(FAULTY);
    // A missing jar gives -8, and the reason goes to the declaration's .log file.
    assertTrue(runMain("-", "Lipsa", xml.toString(), "0", "X", "1").contains("return = -8;"));
    assertTrue(Files.readString(dir.resolve("d.xml.log")).contains("eroare=-8: nu gasesc"));

    // An empty jar in lib gives -6, because the expected class is missing from it.
    new JarOutputStream(new FileOutputStream("lib/GolValidator.jar")).close();
    assertTrue(runMain("-", "Gol", xml.toString(), "0", "X", "1").contains("return = -6;"));
    assertTrue(Files.readString(dir.resolve("d.xml.log")).contains("eroare=-6: java.lang.ClassNotFoundException: golvalidator.Validator"));
  }

  @Test
  void callerApi() throws Exception
  {
    Validator validator = new Validator();
    Options[] options = validator.getOptions("Stub");
    assertEquals(1, options.length);
    assertEquals(1L, options[0]._option);
    assertEquals("J2", validator.getLastVersion("Stub"));
    // Unknown types give null rather than throwing.
    assertNull(validator.getOptions("Lipsa"));
    assertNull(validator.getLastVersion("Lipsa"));

    Path xml = declaration("<declaratie an=\"2013\" luna=\"1\" tip_perioada=\"L\" cif=\"12345675\" denumire=\"Exemplu SRL\"/>");
    String err = dir.resolve("e.txt").toString();
    // Version J2 gives a clean validation, after which getInfo holds the cif and name read from
    // the document.
    assertEquals(0, validator.parseDocument("Stub", xml.toString(), err, "J2"));
    assertEquals("12345675", validator.getInfo()._cif);
    assertEquals("Exemplu SRL", validator.getInfo()._denumire);
    validator.useOptions("Stub", options[0]._option);
    // Option 1 adds one error on this same document.
    assertEquals(1, validator.parseDocument("Stub", xml.toString(), err));
    // Sets the options back to none after the check.
    validator.useOptions("Stub", 0L);
  }
}
