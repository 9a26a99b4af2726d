/*
 * Adapts an AnnotatedPluginDocument to its URN as a Guava Function, so document collections can be
 * mapped to URNs. INSTANCE is shared because the function keeps no state.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.google.common.base.Function;

public class DocumentToUrnFunction implements Function<AnnotatedPluginDocument, URN> {

    public static final DocumentToUrnFunction INSTANCE = new DocumentToUrnFunction();

    /**
     * A null input throws NullPointerException.
     */
    public URN toUrn(AnnotatedPluginDocument input) {
        return input.getURN();
    }

    @Override
    public URN apply(AnnotatedPluginDocument input) {
        return toUrn(input);
    }
}
