// Stand-in for the activation client's FeatureDates (com.nordedex.activation): reads FlexNet feature dates
// ("d-MMM-yyyy", or "permanent"/"0" for none) and the version a feature covers.
package com.nordedex.activation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FeatureDates {
    private FeatureDates() {
    }

    /**
     * @param allowPermanent whether "permanent" (or "0", or an empty date) is accepted, giving null
     * @return the date, or null for a permanent date
     * @throws ParseException if the text is not a date
     */
    public static Date parseDate(String text, boolean allowPermanent) throws ParseException {
        if (text == null || text.isEmpty() || text.equalsIgnoreCase("permanent") || text.equals("0")) {
            if (allowPermanent) {
                return null;
            }
            throw new ParseException("No date: " + text, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * @return the version a feature covers: its version string when it is numeric, otherwise the year of its start date
     */
    public static String effectiveVersion(Date startDate, String version) throws ParseException {
        if (version != null && version.matches("\\d+")) {
            return version;
        }
        if (startDate == null) {
            throw new ParseException("No version: " + version, 0);
        }
        return new SimpleDateFormat("yyyy", Locale.ENGLISH).format(startDate);
    }
}
