/*
 * Turns an add-database CLI request into an AddDatabaseOperation. The service id, database name
 * and type string are copied from the request, and the output files are built with the shared base
 * helper. Null imports or a null selection-file list are passed on as nulls.
 */
package unnamed;

import com.nordedex.geneious.cli.jto.CliAddDatabaseRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public class AddDatabaseRequestHandler extends RequestHandler<CliAddDatabaseRequest, AddDatabaseOperation> {

    public AddDatabaseRequestHandler() {
        super(CliAddDatabaseRequest.class, AddDatabaseOperation.class);
    }

    @Override
    public AddDatabaseOperation createTask(CliAddDatabaseRequest request, @Nullable ImportResults documents,@Nullable List<File> sequenceSelectionFiles) throws DatabaseServiceException {
        return new AddDatabaseOperation(
                request.getSearchSuperServiceId(),
                request.getDatabaseName(),
                request.getDatabaseTypeString(),
                sequenceSelectionFiles == null? null : sequenceSelectionFiles.get(0),
                documents == null ? null : documents.documents,
                createOutputFiles(request));
    }
}
