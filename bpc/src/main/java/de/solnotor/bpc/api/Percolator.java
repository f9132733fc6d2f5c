package de.solnotor.bpc.api;

/**
 * A query stored in an index (field <code>_percolator_query</code>) whose owner is told when
 * documents of that index that match it are written or deleted.
 */
public interface Percolator {

    /**
     * Whether the percolator has an owner to tell.
     */
    boolean isValid();

    /**
     * The id of the percolator document.
     */
    String getUID();

    /**
     * The login name of the user the percolator belongs to.
     */
    String getOwner();
}
