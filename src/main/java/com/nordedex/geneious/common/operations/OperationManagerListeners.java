package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Keeps the operations in progress (their callbacks, and the names of other long jobs such as a backup), tells
 * listeners when operations start and finish, and holds the code that starts an operation for callers that can't
 * reach the registry.
 */
public final class OperationManagerListeners {

    /**
     * Starts an operation the way the user would (options dialog, destination, progress).
     */
    public interface Starter {
        void start(DocumentOperation operation, List<AnnotatedPluginDocument> inputs, SequenceSelection selection, String hint, JComponent ownerView);
    }

    public interface OperationStateListener {
        void operationStarted(OperationManagerCallback callback);

        void operationFinished(OperationManagerCallback callback);
    }

    private static final List<OperationManagerCallback> callbacks = new ArrayList<OperationManagerCallback>();
    private static final List<String> namedOperations = new ArrayList<String>();
    private static final List<OperationStateListener> listeners = new CopyOnWriteArrayList<OperationStateListener>();
    private static volatile Starter starter;

    private OperationManagerListeners() {
    }

    public static void setStarter(Starter newStarter) {
        starter = newStarter;
    }

    /**
     * Starts an operation through the starter the program set.
     * @throws IllegalStateException when no starter has been set
     */
    public static void start(DocumentOperation operation, List<AnnotatedPluginDocument> inputs, SequenceSelection selection, String hint, JComponent ownerView) {
        Starter current = starter;
        if (current == null) {
            throw new IllegalStateException("Operations can't be started yet");
        }
        current.start(operation, inputs, selection, hint, ownerView);
    }

    public static void addListener(OperationStateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OperationStateListener listener) {
        listeners.remove(listener);
    }

    public static void addCallback(OperationManagerCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
        for (OperationStateListener listener : listeners) {
            listener.operationStarted(callback);
        }
    }

    public static void removeCallback(OperationManagerCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    static void fireOperationFinished(OperationManagerCallback callback) {
        for (OperationStateListener listener : listeners) {
            listener.operationFinished(callback);
        }
    }

    /**
     * @param resumableOnly only those that have resumable state
     * @param includeCanceled also those cancelled but not yet removed
     * @return a copy of the registered callbacks, in the order they started
     */
    public static List<OperationManagerCallback> getCallbacks(boolean resumableOnly, boolean includeCanceled) {
        List<OperationManagerCallback> result = new ArrayList<OperationManagerCallback>();
        synchronized (callbacks) {
            for (OperationManagerCallback callback : callbacks) {
                if (resumableOnly && !callback.isResumable()) {
                    continue;
                }
                if (!includeCanceled && callback.isCanceled()) {
                    continue;
                }
                result.add(callback);
            }
        }
        return result;
    }

    /**
     * Notes a long job that has no operation callback (for example a backup), so shutting down asks first.
     */
    public static void operationStarted(String name) {
        synchronized (namedOperations) {
            namedOperations.add(name);
        }
    }

    public static void operationFinished(String name) {
        synchronized (namedOperations) {
            namedOperations.remove(name);
        }
    }

    /**
     * @return the names of jobs in progress that are not run by a local operation callback
     */
    public static List<String> getRemoteOperationNames() {
        synchronized (namedOperations) {
            return new ArrayList<String>(namedOperations);
        }
    }

    /**
     * Work that may throw a DocumentOperationException; {@link #execute()} runs it and passes the exception on.
     */
    public static abstract class VoidTask {
        protected abstract void run() throws DocumentOperationException;

        public void execute() throws DocumentOperationException {
            try {
                run();
            } catch (RuntimeException e) {
                if (e.getCause() instanceof DocumentOperationException) {
                    throw (DocumentOperationException) e.getCause();
                }
                throw e;
            }
        }
    }

    /**
     * Work that computes a value and may throw a DocumentOperationException; {@link #get()} runs it.
     */
    public static abstract class ResultTask<T> {
        protected abstract T call() throws DocumentOperationException;

        public T get() throws DocumentOperationException {
            try {
                return call();
            } catch (RuntimeException e) {
                if (e.getCause() instanceof DocumentOperationException) {
                    throw (DocumentOperationException) e.getCause();
                }
                throw e;
            }
        }
    }

    /**
     * The same as {@link VoidTask}.
     */
    public static abstract class Operation extends VoidTask {
    }

    /**
     * The same as {@link ResultTask}, run with {@link #getResult()}.
     */
    public static abstract class ResultOperation<T> extends ResultTask<T> {
        protected abstract T compute() throws DocumentOperationException;

        @Override
        protected T call() throws DocumentOperationException {
            return compute();
        }

        public T getResult() throws DocumentOperationException {
            return get();
        }
    }
}
