package unnamed;

/**
 * Gives access to a text that the application keeps (it installs the {@link Provider} at start).
 */
public final class TextSource {
    /** Supplies the text. */
    public interface Provider {
        String getText();
    }

    private static volatile Provider provider;

    private TextSource() {
    }

    public static void setProvider(Provider newProvider) {
        provider = newProvider;
    }

    /** @return the text, or null before a provider is installed */
    public static String getText() {
        Provider p = provider;
        return p == null ? null : p.getText();
    }
}
