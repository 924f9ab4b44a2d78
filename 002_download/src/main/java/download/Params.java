/*
 * Holds process-wide settings read from a properties file and turns path templates into concrete
 * file paths. init loads the file into a static Properties object, and getProperty and setProperty
 * read and change it. close writes the file back only if something was set, then clears all state.
 * establishPath reads the partitionare setting once and caches it in static fields until close. It
 * then uses it with a numeric id to fill the %p and %s placeholders. All state is static and
 * shared by every caller.
 */
package download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

// parametri si proprietati generale: citire fisier de proprietati
// alocare cai de fisiere

public class Params {

    // variabilele globule

    private static String _newLine = System.getProperty("line.separator");
    /**
     * null when init was not called or the file could not be read; every accessor then returns
     * null.
     */
    private static Properties _props = null;
    private static String _propFile = null;
    /**
     * Set by setProperty, and close writes the file back only when it is true.
     */
    private static boolean _propsChanged = false;
    private static SimpleDateFormat _dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
    /**
     * Cached partition template and modulo from the partitionare setting. A modulo of -1 means not
     * parsed yet, and 0 means no partitioning.
     */
    private static String _partition = null;
    private static int _partitionModulo = -1;

    //////////////////////////////////////////////////////////////////////////////////

    private Params() {}

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Initializari
    //

    public static void init( String paramsFile ) {

        // Re-initialising first closes the previous file, which saves its pending changes to the
        // old path.
        if( _props != null )
            close();
        
        _propFile = paramsFile;
        
        FileInputStream file = null;
        try {
            _props = new Properties();
            file = new FileInputStream( _propFile );
            _props.load(file);
            file.close();
        }
        catch( Throwable ex ) {
            try { file.close(); } catch( Throwable e ) {}
            // A missing or unreadable file leaves _props null rather than half-loaded.
            _props = null;
        }
        
        // Makes _dateFormat strict, so a date with a field out of range, such as month 13, is
        // rejected instead of rolled over.
        _dateFormat.setLenient(false);
        
    }

    public static void close() {

        // Nothing is written unless setProperty was called since init.
        if( _propsChanged ) {
            FileOutputStream file = null;
            try {
                file = new FileOutputStream( _propFile );
                _props.store( file, "pentru a comenta o linie, cu pastrarea ei dupa salvare, inserati un 'x' la inceputul liniei" );
            }
            catch( Throwable e ) {
                try { file.close(); } catch( Throwable e1 ) {}
            }
            try { file.close(); } catch( Throwable e ) {}
        }

        // Clearing the partition cache makes the next establishPath reread partitionare after a
        // later init.
        _partition = null;
        _partitionModulo = -1;

        _propFile = null;
        _props = null;
        _propsChanged = false;
        
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // properties access
    //

    public static String getProperty( String name, String defValue ) {
        
        // Without loaded properties the default value is not returned either; the result is null.
        if( _props == null )
            return null;
        
        try {
            return _props.getProperty(name, defValue);
        }
        catch( Throwable ex ) {
            return null;
        }
        
    }
    
    public static String getProperty( String name ) {
        
        if( _props == null )
            return null;
        
        try {
            return _props.getProperty(name);
        }
        catch( Throwable ex ) {
            return null;
        }
        
    }
    
    public static String setProperty( String name, String value ) {
        
        if( _props == null )
            return null;
        try {
            // valoarea anterioara lipseste cand proprietatea este noua
            Object old = _props.setProperty(name, value);
            // Marks the file for saving in close, even when the new value equals the old one.
            _propsChanged = true;
            return old == null ? null : old.toString();
        }
        catch( Throwable ex ) {
            return null;
        }
        
    }
    
    //////////////////////////////////////////////////////////////
    //
    // functions
    //
    //

    public static String establishPath( String path, long id, String ext ) {

        String part = null;

        // partitionare is parsed only on the first call after init or close, in the form
        // template:modulo, such as "p%i:16". A missing value, a wrong number of parts, a
        // non-numeric modulo or a template without %i all set the modulo to 0, which turns
        // partitioning off.
        if( _partitionModulo < 0 ) {

            part = Params.getProperty( "partitionare" );
            if( part == null )
                _partitionModulo = 0;
            else
                try {
                    String[] parts = part.split(":");
                    if( parts.length != 2 )
                        _partitionModulo = 0;
                    else {
                        _partitionModulo = Integer.parseInt(parts[1]);
                        _partition = parts[0];
                        if( _partition.indexOf("%i") < 0)
                            _partitionModulo = 0;
                    }
                }
                catch( Throwable ex ) { _partitionModulo = 0; }

            if( _partitionModulo == 0 )
                _partition = "";

        }

        try {

            int n = 0;
            // With template p%i and modulo 16, id 1234 gives 1234 % 16 = 2, padded to "02", so %p
            // becomes "p02". Values under 10 get one leading zero, and larger ones are used as
            // they are.
            if( _partitionModulo > 0 ) {
                n = (int)(id % _partitionModulo);
                part = (n < 10 ? "0" : "") + Integer.toString(n);
                path = path.replace( "%p", _partition.replaceAll( "%i", part ));
            }

            // For a non-negative id, %s gets the last two digits: 1234 gives "34" and 7 gives
            // "07".
            n = (int)(id % 100);
            part = (n < 10 ? "0" : "") + Integer.toString(n);
            path = path.replaceAll("%s", part);

            // Without an extension only the directory template is filled in. With one, a separator
            // is added if needed and the id itself is appended as the file name.
            if( ext == null )
                return path;

            path = padPath( path );

            path += Long.toString(id);

            // For template "/d/%p/%s" and id 1234, an empty extension gives "/d/p02/34/1234" with
            // the separator from padPath, and ".xml" gives "/d/p02/34/1234.xml".
            if( ext.equals("") )
                return path;
            else
                return path + ext;

        }
        catch( Throwable ex ) {
            // Any failure here, such as a null path, makes the result null.
            return null;
        }

    }

    /**
     * Directory-only form: the placeholders are filled in, but no id file name is appended.
     */
    public static String establishPath( String path, long id ) {
        return establishPath( path, id, null);
    }

    /**
     * Appends File.separator unless the path already ends in a forward slash or a backslash.
     */
    private static String padPath( String path ) {
        if (!path.endsWith("/") && !path.endsWith("\\"))
            return path + File.separator;
        return path;
    }

}
