/*
 * Moves a floating license onto this machine as a borrowed one, and gives it back. Borrowing runs
 * in a fixed order: the user picks a borrow file, the floating license currently held is released,
 * the file is decrypted and checked against the current OS user, the borrow is requested, and then
 * a local license is checked out. Each public method wraps its work in a progress frame that a
 * finally block completes, so the frame closes on every exit path, including exceptions.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.crypto.CryptoException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.RsaTextDecoder;
import com.nordedex.utilities.FileChooser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Borrowing {


    /**
     * Returns whatever Activation.returnBorrowedLicense reports; an exception from it propagates
     * after the frame is completed.
     */
    public static boolean returnBorrowedLicense() {
        ProgressFrame frame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license");
        frame.setProgress(0);
        frame.setIndeterminateProgress();
        try {
            if (Activation.returnBorrowedLicense()) {
                return true;
            }
        } finally {
            frame.setComplete();
        }
        return false;

    }

    public static boolean borrowLicense() {
        // Set only after Activation.borrowLicense succeeds, so later failures are shown with an
        // error icon, while earlier ones (unreadable file, wrong user) are shown as informational.
        boolean borrowHasStartedSoProblemIsServerSide = false;
        File file = selectBorrowFile();
        // A null file ends the attempt before any license is released, so the current license is
        // left as it was.
        if(file == null)
            return false;
        ProgressFrame frame = new ProgressFrame("Borrowing License", "Borrowing license");
        try {
            frame.setProgress(0);
            frame.setIndeterminateProgress();
            //need to give up license first in case we are currently holding a floating license
            if (!GeneiousLicenseImplementation.releaseFlexNetServerLicense()) {
                Dialogs.showMessageDialog("<html><b>You are not holding a valid floating license to borrow.</b><br><br>" +
                        "Try again when there is a floating license available to you.</html>",
                        "Borrow Failed", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }

            BorrowData borrowData = readBorrowData(file);
            // A false result ends here with no dialog from this method; the frame is still
            // completed by the finally block.
            if (!Activation.borrowLicense(borrowData.user, borrowData.activationId)) {
                return false;
            }
            borrowHasStartedSoProblemIsServerSide = true;
            // Once the borrow has been accepted, a failed local checkout is routed through the
            // catch block so it is reported with the error icon.
            if(!GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(ApplicationActivationType.floatingActivation)) {
                throw new InvalidLicenseException("Could not check out license");
            }
            Dialogs.showMessageDialog("You are now using the borrowed license", "License Borrowed", null, Dialogs.DialogIcon.INFORMATION);
        } catch (InvalidLicenseException e) {
            Dialogs.showMessageDialog("Could not borrow license.  Reason: "+e.getMessage(), "Could not Borrow License", null,
                    borrowHasStartedSoProblemIsServerSide ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION);
            return false;
        } finally {
            frame.setComplete();
        }
        return true;
    }

    /**
     * Only a file named exactly "borrow.txt" passes the filter, and the name comparison is
     * case-sensitive.
     */
    private static File selectBorrowFile() {
        return FileChooser.selectFile("Select Borrow File", new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return "borrow.txt".equals(s);
            }
        }, 0);
    }

    /**
     * Expects the decrypted text to hold at least three newline-separated key=value lines: the
     * first names the permitted user, and the second and third become BorrowData's user and
     * activationId. An IOException from reading the file is wrapped, so callers see a single
     * exception type.
     */
    private static BorrowData readBorrowData(File borrowFile) throws InvalidLicenseException {
        try {
            String decrypted = decryptBorrowFile(FileUtilities.getTextFromFile(borrowFile));
            String[] pairs = decrypted.split("\n");
            String userName = parsePairValue(pairs[0]);
            // The literal value "null" lets any OS account use the file; otherwise the value must
            // equal the user.name system property exactly.
            if("null".equals(userName) || System.getProperty("user.name").equals(userName)) {
                return new BorrowData(parsePairValue(pairs[1]), parsePairValue(pairs[2]));
            }
            throw new InvalidLicenseException("This borrow file is not authorised for this user");
        } catch (IOException e) {
            throw new InvalidLicenseException(e);
        }
    }

    /**
     * Returns everything after the first '=', so "id=a=b" yields "a=b" and "id=" yields an empty
     * string; a line with no '=' is rejected.
     */
    private static String parsePairValue(String pair) throws InvalidLicenseException {
        if(!pair.contains("=")) {
            throw new InvalidLicenseException("Invalid pair: "+pair);
        }
        return pair.substring(pair.indexOf("=")+1);
    }

    private static String decryptBorrowFile(String text) throws InvalidLicenseException {
        // A fixed hexadecimal constant is handed to RsaTextDecoder. A file that does not decode
        // with it is reported as unreadable, and the CryptoException is not kept as the cause.
        BigInteger biginteger = new BigInteger(
                "0db498b208286e946d7791ded3baa80b92159802bf811ed089ffd55462f16c22a3e8875ce07128843c0fb98e6d15bab17a83b87f6f46883cd26a6910cc8a3ed15",
                16);
        try {
            return new RsaTextDecoder(biginteger).decode(text);
        } catch (CryptoException e) {
            throw new InvalidLicenseException("Could not read borrow file");
        }
    }

    /**
     * Holds the two values passed to Activation.borrowLicense, with user as the first argument and
     * activationId as the second.
     */
    private static class BorrowData {
        final String user;
        final String activationId;

        public BorrowData(String user, String activationId) {
            // A literal "null" is replaced by a date string, so Activation.borrowLicense never
            // receives the text "null" as its first argument.
            if("null".equals(user)) {
                user = defaultExpiryDate();
            }
            this.user = user;
            this.activationId = activationId;
        }

        /**
         * Produces tomorrow's date in the default time zone. Adding one DAY_OF_YEAR rolls over
         * into the next month or year as needed. The "dd-MMM-yyyy" pattern with English month
         * abbreviations keeps the text independent of the machine's locale.
         */
        private static String defaultExpiryDate() {
            Calendar calendar = new GregorianCalendar();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(calendar.getTime());
        }
    }
}
