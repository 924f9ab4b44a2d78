package dec;

import java.util.HashMap;
import java.util.Map;

//simple container class passed then filled during parse

public class Info
{
  public String _version;                    //in - application version
  public long _decId;
  public String _an, _luna, _perioada;
  public String _tipPerioada, _rec, _numeDeclar, _prenumeDeclar, _functieDeclar;
  public String _cif, _denumire, _adresa, _telefon, _fax, _mail, _sumaControl;
  /**
   * Starts as null and is created on the first setValue, so a getter called before any setValue
   * throws NullPointerException.
   */
  public Map<String, Object> _collection=null;                //runtime collection of parsed values, this references strings and String arrays

  public String getValue(String sIdx)
  {
    // A key that holds a String[] makes this cast throw ClassCastException.
    return (String) _collection.get(sIdx);
  }
  
  public int getArrayLength(String sIdx)
  {
    // Returns 0 both for a missing key and for a plain String value.
    if (_collection.get(sIdx) instanceof String[]) return ((String[]) _collection.get(sIdx)).length;
      else return 0;
  }

  public String getValue(String sIdx, int in_iIdx)
  {
    return ((String[]) _collection.get(sIdx))[in_iIdx];
  }

  public void setValue(String sIdx, Object sValue)
  {
    if (_collection == null) _collection = new HashMap<>();
    _collection.put(sIdx, sValue);
  }
}
