/*
 * Reads and writes the gzip-compressed XML document format. On export, createRoot writes version
 * attributes onto the root element. addDocuments, or folderToXml recursing through a folder tree,
 * then adds one element per stored document holding one serialized copy per version from
 * getVersionsToWrite. write gzips the tree, and reportMessages logs the skipped documents and may
 * show them to the user. On import, read detects compression and parses the file, then
 * importContents walks its folders and documents. chooseVersion picks one copy of each document,
 * every document gets a new URN, and ImportResult maps that URN back to the one in the file.
 * importFile and importDocuments wrap this with progress frames, selection and folder replacement.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.privateapi.DatabaseServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.DebugLog;

/**
 * The native ".geneious" format: gzip-compressed XML holding each document in the document
 * model's own XML (AnnotatedDocumentImplementation.toXML), folders as nested folder elements.
 * <pre>
 * &lt;geneious version="..." minimumVersion="..." name="..."&gt;
 *   &lt;geneiousDocument urn="..."&gt; &lt;document formatVersion="6.0" ...&gt;...&lt;/document&gt; ... &lt;/geneiousDocument&gt;
 *   &lt;folder name="..."&gt; ...documents and folders... &lt;/folder&gt;
 * &lt;/geneious&gt;
 * </pre>
 * A document is written once per format version in the export's version range; a reader takes
 * the newest one it knows. Plain (uncompressed) XML is read too.
 */
public class DocumentExportSupport {
    static final String ROOT = "geneious";
    static final String DOCUMENT = "geneiousDocument";
    static final String FOLDER = "folder";
    /**
     * Set on each serialized copy by addDocuments and read back by chooseVersion.
     */
    static final String FORMAT_VERSION = "formatVersion";

    private DocumentExportSupport() {
    }

    /**
     * Writes the documents to file, or else to output (which stays open).
     */
    public static void export(File file, OutputStream output, List<AnnotatedPluginDocument> documents, ProgressListener progressListener, ExportSettings settings) throws IOException {
        // A null settings argument gets default ExportSettings here, and the same happens in
        // exportFolder.
        if (settings == null) {
            settings = new ExportSettings();
        }
        Element root = createRoot(settings);
        addDocuments(root, documents, progressListener, settings);
        // A write failure propagates before reportMessages, so the skipped-document messages are
        // then neither logged nor shown.
        write(root, file, output);
        reportMessages(settings);
    }

    /**
     * Exports the results of a command-line run. The documents keep the URNs they had in the files
     * the run imported (context maps the imported URNs back to those).
     */
    public static void exportDocuments(File file, List<AnnotatedPluginDocument> documents, ProgressListener progressListener, ImportResult context) throws DatabaseServiceException {
        ExportSettings settings = new ExportSettings();
        // The source lets addDocuments put the documents' original file URNs back in place of
        // their database URNs. Quiet mode still logs messages but shows no dialog.
        settings.setSource(context);
        settings.setQuiet(true);
        try {
            export(file, null, documents, progressListener, settings);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not write " + file + ": " + e.getMessage(), false);
        }
    }

    public static void exportFolder(File file, WritableDatabaseService folder) throws DatabaseServiceException {
        // Convenience overload with no progress reporting and default settings.
        exportFolder(file, folder, ProgressListener.EMPTY, new ExportSettings());
    }

    /**
     * Writes the folder, its documents and all its subfolders.
     */
    public static void exportFolder(File file, WritableDatabaseService folder, ProgressListener progressListener, ExportSettings settings) throws DatabaseServiceException {
        if (settings == null) {
            settings = new ExportSettings();
        }
        Element root = createRoot(settings);
        root.addContent(folderToXml(folder, progressListener, settings));
        try {
            write(root, file, null);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not write " + file + ": " + e.getMessage(), false);
        } finally {
            // Runs in finally, so progress reaches 1.0 even when the write fails.
            progressListener.setProgress(1.0);
        }
        reportMessages(settings);
    }

