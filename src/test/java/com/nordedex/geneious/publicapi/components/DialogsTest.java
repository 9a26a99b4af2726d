package com.nordedex.geneious.publicapi.components;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.text.Document;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How a dialog shows its message text (issue 6: the start-up dialogs, e.g. "Another copy ... is already using your data"). */
public class DialogsTest {

    private static String shownText(JComponent component) throws Exception {
        Document document = ((JEditorPane) component).getDocument();
        return document.getText(0, document.getLength());
    }

    @Test
    public void messagesWithTagsRenderAsHtmlAndOtherTextIsShownAsWritten() throws Exception {
        JEditorPane tagged = (JEditorPane) Dialogs.createTextComponentForDialog("Delete it?\n\n<b>It cannot be recovered.</b>", true, null);
        assertEquals("text/html", tagged.getContentType());
        String shown = shownText(tagged);
        assertTrue(shown, shown.contains("It cannot be recovered."));
        assertFalse("the tags are not shown", shown.contains("<b>"));

        JEditorPane plain = (JEditorPane) Dialogs.createTextComponentForDialog("Use a < b & c\nnext line", true, null);
        String plainShown = shownText(plain);
        assertTrue(plainShown, plainShown.contains("Use a < b & c"));
        assertTrue(plainShown, plainShown.contains("next line"));

        JEditorPane notHtml = (JEditorPane) Dialogs.createTextComponentForDialog("<b>as is</b>", false, null);
        assertEquals("<b>as is</b>", shownText(notHtml));
    }
}
