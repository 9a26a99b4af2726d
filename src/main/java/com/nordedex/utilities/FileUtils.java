package com.nordedex.utilities;

/**
 * File choosing settings shared by the program's file dialogs.
 */
public class FileUtils {

    /** What a file dialog lets the user pick. */
    public enum FileSelectionType {
        FILES_ONLY,
        DIRECTORIES_ONLY,
        FILES_AND_DIRECTORIES
    }
}
