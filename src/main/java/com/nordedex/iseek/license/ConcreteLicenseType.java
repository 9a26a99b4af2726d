/*
 * Defines the three purchased licence levels, each carrying a one-character code, a display
 * description and a commercial-use flag. fromCode maps a code back to its level case-insensitively
 * and rejects unknown codes.
 */
package com.nordedex.iseek.license;

import java.text.ParseException;

/**
 * Purchased licence levels, each identified by a one-character code in licence keys and vendor strings.
 */
public enum ConcreteLicenseType implements LicenseType {
    COMMERCIAL('C', "Commercial", true),
    ACADEMIC('A', "Academic", false),
    PERSONAL('P', "Personal", false);

    private final char code;
    private final String description;
    private final boolean forCommercialUse;

    ConcreteLicenseType(char code, String description, boolean forCommercialUse) {
        this.code = code;
        this.description = description;
        this.forCommercialUse = forCommercialUse;
    }

    /**
     * @throws ParseException if no licence level has this code
     */
    public static ConcreteLicenseType fromCode(char code) throws ParseException {
        for (ConcreteLicenseType type : values()) {
            // The code is upper-cased before comparing, so 'a' and 'A' both give ACADEMIC.
            if (type.code == Character.toUpperCase(code)) {
                return type;
            }
        }
        // The error offset is always 0 because only a single character is parsed.
        throw new ParseException("Unknown license type code: " + code, 0);
    }

    public char getCode() {
        return code;
    }

    @Override
    public String getLicenseLevelDescription() {
        return description;
    }

    @Override
    public boolean isForCommercialUse() {
        return forCommercialUse;
    }

    @Override
    public boolean isTrialLicense() {
        // No purchased level counts as a trial.
        return false;
    }
}
