package de.solnotor.bpc.core.opensearch.plugin;

/**
 * An error met while talking to the BPC OpenSearch plugin.
 */
public class OpenSearchBpcPluginError {

    private final String message;
    private final Throwable cause;

    public OpenSearchBpcPluginError(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }
}
