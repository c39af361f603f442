package cyvalio.sensnet.util.hexfile;

import java.io.IOException;

/**
 * A hex or patch file that is not well-formed Intel HEX. It is an IOException, because a parser
 * reports what it cannot read from its stream.
 */
public class ParseException extends IOException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
