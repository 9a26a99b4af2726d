// Stand-in for the remote sequence search plugin's database store: named sequence databases kept as FASTA
// files in the plugin's own folder under the data location, so that a database added in one run can be
// searched in the next.
package standin.blast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

final class LocalSequenceDatabases {
    /** One sequence of a database. */
    static final class Entry {
        final String name;
        final String residues;

        Entry(String name, String residues) {
            this.name = name;
            this.residues = residues;
        }
    }

    private final File folder;

    LocalSequenceDatabases(File folder) {
        this.folder = folder;
    }

    private File fileFor(String databaseName, DatabaseService.SequenceSearchQueryType type) {
        return new File(folder, databaseName.replaceAll("[^A-Za-z0-9._-]", "_") + "." + type.name() + ".fasta");
    }

    /** Replaces the database of that name and type with the given sequences. */
    void write(String databaseName, DatabaseService.SequenceSearchQueryType type, List<Entry> entries) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create " + folder);
        }
        PrintWriter out = new PrintWriter(new FileWriter(fileFor(databaseName, type)));
        try {
            for (Entry entry : entries) {
                out.println(">" + entry.name);
                out.println(entry.residues);
            }
        } finally {
            out.close();
        }
    }

    /** @return the names of the databases of this type */
    List<String> getNames(DatabaseService.SequenceSearchQueryType type) {
        List<String> names = new ArrayList<String>();
        String suffix = "." + type.name() + ".fasta";
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(suffix)) {
                    names.add(file.getName().substring(0, file.getName().length() - suffix.length()));
                }
            }
        }
        return names;
    }

    List<Entry> read(String databaseName, DatabaseService.SequenceSearchQueryType type) throws IOException {
        return readFasta(fileFor(databaseName, type));
    }

    /** Reads a FASTA file: "&gt;name" lines each followed by residue lines. */
    static List<Entry> readFasta(File file) throws IOException {
        List<Entry> entries = new ArrayList<Entry>();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String name = null;
            StringBuilder residues = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(">")) {
                    if (name != null) {
                        entries.add(new Entry(name, residues.toString()));
                    }
                    name = line.substring(1).trim();
                    residues.setLength(0);
                } else if (!line.isEmpty()) {
                    if (name == null) {
                        throw new IOException(file + " is not in FASTA format");
                    }
                    residues.append(line.replaceAll("\\s", ""));
                }
            }
            if (name != null) {
                entries.add(new Entry(name, residues.toString()));
            }
        } finally {
            in.close();
        }
        return entries;
    }
}
