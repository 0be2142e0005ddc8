/*
 * Tests the task-model definition form wf_task_modeldef and its list by sending form and page
 * requests through Main.answer as user 3001. It then reads t_wf_task_modeldef and the task tables
 * directly to check what a save or delete stored. Several tests save a model through the form and
 * then create a task of it through wftask/createBizTask. That shows whether task creation sees the
 * latest definition or a cached one. Each test uses its own model numbers, so no test depends on
 * rows written by another.
 */
package kd.bos.workflow.task.plugin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.boot.Host;
import kd.bos.boot.Main;

/** The task-model admin forms, through the start's form and page requests. */
public class TaskModelFormsTest {

    @BeforeClass
    public static void users() {
        Host.boot();
        // Plain inserts. Only 3001 gets the wf_task_new permission; 3002 serves as a task
        // participant.
        run("{\"sql\": \"insert into t_bos_user(fid, fname) values (3001, 'admin'), (3002, 'handler')\"}");
        run("{\"sql\": \"insert into t_perm_userperm values (3001, 'wf_task_new')\"}");
    }

    private static JSONObject run(String line) {
        return JSON.parseObject(Main.toJson(Main.answer(line)));
    }

    /**
     * Sends a page event as 3001. The extra argument is raw JSON appended after the key, so it
     * starts with a comma or is empty.
     */
    private static JSONObject page(String page, String event, String key, String extra) {
        return run("{\"user\": 3001, \"page\": \"" + page + "\", \"event\": \"" + event + "\", \"key\": \"" + key + "\"" + extra + "}");
    }

    /** Opens a new model form, sets its fields and saves it; answers the saved id. */
    private static long saveNewModel(String number) {
        // Empty params open a blank form. The reply names the page id that the save event then
        // addresses.
        String page = run("{\"user\": 3001, \"form\": \"wf_task_modeldef\", \"params\": {}}").getString("page");
        JSONObject view = page(page, "itemClick", "bar_save",
                ", \"values\": {\"number\": \"" + number + "\", \"name\": \"Model " + number + "\", \"stenciltype\": \"commontask\"}").getJSONObject("view");
        // Only the first operation's success flag is checked; the saved id is read from the form's
        // values after the save.
        assertTrue(view.toJSONString(), view.getJSONArray("operations").getJSONObject(0).getBooleanValue("success"));
        return view.getJSONObject("values").getLongValue("id");
    }

    private static JSONArray rows(String sql) {
        // The statement is spliced into JSON unescaped, so it must use single quotes only.
        return run("{\"sql\": \"" + sql + "\"}").getJSONArray("rows");
    }

    private static String body(String number) {
        // The request body gives subject and names as language maps and names 3002 as the
        // participant.
        return "{\"number\": \"" + number + "\", \"subject\": {\"zh_CN\": \"s\"}, \"resourceId\": \"r3001\", \"bizType\": {\"number\": \"b\", \"name\": {\"zh_CN\": \"b\"}},"
                + " \"source\": \"erp\", \"sourceName\": {\"zh_CN\": \"erp\"}, \"url\": \"http://localhost/task\", \"starterId\": 3001, \"participantInfos\": [{\"userId\": 3002}]}";
    }

    private static JSONObject createTask(String number) {
        return run("{\"user\": 3001, \"api\": \"wftask/createBizTask\", \"body\": " + body(number) + "}");
    }

    private static String processingPageOfTask(JSONObject created) {
        // Asserts creation succeeded before reading the stored task's processing page.
        assertTrue(created.toJSONString(), created.getBooleanValue("status"));
        long taskId = created.getJSONObject("data").getLongValue("taskId");
        return rows("select fprocessingpage from t_wf_task where fid = " + taskId).getJSONObject(0).getString("fprocessingpage");
    }

