/*
 * Opens an Oracle JDBC connection with auto-commit off, prepares one stored-function call and then
 * repeatedly invokes it to fetch the next declaration record for an agent. connectDB must succeed
 * before getDeclaratie, close or getConnection are useful, since they rely on the connection and
 * statement it sets; failures come back as message strings or a -3 code instead of exceptions.
 */
package validator;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

public class DECConnection
{
	private String _driver = "oracle.jdbc.OracleDriver";
	private String _user;
	private String _pwd;
	private String _connectionString;
	private Connection _connection;
	private CallableStatement cstmtDeclaratie = null;
   
	public String connectDB(String connection, String user, String pwd) 
	{
		_user = user;
		_pwd = pwd;
		_connectionString = "jdbc:oracle:thin:@" + connection;
		try
		{
			Class.forName(_driver);
			_connection = DriverManager.getConnection(_connectionString, _user, _pwd);
			_connection.setAutoCommit(false);
			// Prepared once here and reused by every getDeclaratie call.
			cstmtDeclaratie = _connection.prepareCall("{? = call dec_serv.get_declaratie(?, ?, ?, ?, ?)}");
		}
		catch (SQLException ex)
		{
			return ex.getMessage();
		}
		catch (ClassNotFoundException ex)
		{
			return ex.getMessage();
		}
		// Null means success; otherwise the caller gets the exception message.
		return null;
	}

	public String close()
	{
		try 
		{
			_connection.close();
		}
		catch (SQLException ex)
		{
			return ex.getMessage();
		}
		return null;
	}

	/**
	 * Returns six values in order: file name, return code, declaration type, year, month, period
	 * type; parameter 2 carries agentId in and the return code back out.
	 */
	public Object[] getDeclaratie(int agentId)
	{
		String rez = null;				// nume fisier
		String tip_per = null;			// tip perioada
		String tip_dec = null;			// tip declaratie
		int an = 0;						// an
		int luna = 0;					// luna
		int err = 0;					// return code
		try 
		{
			cstmtDeclaratie.registerOutParameter(1, Types.VARCHAR);
			cstmtDeclaratie.registerOutParameter(2, Types.INTEGER);
			cstmtDeclaratie.registerOutParameter(3, Types.VARCHAR);
			cstmtDeclaratie.registerOutParameter(4, Types.INTEGER);
			cstmtDeclaratie.registerOutParameter(5, Types.INTEGER);
			cstmtDeclaratie.registerOutParameter(6, Types.VARCHAR);
			cstmtDeclaratie.setInt(2, agentId);
			cstmtDeclaratie.execute();
			rez = cstmtDeclaratie.getString(1);
			err = cstmtDeclaratie.getInt(2);
			tip_dec = cstmtDeclaratie.getString(3);
			an = cstmtDeclaratie.getInt(4);
			luna = cstmtDeclaratie.getInt(5);
			tip_per = cstmtDeclaratie.getString(6);
		}
		catch (SQLException ex)
		{
			// Code -3 with the message in slot 0, so callers must check slot 1 before treating
			// slot 0 as a file name.
			return new Object[] {ex.getMessage(), new Integer(-3), null, new Integer(0), new Integer(0), null};
		}
		return new Object[] {rez, new Integer(err), tip_dec, new Integer(an), new Integer(luna), tip_per};
	}

	public Connection getConnection()
	{
		return _connection;
	}
}
