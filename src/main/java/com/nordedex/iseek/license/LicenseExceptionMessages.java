package com.nordedex.iseek.license;

import com.macrovision.flexlm.FlexlmException;

/**
 * Texts for licence errors, and the licence that an activation put in trusted storage.
 */
public final class LicenseExceptionMessages {
    private LicenseExceptionMessages() {
    }

    /** @return an HTML message explaining the error to the user */
    public static String messageFor(InvalidLicenseException e) {
        Throwable cause = e.getCause();
        String detail = cause instanceof FlexlmException ? ((FlexlmException) cause).getBasicMessage() : e.getMessage();
        return "<html><b>The license could not be used.</b><br><br>" + (detail == null ? "" : detail) + "</html>";
    }

    /**
     * @return the program's licence in FlexNet trusted storage (the one just activated), or null if there is none
     * @throws InvalidLicenseException if trusted storage can't be read
     */
    public static LicenseInformation getLicenseInformation() throws InvalidLicenseException {
        LicenseContext context = new FlexNetLocalLicenseFetcher(false).fetchLicense(false,
                com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType.publisherActivation, false);
        return context == null ? null : context.getLicenseInformation();
    }
}
