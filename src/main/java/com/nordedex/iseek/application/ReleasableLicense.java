/*
 * Declares a license that can be released, plus the result of a release. ReleaseResult splits
 * licenses into succeeded and failed lists and counts as successful only when failed is empty. It
 * renders a list as an HTML bullet list of descriptions through ReleaseList.
 */
package com.nordedex.iseek.application;

import java.util.List;

interface ReleasableLicense {
    ReleaseResult release();

    String getWarning();

    boolean isReleasable();

    String getDescription();


    class ReleaseResult {
        final List<ReleasableLicense> succeeded;
        final List<ReleasableLicense> failed;

        public ReleaseResult(List<ReleasableLicense> succeeded, List<ReleasableLicense> failed) {
            this.succeeded = succeeded;
            this.failed = failed;
        }

        boolean isSuccessful() {
            return failed.isEmpty();
        }
        
        static String toHtmlList(List<ReleasableLicense> list) {
            // An empty list gives an empty string rather than an empty <ul>.
            if(list.isEmpty()) {
                return "";
            }
            return "<ul><li>" + ReleaseList.getDescriptionList("</li><li>", list) + "</li></ul>";
        }
    }
}
