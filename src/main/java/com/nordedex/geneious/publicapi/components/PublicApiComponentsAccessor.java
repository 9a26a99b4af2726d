package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.utilities.GeneiousDirectories;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import javax.swing.*;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Options profiles: named sets of option values for one kind of options, kept as files
 * (&lt;OptionsWrapper&gt; with the options class, the profile name and the values) in the
 * "optionProfiles" folder of the data location. A profile file can be imported like a document file,
 * and an options dialog offers the profiles of its options.
 */
public class PublicApiComponentsAccessor {
    private static final String EXTENSION = "geneiousOptions";
    private static final String FOLDER = "optionProfiles";
    private static final String ROOT = "OptionsWrapper";
    private static final String CLASS = "optionsClass";
    private static final String NAME = "profileName";
    private static final String VALUES = "values";

    /** Profiles by options class name, then by profile name. */
    private static final Map<String, Map<String, Element>> profiles = new LinkedHashMap<String, Map<String, Element>>();

    private PublicApiComponentsAccessor() {
    }

    public static String getOptionsProfileExtension() {
        return EXTENSION;
    }

    /** Reads the profiles kept in the data location. */
    public static synchronized void initializeOptionsProfiles() {
        profiles.clear();
        File[] files = GeneiousDirectories.getDirectory(FOLDER).listFiles((dir, name) -> name.endsWith("." + EXTENSION));
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                addProfile(read(file));
            } catch (IOException e) {
                System.err.println("Skipping options profile " + file + ": " + e.getMessage());
            }
        }
    }

    private static Element read(File file) throws IOException {
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element root = builder.build(file).getRootElement();
            if (!ROOT.equals(root.getName()) || root.getChildText(CLASS) == null || root.getChild(VALUES) == null) {
                throw new IOException("not an options profile");
            }
            return root;
        } catch (JDOMException e) {
            throw new IOException("not an options profile: " + e.getMessage(), e);
        }
    }

    private static void addProfile(Element root) {
        String name = root.getChildText(NAME) == null ? "Imported profile" : root.getChildText(NAME);
        profiles.computeIfAbsent(root.getChildText(CLASS), k -> new LinkedHashMap<String, Element>()).put(name, root);
    }

    /** Imports a profile file: it is kept in the data location and offered from then on. */
    public static synchronized void importOptionsProfile(File file) throws IOException {
        Element root = read(file);
        File target = new File(GeneiousDirectories.getDirectory(FOLDER), file.getName().endsWith("." + EXTENSION) ? file.getName() : file.getName() + "." + EXTENSION);
        try (OutputStream out = new FileOutputStream(target)) {
            new XMLOutputter().output(new Document((Element) root.clone()), out);
        }
        addProfile(root);
    }

    /** The names of the profiles of these options. */
    public static synchronized List<String> getProfileNames(Options options) {
        Map<String, Element> forClass = profiles.get(options.getSourceClass().getName());
        return forClass == null ? new ArrayList<String>() : new ArrayList<String>(forClass.keySet());
    }

    /** Sets the options to the values of the named profile. */
    public static synchronized void applyProfile(Options options, String profileName) {
        Map<String, Element> forClass = profiles.get(options.getSourceClass().getName());
        if (forClass != null && forClass.containsKey(profileName)) {
            options.valuesFromXML(forClass.get(profileName).getChild(VALUES));
        }
    }

    /**
     * Shows the options of an operation on the documents; when profiles of these options exist, a
     * profile chooser sets the values. Returns true for OK.
     */
    public static boolean showOptionsDialog(Options options, String title, DocumentOperation operation, List<AnnotatedPluginDocument> documents,
                                            SequenceSelection selection, Object helpText, boolean showCancel, JComponent parent) {
        List<String> names = getProfileNames(options);
        JComponent chooser = null;
        if (!names.isEmpty()) {
            names.add(0, "Choose profile...");
            final JComboBox<String> combo = new JComboBox<String>(names.toArray(new String[0]));
            combo.addActionListener(e -> {
                if (combo.getSelectedIndex() > 0) {
                    applyProfile(options, (String) combo.getSelectedItem());
                }
            });
            chooser = combo;
        }
        return Dialogs.showOptionsDialog(options, title, showCancel, chooser);
    }
}
