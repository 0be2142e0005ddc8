package kd.bos.workflow.task.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.workflow.task.mobile.api.impl.WFIErpApiImpl;
import kd.bos.workflow.task.mobile.enterprise.EntInfoLoader;
import kd.bos.workflow.task.mobile.enterprise.VirtualEntInfo;

/** The task sources of the mobile lists: in the configured order, one per version, each with its service. */
public class WFServiceFactoryTest {

    @Test
    public void aSourceRepeatingAVersionIsLeftOutAndAnUnknownSourceHasNoService() {
        String[][] settings = {{"mobile.sources", "ierp,e2,e3"}, {"mobile.source.e2.version", "ierp"},
                {"mobile.source.e2.class", WFIErpApiImpl.class.getName()}, {"mobile.source.e3.class", WFIErpApiImpl.class.getName()}};
        for (String[] setting : settings) {
            System.setProperty(setting[0], setting[1]);
        }
        try {
            List<String> ids = new ArrayList<>();
            for (VirtualEntInfo info : EntInfoLoader.getInstance().getVirtualEntList()) {
                ids.add(info.getId() + "/" + info.getVersion());
            }
            assertEquals(Arrays.asList("ierp/ierp", "e3/e3"), ids);
            assertNull(WFServiceFactory.getService("e2"));
            assertTrue(WFServiceFactory.getService("e3") instanceof WFIErpApiImpl);
        } finally {
            for (String[] setting : settings) {
                System.clearProperty(setting[0]);
            }
        }
    }
}
