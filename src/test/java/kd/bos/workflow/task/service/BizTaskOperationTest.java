/*
 * Tests business-task commands through both the wftask API and direct TaskRuntimeService calls.
 * Each test sends a request to Main.answer and checks the rows the command leaves in the task,
 * participant, history, to-do, comment and message tables. Request bodies are written with single
 * quotes and turned into JSON by q. Most tests seed their tasks directly with the task helper, so
 * each starts from a known to-do state with participant 1002. RecordingListener.CALLS is a shared
 * static list, and tests clear it before the calls whose records they check.
 */
package kd.bos.workflow.task.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.boot.Host;
import kd.bos.boot.Main;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * Business-task operations through the start: the wftask API and TaskRuntimeService. Users 1001-1004;
 * model A_m1 allows everything, has participant 1002, an in-message to the starter and RecordingListener
 * on complete; A_m2 forbids transfer, circulation and delegation and names DeleteBizTaskCmd as its close
 * plugin and RecordingListener as its create plugin; A_m3 has RecordingListener failing after create. Each
 * test inserts its own tasks (ids 1100-1999).
 */
public class BizTaskOperationTest {

    @BeforeClass
    public static void data() {
        // Boots the host once. Merging on fid lets reruns update the four users.
        Host.boot();
        sql("merge into t_bos_user(fid, fname) key(fid) values (1001, 'Zhao'), (1002, 'Qian'), (1003, 'Sun'), (1004, 'Li')");
        // Only 1001's permissions are reset, then granted the four listed items.
        sql("delete from t_perm_userperm where fuserid = 1001");
        for (String item : new String[] {"wf_task_new", "47156aff000000ac", "4715a0df000000ac", "4715e1f1000000ac"}) {
            sql("insert into t_perm_userperm values (1001, ?)", item);
        }
        // An unfinished listener object that each model completes with its event, operation and
        // invocation type.
        String listener = "{'implementation': 'kd.bos.workflow.task.service.RecordingListener', 'implementationType': 'class', ";
        // A_m1 completes the listener for the complete event with operation Agree, so only Agree
        // completions call it.
        model(1001, "A_m1", "{'stencilType': 'commontask', 'allowSendTodo': true, 'participant': {'participant': [{'type': 'user', 'value': '1002'}]},"
            + " 'msg': [{'type': 'in', 'notify': true, 'receiver': [{'type': 'starter'}], 'title': 'new'}],"
            + " 'taskListeners': [" + listener + "'event': 'complete', 'operation': 'Agree', 'invocationType': 'HANDLE'}]}");
        // A_m2's operates entries name a main-logic class for close and for create. The tests
        // check that these run in place of the built-in command.
        model(1002, "A_m2", "{'stencilType': 'outernoentitytask', 'allowSendTodo': false, 'allowTransfer': false, 'allowCirculation': false,"
            + " 'allowDelegate': false, 'operates': [{'operation': 'close', 'operateMainLogicPlugin': 'kd.bos.workflow.task.cmd.operatelogic.DeleteBizTaskCmd'},"
            + " {'operation': 'create', 'operateMainLogicPlugin': 'kd.bos.workflow.task.service.RecordingListener'}]}");
        // A_m3's listener runs on create with invocation type AFTERHANDLE.
        model(1003, "A_m3", "{'stencilType': 'commontask', 'taskListeners': [" + listener + "'event': 'create', 'operation': '', 'invocationType': 'AFTERHANDLE'}]}");
    }

    private static void model(long id, String number, String resource) {
        // The stencil type column is read out of the resource itself, so the column and the
        // resource always agree.
        sql("merge into t_wf_task_modeldef(fid, fnumber, fname, fstenciltype, fenable, fresource) key(fid) values (?, ?, ?, ?, '1', ?)",
            id, number, number, JSON.parseObject(q(resource)).getString("stencilType"), q(resource));
    }

    private static String q(String text) {
        // Swaps every single quote for a double quote, so no value passed through here may itself
        // contain an apostrophe.
        return text.replace('\'', '"');
    }

    private static JSONObject run(JSONObject request) {
        return JSON.parseObject(Main.toJson(Main.answer(request.toJSONString())));
    }

