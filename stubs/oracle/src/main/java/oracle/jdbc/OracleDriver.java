// Stand-in for the Oracle JDBC driver that DECConnection loads: no Oracle server can be had, so it
// accepts jdbc:oracle:thin:@host:port/db and hands the connection on to PostgreSQL through the
// PostgreSQL JDBC driver. As Oracle's driver does, closing a connection commits its open work.
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  private static final String PREFIX = "jdbc:oracle:thin:@";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    } catch ( SQLException e )
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect( String in_url, Properties in_info ) throws SQLException
  {
    if ( !acceptsURL(in_url) ) return null;
    // Only the host:port/db form works here. Oracle's driver also takes host:port:sid, which
    // PostgreSQL would not parse.
    Connection pg = new org.postgresql.Driver().connect("jdbc:postgresql://" + in_url.substring(PREFIX.length()), in_info);
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
      (proxy, method, args) ->
      {
        try
        {
          if ( method.getName().equals("close") && !pg.isClosed() && !pg.getAutoCommit() ) pg.commit();
          return method.invoke(pg, args);
        } catch ( InvocationTargetException e )
        {
          throw e.getCause();
        }
      });
  }

  public boolean acceptsURL( String in_url )
  {
    return in_url != null && in_url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo( String in_url, Properties in_info )
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
