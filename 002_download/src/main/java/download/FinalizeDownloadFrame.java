/*
 * Shows progress while the pending downloads are fetched and installed on a worker thread, then
 * reports the outcome in the label. The constructor starts the worker. The worker calls
 * Download.downloadAll and, only if that succeeds, Download.finalizeDownload; each returns null on
 * success or an error text. advanceProgressBar moves the bar, whose range is set to
 * Download._dwn.size(). The OK button stays disabled until the worker finishes. After that,
 * pressing OK or closing the window counts down Download._waitEvent and disposes the frame.
 */
package download;

public class FinalizeDownloadFrame extends javax.swing.JFrame implements Runnable {

    private javax.swing.JButton btnOk;
    private javax.swing.JLabel lblDownload;
    private javax.swing.JProgressBar pgrDownload;

    public FinalizeDownloadFrame() {
         
        initComponents();
        setTitle("Download");
        // Overrides the EXIT_ON_CLOSE from initComponents; closing is decided in formWindowClosing
        // instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // OK stays disabled until run's finally block, and this also blocks window closing until
        // then.
        btnOk.setEnabled( false );
        // Set before thr.start(), so the worker and anything it calls see this frame through
        // Download._frame.
        Download._frame = this;
        
        Thread thr = new Thread( this );
        thr.start();
       
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        lblDownload = new javax.swing.JLabel();
        pgrDownload = new javax.swing.JProgressBar();
        btnOk = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        btnOk.setText("OK");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(lblDownload, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 434, Short.MAX_VALUE)
                    .addComponent(pgrDownload, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 434, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(19, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addGap(208, 208, 208)
                .addComponent(btnOk)
                .addContainerGap(215, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addComponent(lblDownload, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pgrDownload, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(btnOk)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Wraps the text in HTML so the JLabel shows each Download._newLine as a line break;
     * replaceAll treats the separator as a regular expression.
     */
    private String formatedLabelText( String txt ) {
        return "<html>" + txt.replaceAll( Download._newLine, "<br>") + "</html>";
    }
    
    /**
     * Same as the one-argument form, with an optional font colour. A null colour adds no font tag,
     * while ("a", "red") gives <html><font color="red">a</font></html>.
     */
    private String formatedLabelText( String txt, String color ) {
        return "<html>" + 
                    ( color == null ? "" : "<font color=\"" + color + "\">" ) + 
                    txt.replaceAll( Download._newLine, "<br>") + 
                ( color == null ? "" : "</font>") + 
               "</html>";
    }
        
    /**
     * Releases the code waiting on Download._waitEvent. The button is enabled only after run has
     * shown its outcome.
     */
    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
        Download._waitEvent.countDown();
        dispose();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        // Closing is ignored while the worker runs; once OK is enabled, closing the window acts
        // like pressing OK.
        if( btnOk.isEnabled() ) {
            Download._waitEvent.countDown();
            dispose();
        }
    }

    /**
     * The bar shows level + 1, so zero-based levels fill the range 0..Download._dwn.size(). With 3
     * entries, levels 0, 1 and 2 show 1, 2 and 3 of 3.
     */
    public void advanceProgressBar( int level, String text ) {
        pgrDownload.setValue( level + 1 );
        lblDownload.setText( text );
    }   
    
    public void run() {
        
        String path = null;
        
        try {
            
            pgrDownload.setMinimum(0);
            // One bar step per entry in Download._dwn.
            pgrDownload.setMaximum( Download._dwn.size() );
            pgrDownload.setValue(0);
            
            // null means the download stage succeeded; any other value is the error text shown
            // below.
            path = Download.downloadAll();
            
            if( path == null ) {
                lblDownload.setText( "Instalare fisiere downloadate");
                // Installation runs only after a successful download, and a non-null result is
                // again an error text.
                path = Download.finalizeDownload();
                // On success, the message adds a note when Download._bckCreated is set, saying the
                // old configuration files were kept with a .bck extension.
                if( path == null )
                    lblDownload.setText( formatedLabelText( "Instalare terminata cu succes!" + ( Download._bckCreated ? Download._newLine + Download._newLine + "Atentie! Fisierele de configurare vechi au fost salvate cu extensia .bck" : "")));
                else {
                    lblDownload.setText( formatedLabelText( "Eroare instalare programe descarcate:" + Download._newLine + path + Download._newLine + "Descarcati si instalati manual ultima versiune DUKIntegrator de pe site-ul ANAF", "red"));
                    // Install failures and unexpected exceptions clear Download._continuationFlag.
                    // A failed download instead calls Download.undoDownload and leaves the flag
                    // unchanged.
                    Download._continuationFlag = false;
                }
            }    
            else {
                // Rolls back what was downloaded before reporting the error.
                Download.undoDownload();
                lblDownload.setText( formatedLabelText( "Eroare descarcare:" + Download._newLine + path + Download._newLine + "Nu s-au instalat noile versiuni", "red"));
            }
            
        }
        catch( Throwable ex ) {
            lblDownload.setText( formatedLabelText( "Eroare: " + ex.toString() + Download._newLine + path + Download._newLine + "Nu s-au instalat noile versiuni", "red"));
            Download._continuationFlag = false;
        }
        finally {
            
            // Runs on every outcome, including exceptions: the current-versions file is deleted
            // and OK becomes usable, so the user can always leave the frame.
            Download.deleteCurrentVersionsFile();
            btnOk.setEnabled( true );
            
        }
        
    }

}