    /**
     * Reply errors are not checked here, so a failing statement shows up only through later
     * assertions.
     */
    private static JSONArray sql(String sql, Object... params) {
        JSONObject request = new JSONObject();
        request.put("sql", sql);
        request.put("params", params);
        return run(request).getJSONArray("rows");
    }

    private static JSONObject api(long user, String name, String body) {
        return run(JSON.parseObject(q("{'user': " + user + ", 'api': 'wftask/" + name + "', 'body': " + body + "}")));
    }

    private static JSONObject service(String method, String args) {
        // Always calls as user 1001; args is a JSON array of the method's positional arguments.
        return run(JSON.parseObject(q("{'user': 1001, 'service': 'TaskRuntimeService', 'method': '" + method + "', 'args': " + args + "}")));
    }

    /** A to-do business task of the model with participant 1002 (source null: not a business task). */
    private static void task(long id, String model, String source) {
        // Inserts a to-do task started by 1001 with bill number B-<id>. Its participant row reuses
        // the task id as its own id, so each id can be seeded only once.
        sql("insert into t_wf_task(fid, ftaskdefinitionkey, fsubject, fbillno, fsource, fhandlestate, fstarterid) values (?, ?, 'Pay', ?, ?, 'willHandled', 1001)",
            id, model, "B-" + id, source);
        sql("insert into t_wf_participant(fid, ftaskid, fuserid, ftype) values (?, ?, 1002, 'participant')", id, id);
    }

    private static int count(String sql, Object... params) {
        // Expects the query to alias its count as c.
        return sql(sql, params).getJSONObject(0).getIntValue("c");
    }

    private static String create(String model, String participants) {
        // participants is raw JSON text; an empty array leaves the participants to the model.
        return "{'number': '" + model + "', 'subject': 'Pay', 'source': 'erp', 'sourceName': 'ERP', 'bizType': {'number': 'A_grp', 'name': 'Pay'},"
            + " 'url': 'http://localhost/bill', 'resourceId': 'r1', 'starterId': 1001, 'participantInfos': " + participants + "}";
    }

    @Test
    public void createBizTaskStoresTheTaskWithItsParticipantsToDoAndInMessage() {
        // With no participants in the request, the model's participant 1002 is used.
        JSONObject result = api(1001, "createBizTask", create("A_m1", "[]"));
        assertEquals(true, result.getBoolean("status"));
        long taskId = result.getJSONObject("data").getLongValue("taskId");
        JSONObject row = sql("select fcategory, fbilltype, fhandlestate, ftaskdefinitionkey from t_wf_task where fid = ?", taskId).getJSONObject(0);
        assertEquals("commontask", row.getString("fcategory"));
        // The stored bill type joins '1&' and the bizType number.
        assertEquals("1&A_grp", row.getString("fbilltype"));
        assertEquals("willHandled", row.getString("fhandlestate"));
        assertEquals("1002", sql("select fuserid from t_wf_participant where ftaskid = ?", taskId).getJSONObject(0).getString("fuserid"));
        assertEquals(1, count("select count(*) c from t_wf_todo where ftaskid = ? and fuserid = 1002 and fstate = 'todo'", taskId));
        // The model's in-message to the starter becomes a create message for 1001.
        assertEquals(1, count("select count(*) c from t_wf_nodemessage where ftaskid = ? and fevent = 'create' and freceiverid = 1001", taskId));
    }

    @Test
    public void createBizTaskRefusesUnknownParticipantsAndModels() {
        // An unknown user and an unknown model both give error code 39800, and neither leaves a
        // task.
        assertEquals("39800", api(1001, "createBizTask", create("A_m1", "[{'userId': 1998}]")).getString("errorCode"));
        assertEquals("39800", api(1001, "createBizTask", create("A_none", "[]")).getString("errorCode"));
        assertEquals(0, count("select count(*) c from t_wf_task where ftaskdefinitionkey = 'A_none' or fid in (select ftaskid from t_wf_participant where fuserid = 1998)"));
    }

    @Test
    public void aFailingListenerRollsTheWholeCommandBack() {
        int before = count("select count(*) c from t_wf_task where ftaskdefinitionkey = 'A_m3'");
        assertEquals("39800", api(1001, "createBizTask", create("A_m3", "[{'userId': 1003}]")).getString("errorCode"));
        // The count is unchanged, so the task insert was undone along with the failed command.
        assertEquals(before, count("select count(*) c from t_wf_task where ftaskdefinitionkey = 'A_m3'"));
    }

