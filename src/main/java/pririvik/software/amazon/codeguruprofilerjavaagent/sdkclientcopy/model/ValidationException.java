/*
 * Unchecked, thrown by the client when the service answers with the ValidationException error
 * type, carrying the service's message.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent.sdkclientcopy.model;

/**
 * The service rejected the request as invalid (error type ValidationException).
 */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }
}
