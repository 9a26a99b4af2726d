/*
 * Separates launch arguments into at most one file to open and the rest. Only the last argument is
 * tested, and it counts as a file only if it exists on disk at call time. For example, [-x,
 * /tmp/a.txt] with that file present gives filesToOpen [/tmp/a.txt] and remainingArgs [-x].
 */
package com.nordedex.iseek.application.launcherwrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LaunchArguments {
    public final List<String> filesToOpen;
    public final List<String> remainingArgs;
    private LaunchArguments(List<String> filesToOpen, List<String> remainingArgs) {
        this.filesToOpen = filesToOpen;
        this.remainingArgs = remainingArgs;
    }

    public static LaunchArguments split(List<String> args) {
        final List<String> fileNames = new ArrayList<String>();
        final List<String> otherStuff;
        if(args.size() > 0) {
            String possibleFilename = args.get(args.size() - 1);
            if(new File(possibleFilename).exists()) {
                otherStuff = new ArrayList<String>(args.subList(0, args.size() - 1));
                fileNames.add(possibleFilename);
            } else {
                otherStuff = new ArrayList<String>(args);
            }
        } else {
            // Empty input yields an immutable empty list, while the other branches return mutable
            // copies.
            otherStuff = Collections.emptyList();
        }
        return new LaunchArguments(fileNames, otherStuff);
    }
}
