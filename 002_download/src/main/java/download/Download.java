/*
 * Compares the version list read from the configured site with the installed list, and fetches and
 * installs the entries that differ. main shows a window, awaits the one-count latch it has just
 * created, and then reads _error and _input, which must be set by the time the latch is released.
 * The same latch handshake is repeated for the download window. The download, undo and finalize
 * operations all walk the sorted _dwn list, using .dwn copies beside their targets, so installed
 * files change only in finalizeDownload.
 */
package download;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

// actualizarea: citeste de pe site lista versiunilor curente (relative/path=version), descarca si
// instaleaza fisierele care difera de cele instalate, apoi porneste aplicatia principala;
// ruleaza in directorul de instalare al aplicatiei

public class Download {

    // schimbate intre main si ferestre
    
    public static InputStream _input = null;
    public static String _error = null;
    public static CountDownLatch _waitEvent = null;
    public static String _newLine = System.getProperty("line.separator");
    public static ArrayList<String> _dwn = new ArrayList<String>();
    public static boolean _bckCreated = false;
    public static boolean _continuationFlag = true;
    /**
     * Must be set before downloadAll runs, because downloadAll reports progress to it after each
     * file.
     */
    static FinalizeDownloadFrame _frame = null;

    /**
     * All of these paths are relative, so the updater must run with the install folder as its
     * working directory.
     */
    private static final String CONFIG_FILE = "config" + File.separator + "config.properties";
    private static final String CURRENT_VERSIONS_FILE = "currentVersions.properties";
    private static final String INSTALLED_VERSIONS_FILE = "installedVersions.properties";
    private static final String TMP_EXT = ".dwn";

    private static String _url = null;
    private static String _appJar = null;

    //////////////////////////////////////////////////////////////////////////////////

    private Download() {}

    public static void main( String[] args ) {

        // Resets the shared static state, so each call of main starts clean.
        _error = null;
        _dwn.clear();
        _bckCreated = false;
        _continuationFlag = true;

        Params.init( CONFIG_FILE );
        _url = setting( "versionsUrl" );
        _appJar = setting( "appJar" );

        try {

            _waitEvent = new CountDownLatch(1);
            new DownloadWaitFrame( _url, setting( "proxy" ), setting( "proxyIP" ), setting( "proxyPort" )).setVisible( true );
            _waitEvent.await();

            // The application is still launched when the list cannot be read.
            if( _error != null ) {
                showError( "Nu s-au putut citi versiunile de pe site:" + _newLine + _error );
                startDUKIntegrator();
                return;
            }

            // lista de pe site se salveaza si se compara cu cea instalata
            try {
                // finalizeDownload later copies this saved file over the installed list.
                Files.copy( _input, new File( CURRENT_VERSIONS_FILE ).toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
            finally {
                _input.close();
            }
            Properties current = load( CURRENT_VERSIONS_FILE );
            Properties installed = load( INSTALLED_VERSIONS_FILE );
            // A path missing from the installed list reads as null, which differs, so it is
            // downloaded; paths found only in the installed list are ignored. For example, site
            // setari=2 and tabela=2 against installed setari=1 selects both.
            for( String path : current.stringPropertyNames() )
                if( !current.getProperty( path ).equals( installed.getProperty( path )) )
                    _dwn.add( path );
            // Sorting fixes the download order and the progress index of each file.
            Collections.sort( _dwn );

            if( _dwn.isEmpty() ) {
                deleteCurrentVersionsFile();
                startDUKIntegrator();
                return;
            }

            _waitEvent = new CountDownLatch(1);
            new FinalizeDownloadFrame().setVisible( true );
            _waitEvent.await();

            if( _continuationFlag )
                startDUKIntegrator();

        }
        catch( Throwable ex ) {
            // Any failure, including an interrupted wait, is shown, and the application still
            // starts.
            showError( "Eroare actualizare:" + _newLine + ex.toString() );
            startDUKIntegrator();
        }
        finally {
            Params.close();
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // operatiile ferestrei de download; null => ok, altfel textul erorii
    //

    public static String downloadAll() {

        // Declared outside the loop, so the error text names the file that failed.
        String path = null;
        try {
            for( int i = 0; i < _dwn.size(); i++ ) {
                path = _dwn.get(i);
                File tmp = new File( path + TMP_EXT );
                if( tmp.getParentFile() != null )
                    tmp.getParentFile().mkdirs();
                try( InputStream in = new URL( new URL( _url ), path ).openStream() ) {
                    Files.copy( in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING );
                }
                _frame.advanceProgressBar( i, "S-a descarcat " + path );
            }
        }
        catch( Throwable ex ) {
            // The first failure ends the loop, and the .dwn files already written stay until
            // undoDownload removes them.
            return path + ": " + ex.toString();
        }
        return null;

    }

    public static void undoDownload() {
        for( String path : _dwn )
            new File( path + TMP_EXT ).delete();
    }

    public static String finalizeDownload() {

        String path = null;
        try {
            for( String file : _dwn ) {
                path = file;
                File target = new File( path );
                // un fisier de configurare existent se pastreaza cu extensia .bck
                if( target.exists() && path.startsWith( "config/" ) ) {
                    Files.move( target.toPath(), new File( path + ".bck" ).toPath(), StandardCopyOption.REPLACE_EXISTING );
                    _bckCreated = true;
                }
                Files.move( new File( path + TMP_EXT ).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
            // The installed list is replaced only after every move has succeeded. If a move fails
            // midway, the files moved before it are new but still differ from the installed list,
            // so the next run fetches them again.
            path = INSTALLED_VERSIONS_FILE;
            Files.copy( new File( CURRENT_VERSIONS_FILE ).toPath(), new File( INSTALLED_VERSIONS_FILE ).toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
        catch( Throwable ex ) {
            return path + ": " + ex.toString();
        }
        return null;

    }

    public static void deleteCurrentVersionsFile() {
        new File( CURRENT_VERSIONS_FILE ).delete();
    }

    // porneste aplicatia principala intr-un proces separat, fara sa astepte terminarea ei
    public static void startDUKIntegrator() {
        try {
            // Runs the jar with the java binary of the current runtime. Its output is discarded,
            // so no pipe has to be drained, and start returns without waiting.
            new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java", "-jar", _appJar )
                .redirectOutput( ProcessBuilder.Redirect.DISCARD )
                .redirectError( ProcessBuilder.Redirect.DISCARD )
                .start();
        }
        catch( Throwable ex ) {
            showError( "Aplicatia nu a putut fi pornita:" + _newLine + ex.toString() );
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////

    private static void showError( String text ) {
        javax.swing.JOptionPane.showMessageDialog( null, text, "Actualizare", javax.swing.JOptionPane.ERROR_MESSAGE );
    }

    // o setare goala e ca una lipsa
    private static String setting( String name ) {
        String value = Params.getProperty( name );
        // Trims the value, so " x " gives x and a whitespace-only value gives null.
        return value == null || value.trim().equals( "" ) ? null : value.trim();
    }

    private static Properties load( String file ) {
        Properties props = new Properties();
        try( FileInputStream in = new FileInputStream( file ) ) {
            props.load( in );
        }
        catch( Throwable ex ) {}
        // A missing or unreadable file gives empty Properties, so on a first install every listed
        // path differs.
        return props;
    }

}
