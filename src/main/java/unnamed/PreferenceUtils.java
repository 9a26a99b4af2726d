package unnamed;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.CommonUtilities;
import com.nordedex.utilities.DefaultPreferences;
import com.nordedex.utilities.GeneiousDirectories;
import com.nordedex.utilities.PersistentPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Static helpers that export, import and reset the user preference subtree. The private
 * constructor prevents instances.
 */
public class PreferenceUtils {
    private PreferenceUtils(){}

    private static final Logger logger = Logger.getLogger(PreferenceUtils.class.getName());
    /**
     * Fired only when restoreDefaults() completes without an exception, so listeners can reread
     * preference values.
     */
    public static SimpleListenerManager listenerManager = new SimpleListenerManager();

    /**
     * Writes the com/nordedex node and all of its descendants as preference XML to filePath.
     * Errors are printed rather than thrown, so the caller cannot tell a failed export from a
     * successful one.
     */
    public static void exportPreferences(String filePath) {
        Preferences root = Preferences.userRoot();
        Preferences preferences = root.node("com/nordedex");
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(filePath));
            preferences.exportSubtree(output);
            output.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is null if the file could not be opened. In that case there is nothing to
            // close.
            if(output != null) {
                try {
                    output.close();
                } catch(IOException e){} // Swallow
            }
        }

    }

    /**
     * Import the specified preference file (as exported using {@link Preferences#exportSubtree(java.io.OutputStream)}, for
     * example with {@link PreferenceUtils#exportPreferences(String)} or {@link #restoreDefaults()}).
     *
     * @param preferenceFile the file to import.
     */
    public static void importPreferences(File preferenceFile) {
       importPreferences(preferenceFile, false);
    }

    /**
     * Import the specified preference file (as exported using {@link Preferences#exportSubtree(java.io.OutputStream)}, for
     * example with {@link PreferenceUtils#exportPreferences(String)} or {@link #restoreDefaults()}).
     *
     * @param preferenceFile the file to import.
     * @param supressMessages if true, no message dialogs or the GUI will be shown.  Use this in headless mode.
     */
    public static void importPreferences(File preferenceFile, boolean supressMessages) {
        // FileNotFoundException is caught before IOException because it is a subclass. Reversing
        // the order would not compile.
        try {
            BufferedInputStream prefsInputStream = new BufferedInputStream(new FileInputStream(preferenceFile));

            try {
                // An AssertionError raised during the import goes to CommonUtilities.handleError
                // instead of propagating. The stream is closed in both cases.
                Preferences.importPreferences(prefsInputStream);
            } catch(AssertionError e) {
                CommonUtilities.handleError(e);
            } finally {
                prefsInputStream.close();
            }
            // Dialogs are shown only when messages are not suppressed, so headless callers such as
            // restoreDefaults() never block on a dialog.
            if(!supressMessages) {
                JOptionPane.showMessageDialog(null, "Preferences successfully imported.\nIt is recommended that you restart " + ProductInfo.getProductName() + " for all changes to take effect.", "Import Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (FileNotFoundException e) {
            if(!supressMessages) {
                JOptionPane.showMessageDialog(null,"Specified file cannot be found","Error",JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException e) {
            if(!supressMessages) {
                JOptionPane.showMessageDialog(null,"Specified file is not a valid preferences file.","Error",JOptionPane.ERROR_MESSAGE);
            }
        } catch (InvalidPreferencesFormatException e) {
            if(!supressMessages) {
                JOptionPane.showMessageDialog(null,"Specified file is not a valid preferences file.","Error",JOptionPane.ERROR_MESSAGE);
            }
        }
    }


 /**
     * Restores defaults but preserves any changes the user has made to preference values marked as persistent.
     * @return true if operation completed successfully
     */
    public static boolean restoreDefaults() {
        // The data directory is captured before the defaults are applied, so it can be set back
        // afterwards.
        File root = GeneiousDirectories.getDataDirectory();
        logger.fine("restoring defaults");
        try {
            //get all the "persistent" preferences before restoring defaults
            List<File> preservedPreferencesXmls = new ArrayList<File>(); //a list of the temporary preserved preference files
            // An IOException stops collection at the current node. Files already exported are
            // still re-imported below.
            try {
                PersistentPreferences persistentReader = DefaultPreferences.getPersistentPreferences();
                for(Preferences preferencesNode : persistentReader.getNodes()) {
                    for(String preserveKey : persistentReader.getKeys(preferencesNode)) {
                        preferencesNode.remove(preserveKey); //delete so that they will be restored but not overridden by persistent values, we will import the preference node back in after restoring defaults finishes
                    }
                    // Each persistent node is exported to its own temporary file and re-imported
                    // after the defaults are applied.
                    File preservedPreferences = FileUtilities.createTempFile("persistent", ".xml", true);
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(preservedPreferences));
                    try {
                        preferencesNode.exportSubtree(output);
                        output.flush();
                    } finally {
                        output.close();
                    }
                    preservedPreferencesXmls.add(preservedPreferences);
                }
            } catch (IOException e) {
                //ignore this error, just keep going
            }

            Preferences userRoot = Preferences.userRoot();
            new DefaultPreferences(
                    true,
                    true).apply(userRoot);
            // Persists the default values to the backing store before the data directory is reset
            // and reloaded.
            userRoot.flush();
            GeneiousDirectories.setDataDirectory(root);
            GeneiousDirectories.setDefaultsRestored(true);
            GeneiousDirectories.reload();
            CommonUtilities.applyPreferences(userRoot);

            //now restore the persistent preferences that weren't supposed to be deleted...
            for(File preservedPrefs : preservedPreferencesXmls) {
                // Messages are suppressed here, and importPreferences handles its own errors. A
                // bad temporary file therefore does not make restoreDefaults() return false.
                importPreferences(preservedPrefs, true);
            }

            listenerManager.fire();
            return true;
        } catch (BackingStoreException e) {
            logger.severe(e.toString());
            e.printStackTrace();
        } catch (InvalidPreferencesFormatException e) {
            logger.severe(e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            logger.severe(e.toString());
            e.printStackTrace();
        }
        // Reached only after a logged exception. In that case listeners are not fired.
        return false;
    }


}
