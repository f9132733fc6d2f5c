package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.idp.PasswordValidator;

/**
 * The password policy: at least the configured length (8 without a configuration), with a lower
 * case letter, an upper case letter and a digit.
 */
public class PasswordValidatorImpl implements PasswordValidator {

    private final int minLength;

    public PasswordValidatorImpl(IdentityProviderConfiguration identityProviderConfiguration) {
        this.minLength = identityProviderConfiguration == null ? 8 : identityProviderConfiguration.getPasswordMinLength();
    }

    @Override
    public boolean isValid(String password) {
        return password != null && password.length() >= minLength
                && password.chars().anyMatch(Character::isLowerCase)
                && password.chars().anyMatch(Character::isUpperCase)
                && password.chars().anyMatch(Character::isDigit);
    }
}
