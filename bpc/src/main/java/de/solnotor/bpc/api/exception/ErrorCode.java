package de.solnotor.bpc.api.exception;

/**
 * The supertype of the error-code enums ({@link BpcErrorCode} and the core error codes): each code
 * carries the HTTP status of its error response and the translation key of its error text.
 */
public interface ErrorCode {

    String name();

    int getHttpStatus();

    /**
     * The key under which the translations hold the text of this error.
     */
    String getMessageKey();
}