    @Test
    public void assignBizTaskTakesTheRequestsParticipantsElseTheModels() {
        // Tasks inserted bare, without participants.
        sql("insert into t_wf_task(fid, ftaskdefinitionkey, fsource) values (1110, 'A_m1', 'erp'), (1111, 'A_m1', 'erp')");
        service("assignBizTask", "[1110, {'number': 'A_m1', 'participantInfos': [{'userId': 1004}]}]");
        service("assignBizTask", "[1111, {'number': 'A_m1'}]");
        // Participants named in the request win. With none, assignBizTask falls back to the
        // model's participant 1002.
        assertEquals("[{\"fuserid\":1004}]", sql("select fuserid from t_wf_participant where ftaskid = 1110").toJSONString());
        assertEquals("[{\"fuserid\":1002}]", sql("select fuserid from t_wf_participant where ftaskid = 1111").toJSONString());
    }

    @Test
    public void completeBizTaskMovesTasksToHandledAndRunsTheListeners() {
        task(1120, "A_m1", "erp");
        task(1121, "A_m1", "erp");
        RecordingListener.CALLS.clear();
        JSONObject result = api(1002, "completeBizTask", "{'taskIds': [1120, 1121], 'operaterId': 1002, 'decOptionNumber': 'Agree', 'auditMessage': 'ok'}");
        // sucessCount is spelled as the API's data returns it.
        assertEquals(2, result.getJSONObject("data").getIntValue("sucessCount"));
        // Completed tasks leave t_wf_task and appear in t_wf_hitaskinst with the decision and
        // assignee.
        assertEquals(0, count("select count(*) c from t_wf_task where fid in (1120, 1121)"));
        assertEquals(2, count("select count(*) c from t_wf_hitaskinst where fid in (1120, 1121) and fauditnumber = 'Agree' and fassigneeid = 1002"));
        // The comment note joins the decision number and the audit message as 'Agree: ok'.
        assertEquals(2, count("select count(*) c from t_wf_comment where ftaskid in (1120, 1121) and fnote = 'Agree: ok'"));
        // The listener ran once per task, in the order of taskIds.
        assertEquals("[complete:1120, complete:1121]", RecordingListener.CALLS.toString());
    }

    @Test
    public void completingForAnotherUserRecordsTheCommentUnderTheOperator() {
        task(1122, "A_m1", "erp");
        // 1003 gets wf_task_handler, so it may complete a task on behalf of operator 1002.
        sql("merge into t_perm_userperm(fuserid, fpermitem) key(fuserid, fpermitem) values (1003, 'wf_task_handler')");
        api(1003, "completeBizTask", "{'taskIds': [1122], 'operaterId': 1002, 'decOptionNumber': 'Agree', 'auditMessage': 'ok'}");
        // The comment is stored under the operator 1002, not the calling user 1003.
        assertEquals("[{\"fuserid\":1002}]", sql("select fuserid from t_wf_comment where ftaskid = 1122").toJSONString());
    }

    @Test
    public void completeRefusesUnknownIdsMixedBatchesAndSuspendedTasks() {
        task(1130, "A_m1", "erp");
        task(1131, "A_m1", "erp");
        String body = "{'taskIds': %s, 'operaterId': 1002, 'decOptionNumber': 'NotAgree', 'auditMessage': 'no'}";
        // Completing 1130 first takes it out of the to-do table.
        api(1002, "completeBizTask", String.format(body, "[1130]"));
        // A participant row for 1139, which has no task row.
        sql("insert into t_wf_participant(fid, ftaskid, fuserid, ftype) values (1139, 1139, 1002, 'participant')");
        assertEquals("39800", api(1002, "completeBizTask", String.format(body, "[1139]")).getString("errorCode"));
        // A batch mixing the already completed 1130 with the to-do 1131 is refused whole.
        assertEquals("39800", api(1002, "completeBizTask", String.format(body, "[1130, 1131]")).getString("errorCode"));
        service("suspendBizTask", "[{'taskIds': [1131], 'operaterId': 1001}]");
        // Once 1131 is suspended, completing it is refused and the task stays.
        assertEquals("39800", api(1002, "completeBizTask", String.format(body, "[1131]")).getString("errorCode"));
        assertEquals(1, count("select count(*) c from t_wf_task where fid = 1131"));
    }

