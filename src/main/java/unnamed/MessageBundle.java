package unnamed;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts for the user interface that a distribution may add or change, read from the resource bundle
 * "resources/messages" (messages.properties) when the program has one.
 */
public final class MessageBundle {
    private static final MessageBundle instance = new MessageBundle();

    private final ResourceBundle bundle;

    private MessageBundle() {
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle("resources.messages");
        } catch (MissingResourceException e) {
            found = null;
        }
        bundle = found;
    }

    public static MessageBundle getInstance() {
        return instance;
    }

    /** @return the text for the key, or null if there is none */
    public String getMessage(String key) {
        if (bundle == null || !bundle.containsKey(key)) {
            return null;
        }
        return bundle.getString(key);
    }
}
