/*
 * Tests the to-do push log end to end by sending JSON request lines to the booted host through
 * Main.answer and reading back both the replies and the database rows. Each test triggers pushes
 * in one of three ways: creating or completing business tasks, setting a channel's ffail flag, or
 * calling MessageLogService directly with hand-built jobs. It then checks the t_wf_taskjob rows
 * and their t_wf_taskjobretrylog rows, or drives list and detail page events against them. All
 * tests share one booted host and the users and model written in the class setup. The after-hook
 * resets channel failure flags so a test that forces failures cannot leak into the next one.
 */
package kd.bos.workflow.task.plugin.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.boot.Host;
import kd.bos.boot.Main;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

/**
 * The to-do push log: pushes of business tasks logged in wf_taskjob, its list with retry, detail,
 * downloads and retry log, through the start. Users 4001 (may download) and 4002 (participant of model
 * D_m1, which sends to-dos); the to-do channel portal is mended after each test.
 */
public class TaskJobLogTest {

    /**
     * Runs once for the class, after booting the host. Merging on fid lets reruns against the same
     * database update the two users instead of failing on duplicate keys.
     */
    @BeforeClass
    public static void data() {
        Host.boot();
        sql("merge into t_bos_user(fid, fname) key(fid) values (4001, 'Zhou'), (4002, 'Wu')");
        // Removing both users' permission rows before the inserts keeps grants from piling up
        // across runs. After this setup, 4002 has no row in t_perm_userperm, which the download
        // refusals below rely on.
        sql("delete from t_perm_userperm where fuserid in (4001, 4002)");
        for (String item : new String[] {"wf_task_new", "4730fc9f000007ae", "1MG7WDI5FLX1"}) {
            sql("insert into t_perm_userperm values (4001, ?)", item);
        }
        // D_m1 is stored enabled with a resource that allows to-do sending and names 4002 as its
        // only participant. That is why created tasks log 4002's user name as the assignee.
        sql("merge into t_wf_task_modeldef(fid, fnumber, fname, fstenciltype, fenable, fresource) key(fid) values (4001, 'D_m1', 'Pay', 'commontask', '1', ?)",
                "{\"stencilType\": \"commontask\", \"allowSendTodo\": true, \"participant\": {\"participant\": [{\"type\": \"user\", \"value\": \"4002\"}]}}");
    }

    /**
     * Runs after every test: it sets every channel back to not failing and drops the extra D_sync
     * channel, so tests that force failures can run in any order.
     */
    @After
    public void mendChannels() {
        sql("update t_msg_channel set ffail = '0'");
        sql("delete from t_msg_channel where fnumber = 'D_sync'");
    }

    /**
     * Uses the same entry point as the start, and re-parses the serialized reply so fields can be
     * read by name.
     */
    private static JSONObject run(String line) {
        return JSON.parseObject(Main.toJson(Main.answer(line)));
    }

    /**
     * Sends a statement with its positional parameters. The assertion uses the error text as its
     * message, so a bad statement fails the test right here with its reason.
     */
    private static JSONArray sql(String sql, Object... params) {
        JSONObject request = new JSONObject();
        request.put("sql", sql);
        request.put("params", params);
        JSONObject reply = run(request.toJSONString());
        assertNull(reply.getString("error"), reply.getString("error"));
        return reply.getJSONArray("rows");
    }

    /**
     * Adds the acting user's id as a number, so each request runs as that user.
     */
    private static JSONObject request(String user, String json) {
        JSONObject request = JSON.parseObject(json);
        request.put("user", Long.valueOf(user));
        return run(request.toJSONString());
    }

    /**
     * Creates a D_m1 business task through the wftask API as user 4001 and answers its id. The
     * subject is spliced into the JSON unescaped, so it must not contain double quotes.
     */
    private static long createTask(String subject) {
        JSONObject reply = request("4001", "{\"api\": \"wftask/createBizTask\", \"body\": {\"number\": \"D_m1\", \"subject\": \"" + subject
                + "\", \"source\": \"erp\", \"sourceName\": \"ERP\", \"bizType\": {\"number\": \"D_grp\", \"name\": \"Pay\"},"
                + " \"url\": \"http://localhost/d\", \"resourceId\": \"d\", \"starterId\": 4001}}");
        assertTrue(reply.toJSONString(), reply.getBooleanValue("status"));
        return reply.getJSONObject("data").getLongValue("taskId");
    }

