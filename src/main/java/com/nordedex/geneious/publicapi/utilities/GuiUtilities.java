package com.nordedex.geneious.publicapi.utilities;

import org.virion.jam.framework.AbstractFrame;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

/**
 * Swing helpers shared by the program: the main frame, screen geometry, scaling, colors and key strokes.
 */
public class GuiUtilities {

    /** Returned by getUserSelectedColor when the user chose "no color". */
    public static final Color CLEAR = new Color(0, 0, 0, 0);

    /** The menu shortcut modifier of this platform (Command on macOS, Ctrl elsewhere). */
    public static final int MENU_MASK = getMenuMask();

    /** Flavor of a list of documents dragged or copied between parts of the program. */
    public static final DataFlavor DOCUMENT_LIST_FLAVOR = new DataFlavor(List.class, "Document list");

    private static volatile AbstractFrame mainFrame;

    private static int getMenuMask() {
        try {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (HeadlessException e) {
            return InputEvent.CTRL_DOWN_MASK;
        } catch (Throwable e) {
            return SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        }
    }

    /** The program's main window, or null before it exists and when running without one. */
    public static AbstractFrame getMainFrame() {
        return mainFrame;
    }

    public static void setMainFrame(AbstractFrame frame) {
        mainFrame = frame;
    }

    /** The factor by which the screen's resolution exceeds 96 dpi (1 on a standard screen). */
    public static double getScaleFactor() {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return 1.0;
            }
            double scale = Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;
            return scale < 1.0 ? 1.0 : scale;
        } catch (HeadlessException e) {
            return 1.0;
        }
    }

    public static int getScaledValue(int value) {
        return (int) Math.round(value * getScaleFactor());
    }

    /** The mouse pointer's position on the screen, or (0,0) when there is no pointer. */
    public static Point getAbsoluteMouseLocation() {
        try {
            PointerInfo info = MouseInfo.getPointerInfo();
            if (info != null) {
                return info.getLocation();
            }
        } catch (HeadlessException ignored) {
        }
        return new Point(0, 0);
    }

    /** The usable bounds (without task bars) of the screen that holds most of the rectangle. */
    public static Rectangle getBoundsOfMonitorThatRectangleIsMostlyIn(Rectangle rectangle) {
        Rectangle best = null;
        long bestArea = -1;
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration configuration = device.getDefaultConfiguration();
            Rectangle bounds = configuration.getBounds();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
            Rectangle usable = new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                    bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
            Rectangle overlap = usable.intersection(rectangle);
            long area = overlap.isEmpty() ? 0 : (long) overlap.width * overlap.height;
            if (area > bestArea) {
                bestArea = area;
                best = usable;
            }
        }
        return best != null ? best : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }

    /** Moves and, if needed, shrinks the window so it lies on the screen that holds most of it. */
    public static void ensureWindowIsOnScreen(Window window) {
        Rectangle bounds = window.getBounds();
        Rectangle screen = getBoundsOfMonitorThatRectangleIsMostlyIn(bounds);
        int width = Math.min(bounds.width, screen.width);
        int height = Math.min(bounds.height, screen.height);
        int x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - width));
        int y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - height));
        if (x != bounds.x || y != bounds.y || width != bounds.width || height != bounds.height) {
            window.setBounds(x, y, width, height);
        }
    }

    /**
     * Asks the user for a color.
     *
     * @param allowClear offer a "No Color" choice, which returns {@link #CLEAR}
     * @return the chosen color, CLEAR, or null when cancelled
     */
    public static Color getUserSelectedColor(Color initialColor, Component parent, String title, boolean allowClear) {
        final JColorChooser chooser = new JColorChooser(initialColor != null ? initialColor : Color.WHITE);
        Object[] choices = allowClear ? new Object[]{"OK", "No Color", "Cancel"} : new Object[]{"OK", "Cancel"};
        Component owner = parent != null ? parent : mainFrame;
        int answer = JOptionPane.showOptionDialog(owner, chooser, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);
        if (answer == 0) {
            return chooser.getColor();
        }
        if (allowClear && answer == 1) {
            return CLEAR;
        }
        return null;
    }

    /** The key stroke as shown in menus, e.g. "Ctrl+Shift+F" (or "⌘⇧F" style names on macOS from the look and feel). */
    public static String getStringForKeyStroke(KeyStroke keyStroke) {
        if (keyStroke == null) {
            return "";
        }
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        String key = keyStroke.getKeyCode() != KeyEvent.VK_UNDEFINED ? KeyEvent.getKeyText(keyStroke.getKeyCode()) : String.valueOf(keyStroke.getKeyChar());
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }

    /** A CSS style sheet matching the look and feel's label font, for HTML shown in the program. */
    public static String getHtmlStylesheet() {
        java.awt.Font font = UIManager.getFont("Label.font");
        String family = font != null ? font.getFamily() : "SansSerif";
        int size = font != null ? font.getSize() : 12;
        return "<style type=\"text/css\">body { font-family: '" + family + "'; font-size: " + size + "pt; }</style>";
    }

    public static Color getDisabledLabelForegroundColor() {
        Color color = UIManager.getColor("Label.disabledForeground");
        return color != null ? color : Color.GRAY;
    }

    /** A small "?" button whose tool tip names the help topic. */
    public static JButton createHelpButton(String helpId, String tooltip) {
        JButton button = new JButton("?");
        button.setToolTipText(tooltip);
        button.putClientProperty("helpId", helpId);
        button.setFocusable(false);
        return button;
    }
}
