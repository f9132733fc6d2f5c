package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method that is open without a session. A resource method that carries none of
 * the BPC guard annotations is refused.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BpcEndpoint {

    /**
     * Whether the IP pinning of an existing session is left unchecked.
     */
    boolean skipIpPinningCheck() default false;
}