    @Test
    public void deleteBizTaskDeletesToDoAndHandledTasksAndSkipsOtherTasks() {
        task(1140, "A_m1", "erp");
        task(1141, "A_m1", "erp");
        // A null source marks 1142 as not a business task.
        task(1142, "A_m1", null);
        api(1002, "completeBizTask", "{'taskIds': [1141], 'operaterId': 1002, 'decOptionNumber': 'Agree', 'auditMessage': 'ok'}");
        assertEquals(1, api(1002, "deleteBizTask", "{'taskIds': [1140], 'operaterId': 1002}").getJSONObject("data").getIntValue("sucessCount"));
        assertEquals(1, api(1002, "deleteBizTask", "{'taskIds': [1141], 'operaterId': 1002}").getJSONObject("data").getIntValue("sucessCount"));
        // Deleting works on both a to-do task and an already handled one; neither row remains.
        assertEquals(0, count("select count(*) c from t_wf_task where fid = 1140") + count("select count(*) c from t_wf_hitaskinst where fid = 1141"));
        JSONObject skipped = api(1002, "deleteBizTask", "{'taskIds': [1142], 'operaterId': 1002}").getJSONObject("data");
        // A batch with no business task reports validateMsg and deletes nothing.
        assertEquals("All tasks do not belong to bizTasks", skipped.getString("validateMsg"));
        assertEquals(1, count("select count(*) c from t_wf_task where fid = 1142"));
    }

    @Test
    public void aModelsOwnMainLogicPluginRunsInsteadOfTheBuiltInCommand() {
        task(1150, "A_m2", "erp");
        // A_m2 names DeleteBizTaskCmd for close, so the close reports a delete and no history row
        // is left.
        JSONObject result = service("closeBizTask", "[{'taskIds': [1150], 'operaterId': 1001}]").getJSONObject("result");
        assertEquals("delete", result.getJSONArray("operateResults").getJSONObject(0).getString("operation"));
        assertEquals(0, count("select count(*) c from t_wf_hitaskinst where fid = 1150"));
        RecordingListener.CALLS.clear();
        service("createBizTask", "[" + create("A_m2", "[]") + "]");
        // The create main-logic class records the call instead of storing a task. No A_m2 task
        // exists outside the ids seeded by tests.
        assertEquals("[create:A_m2]", RecordingListener.CALLS.toString());
        assertEquals(0, count("select count(*) c from t_wf_task where ftaskdefinitionkey = 'A_m2' and fid not between 1100 and 1999"));
    }

    @Test
    public void aCommonTaskOfTheServiceNeedsNoBizTypeSubjectOrBusinessKey() {
        // Only number, source and starter are given. The task is still created, with a null
        // subject.
        long taskId = service("createBizTask", "[{'number': 'A_m1', 'source': 'erp', 'starterId': 1001}]").getJSONObject("result").getLongValue("id");
        assertEquals(1, count("select count(*) c from t_wf_task where fid = ? and fsubject is null", taskId));
    }

    @Test
    public void aRefusedDuplicateLeavesTheRunningRequestsMarkInPlace() {
        task(1170, "A_m1", "erp");
        String body = "{'taskIds': [1170], 'operaterId': 1002, 'decOptionNumber': 'Agree', 'auditMessage': 'ok'}";
        // Marks a complete of [1170] as already running under that scene key.
        WfCacheHelper.putCurrentExecuteBySceneAndKey("wf/taskmodeloperate/complete/[1170]");
        assertEquals("39800", api(1002, "completeBizTask", body).getString("errorCode"));
        // Refusing the duplicate does not clear the mark, so the second try is refused too.
        assertEquals("39800", api(1002, "completeBizTask", body).getString("errorCode"));
        WfCacheHelper.removeCurrentExecuteBySceneAndKey("wf/taskmodeloperate/complete/[1170]");
        // After the mark is removed, the same request succeeds.
        assertEquals(1, api(1002, "completeBizTask", body).getJSONObject("data").getIntValue("sucessCount"));
    }

