package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the program's icons by file name from the folder "resources/images" of the working directory. Art that is not there is
 * replaced by a blank (transparent) image of the size the name gives (e.g. "import_24.png" is 24 pixels).
 */
public class IconUtilities {
    private static final Map<String, ImageIcon> imageCache = new HashMap<String, ImageIcon>();
    private static final Map<Icon, URL> iconUrlCache = new HashMap<Icon, URL>();
    /** The sizes an Icons holds, in the order of its constructor. */
    private static final int[] STANDARD_SIZES = {16, 24, 32, 48};
    private static final Pattern SIZE_IN_NAME = Pattern.compile("(\\d+)\\.[a-zA-Z]+$");

    /**
     * The icons for the given image files, smallest first (e.g. "backup16.png", "backup24.png").
     */
    public static Icons getIcons(String... imageNames) {
        if (imageNames.length == 1 && !SIZE_IN_NAME.matcher(imageNames[0]).find()) {
            return new Icons(getImageIcon(imageNames[0]));
        }
        Icon[] bySize = new Icon[STANDARD_SIZES.length];
        for (String imageName : imageNames) {
            int slot = java.util.Arrays.binarySearch(STANDARD_SIZES, sizeFromName(imageName));
            bySize[slot >= 0 ? slot : 0] = getImageIcon(imageName);
        }
        return new Icons(bySize[0], bySize[1], bySize[2], bySize[3]);
    }

    static synchronized ImageIcon getImageIcon(String imageName) {
        ImageIcon icon = imageCache.get(imageName);
        if (icon == null) {
            File file = new File("resources" + File.separator + "images", imageName);
            icon = file.isFile() ? new ImageIcon(file.getPath()) : createBlankIcon(sizeFromName(imageName));
            imageCache.put(imageName, icon);
        }
        return icon;
    }

    private static int sizeFromName(String imageName) {
        Matcher matcher = SIZE_IN_NAME.matcher(imageName);
        if (matcher.find()) {
            int size = Integer.parseInt(matcher.group(1));
            if (size >= 8 && size <= 128) {
                return size;
            }
        }
        return 16;
    }

    private static ImageIcon createBlankIcon(int size) {
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }

    /** The default icons of an action category, used when an action has none of its own. */
    public static Icons getCategoryDefaultIcons(GeneiousActionOptions.Category category) {
        String name = category == null ? "operation" : category.name().toLowerCase(Locale.ENGLISH);
        return getIcons(name + "16.png", name + "24.png");
    }

    /**
     * Faded copies of the icons: each pixel's brightness moved towards white by {@code lighten} (0..1) and its
     * opacity multiplied by {@code alpha}.
     */
    public static Icons createGrayedOutIcons(Icons icons, double lighten, float alpha) {
        if (icons == null) {
            return null;
        }
        Icon[] originals = {icons.getIcon16(), icons.getIcon24(), icons.getIcon32(), icons.getIcon48()};
        ImageIcon[] faded = new ImageIcon[originals.length];
        for (int i = 0; i < originals.length; i++) {
            faded[i] = originals[i] == null ? null : new ImageIcon(fade(toImage(originals[i]), lighten, alpha));
        }
        return new Icons(faded[0], faded[1], faded[2], faded[3]);
    }

    private static BufferedImage fade(BufferedImage image, double lighten, float alpha) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int a = (int) (((argb >>> 24) & 0xff) * alpha);
                int gray = (int) (0.3 * ((argb >> 16) & 0xff) + 0.59 * ((argb >> 8) & 0xff) + 0.11 * (argb & 0xff));
                gray = (int) Math.min(255, gray + (255 - gray) * lighten);
                result.setRGB(x, y, (a << 24) | (gray << 16) | (gray << 8) | gray);
            }
        }
        return result;
    }

    /** A copy of the image with every visible pixel painted in the color, keeping the image's transparency. */
    public static Image getColoredImage(Image image, java.awt.Color color) {
        BufferedImage source = toImage(new ImageIcon(image));
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int rgb = color.getRGB() & 0xffffff;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int a = source.getRGB(x, y) >>> 24;
                result.setRGB(x, y, (a << 24) | rgb);
            }
        }
        return result;
    }

    private static BufferedImage toImage(Icon icon) {
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return image;
    }

    /**
     * A file URL of a PNG copy of the icon, for use in HTML text. The copy is written once per icon to the temp folder.
     */
    public static synchronized URL createIconUrl(Icon icon) {
        URL url = iconUrlCache.get(icon);
        if (url == null) {
            try {
                File file = File.createTempFile("icon", ".png");
                file.deleteOnExit();
                ImageIO.write(toImage(icon), "png", file);
                url = file.toURI().toURL();
            } catch (IOException e) {
                throw new IllegalStateException("Could not write an icon to the temp folder", e);
            }
            iconUrlCache.put(icon, url);
        }
        return url;
    }

    static synchronized void clearCache() {
        iconUrlCache.clear();
        imageCache.clear();
    }
}
