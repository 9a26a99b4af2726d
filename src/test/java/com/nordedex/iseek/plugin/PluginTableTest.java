package com.nordedex.iseek.plugin;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class PluginTableTest {

    /** A plugin switched off after its PluginInfo was made shows unticked in the feature table, so saving the table keeps it off. */
    @Test
    public void aPluginSwitchedOffAfterItsInfoWasMadeShowsUnticked() throws Exception {
        PluginInfo info = new PluginInfo(new PluginInstallerTest.HelloPlugin());
        PluginManager.setPluginEnabled(info.getPluginClassName(), false);
        try {
            AtomicReference<Map<PluginInfo, Boolean>> states = new AtomicReference<Map<PluginInfo, Boolean>>();
            SwingUtilities.invokeAndWait(() -> states.set(new PluginTable(Collections.singletonList(info), true, PluginTable.PluginControl.ENABLE).getInstalledPluginStates()));
            assertEquals(Collections.singletonMap(info, false), states.get());
        } finally {
            PluginManager.setPluginEnabled(info.getPluginClassName(), true);
        }
    }
}
