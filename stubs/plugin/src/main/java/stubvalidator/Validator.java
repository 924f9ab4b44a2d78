// Stand-in for the per-declaration validator plug-ins (<type>Validator.jar) that the Validator
// program loads; the real ones are not part of this project. Type "Stub": it checks the root
// element of a declaration, <declaratie an=".." luna=".." tip_perioada=".." cif=".." denumire="..">.
package stubvalidator;

import dec.Info;
import dec.Options;
import dec.Validation;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class Validator implements Validation
{
  private static final long OPT_CIF = 1;                      //verifica cifra de control a CIF
  private static final String[] VERSIONS = { "J1", "J2" };    //versiunile cunoscute, ultima e cea noua

  private long _options = 0;
  private Info _info = null;
  private Connection _db = null;

  public int parseDocument( String in_xmlFile, String in_errFile, int in_an, int in_luna, String in_tipPerioada )
  {
    List<String> errors = new ArrayList<>();
    if ( read(in_xmlFile, errors)==null ) return -10;
    if ( !Integer.toString(in_an).equals(_info._an) ) errors.add("an diferit de " + in_an);
    if ( !Integer.toString(in_luna).equals(_info._luna) ) errors.add("luna diferita de " + in_luna);
    if ( !in_tipPerioada.equals(_info._tipPerioada) ) errors.add("tip perioada diferit de " + in_tipPerioada);
    return write(in_xmlFile, in_errFile, errors);
  }

  public int parseDocument( String in_xmlFile, String in_errFile, String in_version )
  {
    List<String> errors = new ArrayList<>();
    if ( read(in_xmlFile, errors)==null ) return -10;
    if ( !List.of(VERSIONS).contains(in_version) ) errors.add("versiune necunoscuta: " + in_version);
    return write(in_xmlFile, in_errFile, errors);
  }

  public int parseDocument( String in_xmlFile, String in_errFile )
  {
    List<String> errors = new ArrayList<>();
    if ( read(in_xmlFile, errors)==null ) return -10;
    return write(in_xmlFile, in_errFile, errors);
  }

  public Info getInfo()
  {
    return _info;
  }

  public Options[] getOptions()
  {
    Options cif = new Options();
    cif._option = OPT_CIF;
    cif._text = "verificare cifra de control CIF";
    return new Options[] { cif };
  }

  public String getLastVersion()
  {
    return VERSIONS[VERSIONS.length - 1];
  }

  public void useOptions( long in_options )
  {
    _options = in_options;
  }

  public int setDbConnection( Connection in_db )
  {
    _db = in_db;
    return 0;
  }

  // citeste documentul, completeaza _info si verifica elementul radacina; null => nu se poate citi
  private Element read( String in_xmlFile, List<String> io_errors )
  {
    Element root;
    try
    {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(in_xmlFile)).getDocumentElement();
    } catch ( Throwable t )
    {
      return null;
    }
    _info = new Info();
    _info._an = root.getAttribute("an");
    _info._luna = root.getAttribute("luna");
    _info._tipPerioada = root.getAttribute("tip_perioada");
    _info._cif = root.getAttribute("cif");
    _info._denumire = root.getAttribute("denumire");
    if ( !_info._an.matches("\\d{4}") ) io_errors.add("an nenumeric: " + _info._an);
    if ( !_info._luna.matches("\\d{1,2}") || Integer.parseInt(_info._luna) < 1 || Integer.parseInt(_info._luna) > 12 )
      io_errors.add("luna trebuie sa fie intre 1 si 12: " + _info._luna);
    if ( _info._cif.equals("") ) io_errors.add("cif lipsa");
    else if ( (_options & OPT_CIF)!=0 && !validCif(_info._cif) ) io_errors.add("cif cu cifra de control gresita: " + _info._cif);
    return root;
  }

  // cifra de control: cheia 753217532 aplicata cifrelor din fata ei, aliniate la dreapta
  private static boolean validCif( String in_cif )
  {
    if ( !in_cif.matches("\\d{2,10}") ) return false;
    String key = "753217532";
    String body = in_cif.substring(0, in_cif.length() - 1);
    int sum = 0;
    for ( int i = 0; i < body.length(); i++ )
      sum += (body.charAt(i) - '0') * (key.charAt(key.length() - body.length() + i) - '0');
    int control = sum * 10 % 11 % 10;
    return control == in_cif.charAt(in_cif.length() - 1) - '0';
  }

  // scrie cate o eroare pe linie; "" => <xml>.err.txt
  private int write( String in_xmlFile, String in_errFile, List<String> in_errors )
  {
    String errFile = in_errFile==null || in_errFile.equals("") ? in_xmlFile + ".err.txt" : in_errFile;
    try ( PrintWriter out = new PrintWriter(errFile) )
    {
      for ( String error : in_errors ) out.println(error);
    } catch ( Throwable t )
    {
      return -11;
    }
    return in_errors.size();
  }
}
