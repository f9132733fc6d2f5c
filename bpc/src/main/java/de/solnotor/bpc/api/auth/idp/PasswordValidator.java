/*
 * Judges a candidate password with one yes-or-no check and gives no reason.
 */
package de.solnotor.bpc.api.auth.idp;

public interface PasswordValidator {

    boolean isValid(String password);
}