    @Test
    public void processRecordsAreCreatedUpdatedAndDeletedButNotThePlatformsOwn() {
        String create = "{'processId': 1160, 'name': {'zh_CN': 'P'}, 'subject': {'zh_CN': 'S'}, 'activityId': 'a', 'activityName': {'zh_CN': 'A'},"
            + " 'taskId': 1, 'presentAssignee': {'zh_CN': 'Li'}, 'suspensionState': 'active', 'operaterId': 1001, 'resourceId': 'r', 'source': 'erp',"
            + " 'sourceName': {'zh_CN': 'ERP'}, 'url': 'http://localhost/p', 'bizType': {'number': 'g'}}";
        // A process record is created, updated and deleted through the API by process id.
        assertEquals("success", api(1001, "createBizProcess", create).getJSONObject("data").getString("status"));
        assertEquals("success", api(1001, "updateBizProcess", "{'processId': 1160, 'operaterId': 1001, 'subject': 'S2'}").getJSONObject("data").getString("status"));
        assertEquals("S2", sql("select fsubject from t_wf_initiateprocess where fid = 1160").getJSONObject(0).getString("fsubject"));
        assertEquals("success", api(1001, "deleteBizProcess", "{'processId': 1160, 'operaterId': 1001, 'deleteReason': 'x'}").getJSONObject("data").getString("status"));
        // fisbiztask '0' marks 1161 as a platform process record.
        sql("merge into t_wf_initiateprocess(fid, fisbiztask) key(fid) values (1161, '0')");
        // Updates and deletes of such a record are refused, and the record stays.
        JSONObject refused = api(1001, "updateBizProcess", "{'processId': 1161, 'operaterId': 1001}").getJSONObject("data");
        assertTrue(refused.getString("resultMsg").endsWith("内部流程数据。"));
        assertEquals("failed", api(1001, "deleteBizProcess", "{'processId': 1161, 'operaterId': 1001, 'deleteReason': 'x'}").getJSONObject("data").getString("status"));
        assertEquals(0, count("select count(*) c from t_wf_initiateprocess where fid = 1160"));
        assertEquals(1, count("select count(*) c from t_wf_initiateprocess where fid = 1161"));
    }

    private static JSONObject operate(String method, String param) {
        return service(method, "[" + param + "]").getJSONObject("result");
    }

