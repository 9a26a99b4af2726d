/*
 * Reasons given to clear; only DOCUMENT_GENERATED makes the viewers hear that their documents no
 * longer exist.
 */
package com.nordedex.iseek.gui;

import javax.swing.*;

public enum NoLongerViewedReason {
    NO_SPECIFIC_REASON, DOCUMENT_GENERATED
}
