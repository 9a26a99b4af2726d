/*
 * Operations a search panel calls to run, cancel or schedule queries, and to ask which controls
 * the service supports.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;

public interface SearchServicePanel
{
  void searchDatabase(Query query);

  void cancelSearch();

  void createAgent(Query query);

  boolean isBrowsable();
  
  boolean isAdvancedSearchable();

  boolean isAgentSearchable();

  DatabaseService getService();
}
