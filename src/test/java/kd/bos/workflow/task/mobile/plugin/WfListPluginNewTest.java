/*
 * Boots the host and creates users 8501 to 8509 and process definition 8590, whose node audit1 is
 * an AuditTask with the decision options Consent and Back. Each test uses its own user. It seeds
 * tasks, opens wf_approvelist_mob and sends customEvent calls to customcontrolap. Each call must
 * answer with exactly one controlData push, which the test reads. The tests cover the four list
 * tabs with filters and counts, batch agree and reject and the rules that refuse a selection,
 * swipe actions, batch reminders and their limits, card clicks, the guide flag and hiding a task
 * from the client.
 */
package kd.bos.workflow.task.mobile.plugin;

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
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/** The new mobile approval centre wf_approvelist_mob, through the start's form and page requests; each test has its own user. */
public class WfListPluginNewTest {

    @BeforeClass
    public static void data() {
        Host.boot();
        // system_range creates users 8501 to 8509; 8509 is the starter of every seeded to-do.
        run("{\"sql\": \"insert into t_bos_user(fid, fname) select x, 'u' || x from system_range(8501, 8509)\"}");
        // The model is bound as a parameter, so its quotes are escaped three times: for Java, for
        // the request JSON and for the model JSON.
        run("{\"sql\": \"insert into t_wf_procdef(fid, fmodel) values (8590, ?)\", \"params\": [\"{\\\"audit1\\\": {\\\"type\\\": \\\"AuditTask\\\","
                + " \\\"decisionOptions\\\": [{\\\"number\\\": \\\"Consent\\\", \\\"auditType\\\": \\\"approve\\\"}, {\\\"number\\\": \\\"Back\\\", \\\"auditType\\\": \\\"reject\\\"}]}}\"]}");
    }

    private static JSONObject run(String line) {
        return JSON.parseObject(Main.toJson(Main.answer(line)));
    }

    private static JSONArray rows(String sql) {
        return run("{\"sql\": \"" + sql + "\"}").getJSONArray("rows");
    }

    /** A to-do of the user at node audit1, created minutesAgo; extra sets more columns ("fbatchop = '0-1'"). */
    private static void todo(long id, long user, String entity, int minutesAgo, String extra) {
        // The task id also serves as the process instance id. The task points at node audit1 of
        // definition 8590 and is created minutesAgo before now, which sets its place in
        // newest-first lists.
        run("{\"sql\": \"insert into t_wf_task(fid, fprocessinstanceid, fprocessdefinitionid, ftaskdefinitionkey, fname, fsubject, fentitynumber, fbilltype,"
                + " fcategory, fmobileformkey, fstarterid, fcreatedate) values (" + id + ", " + id + ", 8590, 'audit1', 'Audit', 'Subject " + id + "', '"
                + entity + "', '" + entity + "', 'AuditTask', 'wf_task_modeldef', 8509, dateadd('MINUTE', -" + minutesAgo + ", now()))\"}");
        run("{\"sql\": \"insert into t_wf_participant(fid, ftaskid, fuserid, ftype) values (" + id + ", " + id + ", " + user + ", 'participant')\"}");
        // extra is a raw SET clause applied after the insert, so a test can change one column of
        // an otherwise plain to-do.
        if (extra != null) {
            run("{\"sql\": \"update t_wf_task set " + extra + " where fid = " + id + "\"}");
        }
    }

    private static String open(long user) {
        // Opening the form answers a page id, and every later event on that page must carry it.
        return run("{\"user\": " + user + ", \"form\": \"wf_approvelist_mob\", \"params\": {}}").getString("page");
    }

    private static JSONObject view(long user, String page, String eventName, String args) {
        // The args text is itself serialized as a JSON string, so the page receives it as text;
        // null args serializes to JSON null.
        return run("{\"user\": " + user + ", \"page\": \"" + page + "\", \"event\": \"customEvent\", \"key\": \"customcontrolap\", \"eventName\": \""
                + eventName + "\", \"eventArgs\": " + JSON.toJSONString(args) + "}").getJSONObject("view");
    }

