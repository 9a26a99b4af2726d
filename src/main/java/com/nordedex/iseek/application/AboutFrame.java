/*
 * Builds and shows an "About" dialog with a logo, an HTML pane of product, build, Java and license
 * details, and a right-aligned row with Close and License Agreements buttons. The constructor only
 * passes the owner up, so callers must call initialise, which builds the whole layout and then
 * shows the dialog. The license button toggles the same HTML pane between the about text and the
 * license agreement text. The icon's visibility serves as the toggle state. The Close button, the
 * Escape key and the window close button all dispose the dialog.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.PluginLicenseManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.virion.jam.framework.JeblDialog;

/**
 * The about box, displays version, authors and license status etc.
 */
public class AboutFrame extends JeblDialog {

    /**
     * Builds the About Box.
     *
     * @param owner the parent frame of the AboutBox.
     *
     * @throws HeadlessException
     */
    public AboutFrame(Frame owner) throws HeadlessException {
        super(owner);
    }

    /**
     * Builds the about text as one HTML string in a fixed order: name and version, build, Java
     * runtime, license descriptions, an optional unlicensed notice, then contact and notice lines
     * in a smaller font.
     */
    private static String getAboutString() {
        String retVal = ProductInfo.getNameAndVersion(true);
        // The name-and-version string goes through LicenseDialogs.applyQueuedLabel before anything
        // else is appended, so only that first part is affected.
        retVal = LicenseDialogs.applyQueuedLabel(retVal);
        // The "(64 bit)" suffix appears only when the sun.arch.data.model property is exactly
        // "64". If the property is absent, equals receives null and returns false, so no suffix is
        // added.
        retVal += "<br>Build " + ProductInfo.getBuildNumber() + "<br>" +
                    "Java Version " + System.getProperty("java.runtime.version") + ("64".equals(System.getProperty("sun.arch.data.model")) ? " (64 bit)": "") + "<br><br>" +
                    GeneiousLicenseImplementation.getLicenseDescription() +
                    PluginLicenseManager.getLicenseSummary() + "<br><br>";

        // Opens a smaller-font span that wraps every later section and is closed just before the
        // return.
        retVal += "<span style=\"font-size:12\">";

        String versionUnlicensedMessage = GeneiousLicenseImplementation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
        // A null message means there is no such licensing problem, so the unlicensed heading and
        // purchase link are left out entirely.
        if (versionUnlicensedMessage != null) {
            retVal += "<b>Version Unlicensed</b><br>" + versionUnlicensedMessage + ". You can<br>" +
                    "<a href=\"" + ProductInfo.urls.getPurchaseUpgradeUrl() + "\">purchase an upgrade</a> to continue using " + ProductInfo.getProductName() + ".<br><br>";
        }

        retVal += "Website: <a href=\"http://www.seqsuite.example\">www.seqsuite.example</a><br>" +
                "Support: <a href=\""+ProductInfo.urls.getSupportUrl()+"\">"+ProductInfo.urls.getSupportUrl()+"</a><br>" +
                "Created by the Examplesoft development team<br>" +
                "Copyright &copy; 2005-2016 Examplesoft Ltd. All rights reserved.<br><br>";
        retVal += "This software contains features relating to Gateway\u00AE cloning." +
        			"<br>Gateway is a registered trademark of Invitrogen Corporation.<br>";
        retVal += "</span>";
        return retVal;
    }

    /**
     * Sets up the about box frame.
     */
    public void initialise() {
        setTitle("About " + Geneious.getName());
        getContentPane().setLayout(new BorderLayout());

        JPanel basicPanel = new JPanel(new BorderLayout(0, 15));
        // A white background sits behind the non-opaque icon label, scroll pane and viewport, so
        // those parts show white.
        basicPanel.setBackground(new Color(1.0f, 1.0f, 1.0f));
        basicPanel.setBorder(new EmptyBorder(10, 20, 10, 20));

        Icon icon = IconUtilities.getIcons("geneious_withName.jpg").getOriginalIcon();
        final JLabel iconLabel = new JLabel(icon);
        iconLabel.setOpaque(false);
        final String aboutText = getAboutString();
        final JTextPane htmlPane = GTextPane.createHtmlPane(aboutText);
        final SimpleAttributeSet alignment = new SimpleAttributeSet();
        StyleConstants.setAlignment(alignment, StyleConstants.ALIGN_CENTER);
        // The centre alignment is applied after the text is set, so it has to be applied again
        // whenever the about text is put back into the pane.
        htmlPane.setParagraphAttributes(alignment, true);
        // Horizontal scrolling is disabled, so long lines wrap to the dialog width and only
        // vertical scrolling can appear.
        JScrollPane scrollPane = new JScrollPane(htmlPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        // The license text is loaded once here, so each toggle reuses the same string instead of
        // reloading it.
        final String licenseText = LicenseAgreement.loadLicenseText();

        GPanel panel = new GPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        final GButton licenseAgreementButton = new GButton("License Agreements");
        // Close both hides and disposes the dialog, matching the Escape action registered below.
        final GButton okButton = new GButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        licenseAgreementButton.setOpaque(false);
        okButton.setOpaque(false);
        // With a right-aligned flow, the Mac order places Close at the far right, while other
        // systems put the license button there.
        if (SystemUtilities.isMac()) {
            panel.add(licenseAgreementButton);
            panel.add(okButton);
        } else {
            panel.add(okButton);
            panel.add(licenseAgreementButton);
        }


        licenseAgreementButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // The first click hides the icon, shows the license text and relabels the button
                // to go back. A second click restores the icon, the about text and the original
                // label.
                iconLabel.setVisible(! iconLabel.isVisible());
                licenseAgreementButton.setText(iconLabel.isVisible() ? "License Agreements" : "About Geneious");
                htmlPane.setText(iconLabel.isVisible() ? aboutText : licenseText);
                if(iconLabel.isVisible()) {
                    // Centring is reapplied only for the about text, because setText discards the
                    // earlier paragraph attributes. The license text keeps its own layout.
                    htmlPane.setParagraphAttributes(alignment, true);
                }
                // Moving the caret to the start scrolls the pane back to the top after each swap.
                htmlPane.setCaretPosition(0);
            }
        });

        basicPanel.add(iconLabel, BorderLayout.NORTH);
        basicPanel.add(scrollPane, BorderLayout.CENTER);
        basicPanel.add(panel, BorderLayout.SOUTH);

        getContentPane().add(basicPanel, BorderLayout.CENTER);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Enter activates Close through the root pane's default button.
        getRootPane().setDefaultButton(okButton);
        getRootPane().setOpaque(false);

        /* Register escape to close about frame */
        Action closeAbout = new AbstractAction() { public void actionPerformed(ActionEvent evt) { setVisible(false); dispose();}};
        String closeAboutKey = "closeAbout";
        // The Escape binding uses WHEN_IN_FOCUSED_WINDOW, so it fires wherever focus is inside the
        // dialog, not only when the HTML pane has focus.
        htmlPane.getActionMap().put(closeAboutKey, closeAbout);
        InputMap inputMap = htmlPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), closeAboutKey);

        // pack sizes the dialog to its preferred layout first. The width is then increased by 20
        // pixels, keeping the height.
        pack();

        /* Expand about frame size to accommodate htmlPane */
        setSize(new Dimension(getSize().width + 20, this.getSize().height));

        // The dialog is centred over the application's main frame and made visible as the last
        // step of initialise.
        this.setLocationRelativeTo(GuiUtilities.getMainFrame());
        setVisible(true);
    }
}
