/*
 * Checks how a percolator's owner is read from its id: the part between a leading "percolator:"
 * and the last colon, which may itself contain colons.
 */
package de.solnotor.bpc.core.percolators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PercolatorImplTest {

    @Test
    void theOwnerStandsBetweenThePrefixAndTheLastColon() {
        assertEquals("anna", new PercolatorImpl("idx", "percolator:anna:orders").getOwner());
        assertEquals("dom:anna", new PercolatorImpl("idx", "percolator:dom:anna:orders").getOwner());
        assertTrue(new PercolatorImpl("idx", "percolator:anna:orders").isValid());
    }

    @Test
    void anIdWithoutPrefixOwnerOrNameBelongsToNoOne() {
        // A null id, a missing prefix, an empty owner or an empty name each give no owner and an
        // invalid percolator.
        for (String uid : new String[] { null, "anna:orders", "percolator:", "percolator:orders", "percolator::orders", "percolator:anna:" }) {
            assertNull(new PercolatorImpl("idx", uid).getOwner(), uid);
            assertFalse(new PercolatorImpl("idx", uid).isValid(), uid);
        }
    }
}
