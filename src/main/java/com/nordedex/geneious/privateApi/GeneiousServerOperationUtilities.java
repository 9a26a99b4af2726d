package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Moves operation options through files (for the command line and remote runs): write them, find the documents
 * they refer to by URN, rewrite those URNs, and read the values back.
 */
public final class GeneiousServerOperationUtilities {
    /**
     * The element of an options profile that holds the values; its "name" attribute (when there) names the operation
     * the values are for and "version" the version they were saved with.
     */
    static final String OPTIONS_WRAPPER = "OptionsWrapper";
    private static final Pattern URN_PATTERN = Pattern.compile("urn:[^:\\s<>\"',]+:[^:\\s<>\"',]*:[^\\s<>\"',]+");

    private GeneiousServerOperationUtilities() {
    }

    /**
     * @return a new temporary file holding the element as XML
     */
    public static File writeFileForElement(Element element) throws IOException {
        File file = File.createTempFile("options", ".xml");
        file.deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document((Element) element.clone()), out);
        }
        return file;
    }

    /**
     * @return every URN written in the element's text or attribute values, at any depth
     */
    public static Set<URN> getUrnsReferencedByOptions(Element element) {
        Set<URN> urns = new LinkedHashSet<URN>();
        collectUrns(element, urns);
        return urns;
    }

    private static void collectUrns(Element element, Set<URN> urns) {
        addUrns(element.getText(), urns);
        for (Object attribute : element.getAttributes()) {
            addUrns(((Attribute) attribute).getValue(), urns);
        }
        for (Object child : element.getChildren()) {
            collectUrns((Element) child, urns);
        }
    }

    private static void addUrns(String text, Set<URN> urns) {
        if (text == null) {
            return;
        }
        Matcher matcher = URN_PATTERN.matcher(text);
        while (matcher.find()) {
            try {
                urns.add(new URN(matcher.group()));
            } catch (MalformedURNException e) {
                // not a URN after all
            }
        }
    }

    /**
     * @return the documents the options refer to that are not among the given documents (URNs no document has are left out)
     */
    public static List<AnnotatedPluginDocument> getDocumentsWithUrnOnlyInOptions(List<AnnotatedPluginDocument> documents, Set<URN> urnsReferencedByOptions) {
        Set<URN> inputUrns = new HashSet<URN>();
        for (AnnotatedPluginDocument document : documents) {
            inputUrns.add(document.getURN());
        }
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        for (URN urn : urnsReferencedByOptions) {
            if (!inputUrns.contains(urn)) {
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                if (document != null) {
                    result.add(document);
                }
            }
        }
        return result;
    }

    /**
     * Replaces, in the file, each key of the map by its value.
     */
    public static void replaceStringsInTextFile(File file, Map<String, String> replacements) throws IOException {
        if (replacements.isEmpty()) {
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        StringBuilder pattern = new StringBuilder();
        for (String key : replacements.keySet()) {
            if (pattern.length() > 0) {
                pattern.append('|');
            }
            pattern.append(Pattern.quote(key));
        }
        // one pass, so a replacement is never replaced again
        Matcher matcher = Pattern.compile(pattern.toString()).matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacements.get(matcher.group())));
        }
        matcher.appendTail(result);
        Files.write(file.toPath(), result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets the options' values from a file written by {@link #writeFileForElement(Element)} (values as written by
     * {@link Options#valuesToXML(String)}) or from an options profile.
     * @param operationName when not null, a profile made for another operation is refused
     * @param version the version the values are meant for (a profile saved by a newer version is refused), or null
     */
    public static void restoreOptionsValuesFromFile(File file, Options options, String operationName, String version) throws DocumentOperationException, JDOMException, IOException {
        Element root = new SAXBuilder().build(file).getRootElement();
        Element values = root;
        if (OPTIONS_WRAPPER.equals(root.getName())) {
            String profileName = root.getAttributeValue("name");
            if (operationName != null && profileName != null && !profileName.equals(operationName)) {
                throw new DocumentOperationException("The options in " + file.getName() + " are for " + profileName + ", not " + operationName);
            }
            String profileVersion = root.getAttributeValue("version");
            if (version != null && profileVersion != null && compareVersions(profileVersion, version) > 0) {
                throw new DocumentOperationException("The options in " + file.getName() + " were saved by version " + profileVersion + ", newer than " + version);
            }
            List children = root.getChildren();
            if (children.isEmpty()) {
                throw new DocumentOperationException("The options profile " + file.getName() + " holds no values");
            }
            values = (Element) children.get(0);
        }
        options.valuesFromXML(values);
    }

    /**
     * Compares dotted version numbers part by part ("2.10" is after "2.9"); parts that are not numbers compare as text.
     */
    static int compareVersions(String a, String b) {
        String[] partsA = a.split("[.]");
        String[] partsB = b.split("[.]");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            String partA = i < partsA.length ? partsA[i] : "0";
            String partB = i < partsB.length ? partsB[i] : "0";
            int compared;
            try {
                compared = Long.compare(Long.parseLong(partA.trim()), Long.parseLong(partB.trim()));
            } catch (NumberFormatException e) {
                compared = partA.compareTo(partB);
            }
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }
}
