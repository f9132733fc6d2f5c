package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/**
 * A licence file dropped into the deploy folder reaches the licence service through Felix
 * FileInstall and the LicenseDeployer component; the licence library (its stand-in) refuses it,
 * and no licence is set.
 */
class LicenseIT {

    @Test
    void aDroppedLicenseFileIsRefusedAndNoLicenseIsSet() throws Exception {
        BpcHarness bpc = BpcHarness.get();
        Path log = bpc.workDir().resolve("felix.log");
        Path file = bpc.workDir().resolve("license.xml.bpc");
        Files.writeString(file, "<bpc><licenseKeys><CONCURRENT_USER_LIMIT>500</CONCURRENT_USER_LIMIT>"
                + "<LICENSE_EXPIRATION_DATE>2099-12-31</LICENSE_EXPIRATION_DATE></licenseKeys></bpc>");
        Path dropped = bpc.workDir().resolve("deploy").resolve("license.xml.bpc");
        Files.move(file, dropped, StandardCopyOption.ATOMIC_MOVE);

        String refused = "The BPC license 'license.xml.bpc' loaded from the Karaf deploy folder is invalid.";
        String installed = "install file=" + dropped;
        long end = System.currentTimeMillis() + 60_000;
        String text = Files.readString(log);
        while (!(text.contains(installed) && text.indexOf(refused, text.indexOf(installed)) > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            text = Files.readString(log);
        }
        assertTrue(text.contains(installed), "FileInstall did not hand the file to LicenseDeployer; see " + log);
        assertTrue(text.indexOf(refused, text.indexOf(installed)) > 0, "the licence was not refused; see " + log);
        assertFalse(text.contains("setLicense license="), "a licence was set; see " + log);
    }
}
