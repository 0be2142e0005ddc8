/*
 * Covers the three lists shown under the approval centre's tabs: handled tasks, my running
 * applications and my ended applications. Each is reached by opening wf_mobilelist_mob as page
 * "G<base>" and selecting a tab. seed writes users, started processes, open tasks and handled
 * tasks with fixed timestamps so that the expected orders are exact, and sql sends parameterised
 * statements through run. openTab and event address the sub-form as page "G<base>.<formId>". view
 * picks that form's view out of a reply, whether it is the top view or one of the shown pages.
 * Each test uses its own base because the host booted once is shared by the class.
 */
package kd.bos.workflow.task.mobile.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.boot.Host;
import kd.bos.boot.Main;

/**
 * The embedded lists of the mobile approval centre (handled tasks, my applications in progress and
 * done), each opened through a tab of wf_mobilelist_mob, by the start's form and page requests.
 * Each test has its own user (base + 1), handler (base + 2) and rows.
 */
public class WfMyListPluginTest {

    @BeforeClass
    public static void boot() {
        Host.boot();
    }

    private static JSONObject run(String line) {
        // Backticks become double quotes before the request reaches Main.answer, and the JSON
        // rendering of the answer is parsed back.
        return JSON.parseObject(Main.toJson(Main.answer(line.replace('`', '"'))));
    }

    /**
     * Parameters bind to the ? markers in order. A reply without rows, as for inserts and updates,
     * answers null.
     */
    private static JSONArray sql(String sql, Object... params) {
        JSONObject request = new JSONObject();
        request.put("sql", sql);
        request.put("params", Arrays.asList(params));
        JSONObject reply = run(request.toJSONString());
        return reply.containsKey("rows") ? reply.getJSONArray("rows") : null;
    }

    /**
     * User base + 1 started 12 running applications (base + 11..22, the newest is the 12th, an
     * outer system's business task) with an open task for base + 2 each except the 12th, and 3
     * ended ones (base + 31..33); base + 2 started 11 processes that base + 1 handled (base + 41..51),
     * the x-th ended on day x of October.
     */
    private static void seed(int base) {
        // Li (base + 1) is the starter and handler under test. Wang (base + 2) is the other party,
        // and his open id open-wang is checked by the person card test.
        sql("insert into t_bos_user(fid, fname, fpicturefield, fopenid) values (?, 'Li', '/img/li.png', 'open-li'), (?, 'Wang', '/img/wang.png', 'open-wang')",
                base + 1, base + 2);
        // Running applications base + 11..22: application x is created x hours after 2026-12-01
        // 08:00, so Expense 12 is the newest. Only x = 12 is flagged as a business task.
        sql("insert into t_wf_initiateprocess(fid, fname, fsubject, factivityname, fstarterid, furl, fisbiztask, fcreatedate) select cast(? as bigint) + 10 + x,"
                + " 'Expense', 'Expense ' || x, 'Audit', ?, 'http://biz.example/bill?id=' || x, case when x = 12 then '1' else '0' end,"
                + " timestampadd(hour, x, timestamp '2026-12-01 08:00:00') from system_range(1, 12)", base, base + 1);
        // Ended applications base + 31..33 all start on 2026-11-01, and application x ends x days
        // after 2026-11-02, so Leave 3 ended last.
        sql("insert into t_wf_initiateprocess(fid, fname, fsubject, factivityname, fstarterid, furl, fisbiztask, fcreatedate, fendtime) select cast(? as bigint) + 30 + x,"
                + " 'Leave', 'Leave ' || x, 'End', ?, 'http://biz.example/leave?id=' || x, '0', timestamp '2026-11-01 08:00:00',"
                + " timestampadd(day, x, timestamp '2026-11-02 08:00:00') from system_range(1, 3)", base, base + 1);
        // Open tasks base + 61..71 belong to applications base + 11..21 (task base + 60 + x for
        // application base + 10 + x). Application 12 gets none.
        sql("insert into t_wf_task(fid, fprocessinstanceid, fname, fsubject, fentitynumber, fcreatedate, fstarterid) select cast(? as bigint) + 60 + x,"
                + " cast(? as bigint) + 10 + x, 'Audit', 'Expense ' || x, 'er_expense', now(), ? from system_range(1, 11)", base, base, base + 1);
        // Wang is the participant of every open task, so he is the one who receives reminders.
        sql("insert into t_wf_participant(fid, ftaskid, fuserid, ftype) select cast(? as bigint) + 60 + x, cast(? as bigint) + 60 + x, ?, 'participant'"
                + " from system_range(1, 11)", base, base, base + 2);
        // Handled tasks base + 41..51 are started by Wang and assigned to Li. Task x ends x - 1
        // days after 2026-10-01 08:00, so Purchase 1 ends on Oct 1 and Purchase 11 on Oct 11.
        sql("insert into t_wf_hitaskinst(fid, fprocessinstanceid, fname, fsubject, fentitynumber, fbilltype, fcreatedate, fendtime, fstarterid, fassigneeid,"
                + " fmobileformkey) select cast(? as bigint) + 40 + x, cast(? as bigint) + 40 + x, 'Check', 'Purchase ' || x, 'pm_purchase', 'Purchase',"
                + " timestamp '2026-10-01 08:00:00', timestampadd(day, x - 1, timestamp '2026-10-01 08:00:00'), ?, ?, 'wf_approvalpagemobile_bac'"
                + " from system_range(1, 11)", base, base, base + 2, base + 1);
    }