    /** The log row of the task's push of the kind to the channel. */
    private static JSONObject logRow(long taskId, String interfaceType, String channel) {
        // The size check proves exactly one row was logged for this task, interface type and
        // channel. It also guards the getJSONObject(0) below.
        JSONArray rows = sql("select fid, frootjobid, ftodostate, fretrycount, fexceptionmessage, fassigneename, fchannelname, factivityname"
                + " from t_wf_taskjob where ftaskid = ? and finterfacetype = ? and fchannelnumber = ?", taskId, interfaceType, channel);
        assertEquals(1, rows.size());
        return rows.getJSONObject(0);
    }

    private static JSONArray retryLogs(long taskJobId) {
        // Ordered by fid so positions follow insert order; tests read the last attempt by index (2
        // after three runs, 3 after four).
        return sql("select foperator, fresult from t_wf_taskjobretrylog where fchannellogid = ? order by fid", taskJobId);
    }

    private static JSONObject openList(String page) {
        // The caller picks the page id, so later events can address that same list page by name.
        return request("4001", "{\"form\": \"bos_list\", \"page\": \"" + page + "\", \"params\": {\"billFormId\": \"wf_taskjob\"}}");
    }

    private static JSONObject event(String user, String page, String event, String key, Object... selected) {
        // Selected row ids are serialized as a JSON array, which is empty when none are given.
        return request(user, "{\"page\": \"" + page + "\", \"event\": \"" + event + "\", \"key\": \"" + key + "\", \"selected\": "
                + JSON.toJSONString(selected) + "}");
    }

    private static String notification(JSONObject reply) {
        JSONArray notifications = reply.getJSONObject("view").getJSONArray("notifications");
        // Answers the first notification's message, or null when the view has no notifications
        // array.
        return notifications == null ? null : notifications.getJSONObject(0).getString("message");
    }

    @Test
    public void creatingAndCompletingATaskLogsItsPushes() {
        long taskId = createTask("D pay 1");
        // A first push that succeeds counts as one run, stores 'success' as its message, and takes
        // its activity name from the task subject.
        JSONObject created = logRow(taskId, "NEW", "portal");
        assertEquals("DEALSUCCESS", created.getString("ftodostate"));
        assertEquals(1, created.getIntValue("fretrycount"));
        assertEquals("success", created.getString("fexceptionmessage"));
        assertEquals("Wu", created.getString("fassigneename"));
        assertEquals("门户待办", created.getString("fchannelname"));
        assertEquals("D pay 1", created.getString("factivityname"));
        assertTrue("a first success writes no retry log", retryLogs(created.getLongValue("fid")).isEmpty());

        // Completing as participant 4002 with decision Agree logs a separate DEAL row for the same
        // task and channel, next to the NEW row.
        JSONObject reply = request("4002", "{\"api\": \"wftask/completeBizTask\", \"body\": {\"taskIds\": [" + taskId
                + "], \"operaterId\": 4002, \"decOptionNumber\": \"Agree\", \"auditMessage\": \"ok\"}}");
        assertTrue(reply.toJSONString(), reply.getBooleanValue("status"));
        assertEquals("DEALSUCCESS", logRow(taskId, "DEAL", "portal").getString("ftodostate"));
    }

    @Test
    public void aFailingChannelLogsEveryFailedRun() {
        // With portal failing before the task exists, every run of its creation push fails.
        sql("update t_msg_channel set ffail = '1' where fnumber = 'portal'");
        JSONObject row = logRow(createTask("D pay 2"), "NEW", "portal");
        assertEquals("DEALFAIL", row.getString("ftodostate"));
        assertTrue(row.getString("fexceptionmessage"), row.getString("fexceptionmessage").contains("refused"));
        // three runs: the two the job store runs again (updateTaskJobByRootJobId) and the last (the errored job's event)
        assertEquals(3, row.getIntValue("fretrycount"));
        JSONArray logs = retryLogs(row.getLongValue("fid"));
        // There is one retry-log row per run, matching fretrycount; index 2 is the last automatic
        // run.
        assertEquals(3, logs.size());
        assertNull("automatic runs have no operator", logs.getJSONObject(2).getString("foperator"));
    }

