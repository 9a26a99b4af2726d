/*
 * Base for handlers that each turn one request class into a job. canHandle tests the request's
 * runtime class, and createTask builds the job from the request, the optional imports and the
 * optional selection files. Subclasses share createOutputFiles to turn the request's paths into an
 * OutputFiles.
 */
package unnamed;

import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

/**
 * Maps one CliTaskRequest type to the CliJob it creates; TaskFactory asks each handler in turn.
 */
public abstract class RequestHandler<Request extends CliTaskRequest, Result extends CliJob> {

    private Class<Request> requestType;
    private Class<Result> taskType;

    public RequestHandler(Class<Request> requestType, Class<Result> taskType) {
        this.requestType = requestType;
        this.taskType = taskType;
    }

    public abstract Result createTask(Request request, @Nullable ImportResults documents, @Nullable List<File> sequenceSelectionFiles) throws DatabaseServiceException, JDOMException, DocumentOperationException, IOException;

    public final boolean canHandle(CliTaskRequest request) {
        // Matches the declared request class and any subclass of it, so a handler for a parent
        // type also accepts its subclasses.
        return this.requestType.isAssignableFrom(request.getClass());
    }

    @JsonIgnore
    protected static OutputFiles createOutputFiles(CliTaskRequest request) {
        // Both fields are built here from the request's path strings, so the exception file is set
        // whenever this helper is used.
        return new OutputFiles(new File(request.getOutputFile()), new File(request.getExceptionFile()));
    }
}
