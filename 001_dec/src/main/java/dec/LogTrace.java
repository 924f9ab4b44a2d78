package dec;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
    Permite instrumentarea unei aplicatii prin
    adaugarea de mesaje de:
    -     log      (tip debug)
    -     tracing  (informatii de performanta)
  */

public class LogTrace
{
  private static String SDE_NEWLINE = System.getProperty("line.separator");
  private static String _logFile = null; //fisierul de log; sau null pt no log
  private static String _traceFile = null; //fisieru de trace; sau null pt no trace
  private static int _minTraceLevel = 0; //nivelul minim al mesajelor de trace
  private static boolean _flush = true;      //true => se face flush la fiecare mesaj
  private static BufferedWriter _logStream = null;
  private static BufferedWriter _traceStream = null;

  private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  //_____________________________________________________________________________
  private LogTrace() {} //nu se instantiaza aceasta clasa

  //_____________________________________________________________________________
    /**initializeaza clasa: asociaza streamurile de log si trace

    @param in_logFile : fisierul de log, in care se scriu mesajele de
                      log; "" sau null daca nu se face log_; daca contine:
        %d : se inlocuieste cu "yyyy-MM-dd"
        %n : id
    @param in_traceFile : analog in_logFile
    @param in_id : valoarea care inlocuieste %n
    @param in_minTraceLevel : nivelul minim de trace care rezulta in scriere
    @param in_flush : true => se face flush la fiecare mesaj
    */
    //__ initializarea log-ului
  public static void init(String in_logFile, String in_traceFile, int in_id,
                          int in_minTraceLevel, boolean in_flush)
  {
    SimpleDateFormat dateFormatOnlyDate = new SimpleDateFormat("yyyy-MM-dd");
    dateFormatOnlyDate.setLenient(false);
    Date sd = new Date();

    // Closing first makes the next log or trace call open the newly named file rather than keep
    // writing to the old one.
    close();
    _logFile = null;
    _traceFile = null;
    if ( in_logFile!=null && !in_logFile.equals("") )
      _logFile = in_logFile.replaceAll("%d", dateFormatOnlyDate.format(sd)).replaceAll("%n",Integer.toString(in_id));
    if ( in_traceFile!=null && !in_traceFile.equals("") )
      _traceFile = in_traceFile.replaceAll("%d",dateFormatOnlyDate.format(sd)).replaceAll("%n",Integer.toString(in_id));
    // Negative levels are clamped to 0.
    _minTraceLevel = Math.max(0,in_minTraceLevel);
    _flush = in_flush;

    _dateFormat.setLenient(false);
  }

  //_____________________________________________________________________________
    /** inchide fisierele utilizate pentru log si trace
    */
  public static void close()
  {
    try
    {
      // Errors on close are ignored. The streams are nulled so that the next message reopens its
      // file.
      if ( _logStream!=null ) _logStream.close();
    } catch ( Throwable e ) {}
    _logStream = null;
    try
    {
      if ( _traceStream!=null ) _traceStream.close();
    } catch ( Throwable e ) {}
    _traceStream = null;
  }

  //_____________________________________________________________________________
    /**traite un mesaj de log

    @return null=>ok; string=> eroare
    */
  public static String log(String in_text, int in_mode)
  {
    if ( _logFile==null ) return null;

    try
    {
      if ( _logStream==null )
      {
        // The file is opened lazily in append mode. The extra newline at opening separates this
        // run's output from what the file already holds.
        _logStream = new BufferedWriter(new FileWriter(_logFile, true));
        _logStream.write(SDE_NEWLINE);
      }
      _logStream.write(SDE_NEWLINE);
      // A negative mode writes no prefix. Mode 0 writes a timestamp, 1 writes "#", 2 writes "?",
      // and any other value writes a blank indent of the same width.
      if ( in_mode >=0 ) switch ( in_mode )
      {
        case 0:
          _logStream.write(_dateFormat.format(new Date())+" ");
        break;
        case 1:
          _logStream.write("#   ");
        break;
        case 2:
          _logStream.write("?   ");
        break;
        default:
         _logStream.write("    ");
      }
      _logStream.write(in_text);
      if ( _flush ) _logStream.flush();
      return null;
    } catch ( Throwable t )
    {
      // Failures are returned, never thrown. If opening failed, the stream stays null and the next
      // call tries again.
      return t.getMessage();
    }
  }

  //_____________________________________________________________________________
    /**Traite un mesaj de trace

    @param in_traceLevel : nivelul de trace al mesajului; trebuie sa fie>= min_traceLevel pt efect
    @param in_mode : daca < 0 nu se scrie header
        conventii:
          0: data si ora
        default: alte valori

    @return null => ok; altfel mesajul de eroare
    */
  public static String trace(String in_text, int in_traceLevel, int in_mode)
  {
    // Messages below the minimum level are dropped before any file is opened.
    if ( _traceFile==null || in_traceLevel < _minTraceLevel ) return null;

    try
    {
      if ( _traceStream==null )
        _traceStream = new BufferedWriter(new FileWriter(_traceFile, true));
      _traceStream.write(SDE_NEWLINE);
      if ( in_mode >=0 ) switch ( in_mode )
      {
        case 0:
          _traceStream.write(_dateFormat.format(new Date())+" ");
        break;
        default:
          _traceStream.write("    ");
      }
      _traceStream.write(in_text);
      if ( _flush ) _traceStream.flush();
      return null;
    } catch ( Throwable t )
    {
      return t.getMessage();
    }
  }

  //_____________________________________________________________________________
    /**flush-eaza log-ul
    */
  public static void flushLog()
  {
    // Acts only when per-message flushing is off. With no stream open yet, the
    // NullPointerException is swallowed by the catch.
    if ( !_flush ) try
    {
      _logStream.flush();
    } catch ( Throwable t ) {}
  }

    //_____________________________________________________________________________
    /**flush-eaza trace-ul
    */
  public static void flushTrace()
  {
    if ( !_flush ) try
    {
      _traceStream.flush();
    } catch ( Throwable t ) {}
  }
}
