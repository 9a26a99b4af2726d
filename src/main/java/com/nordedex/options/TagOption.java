package com.nordedex.options;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A text option (tags, names) that can also refer to documents by URN.
 */
public class TagOption extends Options.StringOption {
    private final List<URN> referencedUrns = new ArrayList<URN>();

    public TagOption(String name, String label, String defaultValue) {
        super(name, label, defaultValue);
    }

    public void setReferencedUrns(List<URN> urns) {
        referencedUrns.clear();
        referencedUrns.addAll(urns);
        fireChangeListeners();
    }
}
