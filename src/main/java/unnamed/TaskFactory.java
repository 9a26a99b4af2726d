/*
 * Picks a job for a CLI request by asking the registered handlers in registration order and
 * delegating to the first whose canHandle accepts the request. Four handlers are registered when
 * the class loads.
 */
package unnamed;

import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class TaskFactory {

    public static CliJob createTask(CliTaskRequest request, @Nullable ImportResults inputs, @Nullable List<File> sequenceSelectionFiles) throws JDOMException, DocumentOperationException, IOException, DatabaseServiceException {
        // Because canHandle accepts subclasses, registration order matters if one request type
        // extends another.
        for (RequestHandler handler : handlers) {
            if (handler.canHandle(request)) {
                //noinspection unchecked
                return handler.createTask(request, inputs, sequenceSelectionFiles);
            }
        }
        // A request that no handler matches is rejected, with its runtime class in the message.
        throw new IllegalArgumentException("Unsupported CliTaskRequest subclass: " + ((Object)request).getClass());
    }

    /**
     * Declared before the static block, so the list exists when the block's register calls run;
     * Java runs static initializers in textual order.
     */
    private static final List<RequestHandler> handlers = new ArrayList<RequestHandler>();
    static {
        register(new AddDatabaseRequestHandler());
        register(new BlastSearchRequestHandler());
        register(new DocumentOperationRequestHandler());
        register(new RetrieveFromSummariesRequestHandler());
    }

    /**
     * Appends the handler, so a handler registered later is consulted only for requests that all
     * earlier handlers decline.
     */
    static void register(RequestHandler handler) {
        handlers.add(handler);
    }
}
