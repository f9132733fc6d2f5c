package de.solnotor.bpc.api.exception;

/**
 * Thrown when an object cannot be written as the JSON that is to be sent.
 */
public class JsonGenerationException extends Exception {

    public JsonGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
