package com.nordedex.obfuscation;

/**
 * Marker: types implementing it are reached by name (reflection), so a shrinking or renaming build step must keep
 * them as they are.
 */
public interface DontObfuscateClassName {
}
