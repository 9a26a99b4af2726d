package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * A toolbar of GeneiousActions (and of custom components). A right click offers "Show Text" and, when
 * enabled, "Large Icons"; both choices are kept in the preferences given. The focus component, when set,
 * gets the keyboard focus back after a button was pressed.
 */
public class GeneiousActionToolbar extends JToolBar {
    private static final String SHOW_TEXT_KEY = "toolbarShowText";
    private static final String LARGE_ICONS_KEY = "toolbarLargeIcons";

    private final Preferences preferences;
    private final Map<GeneiousAction, AbstractButton> buttons = new HashMap<GeneiousAction, AbstractButton>();
    private boolean popupEnabled = true;
    private boolean iconSizeOptionEnabled = true;
    private boolean showText;
    private boolean largeIcons;
    private JComponent focusComponent;

    public GeneiousActionToolbar(Preferences preferences, boolean largeIconsByDefault, boolean showTextByDefault) {
        this(preferences, largeIconsByDefault, showTextByDefault, true);
    }

    /**
     * @param preferences         where the text and icon size choices are kept
     * @param largeIconsByDefault whether icons are large until the user chooses
     * @param showTextByDefault   whether buttons show their names until the user chooses
     * @param rollover            whether buttons show their border only under the mouse
     */
    public GeneiousActionToolbar(Preferences preferences, boolean largeIconsByDefault, boolean showTextByDefault, boolean rollover) {
        this.preferences = preferences;
        this.showText = preferences.getBoolean(SHOW_TEXT_KEY, showTextByDefault);
        this.largeIcons = preferences.getBoolean(LARGE_ICONS_KEY, largeIconsByDefault);
        setFloatable(false);
        setRollover(rollover);
        setOpaque(false);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                maybePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybePopup(e);
            }
        });
    }

    private void maybePopup(MouseEvent e) {
        if (!e.isPopupTrigger() || !popupEnabled) {
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        JCheckBoxMenuItem text = new JCheckBoxMenuItem("Show Text", showText);
        text.addActionListener(ev -> {
            showText = text.isSelected();
            preferences.putBoolean(SHOW_TEXT_KEY, showText);
            updateButtons();
        });
        popup.add(text);
        if (iconSizeOptionEnabled) {
            JCheckBoxMenuItem large = new JCheckBoxMenuItem("Large Icons", largeIcons);
            large.addActionListener(ev -> {
                largeIcons = large.isSelected();
                preferences.putBoolean(LARGE_ICONS_KEY, largeIcons);
                updateButtons();
            });
            popup.add(large);
        }
        popup.show(this, e.getX(), e.getY());
    }

    public void setPopupEnabled(boolean popupEnabled) {
        this.popupEnabled = popupEnabled;
    }

    public void setIconSizeOptionEnabled(boolean iconSizeOptionEnabled) {
        this.iconSizeOptionEnabled = iconSizeOptionEnabled;
    }

    public void setFocusComponent(JComponent focusComponent) {
        this.focusComponent = focusComponent;
    }

    /** Adds a button (or a separator for a Divider) for the action; returns the button. */
    public AbstractButton addAction(GeneiousAction action) {
        if (action instanceof GeneiousAction.Divider) {
            addSeparator();
            return null;
        }
        AbstractButton button = action.asToolbarButton();
        buttons.put(action, button);
        addButton(button, true);
        return button;
    }

    public void removeAction(GeneiousAction action) {
        AbstractButton button = buttons.remove(action);
        if (button != null) {
            remove(button);
            revalidate();
            repaint();
        }
    }

    /** Adds a button made elsewhere; visible is whether it shows now. */
    public void addButton(AbstractButton button, boolean visible) {
        if (button.getAction() instanceof GeneiousAction) {
            buttons.put((GeneiousAction) button.getAction(), button); // so removeAction finds it
        }
        button.setFocusable(false);
        button.setVisible(visible);
        button.addActionListener(e -> {
            if (focusComponent != null) {
                focusComponent.requestFocusInWindow();
            }
        });
        styleButton(button);
        add(button);
    }

    /** A component a viewer adds to its toolbar beside the buttons of its actions (e.g. a zoom slider). */
    public static class CustomToolbarComponent extends JPanel {
        public CustomToolbarComponent() {
            super(new FlowLayout(FlowLayout.LEFT, 2, 0));
            setOpaque(false);
        }
    }

    public void addCustomComponent(JComponent component) {
        add(component);
    }

    private void styleButton(AbstractButton button) {
        Action action = button.getAction();
        if (action instanceof GeneiousAction) {
            GeneiousAction geneiousAction = (GeneiousAction) action;
            button.setText(showText ? geneiousAction.getOptions().getToolbarName() : null);
            if (geneiousAction.getOptions().getIcons() != null) {
                button.setIcon(largeIcons ? geneiousAction.getOptions().getIcons().getIcon24() : geneiousAction.getOptions().getIcons().getIcon16());
            } else if (!showText) {
                button.setText(geneiousAction.getOptions().getToolbarName());
            }
        }
    }

    private void updateButtons() {
        for (AbstractButton button : buttons.values()) {
            styleButton(button);
        }
        revalidate();
        repaint();
    }
}
