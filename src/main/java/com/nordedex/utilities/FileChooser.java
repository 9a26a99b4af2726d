package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import jebl.util.ProgressListener;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * The program's file dialogs. Each dialog starts in the folder last used (remembered in the preferences) and returns
 * null when the user cancels or no display is available.
 */
public class FileChooser {
    private static final String RECENT_PATH_KEY = "recentFileChooserPath";

    /** The files a dialog returned, and the index of the filter (importer) the user picked, or -1. */
    public interface FileChooserResult {
        File[] getFiles();

        int getDefaultImporterIndex();
    }

    /** A file name filter with a description shown in the dialog's type list. */
    public interface Filter extends FilenameFilter {
        String getDescription();
    }

    /** A filter for files with one extension; the extension is added to a typed name that lacks it. */
    public static abstract class ExtensionFileFilter implements Filter {
        /** The extension, with its leading dot (e.g. ".xml"). */
        public abstract String getExtension();
    }

    /** The filter of an importer: its extensions and its file type description. */
    public static class ImporterFilter implements Filter {
        private final DocumentFileImporter importer;
        private final Filter extensionFilter;

        ImporterFilter(DocumentFileImporter importer) {
            this.importer = importer;
            this.extensionFilter = createExtensionFilter(importer.arePermissibleExtensionsCaseSensitive(),
                    importer.getFileTypeDescription(), importer.getPermissibleExtensions());
        }

        public DocumentFileImporter getImporter() {
            return importer;
        }

        public String getDescription() {
            return extensionFilter.getDescription();
        }

        public boolean accept(File dir, String name) {
            return extensionFilter.accept(dir, name);
        }
    }

    /** Writes the export to a file it is given; returns false when it failed or was cancelled. */
    public interface Exporter {
        boolean exportify(File file);
    }

    private static class Result implements FileChooserResult {
        private final File[] files;
        private final int filterIndex;

        Result(File[] files, int filterIndex) {
            this.files = files;
            this.filterIndex = filterIndex;
        }

        public File[] getFiles() {
            return files.clone();
        }

