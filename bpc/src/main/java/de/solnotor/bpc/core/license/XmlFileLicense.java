/*
 * Reads a license XML file into a key-to-value map and hands it to AbstractLicense through
 * setLicenseMap. The constructor streams the file through a StAX reader that keeps the open
 * element path on a stack. Mode flags switch on when a section element appears inside a bpc
 * element. Entries under licenseKeys become strings, entries under licenseMaps become nested maps
 * of strings, and entries under licenseLists become lists of element names.
 * isWellKnownLicenseFilename lets the file watcher accept only the two fixed file names.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.AbstractLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlFileLicense extends AbstractLicense {

    private static final Logger LOG = Logger.getLogger(XmlFileLicense.class.getName());

    public static final String LICENSE_FILE_NAME = "license.xml.bpc";
		public static final String ALTERNATIVE_LICENSE_FILE_NAME = "license.xml.solnotor";

    public XmlFileLicense(File licenseFile) throws FileNotFoundException, IOException {
				super(licenseFile.getName());
				// Parse errors are logged inside getMapFromLicenseXml, so only opening or closing
				// the file can throw here. The stream is closed once parsing ends.
				try (InputStream xmlInputStream = new FileInputStream(licenseFile)) {
					Map<String, Object> licenseKeyObjectMap = getMapFromLicenseXml(xmlInputStream);
					setLicenseMap(licenseKeyObjectMap);
				}
    }

		/**
		 * @param filename The file name (of a possible XML file) to check.
		 * @return
		 * 		True when the XML file at hand has a well known/proper file name indicating
		 * 		that it's a BPC license XML file.
		 */
		public static boolean isWellKnownLicenseFilename(String filename) {
			// The comparison is exact and case-sensitive, so "License.xml.bpc" is rejected.
			return Set.of(LICENSE_FILE_NAME, ALTERNATIVE_LICENSE_FILE_NAME).contains(filename);
		}

    private Map<String, Object> getMapFromLicenseXml(InputStream xmlInputStream) {
				Map<String, Object> licenseMap = new HashMap<>();
				int event;
				XMLStreamReader reader = null;
				try {
					XMLInputFactory factory = XMLInputFactory.newFactory();
					// external entities are not resolved
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					reader = factory.createXMLStreamReader(xmlInputStream);

					// Holds the name of the latest start or end element; text events use it as the
					// key.
					String elementName = null;
					// Mirrors the open elements, with the current element on top.
					Stack<String> elementStack = new Stack<>();

					boolean bpcLicenseMode = false;
					boolean licenseKeyMode = false;
					boolean licenseMapMode = false;
					boolean licenseListMode = false;

					while ((event = reader.next()) != XMLStreamConstants.END_DOCUMENT) {
						if (event == XMLStreamConstants.START_ELEMENT) {
							elementName = reader.getLocalName();
							elementStack.push(elementName);

							// Element names are compared case-insensitively, and the section flags
							// change only inside a bpc element.
							if ("bpc".equalsIgnoreCase(elementName))
								bpcLicenseMode = true;
							else if (bpcLicenseMode) {
								if ("licenseKeys".equalsIgnoreCase(elementName))
									licenseKeyMode = true;
								else if ("licenseMaps".equalsIgnoreCase(elementName))
									licenseMapMode = true;
								else if ("licenseLists".equalsIgnoreCase(elementName))
									licenseListMode = true;
							}
						}
						// close tag
						else if (event == XMLStreamConstants.END_ELEMENT) {
							elementName = reader.getLocalName();
							// The pop happens first, so the top of the stack is now the parent of
							// the closed element.
							elementStack.pop();

							if ("bpc".equalsIgnoreCase(elementName))
								bpcLicenseMode = false;
							else if (bpcLicenseMode) {
								if ("licenseKeys".equalsIgnoreCase(elementName))
									licenseKeyMode = false;
								else if ("licenseMaps".equalsIgnoreCase(elementName))
									licenseMapMode = false;
								else if ("licenseLists".equalsIgnoreCase(elementName))
									licenseListMode = false;
								else if (licenseListMode) {
									// The closed element's name is added as item to the list named by its parent
									String listName = elementStack.elementAt(elementStack.size() - 1);
									// A list is created on its first item. Example:
									// <someList><a/><b/></someList> inside licenseLists yields
									// someList = [a, b].
									if (!licenseMap.containsKey(listName))
										licenseMap.put(listName, new ArrayList<String>());
									List<String> targetList = (List<String>) licenseMap.get(listName);
									targetList.add(elementName);
									LOG.info("ADD LIST: " + listName + "." + elementName);
								}
							}
						}
						// content tag
						else if (event == XMLStreamConstants.CHARACTERS) {
							// Value of licenseKey
							if (licenseKeyMode && !reader.isWhiteSpace()) {
								// Example: <X> 10 </X> inside licenseKeys stores X = "10". A later
								// value for the same key overwrites the earlier one.
								String value = reader.getText().trim();
								licenseMap.put(elementName, value);
								LOG.info("ADD: " + elementName + " = " + value);
							}
							// Value of the map item
							else if (licenseMapMode && !reader.isWhiteSpace()) {
								String value = reader.getText().trim();
								// The item element is on top of the stack and the map element sits
								// one below. Example: <limits><modA>3</modA></limits> inside
								// licenseMaps yields limits = {modA: "3"}.
								String mapName = elementStack.elementAt(elementStack.size() - 2);
								if (!licenseMap.containsKey(mapName))
									licenseMap.put(mapName, new HashMap<String, Object>());
								Map<String, Object> targetMap = (Map<String, Object>) licenseMap.get(mapName);
								targetMap.put(elementName, value);
								LOG.info("ADD MAP: " + mapName + "." + elementName + " = " + value);
							}
						}
					}
				} catch (Exception e) {
					// After a parse error, the entries collected so far are still returned, so a
					// damaged file produces a partial map rather than an exception.
					LOG.log(Level.SEVERE, "Error retrieving xml configuration", e);
				} finally {
					if (reader != null) {
						try {
							// Closing the reader does not close the underlying stream; the
							// constructor closes that stream.
							reader.close();
						} catch (XMLStreamException ex) { // Ignore
						}
					}
				}
				return licenseMap;
    }
}
