package dec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
    Se ocupa cu citirea parametrilor de initializare dintr-un fisier de proprietati.
    Extinde functionalitatea de baza (citirea parametrilor) cu
    - posibilitatea de partitionare, facuta prin:
      - proprietatea "partitionare", de forma radacina:modulo
        in care radacina poate contine subsirul "%i", care se inlocuieste
        cu restul impartirii numarului la modulo (minim 2 cifre)
      - establishPath(path, num, ext), in care :
        - in path, "%p" se inlocuieste cu radacina partitiei, iar "%s"
          cu num modulo 100 (minim 2 cifre)
        - ext: null inseamna doar directorul; "" inseamna directorul si num,
          fara extensie; altfel directorul, num si ext
*/

public class Params
{
  private static String SDE_NEWLINE = System.getProperty("line.separator");

  private static Properties _props = null; //parametrii cititi din fisier
  private static String _propFile = null; //fisierul in care se salveaza _props
  private static boolean _propsChanged = false;

  private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private static String _partition = null;
  private static int _partitionModulo = -1; //-1=>nu s-a initializat; 0 flag ca partitionare e disabled

  //_____________________________________________________________________________
  private Params() {} //nu se instantiaza aceasta clasa

  //_____________________________________________________________________________
    /** initializeaza clasa; citeste ce trebuie de pe disc pentru a putea functiona,
    ca apoi sa se poata executa doar metodele ei

    @param in_propFile : fisierul din care se citesc parametrii;
                         daca nu se poate citi, nu exista parametri
    */
    //__ citeste Params
  public static void init(String in_propFile)
  {
    // Any pending changes are saved to the previous file before switching to the new one.
    if ( _props!=null ) close();
    _propFile = in_propFile;
    
    //citire _props
    FileInputStream file = null;
    try
    {
      _props = new Properties();
      file = new FileInputStream(_propFile);
      _props.load(file);
      file.close();
    } catch ( Throwable t )
    {
      try { file.close(); } catch ( Throwable t2 ) {}
      // After a read failure every getter returns null, even one given a default, and setProperty
      // does nothing.
      _props = null;
    }
    
    _dateFormat.setLenient(false);
  }

  //_________________________________________________________________________
    /** inchide fisierul Params; il salveaza daca a fost modificat
    */
  public static void close()
  {
    if ( _propsChanged )
    {
      FileOutputStream file=null;
      try
      {
        file = new FileOutputStream(_propFile);
        _props.store(file, "pentru a comenta o linie, cu pastrarea ei dupa salvare, inserati un 'x' la inceputul liniei");
      } catch ( Throwable t ) {}
      // If opening failed, file is null here and the resulting exception is swallowed.
      try { file.close(); } catch ( Throwable t ) {}
    }

    _partition = null;
    // Back to -1 so that establishPath rereads "partitionare" from the next loaded file.
    _partitionModulo = -1;
    _propFile = null;
    _props = null;
    _propsChanged = false;
  }

  //_____________________________________________________________________________
    /** returneaza valoarea elementului param de nume in_name
    */
    //__ citeste un element property
  public static String getProperty(String in_name, String in_default)
  {
    // No file loaded gives null, not in_default.
    if ( _props==null ) return null;
    try
    {
      return _props.getProperty(in_name, in_default);
    } catch ( Throwable t ) {}
    return null;
  }

  public static String getProperty(String in_name)
  {
    if ( _props==null ) return null;
    try
    {
      return _props.getProperty(in_name);
    } catch ( Throwable t ) {}
    return null;
  }

  //_____________________________________________________________________________
    /** modifica valoarea elementului param de nume in_name.

    @return valoarea anterioara; null daca nu exista
    */
    //__ modifica valoarea unei proprietati
  public static String setProperty(String in_name, String in_value)
  {
    if ( _props==null ) return null;
    try
    {
      Object prev = _props.setProperty(in_name, in_value);
      _propsChanged = true;
      return prev == null ? null : prev.toString();
    }
    catch ( Throwable t ) {}
    return null;
  }

  //_____________________________________________________________________________
    /** returneaza in_path expandat cu informatiile de root, asociat cu numarul
    num, conform procedurii explicate in antet.

    @param in_ext : extensia fisierului; null => doar directorul

    @return calea rezultata; null=>eroare
    */
    //__ citeste path
  public static String establishPath(String in_path, long in_num, String in_ext)
  {
    // The "partitionare" value is parsed once and cached. A missing value, a wrong number of ":"
    // parts, a non-numeric modulo or a root without "%i" disables partitioning (modulo 0).
    if ( _partitionModulo<0 )
    {
      String part = getProperty("partitionare");
      if ( part==null )
        _partitionModulo = 0;
      else try
      {
        String[] parts = part.split(":");
        if ( parts.length!=2 )
          _partitionModulo = 0;
        else
        {
          _partitionModulo = Integer.parseInt(parts[1]);
          _partition = parts[0];
          if ( _partition.indexOf("%i")<0 ) _partitionModulo = 0;
        }
      } catch ( Throwable t )
      {
        _partitionModulo = 0;
      }
      if ( _partitionModulo==0 ) _partition="";
    }

    try
    {
      String part=null;
      int n = 0;
      if ( _partitionModulo>0 )
      {
        // For example, with "data%i:16" and num 1234: 1234 % 16 = 2, which pads to "02", so "%p"
        // becomes "data02". Remainders of 10 or more are not padded.
        n = (int) (in_num % _partitionModulo);
        part = ((n < 10) ? "0" : "") + Integer.toString(n);
        // The root is copied as is, '\' and '$' included.
        in_path = in_path.replace("%p", _partition.replaceAll("%i", part));
      }
      // "%s" gets num modulo 100, for example 1234 gives "34" and 1205 gives "05".
      n = (int) (in_num % 100);
      part = ((n < 10) ? "0" : "") + Integer.toString(n);
      in_path = in_path.replaceAll("%s", part);

      // A null extension returns the directory unpadded. "" gives directory plus num, and any
      // other value is appended as is, so it must carry its own dot. For example "/d/%s" with 1234
      // and ".xml" gives "/d/34/1234.xml" where the separator is '/'.
      if ( in_ext==null ) return in_path;
      in_path = padPath(in_path);
      in_path += Long.toString(in_num);
      if ( in_ext.equals("") ) return in_path;
      return in_path + in_ext;
    } catch (Throwable t) {}
    return null;
  }

  public static String establishPath(String in_path, long in_num)
  {
    return establishPath(in_path, in_num, null);
  }

  //_____________________________________________________________________________
    //__ padeaza path cu separator la sfarsit
  private static String padPath( String in_path )
  {
    // Both separators are accepted, so a path already ending in either one gets no second
    // separator.
    if ( in_path.endsWith("/") || in_path.endsWith("\\") )
      return in_path;
    
    return in_path + File.separator;
  }
}
