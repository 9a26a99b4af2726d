package com.nordedex.geneious.common.operations;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the set-up steps of the operation parts that depend on the local database; called each time the local
 * database is set or reset. Parts register their step with {@link #addInitializer(Runnable)}.
 */
public final class OperationsInitializer {
    private static final List<Runnable> initializers = new CopyOnWriteArrayList<Runnable>();

    private OperationsInitializer() {
    }

    public static void addInitializer(Runnable initializer) {
        initializers.add(initializer);
    }

    public static void initialize() {
        for (Runnable initializer : initializers) {
            initializer.run();
        }
    }
}
