/*
 * Backs recent search suggestions: the constructor registers the authority and a mode that stores
 * queries along with a second display line.
 */
package com.zenletia.fakegps.providers;

import android.content.SearchRecentSuggestionsProvider;

public class QuerySuggestionProvider extends SearchRecentSuggestionsProvider {
  public static final String AUTHORITY =
      "com.zenletia.fakegps.QuerySuggestionProvider";
  public static final int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

  public QuerySuggestionProvider() {
    setupSuggestions(AUTHORITY, MODE);
  }
}
