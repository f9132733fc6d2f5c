package de.solnotor.bpc.api;

/**
 * Something that checks on a schedule while it runs.
 */
public interface Checker {

    void startChecker();

    void stopChecker();
}
