// Stand-in for the main application that the updater launches when it is done: it only leaves a
// trace, one line appended to aplicatie-pornita.txt in its working folder.
package aplicatie;

import java.io.FileWriter;
import java.io.IOException;

public class Aplicatie {

    public static void main( String[] args ) throws IOException {
        try( FileWriter out = new FileWriter( "aplicatie-pornita.txt", true ) ) {
            out.write( "aplicatia a pornit " + new java.util.Date() + System.lineSeparator() );
        }
    }

}
