/*
 * Exports selected sequence, sequence-list and alignment documents to one FASTA file. export first
 * loads every document and flattens it into a single list of sequences. Only then does it open the
 * file and write each sequence's header and wrapped residues, reporting progress once per
 * sequence.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Writes sequences, the sequences of sequence lists, or the aligned sequences (with gaps) of alignments, as FASTA: one '>' header
 * line per sequence (the name with its whitespace turned into '_', then the description if any)
 * followed by the residues in lines of {@link #LINE_LENGTH}. {@link FastaImporter} reads it back.
 */
public class FastaExporter extends DocumentFileExporter {

    /**
     * Residues per line; a 130-residue sequence is written as lines of 60, 60 and 10.
     */
    static final int LINE_LENGTH = 60;

    @Override
    public String getFileTypeDescription() {
        return "FASTA";
    }

    @Override
    public String getDefaultExtension() {
        return ".fasta";
    }

    @Override
    public String getUniqueId() {
        return "fasta";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument;
            try {
                // Loading a document can fail. The failure is rethrown as an IOException with its
                // cause kept, since export declares only IOException.
                pluginDocument = document.getDocument();
            } catch (DocumentOperationException e) {
                throw new IOException(e.getMessage(), e);
            }
            // The alignment branch is tested first, so a document matching both types is written
            // as its aligned sequences. For a list, nucleotide sequences are written before amino
            // acid ones.
            if (pluginDocument instanceof SequenceAlignmentDocument) {
                sequences.addAll(((SequenceAlignmentDocument) pluginDocument).getSequences());
            } else if (pluginDocument instanceof SequenceDocument) {
                sequences.add((SequenceDocument) pluginDocument);
            } else if (pluginDocument instanceof SequenceListDocument) {
                sequences.addAll(((SequenceListDocument) pluginDocument).getNucleotideSequences());
                sequences.addAll(((SequenceListDocument) pluginDocument).getAminoAcidSequences());
            } else {
                // This is thrown before the file is opened, so an unsupported document leaves no
                // new or truncated file.
                throw new IOException(document.getName() + " is not a sequence, sequence list or alignment, so it can't be written as FASTA");
            }
        }
        // ISO-8859-1 matches the charset FastaImporter reads with, one byte per char.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1));
        try {
            for (int i = 0; i < sequences.size(); i++) {
                // setProgress returning true means canceled; the partly written file is still
                // closed by finally and left in place. With 4 sequences, progress goes 0, 0.25,
                // 0.5, 0.75, then 1.0 at the end.
                if (progressListener.setProgress((double) i / sequences.size())) {
                    throw new IOException("Export canceled");
                }
                SequenceDocument sequence = sequences.get(i);
                // Runs of whitespace in the trimmed name become one "_", so " my seq 1 " gives
                // ">my_seq_1". This matters because the importer ends the name at the first
                // whitespace.
                writer.write(">" + sequence.getName().trim().replaceAll("\\s+", "_"));
                String description = sequence.getDescription();
                if (description != null && !description.trim().isEmpty()) {
                    // Line breaks in the description become spaces so the header stays on one
                    // line.
                    writer.write(" " + description.trim().replaceAll("[\\r\\n]+", " "));
                }
                writer.write("\n");
                CharSequence residues = sequence.getCharSequence();
                // An empty sequence writes only its header line.
                for (int start = 0; start < residues.length(); start += LINE_LENGTH) {
                    writer.write(residues.subSequence(start, Math.min(residues.length(), start + LINE_LENGTH)).toString());
                    writer.write("\n");
                }
            }
        } finally {
            writer.close();
        }
        // Reached only when every sequence was written without error or cancel.
        progressListener.setProgress(1.0);
    }
}
