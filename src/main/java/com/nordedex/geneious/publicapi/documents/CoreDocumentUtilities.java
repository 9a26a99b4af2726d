package com.nordedex.geneious.publicapi.documents;

/** Static document lookups used by the core, served by the installed {@link Implementation}. */
public class CoreDocumentUtilities {
    private static volatile Implementation implementation;

    public interface Implementation {
        AnnotatedPluginDocument getDocumentByURNFromWeakReference(URN urn);

        void setURN(AnnotatedPluginDocument document, URN urn);

        boolean isFieldNeverEditable(String code);
    }

    public static void setImplementation(Implementation implementation) {
        CoreDocumentUtilities.implementation = implementation;
    }

    /** Installs DocumentUtilitiesImplementation on first use when nothing else has been installed. */
    private static Implementation get() {
        if (implementation == null) {
            DocumentUtilitiesImplementation.setImplementation();
        }
        return implementation;
    }

    /** @return the document if it is still loaded or can be found, else null */
    public static AnnotatedPluginDocument getDocumentByURNFromWeakReference(URN urn) {
        return get().getDocumentByURNFromWeakReference(urn);
    }

    /** @return whether the field of this code may never be edited */
    public static boolean isFieldNeverEditable(String code) {
        return get().isFieldNeverEditable(code);
    }

    public static void setURN(AnnotatedPluginDocument document, URN urn) {
        get().setURN(document, urn);
    }
}
