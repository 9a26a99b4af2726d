/*
 * Stands in for a real service panel by showing the service's name and a clickable link to its URL
 * as read-only HTML, or stays empty when the service is null.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GEditorPane;

import javax.swing.JEditorPane;

import org.virion.jam.panels.StatusProvider;

public class DummyDatabaseServicePanel extends ServicePanel
{
  public DummyDatabaseServicePanel(ServiceEvents service)
  {
      if(service != null) {
        String html = "<center><font color=#CC0033 size=7>"+ service.getName() +"</font>" +
          "<br>" +
          "<a href=\"" + service.getUrl() + "\"><font color=#0066CC size=6 >"
          + service.getUrl() + "</font></a>";

        // The pane is transparent and not editable, so it shows only the name and link.
        JEditorPane pane = new GEditorPane("text/html",html);
        pane.setEditable(false);
        pane.setOpaque(false);
        add(pane);

        // Clicks on the URL link are handled by the default hyperlink listener.
        pane.addHyperlinkListener(new DefaultHyperlinkListener());
      }
  }

  /**
   * This panel offers no status provider.
   */
  public StatusProvider getStatusProvider() { return null; }
}