    private static String participants(long taskId) {
        // Answers 'userid:type' pairs, space-separated and ordered by user id, or an empty string
        // when there are none.
        StringBuilder text = new StringBuilder();
        for (Object row : sql("select fuserid || ':' || ftype p from t_wf_participant where ftaskid = ? order by fuserid", taskId)) {
            text.append(((JSONObject) row).getString("p")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void closeBizTaskEndsToDosWithoutDecision() {
        task(1200, "A_m1", "erp");
        task(1201, "A_m1", "erp");
        // Only 1200 gets a to-do row, to check that closing moves it to close.
        sql("insert into t_wf_todo(fid, ftaskid, fuserid, fstate) values (1200, 1200, 1002, 'todo')");
        assertEquals(2, operate("closeBizTask", "{'taskIds': [1200, 1201], 'operaterId': 1001}").getIntValue("sucessCount"));
        // Closed tasks go to history with state closed and no decision number.
        assertEquals(2, count("select count(*) c from t_wf_hitaskinst where fid in (1200, 1201) and fhandlestate = 'closed' and fauditnumber is null"));
        assertEquals("close", sql("select fstate from t_wf_todo where fid = 1200").getJSONObject(0).getString("fstate"));
    }

    @Test
    public void transferHandsTheOperatorsTaskToTheTargetWhereTheModelAllows() {
        task(1210, "A_m1", "erp");
        task(1211, "A_m1", "erp");
        task(1212, "A_m2", "erp");
        assertEquals(2, operate("transferBizTask", "{'taskIds': [1210, 1211], 'operaterId': 1002, 'transferUserId': 1003}").getIntValue("sucessCount"));
        // 1002 was replaced by 1003 on 1211, not joined by it.
        assertEquals("1003:participant", participants(1211));
        JSONObject refused = operate("transferBizTask", "{'taskIds': [1212], 'operaterId': 1002, 'transferUserId': 1003}");
        // A_m2 forbids transfer, so 1212 keeps its participant and the refusal names the model.
        assertEquals("任务模型[A_m2]不允许转交。", refused.getJSONArray("operateResults").getJSONObject(0).getString("msg"));
        assertEquals(1, count("select count(*) c from t_wf_participant where ftaskid = 1212 and fuserid = 1002"));
        // 1002 is no longer a participant of 1210 after the transfer above, so transferring it
        // again fails.
        JSONObject notParticipant = operate("transferBizTask", "{'taskIds': [1210], 'operaterId': 1002, 'transferUserId': 1004}");
        assertEquals(1, notParticipant.getIntValue("failedCount"));
    }

    @Test
    public void updateParticipantReplacesTheParticipants() {
        task(1220, "A_m2", "erp");
        task(1221, "A_m2", "erp");
        // A_m2 forbids transfer, circulation and delegation, yet updating participants still
        // succeeds on its tasks.
        assertEquals(2, operate("updateParticipant", "{'taskIds': [1220, 1221], 'operaterId': 1001, 'userIds': [1003, 1004]}").getIntValue("sucessCount"));
        assertEquals("1003:participant 1004:participant", participants(1221));
        // Unknown user 1997 makes the update fail for that task.
        assertEquals(1, operate("updateParticipant", "{'taskIds': [1220], 'operaterId': 1001, 'userIds': [1997]}").getIntValue("failedCount"));
    }

    @Test
    public void circulateGivesReceiversTheTaskToReadWhereTheModelAllows() {
        task(1230, "A_m1", "erp");
        task(1231, "A_m1", "erp");
        task(1232, "A_m2", "erp");
        assertEquals(2, operate("circulateBizTask", "{'taskIds': [1230, 1231], 'operaterId': 1002, 'receiverIds': [1004]}").getIntValue("sucessCount"));
        // Circulation keeps 1002 and adds 1004 with type circulation.
        assertEquals("1002:participant 1004:circulation", participants(1230));
        assertEquals(1, operate("circulateBizTask", "{'taskIds': [1232], 'operaterId': 1002, 'receiverIds': [1004]}").getIntValue("failedCount"));
    }

    @Test
    public void suspendAndActivateGoInTheAskedDirection() {
        task(1240, "A_m1", "erp");
        task(1241, "A_m1", "erp");
        // The result reports the suspend operation, and both tasks become suspended.
        assertEquals("suspend", operate("suspendBizTask", "{'taskIds': [1240, 1241], 'operaterId': 1001}").getJSONArray("operateResults").getJSONObject(0).getString("operation"));
        assertEquals(2, count("select count(*) c from t_wf_task where fid in (1240, 1241) and fsuspensionstate = 'suspended'"));
        assertEquals(2, operate("activateBizTask", "{'taskIds': [1240, 1241], 'operaterId': 1001}").getIntValue("sucessCount"));
        assertEquals(2, count("select count(*) c from t_wf_task where fid in (1240, 1241) and fsuspensionstate = 'active'"));
    }

    @Test
    public void delegateAddsTheUsersWhereTheModelAllows() {
        task(1250, "A_m1", "erp");
        task(1251, "A_m2", "erp");
        assertEquals(1, service("delegateBizTask", "[1250, [1003, 1004]]").getJSONObject("result").getIntValue("sucessCount"));
        // Delegating adds 1003 and 1004 next to 1002, giving three participants.
        assertEquals(3, count("select count(*) c from t_wf_participant where ftaskid = 1250 and ftype = 'participant'"));
        assertEquals(1, service("delegateBizTask", "[1251, [1003]]").getJSONObject("result").getIntValue("failedCount"));
        // Task 1259 does not exist, so the call answers an error instead of a result.
        assertTrue(service("delegateBizTask", "[1259, [1003]]").containsKey("error"));
    }

    @Test
    public void hideTaskCmdHidesTasks() {
        task(1260, "A_m1", "erp");
        task(1261, "A_m1", "erp");
        // Id 1269 has no task. The two existing tasks are still hidden.
        service("hideTaskCmd", "[[1260, 1261, 1269]]");
        assertEquals(2, count("select count(*) c from t_wf_task where fid in (1260, 1261) and fhidden = '1'"));
    }
}
