package unnamed;

/**
 * Compares texts the way people read them: runs of digits compare by their number, so "file2"
 * sorts before "file10"; other characters compare case-insensitively.
 */
public final class TextComparator {

    private TextComparator() {
    }

    public static int compareNatural(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = endOfDigits(a, i);
                int endB = endOfDigits(b, j);
                String numberA = stripLeadingZeros(a.substring(i, endA));
                String numberB = stripLeadingZeros(b.substring(j, endB));
                if (numberA.length() != numberB.length()) {
                    return numberA.length() < numberB.length() ? -1 : 1;
                }
                int comparison = numberA.compareTo(numberB);
                if (comparison != 0) {
                    return comparison;
                }
                i = endA;
                j = endB;
            } else {
                int comparison = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (comparison != 0) {
                    return comparison;
                }
                i++;
                j++;
            }
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static int endOfDigits(String text, int start) {
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end;
    }

    private static String stripLeadingZeros(String digits) {
        int start = 0;
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }
}
