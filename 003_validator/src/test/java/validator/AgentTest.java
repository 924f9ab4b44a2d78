/*
 * Runs the validator in agent mode against a database queue. Each row of dec_serv.declaratii names
 * an agent number, a file and a code, and the agent validates its own rows and logs to
 * agent<number>.log. Each test uses its own agent number from 10 to 19, and the BeforeEach step
 * clears that range. The continuum setting decides whether the agent ends on an empty queue or
 * waits for a stop code.
 */
package validator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Agent mode against the PostgreSQL database that stubs/setup.sh creates, through the Oracle driver stand-in.
class AgentTest
{
  @TempDir
  Path dir;

  static Connection db() throws Exception
  {
    // Connects directly, only to prepare queue rows.
    return DriverManager.getConnection("jdbc:postgresql://localhost:5432/dec", "dec", "dec");
  }

  @BeforeEach
  void emptyQueue() throws Exception
  {
    try ( Connection db = db() )
    {
      db.createStatement().execute("DELETE FROM dec_serv.declaratii WHERE agent BETWEEN 10 AND 19");
    }
  }

  static void queue(int in_agent, String in_file, int in_cod) throws Exception
  {
    try ( Connection db = db(); PreparedStatement st = db.prepareStatement(
      "INSERT INTO dec_serv.declaratii (agent, fisier, cod, tip_dec, an, luna, tip_per) VALUES (?, ?, ?, 'Stub', 2013, 1, 'L')") )
    {
      st.setInt(1, in_agent);
      st.setString(2, in_file);
      st.setInt(3, in_cod);
      st.executeUpdate();
    }
  }

  String config(String in_continuum, String in_password) throws Exception
  {
    Path cfg = dir.resolve("agent.properties");
    // %n in the log name becomes the agent number, which log() reads back. The connection is given
    // as host:port/db.
    Files.writeString(cfg, "continuum=" + in_continuum + "\nuser=dec\npassword=" + in_password
      + "\nconnection=localhost:5432/dec\nxmlPath=" + dir.toString().replace('\\', '/')
      + "\nlogFile=" + dir.toString().replace('\\', '/') + "/agent%n.log\nflush=Y\n");
    Files.writeString(dir.resolve("cif.xml"), "<declaratie an=\"2013\" luna=\"1\" tip_perioada=\"L\" cif=\"12345675\" denumire=\"A\"/>");
    // The faulty declaration gives five errors under this period.
    Files.writeString(dir.resolve("gresita.xml"), ValidatorTest.FAULTY);
    return cfg.toString();
  }

  String log(int in_agent) throws Exception
  {
    return Files.readString(dir.resolve("agent" + in_agent + ".log"));
  }

  @Test
  void agentValidatesItsQueueAndEndsWhenEmpty() throws Exception
  {
    queue(10, "cif.xml", 1);
    queue(10, "gresita.xml", 0);
    // With 100:199, agent 10 still ends once its two rows are done.
    ValidatorTest.runMain(config("100:199", "dec"), "10");
    // Code 1 turns on option 1, which adds exactly one error to the matching cif.xml.
    assertEquals(1, Files.readAllLines(dir.resolve("cif.xml.err")).size(), "option 1 checks the cif");
    assertEquals(5, Files.readAllLines(dir.resolve("gresita.xml.err")).size());
    String log = log(10);
    assertTrue(log.contains("Inceput sesiune"), log);
    assertTrue(log.contains("Sfarsit sesiune"), log);
    assertTrue(log.contains("nu sunt declaratii de procesat"), log);
    assertTrue(log.contains("S-au procesat 2 declaratii"), log);
  }

  @Test
  void minusFourIsLoggedAndSkipped() throws Exception
  {
    // A -4 row is logged with the "?" prefix and skipped, and the next row is still validated.
    queue(12, "fisier corupt", -4);
    queue(12, "gresita.xml", 0);
    ValidatorTest.runMain(config("", "dec"), "12");
    assertTrue(log(12).contains("?   eroare: fisier corupt"));
    assertTrue(Files.exists(dir.resolve("gresita.xml.err")));
  }

  @Test
  void agentInContinuumWaitsUntilAStopCode() throws Exception
  {
    // With 11:11:50, agent 11 keeps waiting on an empty queue until a -2 row arrives.
    String cfg = config("11:11:50", "dec");
    Thread agent = new Thread(() -> ValidatorTest.runMain(cfg, "11"));
    agent.start();
    Thread.sleep(1000);
    assertTrue(agent.isAlive());
    queue(11, "gresita.xml", 0);
    queue(11, "oprire", -2);
    agent.join(10000);
    assertFalse(agent.isAlive());
    assertTrue(Files.exists(dir.resolve("gresita.xml.err")));
    // The file text of the -2 row appears in the log.
    assertTrue(log(11).contains("): oprire"), log(11));
  }

  @Test
  void wrongPasswordEndsTheSession() throws Exception
  {
    // A failed login is logged, and main returns instead of hanging.
    ValidatorTest.runMain(config("", "gresita"), "13");
    assertTrue(log(13).contains("eroare conectare"));
  }
}