    @Test
    public void savedModelIsUsedAndAChangedHandlingPageReachesTheNextTask() {
        long id = saveNewModel("tm3001");
        // The form set only number, name and stencil type. The saved resource also carries a
        // default handling page and two decision options, as the checks below show.
        JSONObject row = rows("select fenable, fname, fresource from t_wf_task_modeldef where fid = " + id).getJSONObject(0);
        assertEquals("1", row.getString("fenable"));
        assertEquals("Model tm3001", row.getString("fname"));
        JSONObject resource = JSON.parseObject(row.getString("fresource"));
        assertEquals("tm3001", resource.getString("number"));
        assertEquals("commontask", resource.getString("stencilType"));
        assertEquals("wf_task_blankhandlepage", resource.getString("processingPage"));
        assertEquals(2, resource.getJSONArray("decisionOptions").size());
        // the next task after the save below takes the changed page
        assertEquals("wf_task_blankhandlepage", processingPageOfTask(createTask("tm3001")));

        // reopen the saved model, change its handling page and its name, save again
        JSONObject opened = run("{\"user\": 3001, \"form\": \"wf_task_modeldef\", \"params\": {\"pkId\": " + id + "}}");
        // The resource is sent back with a new page and a stale name. The save keeps the
        // resource's page, but the name comes from the form's name field.
        resource.put("processingPage", "tm3001_page");
        resource.put("name", "stale");
        JSONObject values = new JSONObject();
        values.put("resource", resource.toJSONString());
        values.put("name", "Model tm3001 b");
        page(opened.getString("page"), "operation", "save", ", \"values\": " + values.toJSONString());
        JSONArray saved = rows("select fid, fresource from t_wf_task_modeldef where fnumber = 'tm3001'");
        // Still one row with this number, so the second save updated the model instead of
        // inserting a new one.
        assertEquals(1, saved.size());
        JSONObject changed = JSON.parseObject(saved.getJSONObject(0).getString("fresource"));
        assertEquals("tm3001_page", changed.getString("processingPage"));
        assertEquals("Model tm3001 b", changed.getString("name"));
        assertEquals(2, changed.getJSONArray("decisionOptions").size());
        assertEquals("tm3001_page", processingPageOfTask(createTask("tm3001")));
    }

    @Test
    public void savingAModelEvictsItsCachedDefinition() {
        long id = saveNewModel("tm3031");
        String page = run("{\"user\": 3001, \"form\": \"wf_task_modeldef\", \"params\": {\"pkId\": " + id + "}}").getString("page");
        JSONObject resource = JSON.parseObject(rows("select fresource from t_wf_task_modeldef where fid = " + id).getJSONObject(0).getString("fresource"));
        long[] receivers = {3001, 3002};
        for (long receiver : receivers) {
            // the create message is read from the cached definition, which each save must evict
            resource.put("msg", JSON.parseArray("[{'type': 'in', 'notify': true, 'receiver': [{'type': 'user', 'value': '" + receiver + "'}]}]"));
            JSONObject values = new JSONObject();
            values.put("resource", resource.toJSONString());
            page(page, "operation", "save", ", \"values\": " + values.toJSONString());
            long taskId = createTask("tm3031").getJSONObject("data").getLongValue("taskId");
            // The message receiver follows the latest save. On the second pass, a definition still
            // cached from the first save would give 3001 instead of 3002.
            assertEquals(String.valueOf(receiver), rows("select freceiverid from t_wf_nodemessage where ftaskid = " + taskId).getJSONObject(0).getString("freceiverid"));
        }
    }

    @Test
    public void deletingModelsFromTheListRemovesThemAndTheirDefinitions() {
        long first = saveNewModel("tm3011");
        long second = saveNewModel("tm3012");
        long kept = saveNewModel("tm3013");
        // cached by the task, evicted by the delete
        assertTrue(createTask("tm3011").getBooleanValue("status"));
        String list = run("{\"user\": 3001, \"form\": \"bos_list\", \"params\": {\"billFormId\": \"wf_task_modeldef\"}}").getString("page");
        // Deletes the first two selected models from the list; the third is kept to show the
        // delete is limited to the selection.
        JSONObject view = page(list, "itemClick", "tbldel", ", \"selected\": [" + first + ", " + second + "]").getJSONObject("view");
        assertTrue(view.getJSONArray("operations").getJSONObject(0).getBooleanValue("success"));
        // Only the kept model's row remains, and the refreshed list rows no longer show tm3011.
        assertEquals(1, rows("select fid from t_wf_task_modeldef where fid in (" + first + ", " + second + ", " + kept + ")").size());
        assertFalse(view.getJSONArray("rows").toJSONString().contains("tm3011"));
        // the cached definitions went with the rows
        assertEquals("39800", createTask("tm3011").getString("errorCode"));
        // A direct service call for the other deleted model fails too, with an error text naming
        // its number.
        String refused = run("{\"user\": 3001, \"service\": \"TaskRuntimeService\", \"method\": \"createBizTask\", \"args\": [" + body("tm3012") + "]}").getString("error");
        assertTrue(refused, refused.contains("[tm3012]"));
        assertTrue(createTask("tm3013").getBooleanValue("status"));
    }

    @Test
    public void deleteWithNothingSelectedChangesNothing() {
        long id = saveNewModel("tm3021");
        String list = run("{\"user\": 3001, \"form\": \"bos_list\", \"params\": {\"billFormId\": \"wf_task_modeldef\"}}").getString("page");
        // With nothing selected, the delete reports failure with a tip notification and the model
        // row stays.
        JSONObject view = page(list, "itemClick", "tbldel", "").getJSONObject("view");
        assertFalse(view.getJSONArray("operations").getJSONObject(0).getBooleanValue("success"));
        assertEquals("tip", view.getJSONArray("notifications").getJSONObject(0).getString("type"));
        assertEquals(1, rows("select fid from t_wf_task_modeldef where fid = " + id).size());
    }
}
