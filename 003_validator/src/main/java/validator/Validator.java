package validator;

import dec.Info;
import dec.LogTrace;
import dec.Options;
import dec.Params;
import dec.Validation;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class Validator 
{
	static DECConnection _con = null;
	
	Info _info = null;
	
	private static Map<String,Validation> _validators = new HashMap<String,Validation>();
	
	private static Validation _crtValidation = null;
	
	private static String _rootPath = null;		
	private static String _libPath = null;		
	
	
	public Validator()
	{
		findPaths();
	}
	
	/**
	 * Returns 1 for a cached validator, 0 for a newly loaded one, and a negative code from -5 to
	 * -9 on failure.
	 */
	private int prepareDoc(String decName)
	{
		URLClassLoader clsLoader = null;
		try 
		{
			// Validators are cached by declaration name, so each jar is loaded and instantiated
			// only once per process; the cached one also becomes the current one used by the
			// caller.
			_crtValidation = _validators.get(decName);
			if (_crtValidation != null)
				return 1;
			if (_libPath == null || _rootPath == null)
			{
				logError(-9, "cale lib nedeterminata");
				return -9;
			}
			// The jar is looked up first in the lib directory, then in the root directory; its
			// class must be named in lower case followed by "validator.Validator".
			String jarName = _libPath + decName + "Validator.jar";
			File jar = new File(jarName);
			if (!jar.exists())
			{
				jarName = _rootPath + decName + "Validator.jar";
				jar = new File(jarName);
				if (!jar.exists())
				{
					logError(-8, "nu gasesc " + jarName);
					return -8;
				}
			}
			clsLoader = new URLClassLoader(new URL[] { jar.toURI().toURL() });
			String clsName = decName.toLowerCase() + "validator.Validator";
			_crtValidation = (Validation) Class.forName(clsName, true, clsLoader).newInstance();
			// The database connection is handed over only at creation, so validators cached before
			// _con is set never receive it.
			if (_con != null)
				_crtValidation.setDbConnection(_con.getConnection());
			_validators.put(decName, _crtValidation);
		}
		catch (ClassNotFoundException ex)
		{
			logError(-6, ex);
			return -6;
		}
		catch (InstantiationException ex)
		{
			logError(-7, ex);
			return -7;
		}
		catch (IllegalAccessException ex)
		{
			logError(-7, ex);
			return -7;
		}
		catch (Throwable ex)
		{
			logError(-5, ex);
			return -5;
		}
		finally
		{
			// a loader whose validator is not kept is closed, releasing its jar
			if (clsLoader != null && _validators.get(decName) == null)
				try { clsLoader.close(); } catch (Throwable ex) {}
		}
		return 0;
	}
	
	/*
	 * parseaza declaratiile de persoane fizice pe o anumita perioada; 
	 * returneaza: -5 = internal error;
	 * -6 = class declaration not found; -7 = instantiation error; -8 = jar file not found;
	 * -9 = cannot set lib path;
	 * si alte erori predefinite in fiecare validator;
	 * daca returneaza >= 0 operatia s-a terminat normal
	 */
	
	public int parseDocument(String decName, String xmlFile, String errFile, int an, int luna, String tipPerioada)
	{
		int ret = 0;
		try 
		{
			_info = null;
			int crt = prepareDoc(decName);
			if (crt < 0)
				return crt;
			ret = _crtValidation.parseDocument(xmlFile, errFile, an, luna, tipPerioada);
			_info = _crtValidation.getInfo();
		}
		catch (Throwable ex)
		{
			logError(-5, ex);
			return -5;
		}
		return ret;
	}

	/*
	 * parseaza declaratiile de persoane juridice pe o anumita versiune
	 * de schema xsd; 
	 * returneaza: -5 = internal error;
	 * -6 = class declaration not found; -7 = instantiation error; -8 = jar file not found;
	 * -9 = cannot set lib path;
	 * si alte erori predefinite in fiecare validator;
	 * daca returneaza >= 0 operatia s-a terminat normal
	 */

	public int parseDocument(String decName, String xmlFile, String errFile, String version)
	{
		int ret = 0;
		try 
		{
			_info = null;
			int crt = prepareDoc(decName);
			if (crt < 0)
				return crt;
			ret = _crtValidation.parseDocument(xmlFile, errFile, version);
			_info = _crtValidation.getInfo();
		}
		catch (Throwable ex)
		{
			logError(-5, ex);
			return -5;
		}
		return ret;
	}

	/*
	 * valideaza o declaratie; 
	 * returneaza: -5 = internal error;
	 * -6 = class declaration not found; -7 = instantiation error; -8 = jar file not found;
	 * -9 = cannot set lib path;
	 * si alte erori predefinite in fiecare validator;
	 * daca returneaza >= 0 operatia s-a terminat normal
	 */

	public int parseDocument(String decName, String xmlFile, String errFile)
	{
		int ret = 0;
		
		try 
		{
			_info = null;
			int crt = prepareDoc(decName);
			if (crt < 0)
				return crt;
			ret = _crtValidation.parseDocument(xmlFile, errFile);
			_info = _crtValidation.getInfo();
		}
		catch (Throwable ex)
		{
			logError(-5, ex);
			return -5;
		}
		return ret;
	}

	/****************************************************************/
	/*					metode de informare							*/
	/****************************************************************/

	/*
	 * intoarce informatii legate de ultimul document validat
	 * null = eroare
	 */
	
	public Info getInfo()
	{
		return _info;
	}

	/*
	 * intoarce optiunile validare pe care le poate oferi un tip de declaratie
	 * null = eroare
	 */
	
	public Options[] getOptions(String decName)
	{
		try 
		{
			if (prepareDoc(decName) < 0)
				return null;
			return _crtValidation.getOptions();
		}
		catch (Throwable ex)
		{
			logError(0, ex);
		}
		return null;
	}
	
	/*
	 * intoarce ultima versiune de schema xsd pe care o poate oferi un tip de declaratie
	 * null = eroare
	 */
	
	public String getLastVersion(String decName)
	{
		try 
		{
			if (prepareDoc(decName) < 0)
				return null;
			return _crtValidation.getLastVersion();
		}
		catch (Throwable ex)
		{
			logError(0, ex);
		}
		return null;
	}
	
	/*
	 * seteaza optiunile declaratiei
	 */
	
	public void useOptions(String decName, long option)
	{
		try 
		{
			if (prepareDoc(decName) >= 0)
				_crtValidation.useOptions(option);
		}
		catch (Throwable ex)
		{
			logError(0, ex);
		}
	}
	
	/**************************************************************************************************/
	
	private static void findPaths()
	{
		String par;
		int len = 0;
		try
		{
			URL url = Validator.class.getProtectionDomain().getCodeSource().getLocation();
			try
			{
				par = url.toURI().getPath();
			}
			catch (Throwable ex)
			{
				par = url.getPath();
			}
			len = par.indexOf("Validator.jar");
			if (len >= 0)
			{
				_rootPath = padPath(par.substring(0,len));
				_libPath = padPath(_rootPath + "lib");
				// Falls back to the root directory when there is no lib subdirectory beside the
				// jar.
				if (new File(_libPath).isDirectory() == true)
					return;
				_libPath = _rootPath;
				return;
			}
			File lib = new File("lib");
			if (lib.isDirectory())
			{
				_libPath = padPath(lib.getCanonicalPath());
				_rootPath = _libPath;
				return;
			}
		}
		catch (Throwable ex)
		{
		}
		_rootPath = null;
		_libPath = null;
	}
	
	private static String padPath(String path)
	{
	    if (!path.endsWith("/") && !path.endsWith("\\")) 
	    	return path + File.separator;
	    return path;
	}
	
	/*
	 * Thread-ul principal al programului
	 * parametrii: 2 valori (bucla continua):
	 *  fisier configurare, agent_id
	 * sau 6 valori:
	 *  primul parametru - neutilizat
	 * 	tip declaratie - tipul declaratiei
	 *  fisier Xml	   - fisierul .xml de validat (si baza numelor fisierelor .log si .trc)
	 *  errFile        - fisierul de output ("0" = implicit)
	 *  an-luna/versiune - 'X', versiunea XSD ('J...') sau 'an-sluna' (ex.: 2013-L1)
	 *  numar_executii - odata setat la valori diferite de 1 poate face teste de timp
	 */
	
	public static void main(String[] args) 
	{
		String err = null, message = null, tipPerioada = null, decName = null;
		int year = 0, month = 0, mode = 0;
		Date sd = new Date();
		Validator superValidator = null;
		int ret = 0;
		String errFile = "";
		String user = null, pwd = null, connection = null, xmlPath = null;
		String logFile = null, traceFile = null;
		int minTraceLevel = 0;
		boolean flush = false;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setLenient(false);
		int agentId = 0, continuumPrim = -1, continuumUltim = -1;
		int continuumAstept = 500, continuumCicli = 120, cntCicli = 0, cntLast = 0;
		String[] connections = null;
		
		if (args.length == 2)
		{
			// bucla continua
			try
			{
				agentId = Integer.parseInt(args[1]);
			}
			catch (Throwable e)
			{
				// nu poate trace-ui...
				System.out.println("parametru agent_id eronat");
				return;
			}
			Params.init(args[0]);
			try
			{
				// Format is first:last[:waitMs[:cycles]]; missing cycles default to 60000 /
				// waitMs, so waitMs 250 gives 240 polls per minute. A waitMs of zero throws and
				// disables continuum mode.
				connection = Params.getProperty("continuum");
				if (connection != null)
				{
					try 
					{
						connections = connection.split(":");
						continuumPrim = Integer.parseInt(connections[0]);
						if (connections.length <= 1)
						{
							continuumUltim = continuumPrim;
							continuumAstept = 500;
							continuumCicli = 60000 / continuumAstept;
						}
						else
						{
							continuumUltim = Integer.parseInt(connections[1]);
							if (connections.length <= 2)
							{
								continuumAstept = 500;
								continuumCicli = 60000 / continuumAstept;
							}
							else
							{
								continuumAstept = Integer.parseInt(connections[2]);
								if (connections.length <= 3)							
									continuumCicli = 60000 / continuumAstept;
								else
									continuumCicli = Integer.parseInt(connections[3]);
							}
						}
					}
					catch (Throwable ex)
					{
						// incorect; rateaza si merge fara continuum
						continuumPrim = -1;
						continuumUltim = -1;
					}
				}
				user = Params.getProperty("user");
				pwd = Params.getProperty("password");
				connection = Params.getProperty("connection");
				connections = connection.split("\\|");
				// Several connections separated by "|" are spread over agents by remainder; with
				// three connections, agent 7 uses the second one (7 % 3 = 1).
				connection = connections[agentId % connections.length];
				xmlPath = Params.getProperty("xmlPath");
				logFile = Params.getProperty("logFile");
				traceFile = Params.getProperty("flush");
				if (traceFile != null && traceFile.equals("Y"))
					flush = true;
				else
					flush = false;
				traceFile = Params.getProperty("minTraceLevel");
				if (traceFile != null && !traceFile.equals(""))
				{
					try 
					{
						minTraceLevel = Integer.parseInt(traceFile);
					}
					catch (Throwable ex)
					{
						minTraceLevel = 0;
					}
				}
				traceFile = Params.getProperty("traceFile");
				if (user == null || pwd == null || connection == null || xmlPath == null || logFile == null)
				{
					System.out.println("fisier configurare incorect");
					return;
				}
			}
			catch (Throwable e)
			{
				// nu poate trace-ui...
				System.out.println("fisier configurare lipsa sau incorect");
				return;
			}
			xmlPath = padPath(xmlPath);
			LogTrace.init(logFile, traceFile, agentId, minTraceLevel, flush);
			message = LogTrace.log("Inceput sesiune", 0);
			if (message != null)
			{
				LogTrace.close();
				System.out.println("nu pot deschide fisier log: " + message);
				return;
			}
			_con = new DECConnection();
			err = _con.connectDB(connection, user, pwd);
			if (err != null)
			{
				message = LogTrace.log("eroare conectare: " + err, -1);
				if (message != null)
					System.out.println("eroare scriere fisier log" + message);
				LogTrace.close();
				return;
			}
			superValidator = new Validator();
			cntCicli = continuumCicli;
			cntLast = 0;
			int cnt = 0;
			while (true)
			{
				Object[] values = _con.getDeclaratie(agentId);
				err = (String) values[0];
				mode = (Integer) values[1];
				// A negative code from the database stops the loop unless it is -1 for an agent
				// inside the continuum range, which waits and polls again, or -4, which is logged
				// and skipped.
				if (mode < 0)
				{
					// eroare
					if (mode == -1 && agentId >= continuumPrim && agentId <= continuumUltim)
					{
						try
						{
							Thread.sleep(continuumAstept);
							// The log line is written once every continuumCicli empty polls; with
							// the defaults of 500 ms and 120 polls that is about once a minute.
							if (--cntCicli <= 0)
							{
								// scrie o linie de log
								if (cnt != cntLast)
									LogTrace.log("S-au procesat " + cnt + " declaratii   (" + dateFormat.format(new Date()) + ")", 1);
								else
									LogTrace.log("S-au procesat " + cnt + " declaratii", 3);
								LogTrace.flushLog();
								cntCicli = continuumCicli;
								cntLast = cnt;
							}
						}
						catch (Throwable ex)
						{
						}
						continue;
					}
					if (mode != -4)
					{
						Date ed = new Date();
						LogTrace.log("Sfarsit sesiune (durata=" + Long.toString(ed.getTime() - sd.getTime()) + " ms): " + err, 0);
						LogTrace.log("S-au procesat " + cnt + " declaratii", cnt != 0 ? 1 : 3);
					}
					else
						LogTrace.log("eroare: " + err, 2);
					if (mode < 0 && mode != -4)
					{
						_con.close();
						LogTrace.close();
						break;
					}
				}
				else
				{
					errFile = xmlPath + err;
					superValidator.useOptions((String) values[2], mode);
					// Output index order from getDeclaratie: 0 file name, 1 code used here as
					// option mask, 2 declaration type, 3 year, 4 month, 5 period type.
					ret = superValidator.parseDocument((String) values[2], errFile, errFile + ".err", ((Integer) values[3]).intValue(), ((Integer) values[4]).intValue(), (String) values[5]);
				}
				cnt++;
			}
			return;
		}
		if (args.length != 6)
		{
			System.out.println("numar incorect de parametri");
			return;
		}
		decName = args[1];
		// The run count is parsed without a check; a non-numeric value throws from main.
		int cnt = Integer.parseInt(args[5]);
		String version = args[4];
		// "X" selects plain validation, a value starting with "J" selects a schema version, and
		// anything else must look like "2013-L1": year 2013, period type "L", month 1.
		if (version.equals("X"))
			mode = 0;
		else if (!version.startsWith("J"))
		{
			try
			{
				String[] constit = version.split("-");
				if (constit.length != 2)
				{
					System.out.println("parametru an-luna/versiune incorect");
					return;
				}
				year = Integer.parseInt(constit[0]);
				tipPerioada = (constit[1].substring(0, 1));
				month = Integer.parseInt(constit[1].substring(1));
				mode = 2;
			}
			catch (Throwable er)
			{
				System.out.println("parametru an-luna incorect");
				// A part such as "L1" must be one letter followed by a number, or parsing fails
				// with a message.
				return;
			}
		}
		else
			mode = 1;
		if (!args[3].equals("0"))
			errFile = args[3];
		// nu e chiar bucla continua...
		LogTrace.init(args[2] + ".log", args[2] + ".trc", 0, 100, true);
		superValidator = new Validator();
		superValidator.useOptions(decName, 0L);
		for (int i = 0; i < cnt; i++)
		{
			// test de performantta: se mai executa de un numar de ori
			switch (mode)
			{
			case 0:
				ret = superValidator.parseDocument(decName, args[2], errFile);
				break;		
			case 1:
				ret = superValidator.parseDocument(decName, args[2], errFile, version);
				break;		
			default:
				ret = superValidator.parseDocument(decName, args[2], errFile, year, month, tipPerioada);
				break;		
			}
		}
		LogTrace.close();
		Date ed = new Date();
		System.out.println("tip declaratie = " + args[1]);
		System.out.println("xmlFile = " + args[2]);
		// An empty errFile means the validator writes its default "<xml>.err.txt".
		System.out.println("errFile = " + (errFile.equals("") ? (args[2] + ".err.txt") : errFile));
		System.out.println("return = " + Integer.toString(ret) + "; durata = " + Long.toString(ed.getTime() - sd.getTime()) + " milisecunde");
	}

	/****************************************************************/
	/*								log-uri							*/
	/****************************************************************/
	
	// scrie eroarea in log; la exceptii si stiva de apeluri, la nivel 3
	private static void logError(int code, Object msg)
	{
		if (msg instanceof String)
		{
			LogTrace.log("modul Validator; eroare=" + Integer.toString(code) + ": " + msg, 2);
		}
		else
		{
			Throwable ex = (Throwable) msg;
			StackTraceElement[] stack = ex.getStackTrace();
			LogTrace.log("modul Validator; eroare=" + Integer.toString(code) + ": " + ex.toString(), 2);
			for (StackTraceElement el : stack)
				LogTrace.log(el.toString(), 3);
		}
	}
}
