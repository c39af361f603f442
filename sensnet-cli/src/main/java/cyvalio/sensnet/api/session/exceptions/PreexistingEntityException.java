package cyvalio.sensnet.api.session.exceptions;

/**
 * Thrown when a create fails and a row with the same id already exists.
 */
public class PreexistingEntityException extends Exception {

    public PreexistingEntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
