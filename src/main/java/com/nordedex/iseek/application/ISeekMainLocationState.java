package com.nordedex.iseek.application;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The outcome of choosing a new data location: the chosen folder and whether it existed before it was chosen.
 */
class ISeekMainLocationState {
    final AtomicReference<File> selectedFile = new AtomicReference<File>(null);
    final AtomicBoolean existsFlag = new AtomicBoolean(false);
}
