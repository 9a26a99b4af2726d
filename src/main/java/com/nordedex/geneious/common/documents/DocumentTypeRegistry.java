/*
 * Maps document classes to a registered kind that carries a display name and coloured square icons
 * in four sizes. The static block fills an ordered list. Every lookup walks that list and takes
 * the first entry whose class is the given class or a supertype of it, falling back to a generic
 * grey entry for null or unmatched classes. The other methods build on that lookup to give one
 * icon for a set of classes and the kind name used as a document's type text.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.core.documents.DummyDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * The kinds of document the program knows, each with the name and icon shown for it. A class
 * takes the first kind (in registration order) it belongs to.
 */
public class DocumentTypeRegistry {

    /** One kind of document. */
    public static final class DocumentTypeEntry {
        public final Class documentClass;
        public final String humanReadableName;
        public final Icons documentIcon;

        DocumentTypeEntry(Class documentClass, String humanReadableName, Color color) {
            this.documentClass = documentClass;
            this.humanReadableName = humanReadableName;
            // Each kind gets 16, 24, 32 and 48 pixel squares of its colour, made once when the
            // entry is built.
            this.documentIcon = new Icons(new SquareIcon(color, 16), new SquareIcon(color, 24), new SquareIcon(color, 32), new SquareIcon(color, 48));
        }
    }

    /**
     * This field is declared before GENERIC and the static block so the list exists when the block
     * fills it; Java runs static initialisers in text order.
     */
    private static final List<DocumentTypeEntry> types = new ArrayList<DocumentTypeEntry>();
    private static final DocumentTypeEntry GENERIC = new DocumentTypeEntry(PluginDocument.class, "Document", Color.GRAY);
    private static final DocumentField DOCUMENT_TYPE_FIELD = DocumentField.createStringField("Document Type", "The kind of document", "documentType");

    static {
        // Order matters because lookup takes the first match: a class that implements both
        // SequenceAlignmentDocument and SequenceListDocument is shown as an alignment, since that
        // entry comes first.
        types.add(new DocumentTypeEntry(DocumentFromFutureVersion.class, "Document from a newer version", Color.LIGHT_GRAY));
        types.add(new DocumentTypeEntry(DummyDocument.class, "Unknown document", Color.LIGHT_GRAY));
        types.add(new DocumentTypeEntry(OperationRecordDocument.class, "Operation record", Color.DARK_GRAY));
        types.add(new DocumentTypeEntry(NucleotideSequenceDocument.class, "Nucleotide sequence", new Color(0x2e7d32)));
        types.add(new DocumentTypeEntry(AminoAcidSequenceDocument.class, "Protein sequence", new Color(0x6a1b9a)));
        types.add(new DocumentTypeEntry(SequenceAlignmentDocument.class, "Alignment", new Color(0x1565c0)));
        types.add(new DocumentTypeEntry(SequenceListDocument.class, "Sequence list", new Color(0x00838f)));
        types.add(new DocumentTypeEntry(TreeDocument.class, "Tree", new Color(0x8d6e63)));
        types.add(new DocumentTypeEntry(PublicationDocument.class, "Publication", new Color(0xef6c00)));
        types.add(new DocumentTypeEntry(MolecularStructureDocument.class, "Structure", new Color(0xc62828)));
        types.add(new DocumentTypeEntry(TaxonomyDocument.class, "Taxonomy", new Color(0x558b2f)));
        types.add(new DocumentTypeEntry(SummaryDocument.class, "Summary", Color.GRAY));
    }

    private DocumentTypeRegistry() {
    }

    public static DocumentTypeEntry getDocumentType(Class documentClass) {
        return forClass(documentClass);
    }

    public static DocumentTypeEntry forClass(Class documentClass) {
        if (documentClass != null) {
            for (DocumentTypeEntry type : types) {
                // isAssignableFrom checks whether the given class is the entry's class or a
                // subtype of it, so interfaces match their implementations.
                if (type.documentClass.isAssignableFrom(documentClass)) {
                    return type;
                }
            }
        }
        return GENERIC;
    }

    public static DocumentTypeEntry forDocument(AnnotatedPluginDocument document) {
        return forClass(document.getDocumentClass());
    }

    /** @return the icon of the classes' kind, or the generic icon if they are of several kinds */
    public static Icon getIcon(Class[] documentClasses) {
        // null marks that no class has been seen yet, so an empty array gives the generic icon.
        DocumentTypeEntry type = null;
        for (Class c : documentClasses) {
            DocumentTypeEntry t = forClass(c);
            // Two classes of different kinds stop the loop at once. Kinds compare by identity,
            // which holds because forClass returns the same entry objects each time.
            if (type != null && t != type) {
                return GENERIC.documentIcon.getIcon32();
            }
            type = t;
        }
        // The 32-pixel icon is used in both the single-kind and mixed-kind cases.
        return (type == null ? GENERIC : type).documentIcon.getIcon32();
    }

    /** The same as {@link #getIcon(Class[])}. */
    public static Icon getIconFor(Class[] documentClasses) {
        return getIcon(documentClasses);
    }

    public static DocumentField getDocumentTypeField() {
        return DOCUMENT_TYPE_FIELD;
    }

    /**
     * Gives the kind's display name, e.g. "Protein sequence" for an amino-acid sequence document,
     * or "Document" when no entry matches.
     */
    public static String getDocumentTypeValue(AnnotatedPluginDocument document) {
        return forDocument(document).humanReadableName;
    }

    private static final class SquareIcon implements Icon {
        private final Color color;
        private final int size;

        SquareIcon(Color color, int size) {
            this.color = color;
            this.size = size;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            // For size 16 the fill covers 14x14 pixels from (x+1, y+1). drawRect with width 13
            // also spans 14 pixels, because it draws w+1, so the darker border lies on the fill's
            // outer edge and leaves a 1-pixel margin clear.
            g.fillRect(x + 1, y + 1, size - 2, size - 2);
            g.setColor(color.darker());
            g.drawRect(x + 1, y + 1, size - 3, size - 3);
        }

        public int getIconWidth() {
            return size;
        }

        public int getIconHeight() {
            return size;
        }
    }
}
