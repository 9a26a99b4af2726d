package com.nordedex.iseek.gui;

import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Common abstract class for viewers panels
 *
 */
public abstract class AbstractViewersPanel extends JPanel {
    /**
     * A key into UserEditablePreferences that indicates whether new windows
     * should use separate viewer preferences.
     */
    private static final String IS_SEP_PREFS_FOR_WINDOWS_PREFERENCE_KEY = "ViewersPanel.separatePreferencesForNewWindows";
    private static final Icons EXPAND_ICONS = IconUtilities.getIcons("expandViewer16.png");
    private final MainFrameHelper mainFrameHelper;
    private GeneiousAction.ToggleAction expandViewerAction;

    public abstract boolean isAnyViewerCurrentlySaving();

    public AbstractViewersPanel(MainFrameHelper mainFrameHelper) {
        this.mainFrameHelper = mainFrameHelper;

        // The toggle is placed in the main toolbar and passes its selected state to the main frame
        // to expand or restore the viewer.
        expandViewerAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("", "Expand the viewer panel so it fills the whole window, click again to return to normal.", EXPAND_ICONS).setInMainToolbar(true, 0.33)) {
            public void actionToggled(ActionEvent e, boolean isSelected) {
                mainFrameHelper.setViewerExpanded(isSelected());
            }
        };
    }

    public JComponent getExpandViewerButton() {
        return expandViewerAction.asToolbarButton();
    }

    public abstract void removeDocumentRestriction(Runnable documentRestriction);

    public abstract GeneiousAction getSaveAction();

    /**
     * Unsaved changes are taken to exist exactly when the save action is enabled.
     */
    public boolean hasUnsavedChanges() {
        return getSaveAction().isEnabled();
    }

    public abstract void setSelectedViewer(DocumentViewerWrapper viewer);
    public abstract JComponent setSelectedViewer(String viewerKey);

    public abstract boolean isAnyDocumentDeleted();

    /**
     * Sets the toggle's selected state without a click from the user.
     */
    public void setViewerExpanded(boolean expanded) {
        expandViewerAction.setSelected(expanded);
    }

    public abstract DocumentViewerWrapper getSelectedViewerWrapper();

    public abstract List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst();

    public abstract String getNameForDocuments();

    public abstract List<AnnotatedPluginDocument> getDocuments();
    
    /**
     * Clears the panel for no specific reason.
     *
     * @return false if the prompt asking whether to save the changes made in this panel is cancelled.
     * @see #getDocuments
     */
    public final boolean clear()
    {
    	// Returns false if the user cancels the save prompt.
    	return clear(NoLongerViewedReason.NO_SPECIFIC_REASON);
    }
    
    /**
     * Clears the panel.
     *
     * @return false if the prompt asking whether to save the changes made in this panel is cancelled.
     * @see #getDocuments
     * @see NoLongerViewedReason 
     */
    public abstract boolean clear(final NoLongerViewedReason reason);

    public abstract boolean setDocuments(final List<AnnotatedPluginDocument> annotatedDocuments, Runnable prepareNewDocumentsRunnable);

    public abstract void dispose();

    public abstract boolean isViewingDocument(AnnotatedPluginDocument doc);

    public void refreshFocusOwner() {
    }

    /**
     * Useful when passed a component that might be anywhere in the component tree of a viewer, it will return the
     * parent of that item, or null if this component does not have a viewer as a parent. A SplittableViewersPanel
     * parent is searched for before a ViewersPanel parent.
     *
     * @param component the component which might be contained in a document panel
     * @return either a SplittableViewersPanel or a ViewersPanel parent, or null if no parent was found
     */
    public static AbstractViewersPanel getDocumentPanelParent(Component component) {
        // A SplittableViewersPanel ancestor is preferred. The ViewersPanel search still runs when
        // that ancestor was found but had no viewer.
        AbstractViewersPanel workspacePanel = getDocumentPanelParent(component, SplittableViewersPanel.class);
        if (workspacePanel != null) {
            return workspacePanel;
        }
        return getDocumentPanelParent(component, ViewersPanel.class);
    }

    /**
     * Useful when passed a component that might be anywhere in the component tree of a viewer, it will return the
     * parent of that item, or null if this component does not have a viewer as a parent.
     *
     * @param component        the component which might be contained in a document panel
     * @param desiredSuperclass the class to search for
     * @return the first parent of the desired class, or null if none was found or its first viewer wrapper has no viewer
     */
    public static AbstractViewersPanel getDocumentPanelParent(Component component,
                                                              Class<? extends AbstractViewersPanel> desiredSuperclass) {
        // This is the end of the walk up the parent chain, with no match.
        if (component == null) {
            return null;
        }

        // Subclasses of the desired class also match.
        if (desiredSuperclass.isAssignableFrom(component.getClass())) {
            AbstractViewersPanel panel = (AbstractViewersPanel) component;
            List<DocumentViewerWrapper> wrappers = panel.getViewerWrappersWithSelectedFirst();
            // Stops at the first matching ancestor even when it has no viewer, so matching panels
            // further out are never checked.
            if (wrappers.size() == 0 || wrappers.get(0).getDocumentViewer() == null) {
                return null;
            }

            return panel;
        } else {
            return getDocumentPanelParent(component.getParent(), desiredSuperclass);
        }
    }

    abstract void clearStuffForTesting();
    
    /**
     * @return the boolean indicating whether to use different viewer preferences for new windows or
     * the same as in the main window.
     */
    static boolean isSeparatePrefsForWindows() {
        // Defaults to false, meaning new windows share the main window's viewer preferences until
        // the user sets this.
        return UserEditablePreferences.getBooleanSettingIfNotPresent(IS_SEP_PREFS_FOR_WINDOWS_PREFERENCE_KEY, false);
    }
}