    /** Opens the approval centre as page "G<base>" and selects the tab; answers the sub-form's view. */
    private static JSONObject openTab(int base, String tab, String formId) {
        // The list page must exist before the tab event, because the tab is selected on that page.
        run("{`user`: " + (base + 1) + ", `form`: `wf_mobilelist_mob`, `page`: `G" + base + "`, `params`: {}}");
        JSONObject reply = run("{`user`: " + (base + 1) + ", `page`: `G" + base + "`, `event`: `tabSelect`, `key`: `mtoolbarap`, `tab`: `" + tab + "`}");
        return view(reply, formId);
    }

    /** A page event of the tab's sub-form; answers the sub-form's view. */
    private static JSONObject event(int base, String formId, String event) {
        String page = "G" + base + "." + formId;
        return view(run("{`user`: " + (base + 1) + ", `page`: `" + page + "`, " + event + "}"), formId);
    }

    private static JSONObject view(JSONObject reply, String formId) {
        assertTrue(reply.toJSONString(), reply.containsKey("view"));
        // A sub-form's own events answer its view at the top, while a tab selection or a closed
        // panel answers it among the pages, so both places are searched.
        if (formId.equals(reply.getJSONObject("view").getString("form"))) {
            return reply.getJSONObject("view");
        }
        for (Object page : reply.getJSONArray("pages")) {
            JSONObject view = ((JSONObject) page).getJSONObject("view");
            if (formId.equals(view.getString("form"))) {
                return view;
            }
        }
        throw new AssertionError("no page of " + formId + " in " + reply);
    }

    private static List<String> subjects(JSONObject view) {
        List<String> subjects = new ArrayList<>();
        for (Object row : view.getJSONObject("entries").getJSONArray("entryentity")) {
            subjects.add(((JSONObject) row).getString("subject"));
        }
        return subjects;
    }

    private static List<String> numbered(String name, int... numbers) {
        List<String> list = new ArrayList<>();
        for (int n : numbers) {
            list.add(name + " " + n);
        }
        return list;
    }

    /** The rows a load-more answers: each row's id (slot 8). */
    private static List<String> moreIds(JSONObject view) {
        List<String> ids = new ArrayList<>();
        // Load-more replies bind raw arrays rather than entry objects.
        for (Object row : view.getJSONObject("controls").getJSONObject("entryentity").getJSONObject("bindData").getJSONArray("rows")) {
            ids.add(((JSONArray) row).getString(8));
        }
        return ids;
    }

    private static String notification(JSONObject view) {
        return view.getJSONArray("notifications").getJSONObject(0).getString("message");
    }

