package cyvalio.sensnet.api.session.exceptions;

/**
 * Thrown when the row an edit or a delete addresses no longer exists.
 */
public class NonexistentEntityException extends Exception {

    public NonexistentEntityException(String message, Throwable cause) {
        super(message, cause);
    }

    public NonexistentEntityException(String message) {
        super(message);
    }
}
