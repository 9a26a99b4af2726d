/*
 * Builds a share dialog for one external service and, once the user confirms, sends a message with
 * an optional screenshot of the current viewer and optional attached documents. Subclasses supply
 * the service name, the icons and the upload step, and may also add a message-field label, allow
 * attachments and offer extra uploaders. share lays out the dialog and shows a half-size thumbnail
 * made by renderScreenshot, which draws the viewer's printable with its options. On OK,
 * shareInBackground renders the full-size screenshot on the calling thread. A new thread then
 * uploads the image when needed and calls upload, reporting through a progress listener split into
 * two subtasks.
 */
package com.nordedex.plugins.socialnetworking;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DocumentViewerUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.panels.OptionsPanel;
import org.virion.jam.util.SimpleListener;

/**
 * Represents a target the user can share to.  It is typically called "share to <i>name of the service</i>"
 *
 *
 */
public abstract class ShareTarget {
    /**
     * Name shown in the dialog title as "Share via" followed by this name.
     */
    public abstract String getServiceName();

    public abstract Icons getIcons();

    /**
     * Label for the message field; returning null leaves the field out of the dialog, so the
     * message is then always empty and is sent as a single space.
     */
    String getFieldLabel() {
        return null;
    }

    /**
     * When false, the attach-documents box is shown unchecked and disabled, so upload receives
     * null documents.
     */
    boolean canAttachDocuments() {
        return false;
    }

    /**
     * Uploaders listed ahead of the default one in the combo; a chosen uploader from this list
     * receives the raw screenshot in upload instead of an image URL.
     */
    List<Uploader> getExtraUploaders() {
        return Collections.emptyList();
    }

    /**
     * Does the service-specific send. A screenshot shared through the default uploader arrives as
     * imageUrl with screenshot null, and one shared through an extra uploader arrives as
     * screenshot with imageUrl null; both are null when no screenshot is shared. uploader is null
     * when the screenshot box was off, documents is null when nothing is attached, and message is
     * never empty.
     */
    protected abstract void upload(String message, BufferedImage screenshot, String imageUrl, Uploader uploader, AnnotatedPluginDocument[] documents, ProgressListener progress) throws IOException;

