package com.nordedex.iseek.license;

import com.nordedex.activation.EntryQuery;

import java.text.ParseException;
import java.util.Date;

/**
 * A licence activated into FlexNet trusted storage, as listed there (it is not in use by that alone).
 */
public final class ActivatedLicense extends FlexNetLicense {
    private final EntryQuery.Entry entry;
    private final Date issueDate = new Date();

    /**
     * @throws InvalidLicenseException if the entry's vendor data can't be read
     */
    public ActivatedLicense(EntryQuery.Entry entry) throws InvalidLicenseException {
        try {
            this.vendorStringData = new VendorStringData(entry.getAttributes());
        } catch (ParseException e) {
            throw new InvalidLicenseException(e);
        } catch (RuntimeException e) {
            throw new InvalidLicenseException("Could not read the activated license " + entry.getLicenseKey(), e);
        }
        this.entry = entry;
    }

    @Override
    public String getKey() {
        return entry.getLicenseKey();
    }

    @Override
    public boolean hasKey() {
        return true;
    }

    @Override
    public int getUltraVersion() {
        return -1;
    }

    @Override
    Date getIssueDate() {
        return new Date(issueDate.getTime());
    }

    /** An activated licence is not checked out, so there is nothing to check in. */
    @Override
    public boolean checkIn() {
        return false;
    }
}