    @Test
    public void jobEventsKeepOneRowPerRootJob() {
        // Calls the service directly to check how job events map onto log rows keyed by root job
        // id.
        MessageLogService service = ServiceFactory.getService(MessageLogService.class);
        long rootId = 4101L;
        // This job has no root job id, yet its row is found under frootjobid 4101, its own id.
        JobEntityImpl job = job(rootId, null, "async-todo", "NEW");
        service.createOrUpdateTaskJobFromEntity(job, ActivitiEventType.ENTITY_CREATED.getCode());
        JSONArray rows = sql("select fid, ftodostate, fretrycount, fbillno from t_wf_taskjob where frootjobid = ?", rootId);
        assertEquals(1, rows.size());
        assertEquals("UNTREATED", rows.getJSONObject(0).getString("ftodostate"));
        // fbillno comes from the billNo in the job's context JSON.
        assertEquals("D-4101", rows.getJSONObject(0).getString("fbillno"));

        job.setState("executing");
        service.createOrUpdateTaskJobFromEntity(job, ActivitiEventType.ENTITY_UPDATED.getCode());
        assertEquals("a job still running changes nothing", "UNTREATED", rootRow(rootId).getString("ftodostate"));
        // Only the errored state, with its exception message, moves the row to DEALFAIL.
        job.setState("errored");
        job.setExceptionMessage("channel down");
        service.createOrUpdateTaskJobFromEntity(job, ActivitiEventType.ENTITY_UPDATED.getCode());
        assertEquals("DEALFAIL", rootRow(rootId).getString("ftodostate"));

        // Job 4102 names 4101 as its root. Its creation reuses and resets the existing row instead
        // of adding one.
        JobEntityImpl again = job(rootId + 1, rootId, "async-todo", "NEW");
        service.createOrUpdateTaskJobFromEntity(again, ActivitiEventType.ENTITY_CREATED.getCode());
        assertEquals("UNTREATED", rootRow(rootId).getString("ftodostate"));
        // A completed job whose values hold success=true settles the row as DEALSUCCESS even with
        // a null event code. The two runs (4101 and 4102) each leave one retry log.
        again.setState("completed");
        again.getValues().put("success", true);
        service.createOrUpdateTaskJobFromEntity(again, null);
        JSONObject row = rootRow(rootId);
        assertEquals("DEALSUCCESS", row.getString("ftodostate"));
        assertEquals(2, row.getIntValue("fretrycount"));
        assertEquals(2, retryLogs(row.getLongValue("fid")).size());

        // an update of a job nobody logged inserts its settled row; other jobs and other pushes log nothing
        service.createOrUpdateTaskJobFromEntity(job(rootId + 2, null, "async-todo", "NEW"), ActivitiEventType.ENTITY_UPDATED.getCode());
        assertEquals("DEALFAIL", rootRow(rootId + 2).getString("ftodostate"));
        // The async-msg handler type is not logged.
        service.createOrUpdateTaskJobFromEntity(job(rootId + 3, null, "async-msg", "NEW"), ActivitiEventType.ENTITY_CREATED.getCode());
        // A job whose model is an empty object, with no state, is not logged either.
        service.createOrUpdateTaskJobFromEntity(job(rootId + 4, null, "async-todo", null), ActivitiEventType.ENTITY_CREATED.getCode());
        assertTrue(sql("select fid from t_wf_taskjob where frootjobid in (?, ?)", rootId + 3, rootId + 4).isEmpty());
    }

    private static JSONObject rootRow(long rootJobId) {
        // Expects at least one row for the root job id; with none, getJSONObject(0) throws.
        return sql("select fid, ftodostate, fretrycount from t_wf_taskjob where frootjobid = ?", rootJobId).getJSONObject(0);
    }

