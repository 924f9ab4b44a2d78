package dec;

import java.sql.Connection;

/**
 * Implemented by the validator of one declaration type, loaded from its own jar. The three
 * parseDocument forms differ by what the document is checked against: nothing more, a period
 * (year, month, period type) or a schema version. Each returns &gt;= 0 on a normal end and a
 * negative code of the validator's own otherwise.
 */
public interface Validation
{
  /**valideaza un document pentru o perioada

  @param in_xmlFile name of the validated document
  @param in_errFile file that receives the errors found
  @param in_an year of the period
  @param in_luna month of the period
  @param in_tipPerioada period type

  @return &gt;= 0 normal end, negative error code otherwise
  */
  int parseDocument( String in_xmlFile, String in_errFile, int in_an, int in_luna, String in_tipPerioada );

  /**valideaza un document pe o versiune de schema

  @param in_xmlFile name of the validated document
  @param in_errFile file that receives the errors found
  @param in_version schema version

  @return &gt;= 0 normal end, negative error code otherwise
  */
  int parseDocument( String in_xmlFile, String in_errFile, String in_version );

  /**valideaza un document

  @param in_xmlFile name of the validated document
  @param in_errFile file that receives the errors found

  @return &gt;= 0 normal end, negative error code otherwise
  */
  int parseDocument( String in_xmlFile, String in_errFile );

  /** @return information filled while parsing the last document
  */
  Info getInfo();

  /** @return the validation options offered by this declaration type
  */
  Options[] getOptions();

  /** @return the newest schema version known
  */
  String getLastVersion();

  /** sets the options used by the next validations
  @param in_options the bits of the chosen options
  */
  void useOptions( long in_options );

  /** set the connection that will be used to resolve external db parameters.
  @param in_db connection to be used

  @return 0 if success, error code otherwise
  */
  int setDbConnection( Connection in_db );
}
