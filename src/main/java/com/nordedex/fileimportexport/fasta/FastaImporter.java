/*
 * Imports FASTA files as nucleotide or amino acid sequence documents, or as one alignment.
 * importDocuments first has read parse the whole file into Records. It then takes the alphabet
 * fixed by the constructor or found by findAlphabet, builds one sequence per record, and passes
 * the callback either one alignment or each sequence. The document type decides alignment or not;
 * for AskUser it is decided by the records' shape and a dialog. The dialog's answer is kept in the
 * static rememberedChoice, which every instance shares.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

/**
 * Reads FASTA files: a '>' header line (name, then an optional description after the first
 * space) followed by residue lines, per record; ';' lines are comments. The records become one
 * sequence document each, or one alignment, as the document type says. The alphabet is given, or
 * else found from the residues of the whole file.
 */
public class FastaImporter extends DocumentFileImporter {

    /**
     * The answer to "alignment or separate sequences" for the rest of the current import; null
     * until asked. The import framework clears it before and after every import.
     */
    public static volatile Boolean rememberedChoice = null;

    /**
     * At least this part of the residues (gaps and unknowns aside) must be A, C, G, T or U for a
     * file to be read as nucleotides.
     */
    static final double NUCLEOTIDE_FRACTION = 0.9;

    /**
     * Dialog button labels; the answer is compared with ALIGNMENT to decide.
     */
    private static final String ALIGNMENT = "Alignment";
    private static final String SEPARATE = "Separate Sequences";

    private final SequenceDocument.Alphabet alphabet;
    private final ImportUtilities.ImportDocumentType documentType;

    /**
     * The registered importer: alphabet found from the residues, document type asked.
     */
    public FastaImporter() {
        this(null, ImportUtilities.ImportDocumentType.AskUser);
    }

    /**
     * @param alphabet null finds the alphabet from the residues
     */
    public FastaImporter(SequenceDocument.Alphabet alphabet, ImportUtilities.ImportDocumentType documentType) {
        this.alphabet = alphabet;
        this.documentType = documentType;
    }

