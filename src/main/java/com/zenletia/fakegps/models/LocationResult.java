package com.zenletia.fakegps.models;

/**
 * One search result row of SearchResultsActivity's list.
 */
public class LocationResult {
}