    /** The data the custom control got from the event. */
    private static JSONObject push(long user, String page, String eventName, String args) {
        JSONObject view = view(user, page, eventName, args);
        JSONArray pushes = view.getJSONArray("controlData");
        // Exactly one push is expected for each event; the whole view is the assertion message.
        assertEquals(view.toJSONString(), 1, pushes.size());
        return pushes.getJSONObject(0).getJSONObject("data");
    }

    private static String caption(JSONObject view, String key) {
        return view.getJSONObject("controls").getJSONObject(key).getJSONObject("metadata").getJSONObject("text").getString("zh_CN");
    }

    private static String ids(JSONObject list) {
        StringBuilder ids = new StringBuilder();
        for (Object row : list.getJSONArray("data")) {
            ids.append(ids.length() == 0 ? "" : ",").append(((JSONObject) row).getString("taskId"));
        }
        return ids.toString();
    }

    @Test
    public void theFourListsWithFiltersCountsAndTheSelectedTab() {
        todo(8511, 8501, "er_bill", 3, null);
        todo(8512, 8501, "ap_pay", 2, null);
        todo(8513, 8501, "er_bill", 1, "fsubject = 'Trip 8513'");
        // One handled history task for the done tab, one initiated process still running
        // (applying, and the only in-progress one) and one that has ended (applied).
        run("{\"sql\": \"insert into t_wf_hitaskinst(fid, fname, fsubject, fentitynumber, fstarterid, fcreatedate, fendtime, fassigneeid)"
                + " values (8514, 'Audit', 'Done 8514', 'er_bill', 8509, now(), now(), 8501)\"}");
        run("{\"sql\": \"insert into t_wf_initiateprocess(fid, fname, fsubject, fstarterid, fendtime, fisbiztask, fcreatedate)"
                + " values (8515, 'Leave', 'Leave 8515', 8501, null, '0', now()), (8516, 'Trip', 'Trip 8516', 8501, now(), '0', now())\"}");
        JSONObject opened = run("{\"user\": 8501, \"form\": \"wf_approvelist_mob\", \"params\": {}}");
        String page = opened.getString("page");
        assertEquals("待办(3)", caption(opened.getJSONObject("view"), "watingtask"));
        assertEquals("我的在办(1)", caption(opened.getJSONObject("view"), "mywaiting"));

        JSONObject todo = push(8501, page, "getWorkflowList", "{\"tab\": \"todo\", \"pageIndex\": 1}");
        assertEquals("watingtask", todo.getString("type"));
        // Created 1, 2 and 3 minutes ago, so newest first gives 8513, 8512, 8511, all on the first
        // page.
        assertEquals("8513,8512,8511", ids(todo));
        assertEquals(3, todo.getIntValue("total"));
        assertFalse(todo.getBooleanValue("hasMore"));

        // Args may also come as a one-element array. "Subject" misses 8513, which was renamed, and
        // er_bill drops 8512, leaving 8511. filterTotal counts the filtered rows, while total
        // stays at the unfiltered 3.
        JSONObject filtered = push(8501, page, "getWorkflowList", "[{\"tab\": \"todo\", \"keyword\": \"Subject\", \"documentTypeIds\": [\"ierp__er_bill__er_bill\"],"
                + " \"timeType\": \"today\", \"sortType\": \"desc\"}]");
        assertEquals("8511", ids(filtered));
        assertEquals(1, filtered.getIntValue("filterTotal"));
        assertEquals(3, filtered.getIntValue("total"));

        JSONObject done = push(8501, page, "getWorkflowList", "{\"tab\": \"done\"}");
        assertEquals("donetask", done.getString("type"));
        assertEquals("8514", ids(done));
        // Rows carry their own type: handled for the done tab and toApply for the applying tab.
        assertEquals("handled", done.getJSONArray("data").getJSONObject(0).getString("type"));
        JSONObject applying = push(8501, page, "getWorkflowList", "{\"tab\": \"applying\"}");
        assertEquals("8515", ids(applying));
        assertEquals("toApply", applying.getJSONArray("data").getJSONObject(0).getString("type"));
        assertEquals("8516", ids(push(8501, page, "getWorkflowList", "{\"tab\": \"applied\"}")));

        JSONObject filters = push(8501, page, "getFilterOptions", "{\"type\": \"todo\"}");
        // Both entities of the user's to-dos are offered, keyed as source, entity and bill type,
        // ap_pay first.
        assertEquals("[{\"value\":\"ap_pay\",\"key\":\"ierp__ap_pay__ap_pay\"},{\"value\":\"er_bill\",\"key\":\"ierp__er_bill__er_bill\"}]",
                filters.getJSONArray("filterOptions").getJSONObject(0).getJSONArray("filterValue").toJSONString());

        // Selecting the mydone tab in the toolbar makes a getWorkflowList with no tab answer that
        // tab.
        run("{\"user\": 8501, \"page\": \"" + page + "\", \"event\": \"tabSelect\", \"key\": \"mtoolbarap\", \"tab\": \"mydone\"}");
        assertEquals("mydone", push(8501, page, "getWorkflowList", "{}").getString("type"));
    }