    /**
     * Builds an unsaved job whose handler configuration stores model, context and service as JSON
     * strings nested inside JSON. Whatever the id, every built job points at task 4101, bill
     * D-4101 and service portal. A null state gives an empty model.
     */
    private static JobEntityImpl job(long id, Long rootJobId, String type, String state) {
        JobEntityImpl job = new JobEntityImpl("wf_job");
        job.setId(id);
        job.setRootJobId(rootJobId);
        job.setJobHandlerType(type);
        JSONObject configuration = new JSONObject();
        configuration.put("model", state == null ? "{}" : "{\"state\": \"" + state + "\", \"taskId\": 4101, \"userIds\": [4002]}");
        configuration.put("context", "{\"taskId\": 4101, \"billNo\": \"D-4101\"}");
        configuration.put("service", "portal");
        job.setJobHandlerConfiguration(configuration.toJSONString());
        return job;
    }

    @Test
    public void failedPushesAreRetriedFromTheList() {
        // The first push succeeds. The next two run while portal fails, and the channel is mended
        // before the list opens so that a retry can succeed.
        long ok = logRow(createTask("D pay 3"), "NEW", "portal").getLongValue("fid");
        sql("update t_msg_channel set ffail = '1' where fnumber = 'portal'");
        long failed1 = logRow(createTask("D pay 4"), "NEW", "portal").getLongValue("fid");
        long failed2 = logRow(createTask("D pay 5"), "NEW", "portal").getLongValue("fid");
        sql("update t_msg_channel set ffail = '0' where fnumber = 'portal'");
        openList("D_retry");

        // A row whose push succeeded leaves the retry button disabled.
        JSONObject view = event("4001", "D_retry", "listRowClick", null, ok).getJSONObject("view");
        assertEquals(false, view.getJSONObject("controls").getJSONObject("retry").getBoolean("enable"));
        assertEquals("请选择要执行的数据。", notification(event("4001", "D_retry", "itemClick", "retry")));
        // A selection that mixes a successful row with a failed one is refused whole, so failed1
        // stays DEALFAIL.
        assertEquals("请过滤失败的数据。", notification(event("4001", "D_retry", "itemClick", "retry", ok, failed1)));
        assertEquals("DEALFAIL", sql("select ftodostate from t_wf_taskjob where fid = ?", failed1).getJSONObject(0).getString("ftodostate"));

        // Retrying only failed rows succeeds. Each row ends with 4 runs: the three automatic ones
        // from creation plus this manual one. The fourth log carries 4001's user name as operator.
        JSONObject reply = event("4001", "D_retry", "itemClick", "retry", failed1, failed2);
        assertEquals("重试执行成功。", notification(reply));
        for (long id : new long[] {failed1, failed2}) {
            JSONObject row = sql("select ftodostate, fretrycount from t_wf_taskjob where fid = ?", id).getJSONObject(0);
            assertEquals("DEALSUCCESS", row.getString("ftodostate"));
            assertEquals(4, row.getIntValue("fretrycount"));
            JSONArray logs = retryLogs(id);
            assertEquals(4, logs.size());
            assertEquals("Zhou", logs.getJSONObject(3).getString("foperator"));
            assertEquals("success", logs.getJSONObject(3).getString("fresult"));
        }
    }

    @Test
    public void aPushLoggedWithoutAJobCannotBeRetried() {
        // D_sync is a channel with fsync '1' that fails. Its push is logged with fretrycount 0.
        sql("insert into t_msg_channel(fnumber, fname, fsync, ffail) values ('D_sync', 'Sync', '1', '1')");
        long taskId = createTask("D pay 6");
        JSONObject row = logRow(taskId, "NEW", "D_sync");
        assertEquals("DEALFAIL", row.getString("ftodostate"));
        assertEquals(0, row.getIntValue("fretrycount"));
        sql("update t_msg_channel set ffail = '0' where fnumber = 'D_sync'");
        openList("D_noretry");
        // The retry runs after D_sync is mended, yet it still reports an error and the row stays
        // DEALFAIL. The last notification is read because others may come before it.
        JSONObject view = event("4001", "D_noretry", "itemClick", "retry", row.getLongValue("fid")).getJSONObject("view");
        JSONArray notifications = view.getJSONArray("notifications");
        assertEquals("error", notifications.getJSONObject(notifications.size() - 1).getString("type"));
        assertEquals("重试执行失败。", notifications.getJSONObject(notifications.size() - 1).getString("message"));
        assertEquals("DEALFAIL", logRow(taskId, "NEW", "D_sync").getString("ftodostate"));
    }

