package cyvalio.sensnet.api.session.exceptions;

import java.util.List;

/**
 * Thrown when a write would leave a row whose non-nullable link points at nothing; the message
 * holds every such case, one a line.
 */
public class IllegalOrphanException extends Exception {

    public IllegalOrphanException(List<String> messages) {
        super(String.join("\n", messages));
    }
}
