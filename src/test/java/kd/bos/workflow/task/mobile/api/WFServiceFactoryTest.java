package kd.bos.workflow.task.mobile.api;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.boot.Host;
import kd.bos.boot.Main;
import kd.bos.workflow.task.mobile.api.impl.WFIErpApiImpl;

/** The task sources of the mobile lists, through the start: in the configured order, one per version, each with its service. */
public class WFServiceFactoryTest {

    private static JSONObject run(String line) {
        return JSON.parseObject(Main.toJson(Main.answer(line)));
    }

    @Test
    public void aSourceRepeatingAVersionIsLeftOutAndAnUnknownSourceHasNoService() {
        Host.boot();
        run("{\"sql\": \"insert into t_wf_task(fid, fname, fsubject, fcreatedate) values (9611, 'Audit', 'Subject 9611', now())\"}");
        run("{\"sql\": \"insert into t_wf_participant(fid, ftaskid, fuserid, ftype) values (9611, 9611, 9601, 'participant')\"}");
        String[][] settings = {{"mobile.sources", "ierp,e2,e3"}, {"mobile.source.e2.version", "ierp"},
                {"mobile.source.e2.class", WFIErpApiImpl.class.getName()}, {"mobile.source.e3.class", WFIErpApiImpl.class.getName()}};
        for (String[] setting : settings) {
            System.setProperty(setting[0], setting[1]);
        }
        try {
            List<String> rows = new ArrayList<>();
            for (Object row : run("{\"user\": 9601, \"form\": \"wf_mobilelist_mob\", \"params\": {}}").getJSONObject("view")
                    .getJSONObject("entries").getJSONArray("entryentity")) {
                rows.add(((JSONObject) row).getString("assignid") + "/" + ((JSONObject) row).getString("cometype"));
            }
            rows.sort(null);
            assertEquals(Arrays.asList("9611/e3", "9611/ierp"), rows);
            assertEquals("no such source: e2", run("{\"user\": 9601, \"source\": \"e2\", \"method\": \"getCount\", \"args\": [{}]}").getString("error"));
        } finally {
            for (String[] setting : settings) {
                System.clearProperty(setting[0]);
            }
        }
    }
}
