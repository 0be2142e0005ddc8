/*
 * Boots the host and seeds admin 2001, handler 2002 and the enabled task model B_jobs. Each test
 * creates tasks with one to-do each and completes them through wftask/completeBizTask as user
 * 2002. It then reads t_wf_taskjobrecord, t_wf_taskdeadletterjob and t_wf_todo to follow the
 * compensation job that completion plans. The tests cover the job run asynchronously and under the
 * wf.job.syncrun setting, a failing job moving to the dead-letter table and being brought back by
 * activation, and recovery that resets only jobs locked by nodes missing from the live list.
 */
package kd.bos.workflow.task.job;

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

/** Task-model jobs through the start: compensation after completion, dead letters, recovery. */
public class TaskModelJobTest {

    @BeforeClass
    public static void data() {
        Host.boot();
        run("{\"sql\": \"insert into t_bos_user(fid, fname) values (2001, 'admin'), (2002, 'handler')\"}");
        run("{\"sql\": \"insert into t_wf_task_modeldef(fid, fnumber, fname, fstenciltype, fenable, fresource)"
                + " values (2001, 'B_jobs', 'jobs', 'commontask', '1', '{}')\"}");
    }

    private static JSONObject run(String line) {
        return JSON.parseObject(Main.toJson(Main.answer(line)));
    }

    private static JSONArray rows(String sql) {
        // The SQL is spliced into a JSON string, so it must not contain double quotes; the
        // answer's "rows" array is returned.
        return run("{\"sql\": \"" + sql + "\"}").getJSONArray("rows");
    }

    /** To-do tasks of the ids with one participant (2002) and an open to-do each. */
    private static void tasks(int from, int to) {
        // system_range yields one row per id, both ends included, so tasks(2101, 2104) creates
        // four tasks, each with a participant and a to-do under the same id.
        run("{\"sql\": \"insert into t_wf_task(fid, ftaskdefinitionkey, fbillno, fsource, fhandlestate) select x, 'B_jobs', 'J-' || x, 'erp', 'willHandled'"
                + " from system_range(" + from + ", " + to + ")\"}");
        run("{\"sql\": \"insert into t_wf_participant(fid, ftaskid, fuserid, ftype) select x, x, 2002, 'participant' from system_range(" + from + ", " + to + ")\"}");
        run("{\"sql\": \"insert into t_wf_todo(fid, ftaskid, fuserid, fstate) select x, x, 2002, 'todo' from system_range(" + from + ", " + to + ")\"}");
    }

    private static void complete(int... ids) {
        JSONObject result = run("{\"user\": 2002, \"api\": \"wftask/completeBizTask\", \"body\": {\"taskIds\": " + JSON.toJSONString(ids)
                + ", \"operaterId\": 2002, \"decOptionNumber\": \"Agree\", \"auditMessage\": \"ok\"}}");
        // The response must report as many successes as ids were sent; the whole result is the
        // assertion message.
        assertEquals(result.toJSONString(), ids.length, result.getJSONObject("data").getIntValue("sucessCount"));
    }

    private static String todoStates(int from, int to) {
        StringBuilder states = new StringBuilder();
        for (Object row : rows("select fstate from t_wf_todo where ftaskid between " + from + " and " + to + " order by ftaskid")) {
            states.append(((JSONObject) row).getString("fstate")).append(' ');
        }
        return states.toString().trim();
    }

    private static JSONObject job(String table, int taskId) {
        JSONArray jobs = rows("select fid, fstate, fsuccess, fretries, fexceptionmessage from " + table + " where ftaskid = " + taskId);
        // Null when the task has no job row in that table; otherwise only the first row is used.
        return jobs.isEmpty() ? null : jobs.getJSONObject(0);
    }

    @Test
    public void completionPlansACompensationJobThatRunsThroughMqAndSynchronously() {
        tasks(2101, 2104);
        complete(2101, 2102);
        // The asserts run right after completion returns, so the test expects the planned job to
        // be already completed and successful by then.
        assertEquals("completed", job("t_wf_taskjobrecord", 2101).getString("fstate"));
        assertEquals("1", job("t_wf_taskjobrecord", 2101).getString("fsuccess"));
        // Only 2101 and 2102 were completed, so the to-dos of 2103 and 2104 must stay open.
        assertEquals("complete complete todo todo", todoStates(2101, 2104));
        // Switches jobs to synchronous running for the second completion; the finally block
        // removes the setting so later tests see the default.
        run("{\"sql\": \"insert into t_wf_setting values ('wf.job.syncrun', 'true')\"}");
        try {
            complete(2103, 2104);
        } finally {
            run("{\"sql\": \"delete from t_wf_setting where fkey = 'wf.job.syncrun'\"}");
        }
        assertEquals("completed", job("t_wf_taskjobrecord", 2103).getString("fstate"));
        assertEquals("complete complete complete complete", todoStates(2101, 2104));
    }

