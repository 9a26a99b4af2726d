package com.nordedex.iseek.plugin.fileimport;

/**
 * The choice made for one file: what to do with it and with which importer (an index into the
 * registered importers, or -1 for none).
 */
class ImportDecision {
    /** Import the file with the importer given. */
    static final int AS_IS = 0;
    /** Skip the file. */
    static final int DONT_IMPORT = 1;
    /** Import this and every following undecided file with the importer given. */
    static final int IMPORT_ALL = 2;
    /** Import none of the files. */
    static final int CANCEL_ALL = 3;

    private final int action;
    private final int importerIndex;

    ImportDecision(int action, int importerIndex) {
        this.action = action;
        this.importerIndex = importerIndex;
    }

    int getAction() {
        return action;
    }

    int getImporterIndex() {
        return importerIndex;
    }
}