    private static Element folderToXml(WritableDatabaseService folder, ProgressListener progressListener, ExportSettings settings) throws DatabaseServiceException {
        Element folderElement = new Element(FOLDER).setAttribute("name", folder.getFolderName());
        // Only writable child services are exported; any other child is skipped.
        List<WritableDatabaseService> children = new ArrayList<WritableDatabaseService>();
        for (GeneiousService child : folder.getChildServices()) {
            if (child instanceof WritableDatabaseService) {
                children.add((WritableDatabaseService) child);
            }
        }
        // Progress is split into equal parts: one for this folder's own documents and one per
        // subfolder. Example: 3 subfolders give 4 parts of 0.25 each.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, children.size() + 1);
        progress.beginSubtask();
        // The browse query fetches the folder's documents; progress for this retrieval is not
        // reported.
        List<AnnotatedPluginDocument> documents = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        try {
            addDocuments(folderElement, documents, progress, settings);
        } catch (IOException e) {
            // An IOException from addDocuments, including a cancel, surfaces here as a
            // DatabaseServiceException.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        for (WritableDatabaseService child : children) {
            progress.beginSubtask();
            // The composite listener is passed down, so each subfolder's own split fills only its
            // part of this folder's progress.
            folderElement.addContent(folderToXml(child, progress, settings));
        }
        return folderElement;
    }

    private static Element createRoot(ExportSettings settings) {
        Element root = new Element(ROOT);
        root.setAttribute("version", Geneious.getMajorVersion().toString());
        // get(0) is the oldest version that will be written; getVersionsToWrite always returns at
        // least one element.
        root.setAttribute("minimumVersion", getVersionsToWrite(settings).get(0).toString());
        root.setAttribute("name", settings.exportName);
        return root;
    }

    /**
     * The format versions to write, oldest first: the minimum version of the settings (if any and
     * older than this program's) and this program's.
     */
    static List<Geneious.MajorVersion> getVersionsToWrite(ExportSettings settings) {
        // Example with this program at 8: max null and min 6 gives [6, 8]; max 7 and min 6 gives
        // [6, 7]; min 8 gives [8], because the minimum is only added when strictly older.
        List<Geneious.MajorVersion> versions = new ArrayList<Geneious.MajorVersion>();
        Geneious.MajorVersion current = Geneious.getMajorVersion();
        if (settings.getMaximumVersion() != null && settings.getMaximumVersion().compareTo(current) < 0) {
            current = settings.getMaximumVersion();
        }
        if (settings.getMinimumVersion() != null && settings.getMinimumVersion().compareTo(current) < 0) {
            versions.add(settings.getMinimumVersion());
        }
        versions.add(current);
        return versions;
    }

    private static void addDocuments(Element parent, List<AnnotatedPluginDocument> documents, ProgressListener progressListener, ExportSettings settings) throws IOException {
        List<Geneious.MajorVersion> versions = getVersionsToWrite(settings);
        for (int i = 0; i < documents.size(); i++) {
            // Progress reads i/n before document i; with 4 documents that is 0, 0.25, 0.5 and
            // 0.75. A true return means the user cancelled, so the export stops with an
            // IOException.
            if (progressListener.setProgress(((double) i) / Math.max(1, documents.size()))) {
                throw new IOException("Cancelled");
            }
            AnnotatedPluginDocument document = documents.get(i);
            // Documents of any other type are skipped with a message, and the export continues.
            if (!(document instanceof AnnotatedDocumentImplementation)) {
                settings.addMessage("Could not export " + document.getName() + ": it is not a stored document");
                continue;
            }
            URN urn = document.getURN();
            // Maps a URN assigned at import back to the URN the document had in its source file,
            // so a re-export keeps that URN.
            if (settings.source != null && settings.source.getUrnPairs().containsKey(urn)) {
                urn = settings.source.getUrnPairs().get(urn);
            }
            Element documentElement = new Element(DOCUMENT);
            // With no URN the attribute is left out, and importContents then records no mapping
            // for that document.
            if (urn != null) {
                documentElement.setAttribute("urn", urn.toString());
            }
            // Copies are added oldest first, each tagged with its version, so a reader can pick
            // one it understands.
            for (Geneious.MajorVersion version : versions) {
                Element xml;
                try {
                    xml = ((AnnotatedDocumentImplementation) document).toXMLForVersion(version, ProgressListener.EMPTY, true);
                } catch (XMLSerializationException e) {
                    // One document that fails to serialize aborts the whole export.
                    throw new IOException("Could not export " + document.getName() + ": " + e.getMessage(), e);
                }
                xml.setAttribute(FORMAT_VERSION, version.toString());
                documentElement.addContent(xml);
            }
            parent.addContent(documentElement);
        }
    }

