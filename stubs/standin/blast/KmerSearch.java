// Stand-in for the remote sequence search (BLAST) of the sequence search plugin: ranks the sequences of a
// local database by the number of distinct words (k-mers) they share with the query.
package standin.blast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class KmerSearch {
    /** A database sequence and the number of words it shares with the query. */
    static final class Hit {
        final LocalSequenceDatabases.Entry entry;
        final int sharedWords;

        Hit(LocalSequenceDatabases.Entry entry, int sharedWords) {
            this.entry = entry;
            this.sharedWords = sharedWords;
        }
    }

    private KmerSearch() {
    }

    static Set<String> words(String residues, int wordSize) {
        Set<String> words = new HashSet<String>();
        String upper = residues.toUpperCase(Locale.ROOT);
        for (int i = 0; i + wordSize <= upper.length(); i++) {
            words.add(upper.substring(i, i + wordSize));
        }
        return words;
    }

    /**
     * @return the database sequences sharing at least one word with the query, most shared words first (at most maxHits)
     */
    static List<Hit> search(String query, List<LocalSequenceDatabases.Entry> database, int wordSize, int maxHits) {
        Set<String> queryWords = words(query, wordSize);
        List<Hit> hits = new ArrayList<Hit>();
        for (LocalSequenceDatabases.Entry entry : database) {
            Set<String> shared = words(entry.residues, wordSize);
            shared.retainAll(queryWords);
            if (!shared.isEmpty()) {
                hits.add(new Hit(entry, shared.size()));
            }
        }
        Collections.sort(hits, new Comparator<Hit>() {
            @Override
            public int compare(Hit a, Hit b) {
                return b.sharedWords - a.sharedWords;
            }
        });
        return hits.size() > maxHits ? new ArrayList<Hit>(hits.subList(0, maxHits)) : hits;
    }
}
