package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A combo box of services shown as an indented tree. Only services that the filter accepts can be
 * selected; the tree filter decides which services appear at all (without one, services hidden from
 * the service tree are left out). The child services of the given services are listed below them,
 * recursively. With showChildren the services the filter refuses are shown greyed; without it they
 * are left out (their children are still listed).
 */
public class ServiceTreeComboBox extends JComboBox<ServiceTreeComboBox.Item> {

    /** Decides whether a service is accepted. */
    public interface ServiceFilter {
        boolean isTrue(GeneiousService service);
    }

    /** Same as ServiceFilter. */
    public interface Filter extends ServiceFilter {
    }

    /** A row of the combo box: a service at its tree depth. */
    public static final class Item {
        final GeneiousService service;
        final int depth;
        final boolean selectable;

        Item(GeneiousService service, int depth, boolean selectable) {
            this.service = service;
            this.depth = depth;
            this.selectable = selectable;
        }

        public GeneiousService getService() {
            return service;
        }

        public String toString() {
            return service.getName();
        }
    }

    private final List<GeneiousService> roots;
    private final ServiceFilter filter;
    private final ServiceFilter treeFilter;
    private final boolean showChildren;
    private int maximumWidth = Integer.MAX_VALUE;
    private Item lastSelectable;

    public ServiceTreeComboBox(GeneiousService[] services, ServiceFilter filter, ServiceFilter treeFilter, boolean showChildren) {
        this(Arrays.asList(services), filter, treeFilter, showChildren);
    }

    public ServiceTreeComboBox(List<? extends GeneiousService> services, ServiceFilter filter, ServiceFilter treeFilter, boolean showChildren) {
        this.roots = new ArrayList<GeneiousService>(services);
        this.filter = filter;
        this.treeFilter = treeFilter;
        this.showChildren = showChildren;
        setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected && (value == null || ((Item) value).selectable), cellHasFocus);
                if (value instanceof Item) {
                    Item item = (Item) value;
                    setBorder(BorderFactory.createEmptyBorder(0, index < 0 ? 0 : item.depth * 12, 0, 0));
                    if (item.service.getIcons() != null) {
                        setIcon(item.service.getIcons().getIcon16());
                    }
                    if (!item.selectable) {
                        setForeground(Color.GRAY);
                    }
                }
                return this;
            }
        });
        refresh();
    }

    /** Lists the services again (after folders were added or removed), keeping the selection when it still exists. */
    public void refresh() {
        GeneiousService selected = getSelectedService();
        List<Item> items = new ArrayList<Item>();
        for (GeneiousService root : roots) {
            addItems(root, 0, items);
        }
        setModel(new DefaultComboBoxModel<Item>(items.toArray(new Item[0])));
        getModel().setSelectedItem(null);
        lastSelectable = null;
        if (selected == null || !setSelectedService(selected)) {
            for (Item item : items) {
                if (item.selectable) {
                    setSelectedItem(item);
                    break;
                }
            }
        }
    }

    private void addItems(GeneiousService service, int depth, List<Item> items) {
        if (treeFilter != null && !treeFilter.isTrue(service)) {
            return;
        }
        if (treeFilter == null && depth > 0 && !service.showInServiceTree()) {
            return;
        }
        boolean selectable = filter == null || filter.isTrue(service);
        if (selectable || showChildren) {
            items.add(new Item(service, depth, selectable));
        }
        for (GeneiousService child : service.getChildServices()) {
            addItems(child, depth + 1, items);
        }
    }

    /** Rows of services the filter refuses cannot be selected: the selection stays where it was, or, with the popup closed (arrow keys), moves past them when they are next to it. */
    public void setSelectedItem(Object item) {
        if (item instanceof Item && !((Item) item).selectable) {
            int index = indexOf(item);
            int last = indexOf(lastSelectable);
            if (!isPopupVisible() && (index == last + 1 || index == last - 1)) {
                int step = index - last;
                for (int i = index + step; i >= 0 && i < getItemCount(); i += step) {
                    if (getItemAt(i).selectable) {
                        setSelectedItem(getItemAt(i));
                        break;
                    }
                }
            }
            return;
        }
        lastSelectable = (Item) item;
        super.setSelectedItem(item);
    }

    private int indexOf(Object item) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public GeneiousService getSelectedService() {
        Object selected = getSelectedItem();
        return selected instanceof Item ? ((Item) selected).service : null;
    }

    /** Selects the service's row; returns false when it is not listed or cannot be selected. */
    public boolean setSelectedService(GeneiousService service) {
        for (int i = 0; i < getItemCount(); i++) {
            Item item = getItemAt(i);
            if (item.service == service || (service != null && item.service.getUniqueID() != null && item.service.getUniqueID().equals(service.getUniqueID()))) {
                if (!item.selectable) {
                    return false;
                }
                setSelectedItem(item);
                return true;
            }
        }
        return false;
    }

    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;
        revalidate();
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(Math.min(d.width, maximumWidth), d.height);
    }
}
