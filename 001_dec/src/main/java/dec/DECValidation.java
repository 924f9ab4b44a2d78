package dec;

import java.sql.Connection;

/**
 * Implementations parse a document into an output file and fill the caller's Info. The two
 * parseDocument overloads differ only by the flags argument. Database lookups use the connection
 * given to setDbConnection and can be switched off and back on.
 */
public interface DECValidation
{
  /**parse a document and store the result

  @param in_sInputFile name of the parsed _document
  @param in_sOutputFile name of the output file that will contain the data
  @param io_info application specific parsing information container
  @param io_data object tha receives the payload data
  @param in_flags parsing flags

  @return 0 if success, error code otherwise
  */
  int parseDocument( String in_sInputFile, String in_sOutputFile, Info io_info, Object io_data, int in_flags );

  /**parse a document and store the result

    @param in_sInputFile name of the parsed document
    @param in_sOutputFile name of the output file that will contain the data
    @param io_info application specific parsing information container
    @param io_data object tha receives the payload data

    @return 0 if success, error code otherwise
    */
  int parseDocument( String in_sInputFile, String in_sOutputFile, Info io_info, Object io_data );

  /** set the connection that will be used to resolve external db parameters.
  @param in_db connection to be used

  @return 0 if success, error code otherwise
  */
  int setDbConnection( Connection in_db );

  /** enables external db operation, if previously disabled by calling disableDbOperation
    */
  void enableDbOperation();

  /** disables external db operation if enabled
    */
  void disableDbOperation() ;
}