    /**
     * Returns a new importer rather than changing this one, since the fields are final; the
     * alphabet carries over.
     */
    public FastaImporter withDocumentType(ImportUtilities.ImportDocumentType documentType) {
        return new FastaImporter(alphabet, documentType);
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".fasta", ".fas", ".fa", ".fna", ".ffn", ".faa", ".fsa", ".nt", ".aa"};
    }

    @Override
    public String getFileTypeDescription() {
        return "FASTA";
    }

    @Override
    public String getUniqueId() {
        return "fasta";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsAtStart) {
        // Leading whitespace is ignored. A ';' comment first only gives MAYBE, and anything else,
        // including empty text, is rejected.
        String start = fileContentsAtStart.trim();
        if (start.startsWith(">")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        if (start.startsWith(";")) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    static class Record {
        final String name;
        final String description;
        /**
         * Filled by read as residue lines follow the header, with whitespace and digits left out.
         */
        final StringBuilder residues = new StringBuilder();

        Record(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        List<Record> records = read(file, progressListener);
        if (records.isEmpty()) {
            // A file of only blank or ';' lines gives no records and ends here.
            throw new DocumentImportException(file.getName() + " holds no FASTA sequences (no line starts with '>')");
        }
        SequenceDocument.Alphabet fileAlphabet = alphabet != null ? alphabet : findAlphabet(records);
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for (Record record : records) {
            String residues = record.residues.toString();
            // Every record gets the one file-wide alphabet, so a mixed file is built all as
            // nucleotides or all as protein. Each sequence is dated with the current time.
            sequences.add(fileAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE
                    ? new DefaultNucleotideSequence(record.name, record.description, residues, new Date())
                    : new DefaultAminoAcidSequence(record.name, record.description, residues, new Date()));
        }
        if (importAsAlignment(records)) {
            // Checked here as well because a fixed Alignment document type skips the length test
            // inside importAsAlignment.
            if (!allSameLength(records)) {
                throw new DocumentImportException("The sequences in " + file.getName() + " are not all the same length, so they can't be imported as an alignment");
            }
            // The alignment is named after the file without its last extension, so
            // "genes.aln.fasta" becomes "genes.aln".
            callback.addDocument(new DefaultAlignmentDocument(baseName(file), sequences));
        } else {
            for (SequenceDocument sequence : sequences) {
                // Cancel is checked between documents; sequences already passed to the callback
                // are not taken back.
                if (progressListener.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }
                callback.addDocument(sequence);
            }
        }
        progressListener.setProgress(1.0);
    }

    /**
     * Reads the records; progress follows the characters read.
     */
    static List<Record> read(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        List<Record> records = new ArrayList<Record>();
        // At least 1 so an empty file does not divide by zero.
        double length = Math.max(1, file.length());
        long charsRead = 0;
        Record current = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The +1 counts the line end, so progress is approximate for CRLF files. Progress
                // is capped at 0.99 until importDocuments sets 1.0. For example, a 49-char first
                // line in a 200-byte file reports 50/200 = 0.25.
                charsRead += line.length() + 1;
                if (progressListener.setProgress(Math.min(0.99, charsRead / length))) {
                    throw new DocumentImportException.Canceled();
                }
                // For ">seq1  my gene" the name is "seq1" and the description "my gene" (trimmed
                // after the first whitespace). A bare ">" after two records is named "Sequence 3".
                if (line.startsWith(">")) {
                    String header = line.substring(1).trim();
                    int space = indexOfWhitespace(header);
                    String name = space < 0 ? header : header.substring(0, space);
                    String description = space < 0 ? "" : header.substring(space + 1).trim();
                    current = new Record(name.isEmpty() ? "Sequence " + (records.size() + 1) : name, description);
                    records.add(current);
                } else if (line.startsWith(";")) {
                    // comment line
                } else if (current != null) {
                    // Digits are dropped too, so a numbered line like "1 acgt acgt" keeps only its
                    // residues; '-' and '*' are kept.
                    for (int i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (!Character.isWhitespace(c) && !Character.isDigit(c)) {
                            current.residues.append(c);
                        }
                    }
                } else if (!line.trim().isEmpty()) {
                    // Only non-blank text before the first header is an error; blank lines there
                    // are skipped.
                    throw new DocumentImportException("Residues before the first '>' header line in " + file.getName());
                }
            }
        } finally {
            reader.close();
        }
        return records;
    }

    private static int indexOfWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Nucleotides when at least NUCLEOTIDE_FRACTION of the residues other than gaps, N, X and '?'
     * are A, C, G, T or U (in either case); otherwise protein.
     */
    static SequenceDocument.Alphabet findAlphabet(List<Record> records) {
        long counted = 0;
        long nucleotides = 0;
        for (Record record : records) {
            for (int i = 0; i < record.residues.length(); i++) {
                char c = Character.toUpperCase(record.residues.charAt(i));
                // Gaps ('-' and '.'), 'N', 'X', '?' and '*' are left out of both counts. For
                // example, "ACGTNNNNRK" counts 6 residues, 4 of them ACGTU; 4 < 0.9 × 6 = 5.4, so
                // it is protein.
                if (c == '-' || c == 'N' || c == 'X' || c == '?' || c == '.' || c == '*') {
                    continue;
                }
                counted++;
                if ("ACGTU".indexOf(c) >= 0) {
                    nucleotides++;
                }
            }
        }
        // A file holding only skipped characters has counted 0 and is read as protein.
        return counted > 0 && nucleotides >= NUCLEOTIDE_FRACTION * counted ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
    }

    private static boolean allSameLength(List<Record> records) {
        for (Record record : records) {
            // Every record is compared with the first one's length.
            if (record.residues.length() != records.get(0).residues.length()) {
                return false;
            }
        }
        return true;
    }

    /**
     * AskUser: several records of one length holding gaps look like an alignment; the user is
     * asked once per import (headless: such a file is an alignment).
     */
    private boolean importAsAlignment(List<Record> records) throws DocumentImportException {
        // A fixed type never asks: Alignment gives true, and any other type that isn't AskUser
        // gives false.
        if (documentType != ImportUtilities.ImportDocumentType.AskUser) {
            return documentType == ImportUtilities.ImportDocumentType.Alignment;
        }
        // One record, unequal lengths or no '-' anywhere means separate sequences, without asking
        // and without setting rememberedChoice.
        if (records.size() < 2 || !allSameLength(records) || !hasGaps(records)) {
            return false;
        }
        // A stored answer is reused for later files of the same import and across instances, since
        // the field is static.
        if (rememberedChoice != null) {
            return rememberedChoice;
        }
        // The headless answer is not stored in rememberedChoice.
        if (Geneious.isHeadless()) {
            return true;
        }
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        // The dialog runs through invokeNowOrWait and this thread waits for it; the
        // AtomicReference carries the answer back.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                answer.set(Dialogs.showDialog(new Dialogs.DialogOptions(new Object[]{ALIGNMENT, SEPARATE, Dialogs.CANCEL}, "Import FASTA", null),
                        "The sequences are all the same length and contain gaps. Do you want to import them as an alignment or as separate sequences?"));
            }
        });
        // A closed dialog (null) or Cancel aborts the whole import, and nothing is remembered.
        if (answer.get() == null || answer.get().equals(Dialogs.CANCEL)) {
            throw new DocumentImportException.Canceled();
        }
        // Any answer other than ALIGNMENT, that is SEPARATE, stores false.
        rememberedChoice = answer.get().equals(ALIGNMENT);
        return rememberedChoice;
    }

    private static boolean hasGaps(List<Record> records) {
        for (Record record : records) {
            // Only '-' counts here, while findAlphabet also treats '.' as a gap.
            if (record.residues.indexOf("-") >= 0) {
                return true;
            }
        }
        return false;
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as ".fasta", whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
