/*
 * Declares an abstract database service that holds sequence databases and adds new ones, either
 * from documents already loaded or from a file, with options and a progress listener. The options
 * for adding are requested per query type.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;

import jebl.util.ProgressListener;

/**
 * A service that holds sequence databases and can have new ones added.
 */
public abstract class SequenceDatabaseSuperService extends DatabaseService {

    public abstract Options getAddDatabaseOptions(SequenceSearchQueryType queryType);

    public abstract void addDatabase(AnnotatedPluginDocument[] documents, String databaseName, Options options, ProgressListener progress) throws DatabaseServiceException;

    /**
     * Only this file-based overload takes the query type, the same kind of value
     * getAddDatabaseOptions is asked with.
     */
    public abstract void addDatabase(File inputFile, String databaseName, Options options, ProgressListener progress, SequenceSearchQueryType queryType) throws DatabaseServiceException;
}
