/*
 * Boots the host once and seeds two users, where only 101 gets permission rows. Each test then
 * sends wftask API requests as JSON lines through Main.answer and checks how they are refused. An
 * empty body answers 39801. A caller without permission answers 39803. A body that fails the
 * verifier answers 39802 with the verifier's reason in the message.
 */
package kd.bos.workflow.task.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.boot.Host;
import kd.bos.boot.Main;

/** The refusals of the wftask API, through the start's api requests. */
public class BizTaskControllerTest {

    /**
     * Both ids are spliced unquoted into the request JSON, so the caller's user id goes out as a
     * number.
     */
    private static final String GRANTED = "101";
    private static final String DENIED = "102";

    @BeforeClass
    public static void users() {
        Host.boot();
        // Both users must exist before any API request names them as the caller.
        run("{\"sql\": \"insert into t_bos_user(fid, fname) values (101, 'granted'), (102, 'denied')\"}");
        // Each item becomes one t_perm_userperm row for user 101 only. User 102 gets no rows at
        // all, and callerWithoutPermissionIsRefused relies on that.
        for (String item : new String[]{"wf_task_new", "47156aff000000ac", "4715a0df000000ac", "4715e1f1000000ac"}) {
            run("{\"sql\": \"insert into t_perm_userperm values (101, '" + item + "')\"}");
        }
    }

    /**
     * Round-trips one request line: Main.answer handles it, Main.toJson serializes the answer, and
     * fastjson parses it back so tests can read fields by name.
     */
    private static JSONObject run(String line) {
        return JSON.parseObject(Main.toJson(Main.answer(line)));
    }

    /**
     * The body is spliced in raw, so it must already be JSON text; the literal "null" sends a JSON
     * null body.
     */
    private static JSONObject api(String user, String name, String body) {
        return run("{\"user\": " + user + ", \"api\": \"wftask/" + name + "\", \"body\": " + body + "}");
    }

    @Test
    public void emptyBodyIsRefusedByEveryEndpoint() {
        // A permitted caller sends a null body to each of the six endpoints. Every one must answer
        // 39801 with status false, and the endpoint name is the assertion message so a failure
        // shows which endpoint broke.
        for (String name : new String[]{"createBizTask", "completeBizTask", "deleteBizTask", "createBizProcess", "updateBizProcess", "deleteBizProcess"}) {
            JSONObject result = api(GRANTED, name, "null");
            assertEquals(name, "39801", result.getString("errorCode"));
            assertEquals(name, false, result.getBoolean("status"));
        }
    }

    @Test
    public void callerWithoutPermissionIsRefused() {
        // These bodies are incomplete, so the expected 39803 means permission is refused before
        // the body is validated.
        assertEquals("39803", api(DENIED, "createBizTask", "{\"number\": \"m\"}").getString("errorCode"));
        assertEquals("39803", api(DENIED, "updateBizProcess", "{\"processId\": 1}").getString("errorCode"));
        assertEquals("39803", api(DENIED, "deleteBizProcess", "{\"processId\": 1}").getString("errorCode"));
        // A complete process body whose operator is the denied user itself, so only the missing
        // permission can refuse it.
        String process = "{\"name\": {\"zh_CN\": \"p\"}, \"subject\": {\"zh_CN\": \"s\"}, \"activityId\": \"a\", \"activityName\": {\"zh_CN\": \"a\"},"
                + " \"taskId\": 1, \"presentAssignee\": {\"zh_CN\": \"u\"}, \"suspensionState\": \"active\", \"operaterId\": 102, \"resourceId\": \"r\","
                + " \"source\": \"s\", \"sourceName\": {\"zh_CN\": \"s\"}, \"url\": \"http://localhost/p\", \"bizType\": {\"number\": \"b\"}}";
        assertEquals("39803", api(DENIED, "createBizProcess", process).getString("errorCode"));
    }

    @Test
    public void handlingSomeoneElsesTasksNeedsTheHandlerPermission() {
        // The denied user completes task 1 on behalf of operator 101, which needs the handler
        // permission.
        String otherOperator = "{\"taskIds\": [1], \"operaterId\": 101, \"auditMessage\": \"ok\", \"decOptionNumber\": \"Agree\"}";
        assertEquals("39803", api(DENIED, "completeBizTask", otherOperator).getString("errorCode"));
        // The denied user acts for itself but has no participant row for task 1, since no
        // participant rows are seeded here.
        String notParticipant = "{\"taskIds\": [1], \"operaterId\": 102}";
        assertEquals("39803", api(DENIED, "deleteBizTask", notParticipant).getString("errorCode"));
    }

    @Test
    public void invalidBodyAnswersTheVerifiersReason() {
        // Everything but url is given, so the verifier refuses with 39802 and names the empty
        // handling link.
        JSONObject noUrl = api(GRANTED, "createBizTask", "{\"number\": \"m\", \"resourceId\": \"r\", \"bizType\": {\"number\": \"b\", \"name\": \"b\"},"
                + " \"source\": \"s\", \"sourceName\": \"s\"}");
        assertEquals("39802", noUrl.getString("errorCode"));
        assertTrue(noUrl.getString("message"), noUrl.getString("message").contains("处理链接URL为空"));
        // The same body without number must be refused for the missing task model number.
        JSONObject noNumber = api(GRANTED, "createBizTask", "{\"resourceId\": \"r\", \"bizType\": {\"number\": \"b\", \"name\": \"b\"},"
                + " \"source\": \"s\", \"sourceName\": \"s\", \"url\": \"http://localhost/t\"}");
        assertTrue(noNumber.getString("message"), noNumber.getString("message").contains("任务模型标识为空"));
        // A completion without auditMessage must be refused for the missing opinion.
        JSONObject noAudit = api(GRANTED, "completeBizTask", "{\"taskIds\": [1], \"operaterId\": 101, \"decOptionNumber\": \"Agree\"}");
        assertTrue(noAudit.getString("message"), noAudit.getString("message").contains("处理意见为空"));
        // A process id alone, with no delete reason, must be refused with 39802.
        JSONObject noReason = api(GRANTED, "deleteBizProcess", "{\"processId\": 1, \"operaterId\": 101}");
        assertEquals("39802", noReason.getString("errorCode"));
        assertTrue(noReason.getString("message"), noReason.getString("message").contains("删除原因"));
        // Otherwise complete, but suspensionState is "suspended", and a new process must be
        // active.
        JSONObject inactive = api(GRANTED, "createBizProcess", "{\"name\": {\"zh_CN\": \"p\"}, \"subject\": {\"zh_CN\": \"s\"}, \"activityId\": \"a\","
                + " \"activityName\": {\"zh_CN\": \"a\"}, \"taskId\": 1, \"presentAssignee\": {\"zh_CN\": \"u\"}, \"suspensionState\": \"suspended\","
                + " \"operaterId\": 101, \"resourceId\": \"r\", \"source\": \"s\", \"sourceName\": {\"zh_CN\": \"s\"}, \"url\": \"http://localhost/p\","
                + " \"bizType\": {\"number\": \"b\"}}");
        assertTrue(inactive.getString("message"), inactive.getString("message").contains("应该为激活状态"));
    }
}
