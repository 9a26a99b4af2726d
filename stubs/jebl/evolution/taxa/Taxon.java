// Stand-in for the JEBL library (jebl.evolution.taxa.Taxon): written from the callers in this tree, not the library's source.
package jebl.evolution.taxa;

/**
 * A named taxon; two taxa with the same name are equal.
 */
public final class Taxon implements Comparable<Taxon> {
    private final String name;

    public Taxon(String name) {
        this.name = name;
    }

    public static Taxon getTaxon(String name) {
        return new Taxon(name);
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof Taxon && String.valueOf(name).equals(String.valueOf(((Taxon) o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public int compareTo(Taxon o) {
        return String.valueOf(name).compareTo(String.valueOf(o.name));
    }

    public String toString() {
        return name;
    }
}
