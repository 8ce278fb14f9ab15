package gdpr;

/**
 * Whether the user is subject to GDPR, as the IAB TCF values store it ("1" or "0").
 */
public enum GdprStatus {
    /**
     * The values are the text that TCF stores. Compare with getValue, not with the constant name.
     */
    GDPREnabled("1"),
    GDPRDisabled("0");

    private final String value;

    GdprStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
