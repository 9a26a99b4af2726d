// Stand-in for the JEBL library (jebl.evolution.sequences.SequenceType): written from the callers in this tree, not the library's source.
package jebl.evolution.sequences;

/**
 * The kind of residues a sequence holds.
 */
public enum SequenceType {
    NUCLEOTIDE("Nucleotide"),
    AMINO_ACID("Amino Acid");

    private final String name;

    SequenceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
