// Stand-in for the KeyServer client's LicenseException (com.sassafras): a licence could not be obtained.
package com.sassafras;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
