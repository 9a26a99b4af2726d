/*
 * Maps each value class a DocumentTable column can report to a label-based renderer. Each nested
 * renderer overrides setValue to turn the cell value into the inherited label's text. Most of them
 * show "-" for null or empty values. Numbers are centred, and documents and icons get dedicated
 * renderers.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Component;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This class has nested classes which do the actual rendering of the cell
 */
public class CellRenderers {

    /**
     * Installs all the renderers onto the table
     * @param table The table on which to install
     */
    public static void installRenderers(DocumentTable table) {
        table.setDefaultRenderer(AnnotatedPluginDocument.class, new DocumentCellRenderer());
        table.setDefaultRenderer(Icon.class, new IconCellRenderer());
        table.setDefaultRenderer(DocumentIcon.class, new IconCellRenderer());

        table.setDefaultRenderer(String.class, new LabelCellRenderer());
        table.setDefaultRenderer(Boolean.class, new LabelCellRenderer());
        table.setDefaultRenderer(Double.class, new DecimalCellRenderer());
        table.setDefaultRenderer(Float.class, new DecimalCellRenderer());
        table.setDefaultRenderer(Integer.class, new IntegerCellRenderer());
        table.setDefaultRenderer(Long.class, new IntegerCellRenderer());
        table.setDefaultRenderer(Date.class, new DateCellRenderer());
        table.setDefaultRenderer(URN.class, new LabelCellRenderer());
        table.setDefaultRenderer(URL.class, new UrlCellRenderer());
        
        // JTable looks up a column class and then walks its superclasses. Integer, Long, Double
        // and Float therefore keep their own renderers, while any other Number subclass falls back
        // to this centred label.
        table.setDefaultRenderer(Number.class, new CenteredNumberRenderer());
                        
        table.setDefaultRenderer(ArrayList.class, new ObjectCellRenderer());
        // Object ends that superclass walk, so any class without its own entry is drawn as a plain
        // label.
        table.setDefaultRenderer(Object.class, new LabelCellRenderer());

        // A RuntimeException column shows only a fixed message; the value itself is never read,
        // and one label is reused for every such cell.
        table.setDefaultRenderer(RuntimeException.class, new TableCellRenderer() {
            private final JLabel label = new JLabel();
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                label.setText("Error: GEN-9920 (please use the Support button in the Geneious toolbar to contact us)");
                return label;
            }
        });
    }

    static class CenteredNumberRenderer extends LabelCellRenderer {

        public CenteredNumberRenderer() {
            label.setHorizontalAlignment(JLabel.CENTER);
        }
    }

    static class IntegerCellRenderer extends LabelCellRenderer {

        public IntegerCellRenderer() {
            label.setHorizontalAlignment(JLabel.CENTER);
        }

        @Override
        void setValue(Object o) {
            String text;
            // Integer and Long get grouping from StringUtilities.commaFormat; anything else, such
            // as a String, takes the generic branch.
            if(o instanceof Integer) {
                text = StringUtilities.commaFormat((Integer)o);
            }
            else if(o instanceof Long) {
                text = StringUtilities.commaFormat((Long)o);
            }
            else {
                // Null or an empty string shows as "-" rather than as a blank or the text null.
                text = (o == null || o.equals("")) ? "-" : o.toString();
            }
            label.setText(text);
        }
    }

    static class ObjectCellRenderer extends LabelCellRenderer {

        @Override
        public void setValue(Object value) {
            String text = value == null ? "-" : value.toString();
            label.setText(text);
        }
    }

    static class DecimalCellRenderer extends LabelCellRenderer {

        private NumberFormat numberFormat;

        @Override
        public void setValue(Object value) {
            // The format is created on first use and then reused. It follows the default locale,
            // so in English 1234.56789 becomes 1,234.568 (grouping, at most three fraction
            // digits).
            if(numberFormat == null) {
                numberFormat = NumberFormat.getInstance();
            }
            if(value == null || value.equals("")) {
                label.setText("-");
            }
            else if(value instanceof Double) {
                Double number = (Double) value;
                label.setText(numberFormat.format(number.doubleValue()));
            } else {
                // Only Double is formatted; a Float or any other value shows its toString text.
                label.setText(value.toString());
            }
        }
    }

    static class DateCellRenderer extends LabelCellRenderer {


        private final DateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy h:mm a");
        private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

        /**
         * Reads hour, minute and second in the default time zone and ignores milliseconds, so only
         * exactly 00:00:00 local time counts as date-only.
         */
        private boolean isMidnight(Date date) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);

            return cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0;
        }

        @Override
        public void setValue(Object value) {

            String text;
            if(value instanceof Date) {
                Date date = (Date) value;
                // Midnight drops the time, while 14:30 renders with 2:30 PM after the day, month
                // and year.
                if(isMidnight(date)) {
                    // SimpleDateFormat keeps internal state while formatting, so each shared
                    // format is locked for the call.
                    synchronized(dateFormat) {
                        text = dateFormat.format(date);
                    }
                }
                else {
                    synchronized(dateTimeFormat) {
                        text = dateTimeFormat.format(date);
                    }
                }
            } else {
                text = value != null ? value.toString() : "-";
            }
            label.setText(text);
        }
    }

    static class UrlCellRenderer extends LabelCellRenderer {
        @Override
        public void setValue(Object value) {
            // Unlike the other renderers here, a null URL leaves the cell blank rather than
            // showing "-".
            if(value == null) {
                label.setText("");
            }
            else {
                label.setText(value.toString());
            }
        }
    }
}