    /**
     * Shows the share dialog and, if OK is chosen, starts sharing; the upload itself continues on
     * a background thread after this returns, and documents are passed on only if the attach box
     * is still checked.
     */
    public void share(DocumentViewerWrapper viewer, final AnnotatedPluginDocument[] documents) {
        final ExtendedPrintable printable = DocumentViewerUtilities.getExtendedPrintable(viewer);
        // May be null, in which case no configure button or options listener is added.
        final Options options = printable.getOptions(true);

        final OptionsPanel optionsPanel = new OptionsPanel();
        final GTextField messageField = new GTextField();
        if (getFieldLabel() != null) {
            optionsPanel.addComponentWithLabel(getFieldLabel(), messageField, true);
        }
        final JCheckBox includeScreenshotCheckBox = new JCheckBox("Include Screenshot", true);
        final JComboBox uploadCombo = new JComboBox(getUploaderChoices());
        final JButton configureButton = new GButton(IconUtilities.getIcons("cog16.png").getIcon16());
        // Makes the configure button square, as wide as it is tall.
        configureButton.setPreferredSize(new Dimension(configureButton.getPreferredSize().height, configureButton.getPreferredSize().height));

        JComponent uploadComponent;
        if(EdtUtilities.getPlatform() == Utils.Platform.Windows) {
            // On Windows the combo box is wrapped in a panel with a small vertical border
            uploadComponent = new GPanel(new BorderLayout());
            uploadComponent.add(uploadCombo);
            uploadComponent.setBorder(new EmptyBorder(1, 0, 1, 0));
        }
        else {
            uploadComponent = uploadCombo;
        }
        final JCheckBox includeDocumentCheckBox = new JCheckBox("Include Document(s)", true);
        includeDocumentCheckBox.setToolTipText("Attach the document(s) you are currently viewing to the message.  Currently only supported by email");
        if(!canAttachDocuments()) {
            includeDocumentCheckBox.setEnabled(false);
            includeDocumentCheckBox.setSelected(false);
        }
        // The uploader choice matters only for a screenshot, so the combo follows the screenshot
        // box; calling it once with null sets the starting state.
        ChangeListener updateUploadCombo = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                uploadCombo.setEnabled(includeScreenshotCheckBox.isSelected());
            }
        };
        includeScreenshotCheckBox.addChangeListener(updateUploadCombo);
        updateUploadCombo.stateChanged(null);

        final GLabel imageThumbnail = new GLabel("", JLabel.CENTER);
        // Renders a half-size preview into the thumbnail label. Example: a default width of 3000
        // exceeds 2000, so 600 is used, giving a 300-pixel-wide image; if that image is 300x800 it
        // is scaled to 150x400. On a render failure the screenshot box is cleared and the combo
        // disabled, so no screenshot is sent.
        final SimpleListener updateThumbnail = new SimpleListener() {
            @Override
            public void objectChanged() {
                try {
                    int width = printable.getDefaultWidth(options);
                    if(width > 2000) {
                        width = 600;
                    }
                    Image screenshot = renderScreenshot(printable, options, width, true);
                    int scaledViewHeight = screenshot.getHeight(optionsPanel);
                    if(scaledViewHeight > 400) {
                        screenshot = screenshot.getScaledInstance((int)(screenshot.getWidth(optionsPanel) * 400.0 / scaledViewHeight), 400, Image.SCALE_SMOOTH);
                    }
                    imageThumbnail.setText("");
                    imageThumbnail.setIcon(new ImageIcon(screenshot));
                } catch (PrinterException e) {
                    e.printStackTrace();
                    uploadCombo.setEnabled(false);
                    includeScreenshotCheckBox.setSelected(false);
                    imageThumbnail.setIcon(null);
                    imageThumbnail.setText("Error generating screenshot: "+e.getMessage());
                }
            }
        };

        GPanel checkBoxes = new GPanel(new BorderLayout());
        checkBoxes.add(includeScreenshotCheckBox, BorderLayout.WEST);
        checkBoxes.add(uploadComponent, BorderLayout.CENTER);
        optionsPanel.addComponentWithLabel("", checkBoxes, true);
        optionsPanel.addComponentWithLabel("", includeDocumentCheckBox, true);

        if (options != null) {
            checkBoxes.add(configureButton, BorderLayout.EAST);
            configureButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Saves the current values so that cancelling the options dialog restores
                    // them.
                    Element backup = options.valuesToXML("options");
                    if(!Dialogs.showOptionsDialog(options, "Options", false, configureButton)) {
                        options.valuesFromXML(backup);
                    }
                }
            });
            options.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Measures the thumbnail before and after re-rendering and grows or shrinks
                    // the dialog by the difference, so the window follows the preview's size.
                    int height = imageThumbnail.getPreferredSize().height;
                    updateThumbnail.objectChanged();
                    adjustParentHeight(imageThumbnail.getPreferredSize().height - height, imageThumbnail);
                }
            });
        }

        GPanel thumbnailContainer = new GPanel(new BorderLayout());
        thumbnailContainer.add(imageThumbnail, BorderLayout.CENTER);
        thumbnailContainer.setBorder(new com.nordedex.geneious.publicapi.components.OptionsPanel.RoundedLineBorder("Thumbnail", false));
        optionsPanel.addSpanningComponent(thumbnailContainer);

        ChangeListener enableComponents = new ChangeListener() {
            // Last applied state, null until the first call. Change events on a check box fire for
            // any button-model change such as rollover, so calls with an unchanged selection are
            // skipped to avoid re-rendering.
            Boolean enabled = null;
            public void stateChanged(ChangeEvent e) {
                if(enabled != null && enabled == includeScreenshotCheckBox.isSelected()) {
                    return;
                }
                enabled = includeScreenshotCheckBox.isSelected();
                imageThumbnail.setEnabled(enabled);
                configureButton.setEnabled(enabled);
                if(enabled) {
                    updateThumbnail.objectChanged();
                }
                else {
                    // When unchecked, the existing preview is greyed out rather than removed.
                    Icon icon = imageThumbnail.getIcon();
                    if(icon != null) {
                        Image image = ((ImageIcon)icon).getImage();
                        Image filtered = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new GrayFilter(true, 50)));
                        imageThumbnail.setIcon(new ImageIcon(filtered));
                    }
                }
            }
        };
        includeScreenshotCheckBox.addChangeListener(enableComponents);
        // This first call renders the initial thumbnail.
        enableComponents.stateChanged(null);

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Share via " + getServiceName(), viewer.getComponent());
        dialogOptions.setMaxHeight(Integer.MAX_VALUE);
        if (Dialogs.showDialog(dialogOptions, optionsPanel).equals(Dialogs.OK)) {
            // The uploader is read now and is null if the combo is disabled; documents are dropped
            // unless the attach box is checked.
            shareInBackground(printable, options, messageField, includeScreenshotCheckBox, getSelectedUploader(uploadCombo), includeDocumentCheckBox.isSelected() ? documents : null);
        }
    }

    /**
     * Resizes the window holding the component's root pane by change pixels in height, keeping its
     * width; does nothing if the component is not yet in a window.
     */
    private void adjustParentHeight(int change, JComponent component) {
        JRootPane root = component.getRootPane();
        if(root != null) {
            Container dialog = root.getParent();
            if(dialog != null) {
                dialog.setSize(dialog.getWidth(), dialog.getHeight() + change);
            }
        }
    }

    /**
     * Returns null when the combo is disabled, which happens when the screenshot box is off or the
     * preview failed to render.
     */
    private Uploader getSelectedUploader(JComboBox uploadCombo) {
        if (!uploadCombo.isEnabled()) {
            return null;
        }
        return (Uploader)uploadCombo.getSelectedItem();
    }

    /**
     * Renders the full-size screenshot and asks about large attachments on the calling thread,
     * then uploads on a new thread. The progress listener has two subtasks: the image upload and
     * the final upload.
     */
    private void shareInBackground(final ExtendedPrintable printable, final Options options, final JTextField messageField, final JCheckBox includeScreenshotCheckBox, final Uploader uploader, AnnotatedPluginDocument[] documents) {
        final ProgressFrame progressFrame = new ProgressFrame("Sharing", "Sharing your view");
        final CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, 2);
        progressListener.setIndeterminateProgress();

        // A failed render shows an error and yields null, so sharing goes on without an image.
        final BufferedImage screenshot = includeScreenshotCheckBox.isSelected() ? createScreenshot(printable, options) : null;

        if(documents != null) {
            long size = 0;
            for (AnnotatedPluginDocument document : documents) {
                size += document.getSize();
            }
            // 5 MB is 5,242,880 bytes; answering yes drops all attachments, answering no keeps
            // them.
            if(size > 1024 * 1024 * 5) {
                if (Dialogs.showYesNoDialog("The files you are trying to share are "+ StringUtilities.bytesToString(size) +
                        " in size.  It may not be possible to share documents this large.  Do you want to remove them from your message?",
                        "Large files", null, Dialogs.DialogIcon.WARNING)) {
                    documents = null;
                }
            }
        }

        // Final copy for the thread, since documents may have been reassigned above.
        final AnnotatedPluginDocument[] previewDocuments = documents;
        new Thread() {
            public void run() {
                try {
                    BufferedImage screenshotToShare = includeScreenshotCheckBox.isSelected() ? screenshot : null;
                    String imageUrl = null;
                    // Only a non-extra uploader hosts the image first; its URL then replaces the
                    // screenshot. Extra uploaders get the screenshot itself in upload.
                    if(!getExtraUploaders().contains(uploader) && screenshotToShare != null) {
                        imageUrl = uploader.uploadImage(screenshotToShare, progressListener);
                        screenshotToShare = null;
                    }
                    // Moves to the second subtask even when no image was uploaded.
                    progressListener.beginNextSubtask();
                    String message = messageField.getText();
                    if(message.length() == 0) {
                        // An empty message is sent as a single space
                        message = " ";
                    }
                    upload(message, screenshotToShare, imageUrl, uploader, previewDocuments, progressListener);
                } catch (IOException e) {
                    // Errors are shown to the user, and the finally block completes the progress
                    // frame whether or not the upload succeeded.
                    Dialogs.showMessageDialog("There was an error sharing: " + e.getMessage());
                }
                finally {
                    progressFrame.setComplete();
                }
            }
        }.start();
    }

    /**
     * Full-size render for sending, with the same 600-pixel fallback for widths above 2000 as the
     * preview.
     */
    private BufferedImage createScreenshot(ExtendedPrintable printable, Options options) {
        BufferedImage screenshot = null;
        EdtUtilities.getPlatform();
        try {
            int width = printable.getDefaultWidth(options);
            if(width > 2000) {
                width = 600;
            }
            screenshot = renderScreenshot(printable, options, width, false);
        } catch (PrinterException e) {
            Dialogs.showMessageDialog("Geneious could not generate your screenshot: " + e.getMessage());
        }
        return screenshot;
    }

    /**
     * Draws the printable at width pixels, with the height clamped between its minimum and
     * maximum; a height of 0 or Integer.MAX_VALUE falls back to a square. With quarter set, the
     * canvas has half the width and half the height and the graphics are scaled by 0.5, so the
     * printable still lays out at full size. Example: 600x400 with quarter gives a 300x200 image.
     */
    private BufferedImage renderScreenshot(ExtendedPrintable printable, Options options, int width, boolean quarter) throws PrinterException {
        int height = printable.getDefaultHeight(width, options);
        int minimumHeight = printable.getMinimumHeight(width, options);
        int maximumHeight = printable.getMaximumHeight(width, options);
        if(height < minimumHeight) {
            height = minimumHeight;
        }
        if(height > maximumHeight) {
            height = maximumHeight;
        }
        if(height == 0 || height == Integer.MAX_VALUE) {
            height = width;
        }

        BufferedImage drawing = new BufferedImage(width / (quarter ? 2 : 1), height / (quarter ? 2 : 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = drawing.createGraphics();
        graphics.setColor(Color.white);
        // White background, since a new TYPE_INT_RGB image starts black.
        graphics.fillRect(0, 0, drawing.getWidth(), drawing.getHeight());
        if(quarter) {
            graphics.scale(0.5, 0.5);
        }
        // The clip is set after scaling, so it is in full-size coordinates.
        graphics.setClip(0, 0, width, height);
        printable.print(graphics, new Dimension(width, height), 0, options);
        return drawing;
    }

    /**
     * Puts the extra uploaders first and the default uploader last, so the combo's initial
     * selection is the default only when there are no extras. Example: extras [A, B] give [A, B,
     * default].
     */
    private Uploader[] getUploaderChoices() {
        Uploader[] choices = { new DefaultUploader()};
        List<Uploader> uploaders = getExtraUploaders();
        if(uploaders.size() > 0) {
            Uploader[] newChoices = new Uploader[choices.length + uploaders.size()];
            System.arraycopy(choices, 0, newChoices, newChoices.length - choices.length, choices.length);
            for(int i=0; i < uploaders.size(); i++) {
                newChoices[i] = uploaders.get(i);
            }
            choices = newChoices;
        }
        return choices;
    }
}