    @Test
    public void handledTasksNewestFirstWithSearchFilterMoreRefreshAndOpening() {
        int base = 7000;
        seed(base);
        String form = "wf_moverlist_mob";
        JSONObject view = openTab(base, "donetask", form);
        // Ten of the eleven handled tasks appear, latest end time first. Purchase 1, which ended
        // earliest, falls to page 2.
        assertEquals(numbered("Purchase", 11, 10, 9, 8, 7, 6, 5, 4, 3, 2), subjects(view));

        // Page 2 holds only base + 41, which is Purchase 1.
        assertEquals(Arrays.asList(String.valueOf(base + 41)), moreIds(event(base, form, "`event`: `bindData`, `key`: `entryentity`, `pageindex`: 2, `rowcount`: 10")));

        // Subjects containing "Purchase 1" are 11, 10 and 1.
        assertEquals(numbered("Purchase", 11, 10, 1), subjects(event(base, form, "`event`: `searchText`, `key`: `mobilesearchap1`, `text`: `Purchase 1`")));
        assertEquals(10, subjects(event(base, form, "`event`: `click`, `key`: `searchcancel`")).size());

        // The filter panel learns which list opened it through pageKey "done".
        view = event(base, form, "`event`: `click`, `key`: `showfilter`");
        assertEquals("done", view.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("pageKey"));
        // Closing the panel page with a search operation applies a custom range from Oct 2 to Oct
        // 3. Only Purchase 2 (ends Oct 2) and Purchase 3 (ends Oct 3) fall in it.
        view = view(run("{`user`: " + (base + 1) + ", `page`: `G" + base + "." + form + ".wf_mobiletaskfilternew`, `event`: `close`, `returnData`: {`operation`: `search`,"
                + " `data`: {`searchtime`: `timecustom`, `beginDate`: `2026-10-02`, `endDate`: `2026-10-03`}}}"), form);
        assertEquals(numbered("Purchase", 3, 2), subjects(view));
        assertEquals(true, view.getJSONObject("controls").getJSONObject("flexpanel").getBoolean("visible"));
        // Clicking the range's search__timecustom condition removes it, and the first page is full
        // again.
        assertEquals(10, subjects(event(base, form, "`event`: `click`, `key`: `search__timecustom`")).size());

        // Moving Purchase 1's end to Oct 20 makes it the latest, so the refresh lists it first.
        sql("update t_wf_hitaskinst set fendtime = timestamp '2026-10-20 08:00:00' where fid = ?", base + 41);
        assertEquals("Purchase 1", subjects(event(base, form, "`event`: `pullRefresh`, `key`: `entryentity`")).get(0));

        // After the refresh, row 1 is Purchase 11 (base + 51). It opens its mobile form key with
        // type "handled" and its own task id.
        view = event(base, form, "`event`: `cellClick`, `key`: `entryentity`, `row`: 1");
        JSONObject shown = view.getJSONArray("forms").getJSONObject(0);
        assertEquals("wf_approvalpagemobile_bac", shown.getString("formId"));
        assertEquals("handled", shown.getJSONObject("params").getString("type"));
        assertEquals(String.valueOf(base + 51), shown.getJSONObject("params").getString("taskId"));
    }

    @Test
    public void handledRowOpensTheSendersPersonCard() {
        int base = 7150;
        seed(base);
        openTab(base, "donetask", "wf_moverlist_mob");
        // Row 0's photo opens the person card of the task's starter Wang by his open id, through a
        // callYZJApi client command.
        JSONObject view = event(base, "wf_moverlist_mob", "`event`: `click`, `key`: `photofp`, `entry`: `entryentity`, `row`: 0");
        JSONObject command = view.getJSONArray("commands").getJSONObject(0);
        assertEquals("callYZJApi", command.getString("command"));
        assertEquals("open-wang", command.getJSONArray("args").getJSONObject(0).getJSONObject("args").getString("openId"));
    }

    @Test
    public void myApplicationsNewestFirstWithSearchFilterMoreRefreshAndOpening() {
        int base = 7300;
        seed(base);
        String form = "wf_mobilemylist_mob";
        JSONObject view = openTab(base, "mywaiting", form);
        // Application 12 is the newest, and applications 12 down to 3 fill page 1.
        assertEquals(numbered("Expense", 12, 11, 10, 9, 8, 7, 6, 5, 4, 3), subjects(view));
        // Page 2 answers Expense 2 and Expense 1 by their ids, base + 12 and base + 11.
        assertEquals(Arrays.asList(String.valueOf(base + 12), String.valueOf(base + 11)),
                moreIds(event(base, form, "`event`: `bindData`, `key`: `entryentity`, `pageindex`: 2, `rowcount`: 10")));
        // Subject matching is by substring, so "Expense 1" also matches 10, 11 and 12.
        assertEquals(numbered("Expense", 12, 11, 10, 1), subjects(event(base, form, "`event`: `searchText`, `key`: `mobilesearchap1`, `text`: `Expense 1`")));
        assertEquals("mydoing", event(base, form, "`event`: `click`, `key`: `showfilter`").getJSONArray("forms").getJSONObject(0)
                .getJSONObject("params").getString("pageKey"));
        // The refresh keeps the search in force.
        view = event(base, form, "`event`: `pullRefresh`, `key`: `entryentity`");
        assertEquals(numbered("Expense", 12, 11, 10, 1), subjects(view));

        // Row 0 is the business task, application 12, and its URL gets a ticket. Both URLs already
        // contain "?id=", so parameters are appended with "&".
        view = event(base, form, "`event`: `cellClick`, `key`: `entryentity`, `row`: 0");
        assertTrue(view.getString("urls"), view.getJSONArray("urls").getString(0).startsWith("http://biz.example/bill?id=12&ticket="));
        // Row 1, an ordinary application, gets extra parameters that end in isnew=yes.
        view = event(base, form, "`event`: `cellClick`, `key`: `entryentity`, `row`: 1");
        assertTrue(view.getString("urls"), view.getJSONArray("urls").getString(0).startsWith("http://biz.example/bill?id=11&")
                && view.getJSONArray("urls").getString(0).endsWith("&isnew=yes"));
    }

