package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Web pages of the product, by name ("PRIVACY", "SUPPORT", ...).
 */
public final class ProductLinks {
    private static final String BASE = "https://desktop-links.vendor.example/";
    private static final ProductLinks instance = new ProductLinks();

    private final Map<String, String> urls = new HashMap<String, String>();

    private ProductLinks() {
        urls.put("PRIVACY", BASE + "privacy");
        urls.put("SUPPORT", BASE + "support");
        urls.put("PURCHASE", BASE + "purchase");
    }

    public static ProductLinks get() {
        return instance;
    }

    /** @return the page's address; an unknown name gives the links page for that name */
    public String getUrl(String name) {
        String url = urls.get(name);
        return url != null ? url : BASE + name.toLowerCase();
    }
}
