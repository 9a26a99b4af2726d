/*
 * Checks three parts of the launcher's messaging without processes or pipes. The first is how
 * AbstractPipeConnection splits a startup argument string into OpenFile messages. The others are
 * that the open-files and show-about messages survive XML serialization, and which app URLs
 * GeneiousUrlHandler accepts. The connection test overrides tryConnect and writeMessage, so
 * messages land in a list instead of a pipe.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.utilities.parsing.ParsingFailedException;

import java.io.StringReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * What the launcher sends to the running program, and the app URLs it understands.
 */
public class LauncherMessagesTest {

    @Test
    public void filesFromASecondLaunchBecomeOneOpenFileMessageEach() throws Exception {
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        // tryConnect returning true makes the connection count as made at once; writeMessage only
        // records each message.
        AbstractPipeConnection connection = new AbstractPipeConnection() {
            protected boolean tryConnect() {
                return true;
            }

            protected void writeMessage(String message) {
                sent.add(message);
            }
        };
        connection.startConnectionThread();
        // Quoted paths may contain spaces and become one message each, with quotes removed.
        connection.startupPerformed("\"/data/a b.fasta\" \"/data/c.fasta\"");
        // An unquoted path also becomes one message, added after those of the first call.
        connection.startupPerformed("/data/plain.fasta");
        assertEquals(Arrays.asList("OpenFile:/data/a b.fasta", "OpenFile:/data/c.fasta", "OpenFile:/data/plain.fasta"), sent);
    }

    @Test
    public void macMessagesAreReadBackAsTheirClass() throws Exception {
        String line = new MacOsOpenfilesMessage(Arrays.asList("/a.fasta", "/b c.fasta")).serializeToString();
        // classFromXML rebuilds the object from the parsed root element, and its class and paths,
        // including the one with a space, have to match.
        Object read = XMLSerializer.classFromXML(new SAXBuilder().build(new StringReader(line)).getRootElement());
        assertEquals(Arrays.asList("/a.fasta", "/b c.fasta"), ((MacOsOpenfilesMessage) read).getPathNames());
        assertTrue(XMLSerializer.classFromXML(new SAXBuilder().build(new StringReader(new ShowAboutMessage().serializeToString())).getRootElement()) instanceof ShowAboutMessage);
    }

    @Test
    public void appUrls() throws Exception {
        // The trailing slash after the file URL is dropped, and a file URL leaves urns null.
        GeneiousUrlHandler.ParsedUrl file = GeneiousUrlHandler.parseUrl("geneious://file=http://localhost/x.fasta/");
        assertEquals("http://localhost/x.fasta", file.url);
        assertNull(file.urns);
        // Repeated urn parameters become a list in their given order.
        assertEquals(Arrays.asList("urn:local:a", "urn:local:b"), GeneiousUrlHandler.parseUrl("geneious://urn=urn:local:a&urn=urn:local:b").urns);
        // Mixing urn with file, and an unknown key, must each throw ParsingFailedException.
        for (String bad : new String[]{"geneious://urn=a&file=b", "geneious://open=x"}) {
            try {
                GeneiousUrlHandler.parseUrl(bad);
                fail(bad);
            } catch (ParsingFailedException expected) {
            }
        }
    }
}
