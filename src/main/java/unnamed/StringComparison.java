/*
 * Sorts strings in a natural order. Letters are compared one at a time without regard to case.
 * Where both strings reach a digit, the whole digit runs are compared as numbers without being
 * parsed, so runs of any length cannot overflow. If that pass finds no difference, the string with
 * the shorter leftover comes first, and a plain case-sensitive compareTo breaks any remaining tie.
 */
package unnamed;

/**
 * Orders text the way people expect: ignoring case, and with runs of digits compared as numbers
 * ("Seq 2" before "seq 10").
 */
public final class StringComparison {
    private StringComparison() {
    }

    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // Nulls sort before every string and are equal to each other.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = endOfDigits(a, i);
                int endB = endOfDigits(b, j);
                String digitsA = stripLeadingZeros(a.substring(i, endA));
                String digitsB = stripLeadingZeros(b.substring(j, endB));
                // After leading zeros are stripped, the longer run is the larger number: "9"
                // against "10" gives 1 - 2 = -1.
                if (digitsA.length() != digitsB.length()) {
                    return digitsA.length() - digitsB.length();
                }
                int c = digitsA.compareTo(digitsB);
                if (c != 0) {
                    return c;
                }
                i = endA;
                j = endB;
            } else {
                int c = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (c != 0) {
                    return c;
                }
                i++;
                j++;
            }
        }
        // The leftover lengths decide first. For "a01" against "a1", nothing is left on either
        // side, so compareTo decides, and '0' < '1' puts "a01" first.
        int c = (a.length() - i) - (b.length() - j);
        return c != 0 ? c : a.compareTo(b);
    }

    public static int compareStrings(String a, String b) {
        return compare(a, b);
    }

    /** Orders strings by the collator (e.g. one that ignores case). */
    public static java.util.Comparator<String> fromCollator(final java.text.Collator collator) {
        return (a, b) -> collator.compare(a, b);
    }

    private static int endOfDigits(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static String stripLeadingZeros(String digits) {
        int k = 0;
        // The loop stops one character short of the end, so a run of zeros such as "000" keeps a
        // single "0".
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}
