package de.solnotor.license;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

/**
 * Stand-in for the licence library's validator (an outside system that is not available here).
 * It refuses every file: no licence is ever valid with this stand-in, so the program runs
 * unlicensed, as its code allows.
 */
public class Validator {

    private final URL publicKeyResource;

    public Validator(URL publicKeyResource) {
        this.publicKeyResource = publicKeyResource;
    }

    /**
     * Always false; a missing file is reported as the real library would.
     */
    public boolean isValid(File licenseFile) throws FileNotFoundException {
        if (!licenseFile.exists()) {
            throw new FileNotFoundException(licenseFile.getPath());
        }
        return false;
    }
}
