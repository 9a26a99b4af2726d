package com.nordedex.components;

import javax.swing.*;
import java.awt.*;
import java.util.Calendar;
import java.util.Date;

/** A dialog for picking a date (day, month, year and time of day) with OK and Cancel. */
public class DateChooser extends JDialog {
    private final JSpinner spinner = new JSpinner(new SpinnerDateModel());
    private boolean okPressed;

    public DateChooser(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd HH:mm"));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            okPressed = true;
            setVisible(false);
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(spinner, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Lets the user pick a date starting today (at midnight); null when cancelled. */
    public Date select() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return select(today.getTime());
    }

    /** Lets the user pick a date starting at initial; null when cancelled. */
    public Date select(Date initial) {
        spinner.setValue(initial);
        okPressed = false;
        setVisible(true);
        return okPressed ? (Date) spinner.getValue() : null;
    }
}