    @Test
    public void batchAgreeAndRejectEndTheToDosWithTheNodesDecisions() {
        for (long id = 8521; id <= 8524; id++) {
            todo(id, 8502, "er_bill", 1, null);
        }
        String page = open(8502);
        // Agreed tasks reach history as Agree with the message 同意. Rejected ones reach history as
        // Back with the given opinion.
        JSONObject agreed = push(8502, page, "onBatchAgree", "{\"ids\": [8521, 8522]}");
        assertEquals("batchAgreeResult", agreed.getString("type"));
        assertTrue(agreed.toJSONString(), agreed.getBooleanValue("success"));
        assertEquals(2, agreed.getIntValue("successCount"));
        JSONObject rejected = push(8502, page, "onBatchReject", "{\"ids\": [8523, 8524], \"opinion\": \"Wrong amount\"}");
        assertEquals("batchRejectResult", rejected.getString("type"));
        assertEquals(2, rejected.getIntValue("successCount"));
        // listagg builds id:decision:message for each history row, ordered by id.
        assertEquals("8521:Agree:同意,8522:Agree:同意,8523:Back:Wrong amount,8524:Back:Wrong amount", rows("select listagg(fid || ':' || fauditnumber"
                + " || ':' || fauditmessage, ',') within group (order by fid) as v from t_wf_hitaskinst where fid between 8521 and 8524").getJSONObject(0).getString("v"));

        // 8521 is no longer a to-do, so agreeing it again finds nothing; a reject without ids is
        // refused before any lookup.
        JSONObject missing = push(8502, page, "onBatchAgree", "{\"ids\": [8521]}");
        assertFalse(missing.getBooleanValue("success"));
        assertEquals("未找到对应的待办任务", missing.getString("message"));
        assertEquals("参数缺少ids", push(8502, page, "onBatchReject", "{}").getString("message"));
    }

    @Test
    public void aSelectionHoldingATaskThatCannotBeBatchHandledIsRefusedWhole() {
        // 8531 is plain, and each of 8532 to 8536 changes one column from it; 8537 has fbatchop
        // '1-0', which the test expects to be accepted.
        todo(8531, 8503, "er_bill", 1, null);
        todo(8532, 8503, "er_bill", 1, "fbatchop = '0-1'");
        todo(8533, 8503, "er_bill", 1, "fprocesstype = 'nocodeflow'");
        todo(8534, 8503, "er_bill", 1, "fcategory = 'BillTask'");
        todo(8535, 8503, "er_bill", 1, "fcategory = 'UserTask'");
        todo(8536, 8503, "er_bill", 1, "fsource = 'crm'");
        todo(8537, 8503, "er_bill", 1, "fbatchop = '1-0'");
        String page = open(8503);
        // Each refused task is paired with the plain 8531, and the whole selection must be refused
        // with the same message.
        for (long refused = 8532; refused <= 8536; refused++) {
            JSONObject result = push(8503, page, "onBatchAgree", "{\"ids\": [8531, " + refused + "]}");
            assertFalse(String.valueOf(refused), result.getBooleanValue("success"));
            assertEquals("包含不支持快捷审批的待办任务，请前往单据页面处理", result.getString("message"));
        }
        // None of these tasks reached history, so a refused selection handles not even its plain
        // task.
        assertEquals(0, rows("select fid from t_wf_hitaskinst where fid between 8531 and 8536").size());
        assertTrue(push(8503, page, "onBatchAgree", "{\"ids\": [8531, 8537]}").getBooleanValue("success"));
    }

