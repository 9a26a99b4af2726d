/*
 * A preview panel that shows tips read from properties files, where each key with underscores
 * turned into spaces is a title and its value is the body. The constructor merges all the files,
 * shuffles the tips with a fixed seed, wires Previous Tip and Next Tip buttons, and schedules a
 * random first tip on the Swing event thread. Parsed files are kept in a static cache keyed by
 * File and shared across instances. index moves around the tip list and wraps at both ends.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class TipViewerComponent extends SpecialDocumentPreview {

    private static final Random random = new Random();

    private ArrayList<Tip> tips = new ArrayList<Tip>();
    private int index = 0;

    private static final String NO_TIPS_AVAILABLE = "No tips available";
    private static final Icon TIP_ICON = IconUtilities.getIcons("tips32.png").getIcon32();

    /**
     * A placeholder passed to the super constructor; the constructor replaces both placeholders
     * with the navigation actions straight away.
     */
    private static final Action emptyAction = new AbstractAction(""){
        public void actionPerformed(ActionEvent e) {}
    };


    private static class Tip {
        private final String title;
        private final String body;

        Tip(String title, String body) {
            this.title = title;
            this.body = body;
        }

        String getTitle() {
            return title;
        }

        String getBody() {
            return body;
        }
    }

    public TipViewerComponent(File[] tipFiles) {
        super(TIP_ICON, NO_TIPS_AVAILABLE, null, null, emptyAction, emptyAction, 550, 270);
        setActions(new AbstractAction("Previous Tip") {
                    public void actionPerformed(ActionEvent e) {
                        TipViewerComponent.this.displayPreviousTip();
                    }
                },
                new AbstractAction("Next Tip") {
                    public void actionPerformed(ActionEvent e) {
                        TipViewerComponent.this.displayNextTip();
                    }
                });

        for (File tipFile : tipFiles) {
            // addAll copies the cached tips into this instance's own list, so the shuffle below
            // leaves the cached lists untouched.
            tips.addAll(loadTipsFile(tipFile));
        }

        // Seed 42 makes the order repeatable for the same input order; the first tip shown is
        // still chosen at random.
        Collections.shuffle(tips, new Random(42));

        // Deferred to the event thread, so the first tip is set after construction has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TipViewerComponent.this.displayRandomTip();
            }
        });
    }

    private static final Map<File, List<Tip>> TIPS_CACHE = new HashMap<File, List<Tip>>();
    private List<Tip> loadTipsFile(File file) {
        // The lock covers only the lookup and the store, not the file read between them.
        synchronized (TIPS_CACHE) {
            List<Tip> cachedTips = TIPS_CACHE.get(file);
            if(cachedTips != null) {
                return cachedTips;
            }
        }

        List<Tip> tips = new ArrayList<Tip>();

        Properties props = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (Map.Entry entry : props.entrySet()) {
            String title = ((String) entry.getKey()).replaceAll("_", " ");
            String body = (String) entry.getValue();
            tips.add(new Tip(title, body));
        }

        synchronized (TIPS_CACHE) {
            TIPS_CACHE.put(file, tips);
        }

        return tips;
    }

    public void displayRandomTip() {
        // An empty list keeps index 0, and displayTip then shows the no-tips text.
        index = tips.isEmpty() ? 0 : random.nextInt(tips.size());
        displayTip();
    }

    private void displayTip() {
        if(!tips.isEmpty()) {
            Tip tip = tips.get(index);
            setValues(TIP_ICON, tip.getTitle(), "Tip #"+(index+1), tip.getBody());
        }else{
            setValues(TIP_ICON, NO_TIPS_AVAILABLE, null, null);
        }

    }
    /**
     * True once any file has yielded at least one tip.
     */
    boolean hasTips(){
        return !tips.isEmpty();
    }

    public void displayNextTip() {
        if(!tips.isEmpty()) {
            // Wraps forward: with 5 tips, index 4 becomes 0.
            index = (1 + index) % tips.size();
        }
        displayTip();
    }

    public void displayPreviousTip() {
        if(!tips.isEmpty()) {
            // Adding size - 1 instead of subtracting 1 keeps the result non-negative: with 5 tips,
            // index 0 becomes (4 + 0) % 5 = 4.
            index = (tips.size() - 1 + index) % tips.size();
        }
        displayTip();
    }
}
