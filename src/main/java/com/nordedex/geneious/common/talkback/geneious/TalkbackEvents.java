package com.nordedex.geneious.common.talkback.geneious;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The names of the threads (program events) whose state problem reports describe first.
 */
public class TalkbackEvents {

    private static volatile List<String> trackedEvents = Collections.emptyList();

    public static void setTrackedEvents(List<String> threadNames) {
        trackedEvents = Collections.unmodifiableList(new ArrayList<String>(threadNames));
    }

    public static List<String> getTrackedEvents() {
        return trackedEvents;
    }
}
