/*
 * Supplies the viewer shown when no document is selected: a panel of tips when the tips preference
 * is on and no tutorial is showing, otherwise a "No Document Selected" preview. Both kinds of
 * component are recycled through two static pools. A component is taken from the end of its list
 * and put back when its viewer reports it is no longer viewed without being closed. The pool
 * methods are static synchronized, so they share the class lock across all factory instances.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.standard.preferences.IseekPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class NoDocumentViewerFactory extends DocumentViewerFactory {

    private final MainFrameHelper mainFrameHelper;

    public NoDocumentViewerFactory(MainFrameHelper mainFrameHelper) {
        this.mainFrameHelper = mainFrameHelper;
    }

    public String getName() {
        return "No Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return null;
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // signatures for viewers determine which documents the viewer can display
        return new DocumentSelectionSignature[] {};
    }

    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    /**
     * Free components waiting for reuse; a component in use is in neither list until its viewer
     * releases it.
     */
    private static List<SpecialDocumentPreview> previewPool = new ArrayList<SpecialDocumentPreview>();
    private static List<JComponent> componentPool = new ArrayList<JComponent>();

    /**
     * Takes the last pooled preview, or, when the pool is empty, builds a new one 450 wide and 100
     * high on Mac or 120 elsewhere.
     */
    private synchronized static SpecialDocumentPreview acquirePreview() {
        if(!previewPool.isEmpty()) {
            return previewPool.remove(previewPool.size() - 1);
        } else {
            return new SpecialDocumentPreview(null, "No Document Selected", null, "Select a document from the panel above.", null, null, 450, SystemUtilities.isMac() ? 100 : 120);
        }
    }

    public synchronized static void releasePreview(SpecialDocumentPreview preview) {
        previewPool.add(preview);
    }

    private static void showRandomTip(JComponent component) {
        // The component pool can hold a plain preview, returned below when no tip files gave tips,
        // so only a real tip component gets a new tip.
        if(component instanceof TipViewerComponent) {
            ((TipViewerComponent)component).displayRandomTip();
        }
    }

    /**
     * A reused component shows a fresh random tip. A new one reads a general tips file and one
     * file chosen by platform, for example windowsTips.properties on Windows, from a relative
     * resources/tips folder resolved against the working directory.
     */
    private synchronized static JComponent acquireTipComponent () {
        if(!componentPool.isEmpty()) {
            JComponent component = componentPool.remove(componentPool.size() - 1);
            showRandomTip(component);
            return component;
        }
        SpecialDocumentPreview preview = acquirePreview();

        String tipFolder = "resources" + File.separator + "tips" + File.separator;
        String platformTipsFile = SystemUtilities.isWindows() ? "windowsTips.properties" : SystemUtilities.isMac() ? "macTips.properties" : "otherPlatformTips.properties";
        TipViewerComponent tipComponent = new TipViewerComponent(new File[] {
                new File(tipFolder + "generalTips.properties"),
                new File(tipFolder + platformTipsFile)
        });
        // When neither file yields a tip the preview is returned instead, and it is later released
        // into the component pool, not the preview pool.
        return tipComponent.hasTips() ? tipComponent : preview;
    }

    public synchronized static void releaseTipComponent (JComponent component) {
        componentPool.add(component);
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // A null main frame helper counts as no tutorial showing.
        if(IseekPreferences.isShowTips() && (mainFrameHelper == null || !mainFrameHelper.isTutorialShowing())) {
            final JComponent tipComponent = acquireTipComponent();
            return new DocumentViewer() {
                @Override
                public JComponent getComponent() {
                    return tipComponent;
                }

                @Override
                public NoLongerViewedListener getNoLongerViewedListener() {
                    return new NoLongerViewedListener() {
                        @Override
                        public void noLongerViewed(boolean closed) {
                            // Only a viewer that is replaced, not closed, gives its component back
                            // to the pool.
                            if(!closed) {
                                releaseTipComponent(tipComponent);
                            }
                        }
                    };
                }
            };
        }
        final SpecialDocumentPreview preview = acquirePreview();
        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }

            @Override
            public NoLongerViewedListener getNoLongerViewedListener() {
                return new NoLongerViewedListener() {
                    @Override
                    public void noLongerViewed(boolean closed) {
                        if(!closed) {
                            releasePreview(preview);
                        }
                    }
                };
            }
        };
    }

}
