/*
 * Tests reading a license from an XML file in a temporary directory: plain keys, maps and lists
 * under the bpc element, and when the license counts as expired. Each helper writes the XML under
 * the file name the class defines and builds a new license from it.
 */
package de.solnotor.bpc.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.LicenseKey;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlFileLicenseTest {

    @TempDir
    Path dir;

    private XmlFileLicense license(String xml) throws Exception {
        // The file takes the name the class declares, LICENSE_FILE_NAME.
        File file = dir.resolve(XmlFileLicense.LICENSE_FILE_NAME).toFile();
        Files.writeString(file.toPath(), xml);
        return new XmlFileLicense(file);
    }

    private XmlFileLicense expiringOn(String date) throws Exception {
        return license("<bpc><licenseKeys><LICENSE_EXPIRATION_DATE>" + date + "</LICENSE_EXPIRATION_DATE></licenseKeys></bpc>");
    }

    @Test
    void keysMapsAndListsInsideBpcAreRead() throws Exception {
        // The bpc element may sit inside another root element; elements beside it, such as
        // ignored, are not read.
        XmlFileLicense license = license("<license><ignored>1</ignored><bpc>"
                + "<licenseKeys><CONCURRENT_USER_LIMIT> 20 </CONCURRENT_USER_LIMIT></licenseKeys>"
                + "<licenseMaps><MODULE_INSTANCE_LIMIT><monitor>3</monitor></MODULE_INSTANCE_LIMIT></licenseMaps>"
                + "<licenseLists><MODULE_ALLOW_LIST><monitor/><apikeys/></MODULE_ALLOW_LIST></licenseLists>"
                + "</bpc></license>");
        // Surrounding whitespace is trimmed, so " 20 " reads as the string "20".
        assertEquals("20", license.getValue(LicenseKey.CONCURRENT_USER_LIMIT));
        // Each child element's name becomes a map key and its text the value.
        assertEquals(Map.of("monitor", "3"), license.getValue(LicenseKey.MODULE_INSTANCE_LIMIT));
        // A list holds the names of the empty child elements, in document order.
        assertEquals(List.of("monitor", "apikeys"), license.getValue(LicenseKey.MODULE_ALLOW_LIST));
        assertFalse(license.getLicenseKeys().contains("ignored"));
    }

    @Test
    void expiredOnlyAfterTheExpirationDayOrWhenTheDateCannotBeRead() throws Exception {
        // A license without an expiration date does not expire.
        assertFalse(license("<bpc><licenseKeys/></bpc>").isExpired());
        // The expiration day itself still counts as valid.
        assertFalse(expiringOn(LocalDate.now().toString()).isExpired());
        // A full timestamp is accepted as well as a plain date.
        assertFalse(expiringOn("2999-01-01T00:00:00Z").isExpired());
        assertTrue(expiringOn(LocalDate.now().minusDays(1).toString()).isExpired());
        // A date in a format that cannot be read counts as expired, although it lies in the
        // future.
        assertTrue(expiringOn("31.12.2999").isExpired());
    }
}
