package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.utilities.parsing.ParsingFailedException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;

import unnamed.DeferredListenerManager;

/**
 * Parses geneious://file=(remote url) or geneious://urn=(document urns separated by '&')
 */
public class GeneiousUrlHandler {
    public static final String FILE_TYPE = "file";
    public static final String URN_TYPE = "urn";
    public static final String URL_SCHEME = "geneious://";


    /**
     * The constructor used decides which field is set: the other field is null. handleUrl relies
     * on this to choose the action, and the URN list is stored as an unmodifiable copy.
     */
    static final class ParsedUrl {

        final String url;
        final List<String> urns;

        public ParsedUrl(List<String> urns) {
            this.url = null;
            this.urns = Collections.unmodifiableList(new ArrayList<String>(urns));
        }
        public ParsedUrl(String url) {
            this.url = url;
            this.urns = null;
        }
    }

    public static void handleUrl(String urlString) {
        final ParsedUrl parsedUrl;
        try {
            parsedUrl = parseUrl(urlString);
        } catch (ParsingFailedException e) {
            Dialogs.showMessageDialog(e.getMessage());
            return;
        }
        DeferredListenerManager.addStartupListener(new SimpleListener() {
            public void objectChanged() {
                if (parsedUrl.url != null) {
                    try {
                        // The drop event is null because this import comes from a link, not from
                        // drag and drop.
                        UrlFileLoader loader = new UrlFileLoader(parsedUrl, null, new URL(parsedUrl.url));
                        loader.start();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        Dialogs.showMessageDialog(e.getMessage(), "Error Opening url", null, Dialogs.DialogIcon.ERROR);
                    }
                } else {
                    new UrlDocumentSelector(parsedUrl, "Select URNs from link").start();
                }
            }
        });
    }

    static ParsedUrl parseUrl(String source) throws ParsingFailedException {
        if(!source.startsWith(URL_SCHEME)) {
            // A missing scheme is thrown as an unchecked exception, not as ParsingFailedException,
            // so handleUrl does not turn it into a dialog.
            throw new IllegalArgumentException("URI doesn't start with " + URL_SCHEME);
        }
        String url = source.substring(URL_SCHEME.length());
        if(url.endsWith("/")) {
            url = url.substring(0, url.length() -1);
        }
        if(url.startsWith(FILE_TYPE)) {
            String urlString = url.substring(FILE_TYPE.length() + 1);
            return new ParsedUrl(urlString);
        } else if(url.startsWith(URN_TYPE)) {
            List<String> urns = new ArrayList<String>();
            String[] split = url.split("&");
            for (String urnPart : split) {
                // A segment whose value itself contains = splits into more than two parts and is
                // rejected. The key is compared without case, so URN=x is accepted.
                String[] keyValuePair = urnPart.split("=");
                if(keyValuePair.length != 2 || !URN_TYPE.equalsIgnoreCase(keyValuePair[0])) {
                    throw new ParsingFailedException("The URN list provided contains an invalid segment: " + urnPart + "\n\nFormat must be \"urn=<URNofDocument>\" between each \"&\".");
                }
                urns.add(keyValuePair[1]);
            }

            return new ParsedUrl(urns);
        }
        // Reached when the text after the scheme starts with neither type. The message is HTML
        // because handleUrl shows it in a dialog.
        throw new ParsingFailedException("<html><b>Geneious URL is invalid.</b>" +
                "<br><br>Geneious accepts two types of URL:<br><br>" +
                "<u>geneious://" + FILE_TYPE + "=&lt;URL of file or plugin to import&gt;</u><br>" +
                "<u>geneious://" + URN_TYPE + "=&lt;URN of of document to select in Geneious&gt;</u>" +
                "<br><br>More than one URN can also be provided using'&amp;':" +
                "<br><br><u>geneious://" + URN_TYPE + "=&lt;URN1&gt;&amp;" + URN_TYPE + "=&lt;URN2&gt;</u><br><br>Your URL: " + source +"</html>");


    }
}
