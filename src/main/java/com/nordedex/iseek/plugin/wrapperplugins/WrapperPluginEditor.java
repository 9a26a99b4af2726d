/*
 * Runs a modal three-step wizard that edits a WrapperPluginData rebuilt from the given plugin's
 * directory and XML, or a new one when none is given. showDialog lays out a step banner, a page
 * area and a button row, then sizes the dialog by visiting every page. goToStep swaps in the page
 * object for a step and attaches changeListener to it, so each edit makes ButtonsPanel re-check
 * navigation against that page's getSummary. The static lastStep remembers the last visited step
 * across editors, so an edit of an existing plugin reopens there while a create always starts at
 * step 1.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class WrapperPluginEditor {

    private WrapperPluginData pluginData;
    private int currentStep = 1;
    private int stepCount = 3;
    private ButtonsPanel buttonsPanel;
    private JPanel pageContainer;
    private StepPanel stepPanel;
    private String originalName;
    private final WrapperPluginManager manager;

    public WrapperPluginEditor(WrapperPluginManager manager, WrapperPluginData pluginData) {
        this.manager = manager;
        try {
            // The pages write into this rebuilt object, not the one the caller passed in; callers
            // read the result through getPluginData.
            this.pluginData = pluginData != null ? new WrapperPluginData(pluginData.getPluginDirectory(), pluginData.toXml()) : new WrapperPluginData();
            // Kept so page 1 can accept the plugin's own name instead of reporting it as already
            // taken.
            this.originalName = this.pluginData.getName();
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Static, so it is shared by every editor; goToStep overwrites it on every call, including the
     * sizing passes below.
     */
    private static int lastStep = 1;

    public boolean showDialog() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        stepPanel = new StepPanel(stepCount);

        pageContainer = new JPanel();
        pageContainer.setBorder(new EmptyBorder(5, 10, 5, 10));

        // An empty name selects create mode: a different title, a "Done" button shown only on the
        // last step, 60 extra pixels of width and a start at step 1.
        boolean isCreate = pluginData.getName().isEmpty();
        String title = isCreate ? "Create New Wrapper Plugin" : "Edit " + pluginData.getName();
        final GDialog dialog = new GDialog(Dialogs.getCurrentModalDialog(), title, new Dimension(1000, 700));
        buttonsPanel = new ButtonsPanel(isCreate, dialog);

        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        mainPanel.add(stepPanel, BorderLayout.NORTH);
        mainPanel.add(pageContainer, BorderLayout.CENTER);

        // Read before the sizing loop, because each goToStep there overwrites lastStep.
        int endingStep = isCreate ? 1 : lastStep;
        dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);
        dialog.setModal(true);
        goToStep(1);
        dialog.pack();
        // Visit every page so the dialog can be sized to fit the largest one
        int maxHeight = 0;
        int maxWidth = 0;
        for (int i = 1; i <= stepCount; i++) {
            goToStep(i);
            dialog.pack();
            maxHeight = Math.max(maxHeight, dialog.getHeight());
            maxWidth = Math.max(maxWidth, dialog.getWidth());
        }

        int widthIncrease = isCreate ? 60 : 0;
        dialog.setSize(new Dimension(maxWidth + widthIncrease, maxHeight));

        goToStep(endingStep);

        dialog.getRootPane().putClientProperty("allowAsParent", "true");
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setResizable(true);
        // The dialog is modal, so this call blocks until OK/Done or Cancel hides it; only then is
        // the flag read.
        dialog.setVisible(true);

        return buttonsPanel.isOkPressed();
    }

    public WrapperPluginData getPluginData() {
        return pluginData;
    }

    private static class StepPanel extends JPanel {
        int maxSteps;
        private GLabel label = new GLabel();

        private StepPanel(int maxSteps) {
            this.maxSteps = maxSteps;
            label.setFont(label.getFont().deriveFont(12f));
            label.setHorizontalAlignment(GLabel.CENTER);
            setBackground(new Color(255, 255, 200));
            setLayout(new BorderLayout());
            add(label, BorderLayout.CENTER);

            setStep(1);
        }

        public void setStep(int i) {
            label.setText("Step " + i + " of " + maxSteps);
        }
    }

    /**
     * Not static, so its actions can read currentStep and call the editor's goToStep.
     */
    private class ButtonsPanel extends JPanel {
        private GButton previous;
        private GButton next;
        private GButton ok;
        private GButton cancel;
        private GLabel warning;

        private final boolean isCreate;
        private boolean okPressed = false;

        private ButtonsPanel(final boolean isCreate, final GDialog dialog) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            this.isCreate = isCreate;
            previous = new GButton(new GeneiousAction("Previous") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Previous is disabled on step 1, so this never asks for step 0.
                    goToStep(currentStep - 1);
                }
            });

            next = new GButton(new GeneiousAction("Next") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    goToStep(currentStep + 1);
                }
            });

            ok = new GButton(new GeneiousAction(isCreate ? "Done" : "OK") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The flag is set before hiding so showDialog returns true; Cancel only hides,
                    // leaving it false.
                    okPressed = true;
                    dialog.setVisible(false);
                }
            });

            cancel = new GButton(new GeneiousAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });

            warning = new GLabel("");
            warning.setVisible(false);
            add(Box.createHorizontalGlue());

            add(warning);
            add(previous);
            add(next);
            add(ok);
            add(cancel    );
        }

        /**
         * getSummary returns null when the page is valid and a message otherwise. For example, on
         * step 1 with no name the summary is "Choose a name for your plugin", so Next and OK are
         * disabled and the message is shown.
         */
        public void checkButtons() {
            previous.setEnabled(currentStep > 1);
            String warningText = currentPage.getSummary();
            boolean valid = warningText == null;
            next.setEnabled(valid && currentStep < stepCount);
            ok.setEnabled(valid);
            // When the summary is null the old text is kept but the label is hidden below.
            if(warningText != null) {
                warning.setText(warningText + "   ");
            }
            // An empty summary still disables Next and OK, but shows no warning.
            warning.setVisible(warningText != null && !warningText.isEmpty());
            // In create mode the Done button only appears on the last step, so a new plugin must
            // pass through every page.
            ok.setVisible(!isCreate || currentStep == stepCount);
        }

        public boolean isOkPressed() {
            return okPressed;
        }
    }



    private SettingsPanelHolder currentPage = null;
    /**
     * One shared instance, so removeListener in goToStep can detach it from the page being
     * replaced.
     */
    SimpleListener changeListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            buttonsPanel.checkButtons();
        }
    };

    private void goToStep(int step) {
        lastStep = step;
        currentStep = step;
        if(currentPage != null) {
            // Detached so the old page can no longer trigger checkButtons after it is replaced.
            currentPage.removeListener(changeListener);
            // getComponent builds a new panel on each call, so the shown one is removed by emptying the container.
            pageContainer.removeAll();
        }
        currentPage = null;

        stepPanel.setStep(step);

        // Any step other than 1 or 2 builds page 3, so stepCount and these branches must change
        // together.
        if(step == 1) {
            // A new page is built on every visit; values survive between steps only through
            // pluginData.
            currentPage = new WrapperPluginEditorPage1(pluginData, originalName, manager);
        } else if(step == 2) {
            currentPage = new WrapperPluginEditorPage2(pluginData);
        } else {
            currentPage = new WrapperPluginEditorPage3(pluginData);
        }
        currentPage.addListener(changeListener);
        pageContainer.add(currentPage.getComponent());
        // Called after the new page is installed so the buttons reflect its summary, not the
        // previous page's.
        buttonsPanel.checkButtons();
        pageContainer.revalidate();
        pageContainer.repaint();
    }
}
