package cyvalio.sensnet.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Command line admin console.
 */
public class Console {

    /**
     * Reads line-by-line commands from stdin and executes them.
     * @param args arguments
     * @throws IOException read error
     * @throws ParseException syntax error
     */
    public static void main(String[] args) throws IOException, ParseException {
        parse(System.in);
    }
    
    /**
     * Reads line-by-line commands from an input stream and executes them.
     * @param is input stream
     * @throws IOException read error
     * @throws ParseException syntax error
     */
    public static void parse(InputStream is) throws IOException, ParseException {
        AdminConsole ac = new AdminConsole(new InputStreamReader(is));
        
        boolean ok;
        // Commands run one by one until next() returns false; a syntax error is reported and the
        // next line runs, while a read error ends the loop and propagates out of main.
        do {
            ok = ac.next();
        } while(ok);
    }
}
