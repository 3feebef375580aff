package http;

/**
 * A request that could not be carried out (bad URL, no connection, timeout, broken stream).
 */
public class RestException extends RuntimeException {

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