    @Test
    public void swipeActionsMarkAgreeRejectAndRefuseAnUnknownAction() {
        todo(8541, 8504, "er_bill", 1, null);
        todo(8542, 8504, "er_bill", 1, null);
        todo(8543, 8504, "er_bill", 1, null);
        String page = open(8504);
        // Marking important and then urgent sets the same priority on the participant and on the
        // user's priority relation, along with a mark id. The test expects 60 and 100 with the
        // fixed mark ids shown.
        JSONObject important = push(8504, page, "onSwipeAction", "{\"id\": \"8541\", \"action\": \"important\"}");
        assertEquals("swipeActionResult", important.getString("type"));
        assertTrue(important.getBooleanValue("success"));
        String mark = "select p.fpriority || '/' || r.fpriority || '/' || r.fmarkid as v from t_wf_participant p join t_wf_rtrelation r on r.ftaskid = p.ftaskid"
                + " and r.fuserid = p.fuserid and r.fruletype = 'priority' where p.ftaskid = 8541";
        assertEquals("60/60/234356998068515840", rows(mark).getJSONObject(0).getString("v"));
        assertTrue(push(8504, page, "onSwipeAction", "{\"id\": \"8541\", \"action\": \"urgent\"}").getBooleanValue("success"));
        assertEquals("100/100/234356994822124545", rows(mark).getJSONObject(0).getString("v"));
        // Filtering the to-dos by the urgent priority now returns only 8541.
        assertEquals("8541", ids(push(8504, page, "getWorkflowList", "{\"tab\": \"todo\", \"priorityIds\": [\"100_紧急\"]}")));

        JSONObject agreed = push(8504, page, "onSwipeAction", "{\"id\": \"8542\", \"action\": \"agree\"}");
        // The result echoes the id and action and counts one success; agree and reject end in
        // Agree and Back, as in the batch path.
        assertEquals("8542/agree", agreed.getString("id") + "/" + agreed.getString("action"));
        assertEquals(1, agreed.getIntValue("successCount"));
        assertTrue(push(8504, page, "onSwipeAction", "{\"id\": \"8543\", \"action\": \"reject\"}").getBooleanValue("success"));
        assertEquals("Agree,Back", rows("select listagg(fauditnumber, ',') within group (order by fid) as v from t_wf_hitaskinst"
                + " where fid in (8542, 8543)").getJSONObject(0).getString("v"));

        // An unknown action is refused with its name in the message, and a call without action is
        // refused for the missing parameter.
        JSONObject unknown = push(8504, page, "onSwipeAction", "{\"id\": \"8541\", \"action\": \"archive\"}");
        assertFalse(unknown.getBooleanValue("success"));
        assertEquals("不支持的操作类型: archive", unknown.getString("message"));
        assertEquals("参数缺少id或action", push(8504, page, "onSwipeAction", "{\"id\": \"8541\"}").getString("message"));
    }

    @Test
    public void batchRemindSendsRemindersWithinTheClickRateAndTheDailyLimit() {
        // Process instance 8550 has one open task, 8551, whose participant is 8509; instance 8559
        // has no task at all.
        run("{\"sql\": \"insert into t_wf_task(fid, fprocessinstanceid, fname, fsubject, fcreatedate) values (8551, 8550, 'Audit', 'Leave 8550', now())\"}");
        run("{\"sql\": \"insert into t_wf_participant(fid, ftaskid, fuserid, ftype) values (8551, 8551, 8509, 'participant')\"}");
        String page = open(8505);
        // One instance is reminded and one fails, so success is false and the message names 8559.
        JSONObject sent = push(8505, page, "onBatchRemind", "{\"ids\": [8550, 8559]}");
        assertEquals("batchRemindResult", sent.getString("type"));
        assertFalse(sent.getBooleanValue("success"));
        assertEquals("1/1", sent.getIntValue("successCount") + "/" + sent.getIntValue("failCount"));
        assertEquals("流程实例8559没有待处理的任务，无需催办。", sent.getString("message"));
        // The reminder is one node message of event remind for task 8551 to user 8509.
        assertEquals(1, rows("select fid from t_wf_nodemessage where ftaskid = 8551 and freceiverid = 8509 and fevent = 'remind'").size());

        // A second click right away is refused as too frequent and sends nothing.
        JSONObject tooFast = push(8505, page, "onBatchRemind", "{\"ids\": [8550]}");
        assertFalse(tooFast.getBooleanValue("success"));
        assertTrue(tooFast.getString("message"), tooFast.getString("message").startsWith("批量催办操作过于频繁"));
        // Raises the user's daily count in WfCacheHelper to 10, the limit named in the expected
        // message, so the next click is refused for the day.
        while (WfCacheHelper.getBatchRemindCount("8505") < 10) {
            WfCacheHelper.incrementBatchRemindCount("8505");
        }
        assertEquals("今日批量催办次数已达上限（10次），请明日再试。", push(8505, page, "onBatchRemind", "{\"ids\": [8550]}").getString("message"));
        assertEquals(1, rows("select fid from t_wf_nodemessage where ftaskid = 8551").size());
    }

