/*
 * Retained at runtime so method documentation can be read by reflection; summary and description
 * both default to empty.
 */
package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a resource method (AsciiDoc text).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationDescription {

    String summary() default "";

    String description() default "";
}
