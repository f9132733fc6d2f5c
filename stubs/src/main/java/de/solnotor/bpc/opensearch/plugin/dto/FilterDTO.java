/*
 * Stand-in for the class of the same name of the separate BPC OpenSearch plugin (an outside system
 * that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * A filter registered with the BPC OpenSearch plugin.
 */
public class FilterDTO {
}