    @Test
    public void aCardOpensItsFormOrOuterLinkAndAClosedFormsRefreshUpdatesTheCounts() {
        // An ierp to-do with a mobile form, and an outer task with no entity and only a url.
        todo(8561, 8506, "er_bill", 2, null);
        run("{\"sql\": \"insert into t_wf_task(fid, fname, fsubject, fsource, fcategory, furl, fcreatedate) values (8562, 'Outer', 'Outer 8562', 'crm',"
                + " 'outernoentitytask', 'http://localhost/crm/8562', now())\"}");
        run("{\"sql\": \"insert into t_wf_participant(fid, ftaskid, fuserid, ftype) values (8562, 8562, 8506, 'participant')\"}");
        String page = open(8506);
        push(8506, page, "getWorkflowList", "{\"tab\": \"todo\"}");
        // Clicking the ierp card shows the task's mobile form, with the task id and this list's
        // form id as params.
        JSONObject shown = view(8506, page, "onCardClick", "{\"id\": \"8561\"}").getJSONArray("forms").getJSONObject(0);
        assertEquals("wf_task_modeldef", shown.getString("formId"));
        assertEquals("8561", shown.getJSONObject("params").getString("taskId"));
        assertEquals("wf_approvelist_mob", shown.getJSONObject("params").getString("mobileMobFlag"));
        String url = view(8506, page, "onCardClick", "{\"id\": \"8562\"}").getJSONArray("urls").getString(0);
        // Only the prefix is checked, so query parameters appended to the outer link still pass.
        assertTrue(url, url.startsWith("http://localhost/crm/8562"));

        // With 8561's participant gone, closing the shown form with a refresh operation recounts
        // the list to the outer task alone.
        run("{\"sql\": \"delete from t_wf_participant where ftaskid = 8561\"}");
        JSONObject closed = run("{\"user\": 8506, \"page\": \"" + shown.getString("page") + "\", \"event\": \"close\", \"returnData\": {\"operation\": \"refresh\"}}");
        assertEquals("待办(1)", caption(closed.getJSONArray("pages").getJSONObject(0).getJSONObject("view"), "watingtask"));
    }

    @Test
    public void theGuideShowsUntilViewed() {
        String page = open(8507);
        // The guide shows on the first open; once it is marked viewed, a newly opened page no
        // longer shows it.
        assertTrue(push(8507, page, "isFirstUser", null).getBooleanValue("isFirstUser"));
        view(8507, page, "setGuideViewed", null);
        assertFalse(push(8507, open(8507), "isFirstUser", null).getBooleanValue("isFirstUser"));
    }

    @Test
    public void theClientsCallAppMethodHidesAThirdPartyTaskAndRefreshesTheCounts() {
        todo(8571, 8508, "er_bill", 2, null);
        todo(8572, 8508, "er_bill", 1, null);
        String page = open(8508);
        // The client's callAppMethod sends hideTask with the ids as a JSON string. Hiding 8572
        // drops the count to one and leaves only 8571 in the list.
        JSONObject view = run("{\"user\": 8508, \"page\": \"" + page + "\", \"event\": \"customEvent\", \"key\": \"callAppMethod\", \"eventName\": \"hideTask\","
                + " \"eventArgs\": \"{\\\"taskIds\\\": [8572]}\"}").getJSONObject("view");
        assertEquals("待办(1)", caption(view, "watingtask"));
        assertEquals("8571", ids(push(8508, page, "getWorkflowList", "{\"tab\": \"todo\"}")));
    }
}
