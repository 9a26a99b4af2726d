/*
 * Builds the Help-menu license actions and keeps their enabled and selected states in step with
 * the current license. addActionsTo puts them on the main menu. updateLicenseState registers a
 * listener for license type changes and runs it once immediately, so states are correct before any
 * change. The install and activate actions are static and shared by all instances; the rest belong
 * to each instance.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.utilities.EdtUtilities;

import java.awt.event.ActionEvent;

import org.virion.jam.util.SimpleListener;

/**
 * Help menu actions for activating, buying, borrowing and releasing licenses.
 */
public class LicenseActions {

    void addActionsTo(MainMenuManager mainMenuManager) {
        mainMenuManager.addAction(buyOnlineAction);
        mainMenuManager.addAction(activateLicenseAction);
        mainMenuManager.addAction(installFlexnetAction);
        mainMenuManager.addAction(releaseLicensesAction);
        mainMenuManager.addAction(borrowLicenseAction);
        // Only development builds put the restriction toggle on the menu, though
        // updateLicenseState still updates its state in every build.
        if(ProductInfo.isDevelopment()) {
            mainMenuManager.addAction(temporaryRestrictAction);
        }
    }

    private static GeneiousAction installFlexnetAction;

    static {
        installFlexnetAction = new InstallFlexnetAction(null, true, null);
    }

    private static String activateLicenseName() {
        return "Activate License...";
    }

    private static GeneiousAction activateLicenseAction = new ActivateLicenseAction(activateLicenseName(),
            "Activate a license key that you have purchased or connect to a floating license server.")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.13);

    /**
     * The tooltip text embeds the store purchase URL and product name, read when the instance is
     * created.
     */
    private GeneiousAction buyOnlineAction = new GeneiousAction("Buy Online...", ProductInfo.store.getPurchaseUrl() +
            " - Get more features, use " + ProductInfo.getProductName() + " commercially and support our development."+
            " This requires an Internet connection.") {
        public void actionPerformed(ActionEvent e) {
            SystemUtilities.openUrl(ProductInfo.store.getPurchaseUrl());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.27);

    private GeneiousAction releaseLicensesAction = new ReleaseLicensesAction(this, "Release License(s)", "Release your licenses " +
        "(including any plugin licenses) so that they can be used on another computer").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.19);

    /**
     * Package-visible so BorrowLicenseAction can set its selection after borrowing or returning.
     */
    final GeneiousAction.ToggleAction borrowLicenseAction = new BorrowLicenseAction(this, new GeneiousActionOptions("Borrow Floating License",
            "Borrow a floating license from the license server. This means you can take the license off-site " +
            "but others will not be able to use the license until you return it.").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.17));

    private final GeneiousAction.ToggleAction temporaryRestrictAction = new GeneiousAction.ToggleAction(
            new GeneiousActionOptions("Temporarily Restrict Features (dev only)","Pretend you don't have a license for a little while (features will be " +
                    License.restrictedName(false) + ").").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.29)) {
        // Selecting the toggle deactivates the license implementation and clearing it reactivates;
        // it passes the inverse of isSelected() rather than using the selected parameter.
        public void actionToggled(ActionEvent e, boolean selected) {
             GeneiousLicenseImplementation.setActive(!isSelected());
        }
    };


    void updateLicenseState() {
        // With a pro license the restriction toggle starts cleared; the listener below may still
        // change it according to the license status.
        if (License.isProVersion()) {
            temporaryRestrictAction.setSelected(false);
        }
        SimpleListener licenseChangeListener = new SimpleListener() {
            public void objectChanged() {
                EdtUtilities.isEdt();

                // Borrowing is enabled only while the current licensing method is one of the four
                // Flexnet-related methods listed, and disabled otherwise.
                borrowLicenseAction.setEnabled(
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server ||
                                GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed ||
                                GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_queueing_for_flexnet ||
                                GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_waiting_for_flexnet);
                // The toggle shows as selected exactly when the license is currently borrowed.
                borrowLicenseAction.setSelected(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed);
                LicenseStatus status = GeneiousLicenseImplementation.getCurrentProStatus();
                // Forced deactivation shows the toggle selected and locked, user deactivation
                // shows it selected and changeable, and active shows it cleared and changeable.
                // Expired and NoLicense only disable it and keep its previous selection; other
                // statuses change nothing.
                switch (status) {

                    case ForcedDeactivated:
                        temporaryRestrictAction.setSelected(true);
                        temporaryRestrictAction.setEnabled(false);
                        break;
                    case UserDeactivated:
                        temporaryRestrictAction.setSelected(true);
                        temporaryRestrictAction.setEnabled(true);
                        break;
                    case Expired:
                        temporaryRestrictAction.setEnabled(false);
                        break;
                    case Active:
                        temporaryRestrictAction.setSelected(false);
                        temporaryRestrictAction.setEnabled(true);
                        break;
                    case NoLicense:
                        temporaryRestrictAction.setEnabled(false);
                        break;
                    default:
                        break;
                }
            }
        };
        // The listener is added before the direct call so no later change is missed; the direct
        // call sets the initial state.
        License.addLicenseTypeChangeListener(licenseChangeListener);
        licenseChangeListener.objectChanged();
    }
}
