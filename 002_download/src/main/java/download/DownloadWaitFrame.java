/*
 * Shows a wait window while a background thread opens a connection to the configured URL. The
 * constructor starts that thread, and the thread runs run(). It tries a direct connection first.
 * If that fails and the user has not cancelled, it retries through the HTTP proxy given in the
 * constructor. Each path out of run() ends in closeForm. closeForm puts any error text in
 * Download._error, counts down Download._waitEvent and closes the window. The cancel button works
 * apart from that path: it interrupts the thread, calls Download.startDUKIntegrator and exits the
 * JVM.
 */
package download;

public class DownloadWaitFrame extends javax.swing.JFrame implements Runnable {

    /**
     * Connection settings from the constructor. _proxy only matters when it equals "auto", and
     * _proxyIP and _proxyPort drive the fallback attempt in run.
     */
    private String _url = null;
    private String _proxy = null;
    private String _proxyIP = null;
    private String _proxyPort = null;
    private Thread _thread = null;
    /**
     * Set once by the cancel handler. It blocks a second cancel, and it lets run report a failed
     * connection as a user cancel instead of retrying through the proxy.
     */
    private boolean _isInterrupted = false;
    
    private javax.swing.JButton btnCancel;
    private javax.swing.JLabel lblMessage;

    public DownloadWaitFrame(String url, String proxy, String proxyIP, String proxyPort) {
        
      initComponents();
      _url = url;
      _proxy = proxy;
      _proxyIP = proxyIP;
      _proxyPort = proxyPort;
      setTitle("Va rugam asteptati...");
      lblMessage.setText("Asteptati pana vor fi citite informatiile de pe site-ul www.anaf.ro");
      // Replaces the EXIT_ON_CLOSE set in initComponents, so the window's close box does nothing;
      // the window ends only by cancel or by the worker finishing.
      setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
      // The thread is started after all fields are assigned, and Thread.start makes those writes
      // visible to run.
      _thread = new Thread(this);
      _thread.start();
       
    }
    

    private void initComponents() {//GEN-BEGIN:initComponents
        btnCancel = new javax.swing.JButton();
        lblMessage = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        btnCancel.setText("Anulare");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(183, 183, 183)
                        .addComponent(btnCancel))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(19, 19, 19)
                        .addComponent(lblMessage, javax.swing.GroupLayout.PREFERRED_SIZE, 401, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(22, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(lblMessage, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 27, Short.MAX_VALUE)
                .addComponent(btnCancel)
                .addContainerGap())
        );

        pack();
    }//GEN-END:initComponents

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        
        // Any failure while cancelling, including one from Download.startDUKIntegrator, is
        // swallowed, and the exit below is then not reached.
        try {
            // Later clicks are ignored. The flag is set before the interrupt, so a connection
            // failure caused by the interrupt is reported as a cancel in run. The JVM then exits
            // with status 4, and this handler never counts down Download._waitEvent.
            if( !_isInterrupted ) {
                _isInterrupted = true;
                _thread.interrupt();
                Download.startDUKIntegrator();
                System.exit(4);
            }
        }
        catch( Throwable ex ) {}
        
    }//GEN-LAST:event_btnCancelActionPerformed

    
    ///////////////////////////////////////////////////////////////////////////////////////////
    
    public void run() {    // operatiile lente
        
        java.net.URLConnection hpCon = null;
        java.net.URL hp = null;
        
        try {
            // A malformed URL ends the attempt before any connection is made, and its message
            // becomes Download._error.
            hp = new java.net.URL(_url);
        }
        catch( java.net.MalformedURLException e ) {
            closeForm( e.toString());
            return;
        }
        catch( Throwable e ) {
            closeForm( e.toString());
            return;
        }
        
        ////////////////////////////////////////////////////////////////////////////////////////
        
        try {
            
            // Only the exact value "auto" sets the JVM-wide java.net.useSystemProxies property;
            // null or any other value leaves the direct attempt to the existing settings.
            if( _proxy != null && _proxy.equals("auto") )
                System.setProperty("java.net.useSystemProxies", "true");
            
            hpCon = hp.openConnection();
            // On success the open stream is left in Download._input for the waiting code to read.
            Download._input = hpCon.getInputStream();
            
        }
        catch( java.nio.channels.ClosedByInterruptException e ) {
            closeForm( e.toString());
            return;
        }
        catch( Throwable e ) {
            
            // A cancel during the direct attempt skips the proxy retry.
            if( _isInterrupted ) {
                closeForm( "conectarea a fost intrerupta de utilizator");
                return;
            }
            
            ///////////////////////////////////////////////////////////////////////////////////
            // conectarea directa nu a avut success. Ma conectez prin proxy
            
            try {
                // Without a proxy host there is nothing to retry with, so the message points the
                // user to proxyIP/proxyPort in config/config.properties.
                if( _proxyIP == null ) {
                    closeForm("Incercati introducerea proxyIP/proxyPort in fisierul config/config.properties");
                    return;
                }
                
                // These are JVM-wide system properties, so they also apply to later HTTP
                // connections in this process. A missing port defaults to 80: proxyIP set with
                // proxyPort null gives the proxy at that host on port 80.
                System.setProperty( "http.proxyHost", _proxyIP );
                System.setProperty( "http.proxyPort", _proxyPort == null ? "80" : _proxyPort );
                
                hpCon = hp.openConnection();
                Download._input = hpCon.getInputStream();
            }
            catch( java.nio.channels.ClosedByInterruptException ex ) {
                closeForm( ex.toString());
                return;
            }
            catch( Throwable ex ) {
                closeForm( ex.toString());
                return;
            }
            
        }
        
        // Reached only after one of the two attempts has produced a stream; a null error means
        // success.
        closeForm( null );
        
    }
    
    /**
     * Each return path of run calls this once. The error text (null on success) is stored before
     * the countdown, so a thread woken by Download._waitEvent finds it already set.
     */
    private void closeForm( String err ) {
        Download._error = err;
        Download._waitEvent.countDown();
        dispose();
    }
    
}