    @Test
    public void failingJobBecomesADeadLetterThatActivationBringsBack() {
        tasks(2201, 2202);
        // Renaming the operation log table makes the compensation job fail. The finally block
        // restores the name even if completion throws, and completion itself must still report
        // both tasks as successful.
        run("{\"sql\": \"alter table t_bos_operationlog rename to t_bos_operationlog_b\"}");
        try {
            complete(2201, 2202);
        } finally {
            run("{\"sql\": \"alter table t_bos_operationlog_b rename to t_bos_operationlog\"}");
        }
        // The failed job is gone from the job table and sits in the dead-letter table as errored,
        // with 0 retries and the missing table named in its message.
        assertEquals(null, job("t_wf_taskjobrecord", 2201));
        JSONObject deadLetter = job("t_wf_taskdeadletterjob", 2201);
        assertEquals("errored", deadLetter.getString("fstate"));
        assertEquals(0, deadLetter.getIntValue("fretries"));
        assertTrue(deadLetter.getString("fexceptionmessage").contains("T_BOS_OPERATIONLOG"));
        assertEquals("the failed compensation is undone", "todo todo", todoStates(2201, 2202));

        // The admin reactivates the dead letter by its id through TaskRuntimeService.
        String activate = "{\"user\": 2001, \"service\": \"TaskRuntimeService\", \"method\": \"activeSuspendTaskById\", \"args\": [" + deadLetter.getLong("fid") + "]}";
        assertFalse(run(activate).containsKey("error"));
        assertEquals(null, job("t_wf_taskdeadletterjob", 2201));
        JSONObject back = job("t_wf_taskjobrecord", 2201);
        // The job comes back under the same id, runs and ends completed, so the to-dos it had
        // undone are completed again.
        assertEquals(deadLetter.getLong("fid"), back.getLong("fid"));
        assertEquals("completed", back.getString("fstate"));
        assertEquals("complete complete", todoStates(2201, 2202));
        // A second activation of the same id fails, because no dead letter is left, and the error
        // names the id.
        assertTrue(run(activate).getString("error").contains(String.valueOf(deadLetter.getLong("fid"))));
    }

    @Test
    public void recoveryResetsTheJobsOfGoneNodesOnly() {
        // Two jobs are stuck executing with 2 retries: one locked by node-gone and one by node-b.
        run("{\"sql\": \"insert into t_wf_taskjobrecord(fid, fjobhandlertype, fretries, fstate, fexecutor, flockownerid)"
                + " values (2301, 'bizTaskCompensation', 2, 'executing', 'node-gone', 'node-gone'), (2302, 'bizTaskCompensation', 2, 'executing', 'node-b', 'node-b')\"}");
        // Only node-1 and node-b are live, so only 2301 is reset; the id may parse as a Long or an
        // Integer, so both are checked.
        JSONArray reset = run("{\"recoverJobs\": \"wf_taskjobrecord\", \"nodes\": [\"node-1\", \"node-b\"]}").getJSONArray("reset");
        assertTrue(reset.contains(2301L) || reset.contains(2301));
        assertFalse(reset.contains(2302L) || reset.contains(2302));
        JSONArray jobs = rows("select fstate, fretries, flockownerid from t_wf_taskjobrecord where fid in (2301, 2302) order by fid");
        // The reset job is back to created with its lock owner cleared and its retries unchanged
        // at 2, while 2302 keeps executing.
        assertEquals("created", jobs.getJSONObject(0).getString("fstate"));
        assertEquals(null, jobs.getJSONObject(0).getString("flockownerid"));
        assertEquals(2, jobs.getJSONObject(0).getIntValue("fretries"));
        assertEquals("executing", jobs.getJSONObject(1).getString("fstate"));
    }
}
