package com.nordedex.geneious.publicapi.documents;

/** How a field value is compared with a search term or a constraint bound. */
public enum Condition {
    CONTAINS("contains"),
    NOT_CONTAINS("does not contain"),
    EQUAL("is"),
    NOT_EQUAL("is not"),
    GREATER_THAN("is greater than"),
    LESS_THAN("is less than"),
    GREATER_THAN_OR_EQUAL_TO("is at least"),
    LESS_THAN_OR_EQUAL_TO("is at most");

    /** The words shown to the user. */
    public final String name;

    Condition(String name) {
        this.name = name;
    }

    /** @return how many values the user gives with this condition */
    public int numberOfArgs() {
        return 1;
    }

    /**
     * @return whether value meets this condition against term. Text conditions compare the string
     * forms, ignoring case; ordering conditions need two Comparables of the same class.
     */
    @SuppressWarnings({"unchecked"})
    public boolean matches(Object value, Object term) {
        if (value == null || term == null) {
            return false;
        }
        switch (this) {
            case CONTAINS:
                return value.toString().toLowerCase().contains(term.toString().toLowerCase());
            case NOT_CONTAINS:
                return !value.toString().toLowerCase().contains(term.toString().toLowerCase());
            case EQUAL:
                return value instanceof String ? ((String) value).equalsIgnoreCase(term.toString()) : value.equals(term);
            case NOT_EQUAL:
                return value instanceof String ? !((String) value).equalsIgnoreCase(term.toString()) : !value.equals(term);
            default:
                if (!(value instanceof Comparable) || !value.getClass().equals(term.getClass())) {
                    return false;
                }
                int c = ((Comparable) value).compareTo(term);
                switch (this) {
                    case GREATER_THAN: return c > 0;
                    case LESS_THAN: return c < 0;
                    case GREATER_THAN_OR_EQUAL_TO: return c >= 0;
                    default: return c <= 0;
                }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
