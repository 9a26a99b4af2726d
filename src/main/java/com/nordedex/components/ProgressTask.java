package com.nordedex.components;

import jebl.util.ProgressListener;

/** A task that reports its progress and returns a result. */
public abstract class ProgressTask<T> {
    public abstract T call(ProgressListener progress) throws Exception;
}