    @Test
    public void myCompletedApplicationsNewestFirstWithSearchAndOpening() {
        int base = 7450;
        seed(base);
        String form = "wf_mobilemyoverlist_mob";
        // Leave 3 ended last, so it comes first.
        assertEquals(numbered("Leave", 3, 2, 1), subjects(openTab(base, "mydone", form)));
        assertEquals(numbered("Leave", 2), subjects(event(base, form, "`event`: `searchText`, `key`: `mobilesearchap1`, `text`: `Leave 2`")));
        assertEquals("mydone", event(base, form, "`event`: `click`, `key`: `showfilter`").getJSONArray("forms").getJSONObject(0)
                .getJSONObject("params").getString("pageKey"));
        // Leave 2's end moves to Nov 20, the latest. The refresh still shows only the searched
        // row, and cancelling the search reveals the new order 2, 3, 1.
        sql("update t_wf_initiateprocess set fendtime = timestamp '2026-11-20 08:00:00' where fid = ?", base + 32);
        assertEquals(numbered("Leave", 2), subjects(event(base, form, "`event`: `pullRefresh`, `key`: `entryentity`")));
        assertEquals(numbered("Leave", 2, 3, 1), subjects(event(base, form, "`event`: `click`, `key`: `searchcancel`")));
        // Ended applications open their URL with only isnew=yes appended and no ticket.
        assertEquals("http://biz.example/leave?id=2&isnew=yes",
                event(base, form, "`event`: `cellClick`, `key`: `entryentity`, `row`: 0").getJSONArray("urls").getString(0));
    }

    /** Selects rows of my applications (the first by its row's remind button), then reminds. */
    private static JSONObject remind(int base, int... rows) {
        String form = "wf_mobilemylist_mob";
        String key = "batchremind";
        // The first click, batchremind, enters selection mode on its row, and later rows are added
        // by selectblock.
        for (int row : rows) {
            event(base, form, "`event`: `click`, `key`: `" + key + "`, `entry`: `entryentity`, `row`: " + row);
            key = "selectblock";
        }
        return event(base, form, "`event`: `click`, `key`: `chooseremind`");
    }

    @Test
    public void remindingTwoApplicationsRemindsTheirHandlers() {
        int base = 7600;
        seed(base);
        openTab(base, "mywaiting", "wf_mobilemylist_mob");
        // Rows 1 and 2 are Expense 11 and Expense 10, whose open tasks are base + 71 and base +
        // 70. Both reminders go to Wang with the fixed text, and the selection toolbar is hidden.
        JSONObject view = remind(base, 1, 2);
        assertEquals("催办成功", notification(view));
        JSONArray sent = sql("select ftaskid, freceiverid, fcontent from t_wf_nodemessage where fevent = 'remind' and freceiverid = ? order by ftaskid", base + 2);
        assertEquals(2, sent.size());
        assertEquals(base + 70L, sent.getJSONObject(0).getLongValue("ftaskid"));
        assertEquals(base + 71L, sent.getJSONObject(1).getLongValue("ftaskid"));
        assertEquals("您好，事情紧急，请尽快处理，谢谢。", sent.getJSONObject(0).getString("fcontent"));
        assertEquals(false, view.getJSONObject("controls").getJSONObject("choosetoolbar").getBoolean("visible"));

        // A second batch right after the first is refused as too frequent and sends nothing more.
        view = remind(base, 3, 4);
        assertTrue(notification(view), notification(view).startsWith("批量催办操作过于频繁"));
        assertEquals(2, sql("select fid from t_wf_nodemessage where fevent = 'remind' and freceiverid = ?", base + 2).size());
    }

    @Test
    public void remindingPastTheDailyLimitIsRefused() {
        int base = 7750;
        seed(base);
        openTab(base, "mywaiting", "wf_mobilemylist_mob");
        // Sets a daily batch-remind limit of one. The finally block deletes the row, because the
        // setting is not tied to this test's users and would stay in force for later tests in the
        // shared host.
        sql("insert into t_wf_setting(fkey, fvalue) values ('wf.batchRemindLimit', '1')");
        try {
            // Rows 0 and 1 are Expense 12 (base + 22, the business task without an open task) and
            // Expense 11. The outcome, one success and one failure whose reason names base + 22,
            // comes back in the params of a shown form.
            JSONObject view = remind(base, 0, 1);
            assertEquals("成功：1条；失败：1条", view.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("message"));
            assertTrue(view.toJSONString(), view.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("failReason").contains(String.valueOf(base + 22)));
            // A second batch on the same day hits the limit of one and is refused.
            assertEquals("今日批量催办次数已达上限（1次），请明日再试。", notification(remind(base, 2)));
        } finally {
            sql("delete from t_wf_setting where fkey = 'wf.batchRemindLimit'");
        }
        // Only the reminder for Expense 11 was sent.
        assertEquals(1, sql("select fid from t_wf_nodemessage where fevent = 'remind' and freceiverid = ?", base + 2).size());
    }
}