    private static void write(Element root, File file, OutputStream output) throws IOException {
        // A caller-supplied output stream is used as is.
        OutputStream stream = file != null ? new FileOutputStream(file) : output;
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        try {
            new XMLOutputter(Format.getCompactFormat()).output(new Document(root), gzip);
            // finish writes the gzip trailer without closing the underlying stream, which keeps
            // the caller's output open.
            gzip.finish();
        } finally {
            if (file != null) {
                // Only the file stream opened here is closed.
                gzip.close();
            }
        }
    }

    private static void reportMessages(ExportSettings settings) {
        for (String message : settings.getMessages()) {
            DebugLog.warning(message);
        }
        // Every message is logged above. The dialog, one message per line, appears only when not
        // quiet, when there are messages, and when a user interface exists.
        if (!settings.quiet && !settings.getMessages().isEmpty() && !Geneious.isHeadless()) {
            StringBuilder text = new StringBuilder();
            for (String message : settings.getMessages()) {
                text.append(message).append("\n");
            }
            Dialogs.showMessageDialog(text.toString(), "Export");
        }
    }

    /**
     * @return the newest version (of the given kind) that the documents need, or 6.0 when none
     *         says more
     */
    public static Geneious.MajorVersion getVersionForType(XMLSerializable.VersionSupportType type, Set<URN> documentUrns) {
        // Starts at Version6_0 and only rises. URNs that don't resolve to a stored document, and
        // null versions, are ignored. Example: documents needing 7 and null give 7.
        Geneious.MajorVersion result = Geneious.MajorVersion.Version6_0;
        for (URN urn : documentUrns) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
            if (document instanceof AnnotatedDocumentImplementation) {
                Geneious.MajorVersion version = ((AnnotatedDocumentImplementation) document).getVersionSupport(type);
                if (version != null && version.compareTo(result) > 0) {
                    result = version;
                }
            }
        }
        return result;
    }

    /**
     * Imports a .geneious file into the local database on the calling thread.
     *
     * @param selectImported true selects the imported documents
     * @param showResult true shows a failure to the user
     */
    public static ImportResult importFile(File file, boolean selectImported, boolean showResult) {
        WritableDatabaseService database = DatabaseServices.getDatabaseService();
        // With no local database, a failure result is returned (and shown if asked) before
        // anything is read.
        if (database == null) {
            ImportResult result = ImportResult.failure("There is no local database to import into", null);
            if (showResult) {
                result.showResult();
            }
            return result;
        }
        List<List<AnnotatedPluginDocument>> documents = new ArrayList<List<AnnotatedPluginDocument>>();
        // A progress frame appears only when there is a user interface; it is marked complete once
        // the import returns.
        ProgressListener progress = Geneious.isHeadless() ? ProgressListener.EMPTY : new ProgressFrame("Importing " + file.getName(), "Importing " + file.getName());
        ImportResult result = importGeneiousFiles(java.util.Collections.singletonList(file), database, null, documents, showResult, progress);
        if (progress instanceof ProgressFrame) {
            ((ProgressFrame) progress).setComplete();
        }
        // The new URNs of all files are gathered so that every imported document ends up selected.
        if (selectImported && result.isSuccessful()) {
            List<URN> urns = new ArrayList<URN>();
            for (List<AnnotatedPluginDocument> list : documents) {
                for (AnnotatedPluginDocument document : list) {
                    urns.add(document.getURN());
                }
            }
            DocumentUtilities.selectDocuments(urns);
        }
        return result;
    }

    /**
     * Imports a .geneious file into database.
     *
     * @param replaceExistingFolders true removes a folder of the database first when the file holds
     *                               a top-level folder of the same name (a newer sample set replaces the old)
     * @return true if the import succeeded
     */
    public static boolean importDocuments(File file, WritableDatabaseService database, TaskOptions taskOptions, boolean replaceExistingFolders) {
        ProgressListener progress = Geneious.isHeadless() ? ProgressListener.EMPTY : new ProgressFrame(taskOptions.getTitle(), taskOptions.getTitle());
        try {
            if (replaceExistingFolders) {
                // Only the root's direct folder children are matched. Matching database folders
                // are removed before importGeneiousFiles reads the file a second time.
                for (Object child : read(file).getChildren(FOLDER)) {
                    String name = ((Element) child).getAttributeValue("name");
                    if (database.getChildService(name) != null) {
                        database.removeChildFolder(name, ProgressListener.EMPTY);
                    }
                }
            }
            ImportResult result = importGeneiousFiles(java.util.Collections.singletonList(file), database, null,
                    new ArrayList<List<AnnotatedPluginDocument>>(), false, progress);
            if (!result.isSuccessful()) {
                DebugLog.warning("Import of " + file + " failed: " + result.getMessage());
            }
            return result.isSuccessful();
        } catch (IOException e) {
            DebugLog.warning("Import of " + file + " failed: " + e.getMessage());
            return false;
        } catch (DatabaseServiceException e) {
            DebugLog.warning("Import of " + file + " failed: " + e.getMessage());
            return false;
        } finally {
            // In finally, so the frame is completed on success, failure and exception alike.
            if (progress instanceof ProgressFrame) {
                ((ProgressFrame) progress).setComplete();
            }
        }
    }

    /**
     * Imports .geneious files into destination, recreating their folders under it. Every document
     * gets a new URN; the result maps each new URN to the one it had in its file. With a null
     * destination the documents are only read, not stored.
     *
     * @param subfolderName a folder of destination to import into (created if missing), or null for destination itself
     * @param documentsPerFile receives the imported documents of each file, in file order
     * @param showResult true shows a failure to the user
     */
    public static ImportResult importGeneiousFiles(List<File> files, WritableDatabaseService destination, String subfolderName, List<List<AnnotatedPluginDocument>> documentsPerFile,
                                                   boolean showResult, ProgressListener progressListener) {
        ImportResult result;
        try {
            // A null destination keeps target null, so documents are only read and any subfolder
            // name is ignored.
            WritableDatabaseService target = subfolderName == null || destination == null ? destination : getOrCreateFolder(destination, subfolderName);
            result = ImportResult.forService(target);
            // One subtask per file; Math.max keeps the count positive for an empty list.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, files.size()));
            // The index runs across all files, so mapping indices are unique for the whole import.
            // Example: a first file with 3 documents uses 0 to 2, and the next file starts at 3.
            int index = 0;
            for (File file : files) {
                progress.beginSubtask();
                List<AnnotatedPluginDocument> imported = new ArrayList<AnnotatedPluginDocument>();
                index = importContents(read(file), target, imported, result, index, progress);
                documentsPerFile.add(imported);
            }
        } catch (IOException e) {
            result = ImportResult.failure("Could not read " + describe(files) + ": " + e.getMessage(), e);
        } catch (XMLSerializationException e) {
            result = ImportResult.failure(describe(files) + " is not a valid " + ROOT + " file: " + e.getMessage(), e);
        } catch (DatabaseServiceException e) {
            result = ImportResult.failure("Could not save the imported documents: " + e.getMessage(), e);
        }
        if (showResult) {
            result.showResult();
        }
        return result;
    }

    private static String describe(List<File> files) {
        // Gives, for example, "a.geneious" for a single file and "3 files" otherwise.
        return files.size() == 1 ? files.get(0).getName() : files.size() + " files";
    }

    private static WritableDatabaseService getOrCreateFolder(WritableDatabaseService parent, String name) throws DatabaseServiceException {
        WritableDatabaseService folder = parent.getChildService(name);
        return folder != null ? folder : parent.createChildFolder(name);
    }

    /**
     * @return the index for the next document
     */
    private static int importContents(Element parent, WritableDatabaseService target, List<AnnotatedPluginDocument> imported, ImportResult result, int index,
                                      ProgressListener progressListener) throws XMLSerializationException, DatabaseServiceException, IOException {
        // Children are visited in file order; elements with other names are skipped.
        List children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            // Only the top level reports progress or checks for a cancel, because nested folders
            // are given ProgressListener.EMPTY.
            if (progressListener.setProgress(((double) i) / children.size())) {
                throw new IOException("Cancelled");
            }
            Element child = (Element) children.get(i);
            if (child.getName().equals(FOLDER)) {
                // A null target carries into every subfolder, so nothing in a read-only import is
                // stored.
                WritableDatabaseService folder = target == null ? null : getOrCreateFolder(target, child.getAttributeValue("name"));
                index = importContents(child, folder, imported, result, index, ProgressListener.EMPTY);
            } else if (child.getName().equals(DOCUMENT)) {
                AnnotatedDocumentImplementation document = new AnnotatedDocumentImplementation();
                document.fromXML(chooseVersion(child));
                // A new URN means an imported document never takes the URN it had in the file.
                // addDocumentCopy then stores it, and the stored document's URN is the one that
                // gets mapped.
                document.assignNewUrn();
                AnnotatedPluginDocument stored = target == null ? document : target.addDocumentCopy(document, ProgressListener.EMPTY);
                imported.add(stored);
                String sourceUrn = child.getAttributeValue("urn");
                if (sourceUrn != null) {
                    try {
                        // Maps the file's URN to the stored URN at this index. A malformed URN
                        // aborts the whole import as an invalid file.
                        result.addMapping(new URN(sourceUrn), stored.getURN(), index);
                    } catch (MalformedURNException e) {
                        throw new XMLSerializationException("Invalid document URN " + sourceUrn, e);
                    }
                }
                // The index advances for every document, including those without a urn attribute.
                index++;
            }
        }
        return index;
    }

    /**
     * @return the document XML of the newest format this program reads, else the oldest one written
     */
    private static Element chooseVersion(Element documentElement) throws XMLSerializationException {
        List children = documentElement.getChildren();
        if (children.isEmpty()) {
            throw new XMLSerializationException("A document holds no content");
        }
        Element chosen = null;
        Geneious.MajorVersion chosenVersion = null;
        for (Object child : children) {
            Element element = (Element) child;
            Geneious.MajorVersion version = Geneious.MajorVersion.forVersion(element.getAttributeValue(FORMAT_VERSION));
            // Keeps the highest version not newer than this program's. Example: copies tagged 6.0
            // and 9.0 give 6.0 under program 8, and 9.0 under program 9.
            if (version != null && version.compareTo(Geneious.getMajorVersion()) <= 0 && (chosenVersion == null || version.compareTo(chosenVersion) > 0)) {
                chosen = element;
                chosenVersion = version;
            }
        }
        // When no copy qualifies, the first child is used; export writes the oldest version first.
        return chosen != null ? chosen : (Element) children.get(0);
    }

    /**
     * Reads the root element of a .geneious file, compressed or not.
     */
    static Element read(File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            // Marking 2 bytes lets the first two bytes be peeked and then re-read by the parser.
            // 0x1f 0x8b is the gzip header, and any other start is parsed as plain XML.
            in.mark(2);
            int first = in.read();
            int second = in.read();
            in.reset();
            if (first == 0x1f && second == 0x8b) {
                in = new GZIPInputStream(in);
            }
            Element root = new SAXBuilder().build(in).getRootElement();
            // A well-formed XML file with any other root element is rejected.
            if (!root.getName().equals(ROOT)) {
                throw new IOException(file.getName() + " is not a " + ROOT + " file");
            }
            return root;
        } catch (JDOMException e) {
            throw new IOException(file.getName() + " is not a valid " + ROOT + " file: " + e.getMessage(), e);
        } finally {
            // Closing the outer stream also closes the file stream it wraps.
            in.close();
        }
    }

    /**
     * Asks for the file to write to; the extension is added when missing.
     *
     * @return the file, or null when the user cancels (or there is no user interface)
     */
    public static File chooseSaveFile(final String buttonText, final String title, final String defaultName, final String extension, final String fileTypeDescription) {
        // With no user interface, null is returned without showing a dialog, as a cancel would be.
        if (Geneious.isHeadless()) {
            return null;
        }
        final AtomicReference<File> chosen = new AtomicReference<File>();
        // The chooser runs on the Swing event thread while this thread waits, and the
        // AtomicReference carries the choice back.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle(title);
                chooser.setApproveButtonText(buttonText);
                chooser.setSelectedFile(new File(defaultName + extension));
                chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) {
                        // Case-insensitive extension match; directories stay visible so the user
                        // can navigate into them.
                        return f.isDirectory() || f.getName().toLowerCase().endsWith(extension.toLowerCase());
                    }

                    public String getDescription() {
                        return fileTypeDescription;
                    }
                });
                if (chooser.showDialog(null, buttonText) == JFileChooser.APPROVE_OPTION) {
                    chosen.set(chooser.getSelectedFile());
                }
            }
        });
        File file = chosen.get();
        // Example: with ".geneious", "run" becomes "run.geneious", while "RUN.GENEIOUS" is kept as
        // it is.
        if (file != null && !file.getName().toLowerCase().endsWith(extension.toLowerCase())) {
            file = new File(file.getParentFile(), file.getName() + extension);
        }
        return file;
    }
}
