package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.privateapi.PrivateApiFlags;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.FileUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import unnamed.DebugLog;
import unnamed.StringComparison;

/**
 * Holds registered importers and picks one per file: first by extension, then by sniffing content,
 * then by asking the user. importers and importerActions are parallel lists and must stay
 * index-aligned.
 */
class ImportManager {
    private final List<DocumentFileImporter> importers = new ArrayList<DocumentFileImporter>();
    static final int NO_INDEX = -1;
    /**
     * The Unicode byte order mark, compared against the first code point of the sample.
     */
    private static final int BYTE_ORDER_MARK = 0x0000feff;
    private final List<FileChooser.ImporterFilter> importerActions = new ArrayList<FileChooser.ImporterFilter>();
    private String flatFileDescription;
    /**
     * NO_INDEX means no filter is preselected in the file chooser.
     */
    private int defaultImporterIndex = NO_INDEX;

    private ImportMenuActions dialogSource = null;

    /**
     * add a document file importer to this manager
     *
     * @param dfc the importer to add
     */
    void addImporter(final DocumentFileImporter dfc) {
        if (dfc.getPermissibleExtensions() == null)
            throw new NullPointerException("DocumentFileImporter.getPermissibleExtensions() cannot return null");
        if (dfc.getFileTypeDescription() == null)
            throw new NullPointerException("DocumentFileImporter.getFileTypeDescription() cannot return null");

        // Remembered so the flat file type always sorts first in the type chooser.
        if (dfc.getUniqueId().equals("flatfile")) {
            flatFileDescription = dfc.getFileTypeDescription();
        }

        importers.add(dfc);

        // Same index as the importer just added; removeImporter relies on this alignment.
        importerActions.add(FileChooser.createFilter(dfc));
        // Created once. The chooser reads importerActions and defaultImporterIndex when it is
        // shown, so later additions are still seen.
        if (dialogSource == null) {
            dialogSource = new ImportMenuActions() {
                @Override
                protected FileChooser.FileChooserResult createFileSelector(boolean multiFile) {
                    return FileChooser.showFileChooser(importerActions, defaultImporterIndex, multiFile, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose Files to Import", "Import", null);
                }

                @Override
                protected FileChooser.FileChooserResult createDirectorySelector(boolean multiFile) {
                    return FileChooser.chooseDirectory((String) null);
                }
            };
        }
    }

    /**
     * @param index the index of the importer in the list of importers to be
     *              selected by default in the file chooser.
     */
    void setDefaultImporterIndex(int index) {
        defaultImporterIndex = index;
    }

    /**
     * Looks through all the importers to see if any of them are capable of importing multiple files
     *
     * @param files The files to import
     * @return the files together with the first importer that accepts them as a set, or null if no such importer exists
     */
    private ImporterFileSet findMultiFileImporter(List<File> files) {
        // Fewer than two files is never a multi-file set. The first importer in registration order
        // that names a primary file wins.
        if (files.size() < 2) return null;
        for (DocumentFileImporter importer : importers) {
            File primaryFile = importer.getPrimaryFileForMultipleFileImporter(files);
            if (primaryFile != null) {
                return new ImporterFileSet(importer, files, primaryFile);
            }
        }
        return null;
    }


    /**
     * find any importers that might accept the given file
     *
     * @param f File to check, not opened
     * @return a list of Integers representing the indices of importers that
     *         might be capable of importing the file, empty if no importers
     *         match
     */
    private List<Integer> findMatchingImporters(File f) {
        List<Integer> ret = new ArrayList<Integer>();
        for (DocumentFileImporter importer : importers) {
            final String[] permissibleExtensions = importer.getPermissibleExtensions();
            // Importers with no extensions, or one empty extension, are skipped here and can only
            // be found by content detection.
            if (permissibleExtensions.length != 0 && (permissibleExtensions.length != 1 || permissibleExtensions[0].length() != 0)) {
                // Each extension is also accepted with every compression suffix appended, so
                // compressed files match their importer by name.
                List<String> extensionsPlusCompression = new ArrayList<String>();
                for (String ext : permissibleExtensions) {
                    extensionsPlusCompression.add(ext);
                    for (CompressionUtilities.CompressionMethod method : CompressionUtilities.CompressionMethod.values()) {
                        for (String compressionExt : method.getPossibleExtensions()) {
                            extensionsPlusCompression.add(ext + compressionExt);
                        }
                    }
                }
                FilenameFilter filter = (FilenameFilter) FileChooser.createExtensionFilter(
                        importer.arePermissibleExtensionsCaseSensitive(),
                        "",
                        extensionsPlusCompression.toArray(new String[extensionsPlusCompression.size()]));
                if (filter.accept(f.getParentFile(), f.getName())) {
                    // indexOf gives the first position if the same importer was registered twice.
                    ret.add(importers.indexOf(importer));
                }
            }
        }
        return ret;
    }

    List<Integer> getAllImporterIndices() {
        List<Integer> allImporters = new ArrayList<Integer>();
        for (int i = 0; i < importers.size(); i++) allImporters.add(i);
        return allImporters;
    }

    /**
     * test the file to see which importers might be able to accept it
     *
     * @param file             File to be tested
     * @param matchingImporters A list of Integers representing the importers to test, or empty to test all importers
     * @param sample           the first characters of the file
     * @return the importers that accept the file; if none accept it, the
     *         importers that may accept it (plus the text importer when
     *         there are several of them)
     */
    List<Integer> filterImporters(final File file, List<Integer> matchingImporters, String sample) {
        // if we have a sample of a non-zero length...
        if (sample != null && sample.trim().length() > 0) {
            List<Integer> ambiguousTypes = new ArrayList<Integer>();
            int textImporterIndex = findTextImporterIndex();
            List<DocumentFileImporter> options = importers;
            // With extension matches only those importers are probed; otherwise every importer is
            // probed.
            if (matchingImporters.size() > 0) {
                //ok, so there are some importers that match by extension...lets use them
                options = new ArrayList<DocumentFileImporter>();
                for (int matchingImporter : matchingImporters) {
                    options.add(importers.get(matchingImporter));
                }
                // Clears the caller's list in place so it can collect the accepted indices;
                // chooseImporter copies it beforehand.
                matchingImporters.clear();
            }

            for (DocumentFileImporter importer : options) {
                int index = importers.indexOf(importer);
                DocumentFileImporter.AutoDetectStatus result = importer.tentativeAutoDetect(file, sample);
                // A null status breaks the importer contract and aborts detection.
                if (result == null)
                    throw new NullPointerException("DocumentFileImporter.tentativeAutoDetect() returned null: " + importer.getUniqueId());
                switch (result) {
                    case REJECT_FILE:
                        break;
                    case MAYBE:
                        ambiguousTypes.add(index);
                        break;
                    case ACCEPT_FILE:
                        // Keeps each index at most once.
                        if (matchingImporters.indexOf(index) < 0)
                            matchingImporters.add(index);
                        break;
                    default:
                        break;
                }
            }

            // MAYBE results count only when no importer accepted the file outright.
            if (matchingImporters.size() == 0) {
                if (ambiguousTypes.size() > 1 && textImporterIndex >= 0) {
                    // With several ambiguous matches, also offer the text importer
                    ambiguousTypes.add(textImporterIndex);
                }
                matchingImporters = ambiguousTypes;
            }
        }
        // With a blank or null sample the caller's list is returned unchanged.
        return matchingImporters;
    }

    /**
     * Find the index of the text importer.
     *
     * @return the index of the text importer, or -1 if there isn't one
     */
    private int findTextImporterIndex() {
        for (int i = 0; i < importers.size(); i++) {
            DocumentFileImporter importer = importers.get(i);
            // Found by unique id, so a renamed text importer would not be offered as the extra
            // choice.
            if (importer.getUniqueId().equals("com.nordedex.plugins.TextImporter.TextDocumentImporter")) {
                return i;
            }
        }

        return -1;
    }

    /**
     * remove a file action from this import manager
     *
     * @param dfc the DocumentFileImporter to remove
     */
    void removeImporter(DocumentFileImporter dfc) {
        int index = importers.indexOf(dfc);
        if (index == -1) {
            DebugLog.warn("trying to remove file importer action that hasn't been added");
            return;
        }
        // Both lists are removed at the same index to keep them aligned.
        importers.remove(index);
        importerActions.remove(index);
    }

    /**
     * @return a list of importers currently registered.  The list is a copy
     *         and may be modified as you like safely.
     */
    List<DocumentFileImporter> getImporters() {
        return new ArrayList<DocumentFileImporter>(importers);
    }

    /**
     * Order matters: extension match, sample read, empty-file stop, BOM strip, content detection,
     * then a retry on decompressed contents, and finally a prompt when still ambiguous.
     */
    ImportDecision chooseImporter(File file, boolean multifile, boolean acceptDefault, final Window parent) throws DocumentImportException {
        List<Integer> matchingImporters = findMatchingImporters(file);
        try {
            // Only the first 512 characters are sniffed.
            int textPeekSize = 512;
            // whether the file is openable or not, see if there are any importers that can be guessed
            final CompressionUtilities.CompressedFileWrapper uc = CompressionUtilities.getCompressedFile(file);
            String sample;
            if (uc != null) {
                // For compressed files the sample is taken from the decompressed data.
                sample = uc.getFirstUncompressedCharacters(textPeekSize);
            } else {
                final FileReader fr = new FileReader(file);
                final char[] chars = new char[textPeekSize];
                int length;
                try {
                    // A single read may return fewer than 512 characters; the sample is whatever
                    // it returns. FileReader decodes with the platform default charset.
                    length = fr.read(chars, 0, chars.length);
                } finally {
                    GeneralUtilities.attemptClose(fr);
                }

                if (length == -1) {
                    sample = "";
                } else {
                    sample = new String(chars, 0, length);
                }
            }

            // An empty file throws when private API flags are on; otherwise the user is told and
            // the file is skipped.
            if (sample.isEmpty()) {
                String emptyFileWarning = "The file " + file.getName() + " could not be imported because it is empty.";
                if(PrivateApiFlags.isEnabled()) {
                    throw new DocumentImportException(emptyFileWarning);
                }
                Dialogs.showMessageDialog(emptyFileWarning, "Message", parent, Dialogs.DialogIcon.INFORMATION);
                return new ImportDecision(ImportDecision.DONT_IMPORT, -1);
            }

            // Stripped so importers that check the first characters are not misled by the BOM.
            if (sample.codePointAt(0) == BYTE_ORDER_MARK) {
                // Strip a leading byte order mark
                sample = sample.substring(1);
            }
            // Exactly one extension match skips content detection entirely.
            if (matchingImporters.size() != 1) {
                // Copied because filterImporters clears the list it is given.
                List<Integer> firstFilterResults = new ArrayList<Integer>(matchingImporters);
                matchingImporters = filterImporters(file, matchingImporters, sample);
                if (matchingImporters.size() != 1) {
                    // If we can't identify this file as a single type we should try decompressing the file and look at the 
                    // decompressed contents to see what importers match that
                    if (uc != null) {
                        boolean shouldTryContents = false;
                        for (Integer firstFilterResult : firstFilterResults) {
                            DocumentFileImporter firstFilterImporter = importers.get(firstFilterResult);
                            // Retry if any extension-matched importer cannot read this compression
                            // method.
                            if (!firstFilterImporter.supportsCompression(uc.getMethod())) {
                                shouldTryContents = true;
                            }
                        }
                        if (firstFilterResults.isEmpty() || shouldTryContents) {
                            InputStream contents = uc.getUncompressedInputStream(ProgressListener.EMPTY);
                            // Written to a temp file so importers that inspect the File see
                            // uncompressed data.
                            File contentsFile = DocumentAggregatingImportCallback.writeToTempFile("test", contents);
                            matchingImporters = filterImporters(contentsFile, firstFilterResults, sample);
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
            // Thrown if the file is not readable or is a directory
        } catch (IOException e) {
            // continue with the importers matched by extension
        }

        // After an IOException, matchingImporters holds whatever was computed before the failure.
        int index;
        if (matchingImporters.size() == 1) {
            index = matchingImporters.get(0);
        } else {
            if (matchingImporters.size() == 0) {
                // No candidates at all means every importer is offered.
                matchingImporters = getAllImporterIndices();
            }
            final String[] typeDescriptions = new String[matchingImporters.size()];
            int i=0;
            for (int fi : matchingImporters) {
                typeDescriptions[i] = importers.get(fi).getFileTypeDescription();
                i++;
            }

            // sort types so flat file importer is first and lists all have the same order
            final int[] order = new int[typeDescriptions.length];
            for (int j = 0; j < order.length; j++)
                order[j] = j;

            /* a simple insertion sort */
            for (int j = 1; j < typeDescriptions.length; j++) {
                // A stable insertion sort: the flat file type comes first, then the rest
                // case-insensitively. Example: ["Text", flat, "abc"] sorts to [flat, "abc",
                // "Text"] with order [1, 2, 0].
                int k = j;
                final String s = typeDescriptions[k];
                final int m = order[k];
                for (; k > 0 && compareTypeDescriptions(typeDescriptions[k-1], s) > 0; k--) {
                    order[k] = order[k-1];
                    typeDescriptions[k] = typeDescriptions[k-1];
                }
                typeDescriptions[k] = s;
                order[k] = m;
            }

            // With acceptDefault an ambiguous file is not prompted for and is marked DONT_IMPORT.
            if (acceptDefault) {
                int firstIndex = order[0];
                index = firstIndex;
                return new ImportDecision(ImportDecision.DONT_IMPORT, index);
            }

            if (!Geneious.isHeadless()) {
                final String prompt = "Please select import type for " + file.getName() + ":";
                final String filename = file.getName();
                final String title = "File type of " + (filename.length() > 40 ? filename.substring(0, 40) + "..." : filename);
                final AtomicReference<String> selectedFileType = new AtomicReference<String>();
                selectedFileType.set("");
                // Stays 0 for a plain OK, which falls through to an AS_IS decision.
                final AtomicInteger resultAction = new AtomicInteger(0);
                final Runnable invocation = new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        Dialogs.DialogOptions options;
                        if (!multifile) {
                            options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, title, parent);
                        } else {
                            options = new Dialogs.DialogOptions(new String[]{"OK", "Use For All", "Skip File", "Cancel All"}, title, parent);
                        }

                        options.setMaxWidth(400);

                        final JPanel panel = new JPanel(new BorderLayout(0, 10));
                        panel.setOpaque(false);
                        final JComponent message = Dialogs.createTextComponentForDialog(prompt, true, options);
                        panel.setOpaque(false);

                        DebugLog.debug("Prompting for file type. Types available=" + Arrays.toString(typeDescriptions));
                        
                        final JComboBox chooser = new GComboBox(typeDescriptions);
                        
                        
                        // Show more rows in the combo popup
                        chooser.setMaximumRowCount(30);
                        chooser.setOpaque(false);

                        panel.add(message, BorderLayout.CENTER);
                        panel.add(chooser, BorderLayout.SOUTH);
                        final Object ret = Dialogs.showDialog(options, panel);

                        // Read after the dialog closes, whichever button was pressed.
                        selectedFileType.set((String) chooser.getSelectedItem());
                        // Cancel in the single-file dialog also cancels all files.
                        if (ret.equals("Cancel All") || ret.equals(Dialogs.CANCEL)) {
                            resultAction.set(ImportDecision.CANCEL_ALL);
                        } else if (ret.equals("Skip File")) {
                            resultAction.set(ImportDecision.DONT_IMPORT);
                        } else if (ret.equals("Use For All")) {
                            resultAction.set(ImportDecision.IMPORT_ALL);
                        }
                    }
                };
                // The dialog is built on the event thread; the choice comes back through the
                // atomic holders.
                ThreadUtilities.invokeNowOrWait(invocation);

                // Maps the chosen description back through order to an importer index.
                i = Arrays.asList(typeDescriptions).indexOf(selectedFileType.get());
                index = matchingImporters.get(order[i]);

                if (resultAction.get() != 0) {
                    return new ImportDecision(resultAction.get(), index);
                }

            } else {
                // Headless runs take the first sorted candidate and log the alternatives.
                int firstIndex = matchingImporters.get(order[0]);
                index = firstIndex;
                DebugLog.notice(file.getName() + " detected as multiple file types.  Default to using " + importers.get(index).getUniqueId() + ".  Suggested file types were:\n");
                for (String description : typeDescriptions) {
                    DebugLog.notice(description);
                }
            }
        }
        return new ImportDecision(ImportDecision.AS_IS, index);
    }

    /**
     * Compares the type descriptions, but always puts the flat file importer first
     * @return The result of comparing
     */
    private int compareTypeDescriptions(final String importer1Description, final String importer2Description) {
        // flatFileDescription is null when no flat file importer is registered; then plain
        // comparison applies.
        if(importer1Description.equals(flatFileDescription)) {
            return -1;
        }
        else if(importer2Description.equals(flatFileDescription)) {
            return 1;
        }
        else {
            return importer1Description.compareToIgnoreCase(importer2Description);
        }
    }

    /**
     * decide which importer to use for each of the chosen files
     *
     * @param autoSelectFirst   if enabled the file type chooser dialog is
     *                          bypassed and files with an ambiguous type are
     *                          skipped.
     * @param dialogWindowOwner to pass to Dialogs
     * @return the decision for each file, or null if the user cancelled all
     */
    private ImportDecision[] resolveImports(FileChooser.FileChooserResult chooser, boolean autoSelectFirst, Window dialogWindowOwner, List<File> filesToIgnore) throws DocumentImportException {
        // Returns one decision per file, in file order; null means the user chose Cancel All.
        File[] files = chooser.getFiles();
        ImportDecision[] decisions = new ImportDecision[files.length];

        // an importer index of -1 means user hasn't made selection
        int importerIndex = -1;

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Starts from the chooser's preselected importer, which may be NO_INDEX.
            decisions[i] = new ImportDecision(ImportDecision.AS_IS, chooser.getDefaultImporterIndex());

            if (!file.exists()) {
                // see if there's a file with combined extensions that exists
                if (decisions[i].getImporterIndex() != -1) {
                    // A missing path is treated as a stem with each permissible extension appended
                    // as is. Exactly one existing match is required; zero or several count as not
                    // found.
                    final String wildcard = file.getPath();
                    file = null;
                    int exists = 0;
                    for (final String ext : importers.get(decisions[i].getImporterIndex()).getPermissibleExtensions()) {
                        final String filename = wildcard + ext;
                        // file is a wildcard, find the one file that matches the wildcard
                        final File ff = new File(filename);
                        if (ff.exists()) {
                            exists++;
                            file = ff;
                        }
                    }
                    if (exists != 1) {
                        file = null;
                    }
                } else {
                    file = null;
                }

                if (file == null) {
                    final String message = "File does not exist: " + files[i].getAbsolutePath();

                    // Under private API flags or tests, a missing file throws instead of showing a
                    // dialog.
                    boolean showThrownDocumentImportException = PrivateApiFlags.isEnabled() || TestGeneious.isRunningTest();
                    if (!showThrownDocumentImportException) {
                        Dialogs.showMessageDialog(message,
                                "Import File not found", dialogWindowOwner, Dialogs.DialogIcon.ERROR);
                        decisions[i] = new ImportDecision(ImportDecision.DONT_IMPORT, NO_INDEX);
                        continue;
                    } else {
                        throw new DocumentImportException(message);
                    }
                }
                files[i] = file;
            }

            // Prompts only until a "Use For All" choice is made. After that, files without a
            // preselected importer get that importer without detection.
            if (decisions[i].getImporterIndex() == NO_INDEX && importerIndex == -1) {
                decisions[i] = chooseImporter(file, files.length > 1, autoSelectFirst, dialogWindowOwner);
                if (decisions[i].getAction() == ImportDecision.CANCEL_ALL) {
                    return null;
                }
                else if(decisions[i].getAction() == ImportDecision.IMPORT_ALL) {
                    importerIndex = decisions[i].getImporterIndex();
                }
                else if(filesToIgnore != null && file != null && decisions[i].getAction() == ImportDecision.DONT_IMPORT) {
                    // Skipped files are reported back to the caller.
                    filesToIgnore.add(file);
                }
            } else if (decisions[i].getImporterIndex() == NO_INDEX) {
                decisions[i] = new ImportDecision(ImportDecision.AS_IS, importerIndex);
            }
        }
        return decisions;
    }

    /**
     * decisions must be index-aligned with filesToGroup; DONT_IMPORT entries are left out.
     */
    ListMultimap<DocumentFileImporter, ImporterFileSet> groupByImporter(List<File> filesToGroup, ImportDecision[] decisions) throws DocumentImportException {
        ListMultimap<DocumentFileImporter, ImporterFileSet> fileGroups = ArrayListMultimap.create();
        for (int i = 0; i < decisions.length; i++) {
            ImportDecision decision = decisions[i];
            if (decision.getAction() != ImportDecision.DONT_IMPORT) {
                DocumentFileImporter importer = importers.get(decision.getImporterIndex());
                File file = filesToGroup.get(i);
                ImporterFileSet fileSet = new ImporterFileSet(importer, file);
                fileGroups.put(fileSet.importer, fileSet);
            }
        }
        return fileGroups;
    }

    /**
     * Groups the files together into the Importers that can import them.
     *
     * @param chooser            The chooser making the selection
     * @param autoSelectDefaults If true, files with an ambiguous type are skipped instead of prompting for the type.
     * @return A MultiMap of Importers to the files it should import
     * @throws DocumentImportException if the import is cancelled
     */
    ListMultimap<DocumentFileImporter, ImporterFileSet> groupFilesForImport(final FileChooser.FileChooserResult chooser, boolean autoSelectDefaults, ProgressListener progressListener, final List<File> filesToIgnore) throws DocumentImportException {
        ListMultimap<DocumentFileImporter, ImporterFileSet> fileGroups = ArrayListMultimap.create();
        List<File> filesToAutoDetect = new ArrayList<File>();
        // Sorted by natural order of the lowercased base name, with ties broken by full name, so
        // files sharing a base name end up adjacent.
        ArrayList<File> sortableFiles = new ArrayList<File>(Arrays.asList(chooser.getFiles()));
        GeneralUtilities.sort(sortableFiles, new Comparator() {
            private String getBaseName(File f) {
                String name = f.getName().toLowerCase();
                int lastDot = name.lastIndexOf(".");
                if(lastDot > 0) {
                    name = name.substring(0, lastDot);
                }
                return name;
            }

            public int compareFiles(File f1, File f2) {
                int comparison = StringComparison.compare(getBaseName(f1), getBaseName(f2));
                if(comparison == 0) {
                    return f1.getName().compareTo(f2.getName());
                }
                return comparison;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareFiles((File)o1, (File)o2);
            }
        });
        final List<File> files = Collections.unmodifiableList(sortableFiles);
        //Loop over the files and find which importers should be handling which files
        if (files.size() > 1) {
            // The whole selection is first tried as one multi-file set.
            ImporterFileSet matchingMultiFileImporter = findMultiFileImporter(files);
            if (matchingMultiFileImporter != null) {
                fileGroups.put(matchingMultiFileImporter.importer, matchingMultiFileImporter);
            } else {
                //Group consecutive files sharing a base name and check each group for a multi-file importer.
                //Files not taken by a multi-file importer are auto detected later.
                String previousBaseName = null;
                int start = 0;
                for(int i = 0; i < files.size(); i++) {
                    String currentBaseName = files.get(i).getName();
                    
                    int lastDot = currentBaseName.lastIndexOf('.');
                    // A name with no dot or only a leading dot gets a null base name and always
                    // starts its own group. Example: a.ab1, a.scf, b.txt give the groups [a.ab1,
                    // a.scf] and [b.txt].
                    String currentBaseNameWithoutExtension = lastDot <= 0 ? null : currentBaseName.substring(0, lastDot);

                    if(currentBaseNameWithoutExtension == null || !currentBaseNameWithoutExtension.equals(previousBaseName)) {
                        // On the first file this passes an empty sublist, which adds nothing.
                        addGroup(fileGroups, filesToAutoDetect, files.subList(start, i));
                        start = i;
                        previousBaseName = currentBaseNameWithoutExtension;
                    }
                }
                // Flushes the last group.
                addGroup(fileGroups, filesToAutoDetect, files.subList(start, files.size()));
            }
        } else {
            filesToAutoDetect.addAll(files);
        }
        //Prompt user to choose importers for single files if required
        if (!filesToAutoDetect.isEmpty()) {
            // Wraps the leftover files while keeping the chooser's default importer index. One
            // array is handed out, so the files resolveImports finds for wildcard stems are grouped.
            final File[] filesToResolve = filesToAutoDetect.toArray(new File[filesToAutoDetect.size()]);
            ImportDecision[] decisions = resolveImports(new FileChooser.FileChooserResult() {
                @Override
                public File[] getFiles() {
                    return filesToResolve;
                }

                @Override
                public int getDefaultImporterIndex() {
                    return chooser.getDefaultImporterIndex();
                }
            }, autoSelectDefaults, getWindow(progressListener), filesToIgnore);
            // Cancellation can come from a dialog or from the progress listener. A ProgressFrame
            // is marked complete before Canceled is thrown.
            if (decisions == null || progressListener.isCanceled()) {
                if (progressListener instanceof ProgressFrame) {
                    ((ProgressFrame) progressListener).setComplete();
                }
                throw new DocumentImportException.Canceled();
            }
            ListMultimap<DocumentFileImporter, ImporterFileSet> autoDetectedImporters = groupByImporter(Arrays.asList(filesToResolve), decisions);
            fileGroups.putAll(autoDetectedImporters);
        }
        return fileGroups;
    }

    private void addGroup(ListMultimap<DocumentFileImporter, ImporterFileSet> fileGroups, List<File> filesToAutoDetect, List<File> group) {
        ImporterFileSet fileSet = findMultiFileImporter(group);
        if(fileSet != null) {
            fileGroups.put(fileSet.importer, fileSet);
        }
        else {
            filesToAutoDetect.addAll(group);
        }
    }

    /**
     * Dialogs get an owner window only when progress is shown in a ProgressFrame.
     */
    private static Window getWindow(ProgressListener l) {
        if (l instanceof ProgressFrame) {
            return ((ProgressFrame) l).getWindow();
        }
        return null;
    }
}
