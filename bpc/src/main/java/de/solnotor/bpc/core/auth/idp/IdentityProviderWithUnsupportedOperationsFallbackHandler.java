package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;

/**
 * An identity provider that cannot answer every user-administration question; its mappings
 * answer the list questions instead.
 */
public interface IdentityProviderWithUnsupportedOperationsFallbackHandler extends IdentityProvider {

    UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler();
}