    @Test
    public void detailAndDownloadsShowARow() throws Exception {
        sql("update t_msg_channel set ffail = '1' where fnumber = 'portal'");
        long first = logRow(createTask("D pay 7"), "NEW", "portal").getLongValue("fid");
        long second = logRow(createTask("D pay 8"), "NEW", "portal").getLongValue("fid");
        openList("D_detail");

        // Clicking the billno link opens the detail page as the first entry of pages. Its values
        // hold display texts for the stored state and interface type, and the row id as text.
        JSONObject reply = event("4001", "D_detail", "hyperLinkClick", "billno", first);
        JSONObject detail = reply.getJSONArray("pages").getJSONObject(0);
        JSONObject values = detail.getJSONObject("view").getJSONObject("values");
        assertEquals("D pay 7", values.getString("activityname"));
        assertEquals("处理失败", values.getString("todostate"));
        assertEquals("创建待办", values.getString("interfacetype"));
        assertEquals(String.valueOf(first), values.getString("taskjobid"));

        // A download from the detail page needs no selection. It must give the same text as a
        // download from the list with that one row selected, and it leaves a t_msg_downloadperm
        // row for 4001.
        String fromDetail = text(event("4001", detail.getString("page"), "itemClick", "downloadbar"));
        assertTrue(fromDetail, fromDetail.startsWith("基本信息\r\n"));
        assertTrue(fromDetail, fromDetail.contains("节点名称：\"D pay 7\""));
        assertTrue(fromDetail, fromDetail.contains("异常信息\r\n") && fromDetail.contains("refused"));
        assertEquals(fromDetail, text(event("4001", "D_detail", "itemClick", "downloadbar", first)));
        assertFalse(sql("select furl from t_msg_downloadperm where fuserid = 4001").isEmpty());

        // Two selected rows are refused, since logs download one at a time.
        assertEquals("不支持批量下载日志，请重新选择数据。", notification(event("4001", "D_detail", "itemClick", "downloadbar", first, second)));
        String refused = "无“渠道待办日志”的“附件下载”权限，请联系管理员。";
        // User 4002 has no permission rows, so both the list and the detail page answer the same
        // refusal, and the detail reply carries no downloads.
        assertEquals(refused, notification(event("4002", "D_detail", "itemClick", "downloadbar", first)));
        JSONObject refusedDetail = event("4002", detail.getString("page"), "itemClick", "downloadbar");
        assertEquals(refused, notification(refusedDetail));
        assertNull(refusedDetail.getJSONObject("view").get("downloads"));
    }

    private static String text(JSONObject reply) throws Exception {
        // Expects exactly one download. Its entry is a file URI, and the file is read as UTF-8
        // text.
        JSONArray downloads = reply.getJSONObject("view").getJSONArray("downloads");
        assertEquals(reply.toJSONString(), 1, downloads.size());
        return new String(Files.readAllBytes(new File(new URI(downloads.getString(0))).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void retryLogOpensFilteredToItsRow() {
        sql("update t_msg_channel set ffail = '1' where fnumber = 'portal'");
        long first = logRow(createTask("D pay 9"), "NEW", "portal").getLongValue("fid");
        long second = logRow(createTask("D pay 10"), "NEW", "portal").getLongValue("fid");
        openList("D_retrylog");
        // The retry log needs exactly one selected row; the refusal reports the count chosen, here
        // 2.
        assertEquals("请选择一行数据，您当前选择了[2]行。", notification(event("4001", "D_retrylog", "itemClick", "retrylog", first, second)));
        // The retry log form opens with the selected row's id as channellogid. Its page lists that
        // row's three automatic runs and no other row's logs.
        JSONObject reply = event("4001", "D_retrylog", "itemClick", "retrylog", first);
        JSONObject shown = reply.getJSONObject("view").getJSONArray("forms").getJSONObject(0);
        assertEquals(first, shown.getJSONObject("params").getLongValue("channellogid"));
        JSONArray rows = reply.getJSONArray("pages").getJSONObject(0).getJSONObject("view").getJSONArray("rows");
        assertEquals(3, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(first, rows.getJSONObject(i).getLongValue("channellogid"));
        }
    }
}