        public int getDefaultImporterIndex() {
            return filterIndex;
        }
    }

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(FileChooser.class);
    }

    /** Remembers the folder as the one the next dialog starts in. */
    public static void recordRecentPath(String path) {
        if (path != null) {
            getPreferences().put(RECENT_PATH_KEY, path);
        }
    }

    private static File getRecentFolder() {
        String path = getPreferences().get(RECENT_PATH_KEY, null);
        if (path != null && new File(path).isDirectory()) {
            return new File(path);
        }
        return new File(System.getProperty("user.home"));
    }

    /** E.g. ("PDF", {".pdf"}) gives "PDF (*.pdf)". */
    public static String describeFileType(String description, String[] extensions) {
        StringBuilder builder = new StringBuilder(description).append(" (");
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            String extension = extensions[i];
            builder.append('*').append(extension.startsWith(".") ? "" : ".").append(extension);
        }
        return builder.append(')').toString();
    }

    /** A filter accepting names that end with one of the extensions (with or without their dot). */
    public static Filter createExtensionFilter(final boolean caseSensitive, final String description, final String[] extensions) {
        return new Filter() {
            public String getDescription() {
                return describeFileType(description, extensions);
            }

            public boolean accept(File dir, String name) {
                String n = caseSensitive ? name : name.toLowerCase(Locale.ENGLISH);
                for (String extension : extensions) {
                    String e = caseSensitive ? extension : extension.toLowerCase(Locale.ENGLISH);
                    if (!e.startsWith(".")) {
                        e = "." + e;
                    }
                    if (n.endsWith(e)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public static ImporterFilter createFilter(DocumentFileImporter importer) {
        return new ImporterFilter(importer);
    }

    private static boolean canShowDialogs() {
        return !GraphicsEnvironment.isHeadless();
    }

    /** Offers each filter in the chooser; the returned list holds their Swing forms in the same order. */
    private static List<javax.swing.filechooser.FileFilter> addFilters(JFileChooser chooser, List<? extends Filter> filters) {
        List<javax.swing.filechooser.FileFilter> swingFilters = new ArrayList<javax.swing.filechooser.FileFilter>();
        for (Filter filter : filters) {
            javax.swing.filechooser.FileFilter swingFilter = toSwingFilter(filter);
            swingFilters.add(swingFilter);
            chooser.addChoosableFileFilter(swingFilter);
        }
        return swingFilters;
    }

    private static javax.swing.filechooser.FileFilter toSwingFilter(final Filter filter) {
        return new javax.swing.filechooser.FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
            }

            public String getDescription() {
                return filter.getDescription();
            }
        };
    }

    private static int selectionMode(FileUtils.FileSelectionType type) {
        if (type == FileUtils.FileSelectionType.DIRECTORIES_ONLY) {
            return JFileChooser.DIRECTORIES_ONLY;
        }
        if (type == FileUtils.FileSelectionType.FILES_AND_DIRECTORIES) {
            return JFileChooser.FILES_AND_DIRECTORIES;
        }
        return JFileChooser.FILES_ONLY;
    }

    private static Component owner(Component parent) {
        return parent != null ? parent : GuiUtilities.getMainFrame();
    }

    /**
     * An open dialog.
     *
     * @param filters the types offered; the user's choice is returned as getDefaultImporterIndex
     * @param defaultFilterIndex the type selected at first (-1: all files)
     * @param includeAllFilesFilter also offer "All Files" (its index is -1)
     */
    public static FileChooserResult showFileChooser(List<? extends Filter> filters, int defaultFilterIndex, boolean multiSelection,
                                                    boolean includeAllFilesFilter, FileUtils.FileSelectionType selectionType,
                                                    String title, String approveButtonText, Component parent) {
        if (!canShowDialogs()) {
            return null;
        }
        JFileChooser chooser = new JFileChooser(getRecentFolder());
        chooser.setDialogTitle(title);
        chooser.setMultiSelectionEnabled(multiSelection);
        chooser.setFileSelectionMode(selectionMode(selectionType));
        chooser.setAcceptAllFileFilterUsed(includeAllFilesFilter || filters.isEmpty());
        List<javax.swing.filechooser.FileFilter> swingFilters = addFilters(chooser, filters);
        if (defaultFilterIndex >= 0 && defaultFilterIndex < swingFilters.size()) {
            chooser.setFileFilter(swingFilters.get(defaultFilterIndex));
        } else if (includeAllFilesFilter) {
            chooser.setFileFilter(chooser.getAcceptAllFileFilter());
        }
        if (chooser.showDialog(owner(parent), approveButtonText) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File[] files = multiSelection ? chooser.getSelectedFiles() : new File[]{chooser.getSelectedFile()};
        if (files.length == 0 || files[0] == null) {
            return null;
        }
        recordRecentPath(files[0].getAbsoluteFile().getParent());
        return new Result(files, swingFilters.indexOf(chooser.getFileFilter()));
    }

    /**
     * A save dialog. The chosen name gets the first filter's extension when it has none of the filters' extensions.
     *
     * @param confirmOverwrite ask before returning a file that exists
     * @param suggestedName the name filled in at first; may be null
     */
    public static FileChooserResult showFileChooser(List<? extends ExtensionFileFilter> filters, boolean confirmOverwrite, String extension,
                                                    String approveButtonText, String dialogTitle, String suggestedName) {
        if (!canShowDialogs()) {
            return null;
        }
        JFileChooser chooser = new JFileChooser(getRecentFolder());
        chooser.setDialogTitle(dialogTitle);
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setAcceptAllFileFilterUsed(filters.isEmpty());
        List<javax.swing.filechooser.FileFilter> swingFilters = addFilters(chooser, filters);
        if (suggestedName != null) {
            chooser.setSelectedFile(new File(getRecentFolder(), suggestedName));
        }
        if (chooser.showDialog(owner(null), approveButtonText) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return null;
        }
        File file = chooser.getSelectedFile();
        String ext = !filters.isEmpty() ? filters.get(0).getExtension() : extension;
        if (ext != null && !ext.isEmpty()) {
            boolean hasExtension = false;
            for (ExtensionFileFilter filter : filters) {
                hasExtension |= filter.accept(file.getParentFile(), file.getName());
            }
            if (!hasExtension && !file.getName().endsWith(ext)) {
                file = new File(file.getParentFile(), file.getName() + (ext.startsWith(".") ? "" : ".") + ext);
            }
        }
        if (confirmOverwrite && file.exists() && JOptionPane.showConfirmDialog(owner(null),
                file.getName() + " already exists. Do you want to replace it?", dialogTitle, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return null;
        }
        recordRecentPath(file.getAbsoluteFile().getParent());
        return new Result(new File[]{file}, Math.max(0, swingFilters.indexOf(chooser.getFileFilter())));
    }

    /**
     * Asks for one file.
     *
     * @param flags 1 lets the user choose folders as well as files
     */
    public static File selectFile(String title, FilenameFilter filter, int flags) {
        if (!canShowDialogs()) {
            return null;
        }
        JFileChooser chooser = new JFileChooser(getRecentFolder());
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode((flags & 1) != 0 ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY);
        if (filter != null) {
            final FilenameFilter f = filter;
            chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory() || f.accept(file.getParentFile(), file.getName());
                }

                public String getDescription() {
                    return f instanceof Filter ? ((Filter) f).getDescription() : "Matching files";
                }
            });
        }
        if (chooser.showOpenDialog(owner(null)) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        if (file != null) {
            recordRecentPath(file.getAbsoluteFile().getParent());
        }
        return file;
    }

    /** Asks for a folder, starting in the given one (or the last used one when null). */
    public static File chooseFolder(String startFolder, String title) {
        if (!canShowDialogs()) {
            return null;
        }
        JFileChooser chooser = new JFileChooser(startFolder != null && new File(startFolder).isDirectory() ? new File(startFolder) : getRecentFolder());
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showDialog(owner(null), "Select") != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File folder = chooser.getSelectedFile();
        if (folder != null) {
            recordRecentPath(folder.getAbsolutePath());
        }
        return folder;
    }

    /** Asks for a folder to import; the result holds that folder. */
    public static FileChooserResult chooseDirectory(String startFolder) {
        File folder = chooseFolder(startFolder, "Choose Folder to Import");
        return folder == null ? null : new Result(new File[]{folder}, -1);
    }

    /**
     * Runs the exporter on a temporary file beside the target and, when it succeeds, moves that into place, so a
     * failed or cancelled export leaves an existing file untouched.
     *
     * @param confirmOverwrite ask before replacing an existing file
     * @return the file written, or null when the export failed or was cancelled
     */
    public static File exportToFile(Exporter exporter, File file, ProgressListener progressListener, boolean confirmOverwrite) {
        if (file == null) {
            return null;
        }
        if (confirmOverwrite && file.exists() && canShowDialogs() && JOptionPane.showConfirmDialog(owner(null),
                file.getName() + " already exists. Do you want to replace it?", "Export", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return null;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        File temp = new File(parent, ".partial-" + file.getName());
        boolean success = false;
        try {
            success = exporter.exportify(temp) && (progressListener == null || !progressListener.isCanceled());
            if (success) {
                if (file.exists() && !file.delete()) {
                    success = false;
                } else {
                    success = temp.renameTo(file);
                }
            }
        } finally {
            if (!success) {
                temp.delete();
            }
        }
        return success ? file : null;
    }

    /**
     * A name for a new child folder: the name itself when no child has it, otherwise the name followed by " 2",
     * " 3", ...
     *
     * @param caseSensitive whether "Folder" and "folder" count as different names
     */
    public static String getUniqueFolderName(String name, WritableDatabaseService parent, boolean caseSensitive) throws DatabaseServiceException {
        String candidate = name;
        for (int i = 2; nameTaken(candidate, parent, caseSensitive); i++) {
            candidate = name + " " + i;
        }
        return candidate;
    }

    private static boolean nameTaken(String name, WritableDatabaseService parent, boolean caseSensitive) throws DatabaseServiceException {
        if (caseSensitive) {
            return parent.getChildService(name) != null;
        }
        for (com.nordedex.geneious.publicapi.plugin.GeneiousService child : parent.getChildServices()) {
            if (child instanceof WritableDatabaseService && ((WritableDatabaseService) child).getFolderName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
