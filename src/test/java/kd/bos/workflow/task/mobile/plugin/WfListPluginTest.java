/*
 * Drives the mobile approval centre list and its filter panel end to end. Each test seeds its own
 * rows through SQL requests, opens the list as page "L<base>", sends page events and checks the
 * view in each reply. Every request goes through run. open and event wrap it for the list page and
 * for forms shown from it, whose page is the list's page plus "." and the form id. rows, caption
 * and label read entry ids, tab captions and filter labels out of a view. Each test has a distinct
 * base so that ids and users never collide in the database the booted host shares across the
 * class.
 */
package kd.bos.workflow.task.mobile.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The mobile approval centre wf_mobilelist_mob (WfListPlugin) and its filter panel
 * wf_mobiletaskfilternew, through the start's form and page requests. Each test has its own user
 * (base + 1) whose to-dos are base + 11.. (process to-dos of bill type er_expense, newest first),
 * base + 30 (a business task of bill type er_trip) and base + 31 (an outer system's task).
 */
public class WfListPluginTest {

    /**
     * Boots the host once for the class, so all tests share one database and its rows.
     */
    @BeforeClass
    public static void boot() {
        Host.boot();
    }

    private static JSONObject run(String line) {
        // Backticks become double quotes, so requests can be written in Java strings without
        // escaping. A quote inside a JSON string value is written as \` (see the hideTask test).
        return JSON.parseObject(Main.toJson(Main.answer(line.replace('`', '"'))));
    }

    private static void seed(int base, int todos) {
        int user = base + 1;
        run("{`sql`: `insert into t_bos_user(fid, fname) values (" + user + ", 'u" + user + "')`}");
        // Process to-do x is created base - x minutes from now, so a higher id is older. 5311 is
        // 11 minutes old and 5320 is 20 minutes old, which puts the lowest id first in a
        // newest-first list.
        run("{`sql`: `insert into t_wf_task(fid, fname, fsubject, fentitynumber, fbilltype, fmobileformkey, fbatchop, fcreatedate)"
                + " select x, 'Approve', 'Expense ' || x, 'er_expense', 'Expense', 'wf_approvalpagemobile_bac', '1-1',"
                + " dateadd('MINUTE', " + base + " - x, now()) from system_range(" + (base + 11) + ", " + (base + 10 + todos) + ")`}");
        // The business task (base + 30) is one day old and the outer task (base + 31) two days
        // old, so both sort after every process to-do. The outer task has no entity or bill type,
        // only a mobile URL that ends in the base.
        run("{`sql`: `insert into t_wf_task(fid, fname, fsubject, fentitynumber, fbilltype, fsource, fsourcename, fcategory,"
                + " fprocessingmobilepage, fmobileurl, fcreatedate) values (" + (base + 30) + ", 'Trip', 'Trip', 'er_trip', 'Trip', 'erp', 'ERP',"
                + " 'commontask', 'wf_task_blankhandlemobile', null, dateadd('DAY', -1, now())), (" + (base + 31) + ", 'Visit', 'Visit', null, null,"
                + " 'crm', 'CRM', 'outernoentitytask', null, 'http://localhost/crm/" + base + "', dateadd('DAY', -2, now()))`}");
        // Makes the user a participant of every task with an id from base + 11 to base + 31, which
        // is every task seeded above. Each participant row reuses its task's id.
        run("{`sql`: `insert into t_wf_participant(fid, ftaskid, fuserid, ftype) select fid, fid, " + user + ", 'participant'"
                + " from t_wf_task where fid between " + (base + 11) + " and " + (base + 31) + "`}");
    }

    private static JSONObject open(int base) {
        // Opens the list with empty params. Later events address the page key "L<base>".
        return run("{`user`: " + (base + 1) + ", `form`: `wf_mobilelist_mob`, `page`: `L" + base + "`, `params`: {}}").getJSONObject("view");
    }

    /** An event on the page (or on the page's shown form, "page.formId"); the reply's view. */
    private static JSONObject event(int base, String page, String json) {
        // page is empty for the list itself, or ".formId" for a form shown from it, e.g.
        // "L5600.wf_mobiletaskfilternew".
        String request = "{`user`: " + (base + 1) + ", `page`: `L" + base + page + "`, " + json + "}";
        return run(request).getJSONObject("view");
    }

    /**
     * Collects the assignid of each row bound in the entry grid, in display order.
     */
    private static List<Long> rows(JSONObject view) {
        List<Long> ids = new ArrayList<>();
        for (Object row : view.getJSONObject("entries").getJSONArray("entryentity")) {
            ids.add(((JSONObject) row).getLong("assignid"));
        }
        return ids;
    }

    private static String caption(JSONObject view, String key) {
        // Reads the caption in the zh_CN locale, e.g. "待办(12)" for the to-do tab with a count of
        // 12.
        return view.getJSONObject("controls").getJSONObject(key).getJSONObject("metadata").getJSONObject("text").getString("zh_CN");
    }

    /**
     * Both ends are inclusive, so range(5512, 5512) is the single id 5512.
     */
    private static List<Long> range(long from, long to) {
        List<Long> ids = new ArrayList<>();
        for (long id = from; id <= to; id++) {
            ids.add(id);
        }
        return ids;
    }

    @Test
    public void openingShowsTheNewestTenToDosAndTheCounts() {
        seed(5300, 10);
        JSONObject view = open(5300);
        // Ten of the twelve seeded to-dos fill the first page, lowest id (newest) first, while the
        // tab caption counts all twelve.
        assertEquals(range(5311, 5320), rows(view));
        assertEquals("待办(12)", caption(view, "watingtask"));
        assertEquals("我的在办(0)", caption(view, "mywaiting"));
    }

    @Test
    public void loadingMoreBindsTheNextPageAndPullingRefreshesTheFirst() {
        seed(5400, 10);
        open(5400);
        // Page 2 with 10 rows per page holds the two remaining rows, the business task and the
        // outer task. bindData answers raw row arrays whose slot 7 holds the id.
        JSONObject page = event(5400, "", "`event`: `bindData`, `key`: `entryentity`, `pageindex`: 2, `rowcount`: 10")
                .getJSONObject("controls").getJSONObject("entryentity").getJSONObject("bindData");
        JSONArray bound = page.getJSONArray("rows");
        assertEquals(2, bound.size());
        assertEquals("5430", bound.getJSONArray(0).getString(7));
        assertEquals("5431", bound.getJSONArray(1).getString(7));
        // A pull refresh binds page 1 again, which shows the first ten rows.
        JSONObject view = event(5400, "", "`event`: `pullRefresh`, `key`: `entryentity`");
        assertEquals(range(5411, 5420), rows(view));
    }

    @Test
    public void searchTextNarrowsTheListAndCancellingRemovesIt() {
        seed(5500, 3);
        open(5500);
        // The search text is matched against the subject, so "Expense 5512" keeps that one to-do.
        JSONObject view = event(5500, "", "`event`: `searchText`, `key`: `mobilesearchap1`, `text`: `Expense 5512`");
        assertEquals(range(5512, 5512), rows(view));
        view = event(5500, "", "`event`: `click`, `key`: `searchcancel`");
        // Cancelling drops the search and shows 3 process to-dos plus the two other tasks, and the
        // tab toolbar is shown again.
        assertEquals(5, rows(view).size());
        assertEquals(true, view.getJSONObject("controls").getJSONObject("mtoolbarap").getBoolean("visible"));
    }

    @Test
    public void theFilterPanelListsBillTypesAppliesOneAndShowsItWhenOpenedAgain() {
        seed(5600, 2);
        open(5600);
        // Bill-type keys in the panel have the form "bill&&ierp__<entity>__<bill type>".
        String expense = "bill&&ierp__er_expense__Expense";
        // The panel opens as a new page in the reply's pages. Before anything is chosen, no label
        // carries the marking colour #FDA32B.
        JSONObject panel = run("{`user`: 5601, `page`: `L5600`, `event`: `click`, `key`: `showfilter`}").getJSONArray("pages").getJSONObject(0);
        String metas = panel.getJSONObject("view").getJSONArray("customControlMetas").toJSONString();
        assertTrue(metas, metas.contains(expense) && metas.contains("bill&&ierp__er_trip__Trip") && !metas.contains("#FDA32B"));
        // Clicking the bill-type label only marks it. The search click below applies it.
        event(5600, ".wf_mobiletaskfilternew", "`event`: `click`, `key`: `" + expense + "`");
        // Searching answers the list as the first page. Only the two er_expense to-dos remain, and
        // the flex panel becomes visible.
        JSONObject reply = run("{`user`: 5601, `page`: `L5600.wf_mobiletaskfilternew`, `event`: `click`, `key`: `search`}");
        JSONObject parent = reply.getJSONArray("pages").getJSONObject(0).getJSONObject("view");
        assertEquals(range(5611, 5612), rows(parent));
        assertEquals(true, parent.getJSONObject("controls").getJSONObject("flexpanel").getBoolean("visible"));

        // opened again, the panel gets the conditions in force and marks the chosen bill type
        JSONObject again = run("{`user`: 5601, `page`: `L5600`, `event`: `click`, `key`: `showfilter`}").getJSONArray("pages").getJSONObject(0);
        String shown = again.getJSONObject("view").getJSONArray("customControlMetas").toJSONString();
        assertTrue(shown, shown.contains("#FDA32B"));
        event(5600, ".wf_mobiletaskfilternew", "`event`: `click`, `key`: `cancel`");

        // Clicking the condition's own search__ key on the list removes it, so 2 to-dos plus the
        // business task and the outer task give 4 rows.
        JSONObject view = event(5600, "", "`event`: `click`, `key`: `search__ierp__er_expense__Expense`");
        assertEquals(4, rows(view).size());
    }

    /** The label of the given key among the filter panel's built metadata. */
    private static JSONObject label(JSONArray items, String key) {
        for (Object item : items) {
            JSONObject meta = (JSONObject) item;
            // Searches depth first: a meta whose key matches wins, otherwise its nested items are
            // searched. The method answers null when nothing in the tree matches.
            JSONObject found = key.equals(meta.getString("key")) ? meta : meta.containsKey("items") ? label(meta.getJSONArray("items"), key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aBillTypeNamedWithTimeAndAPriorityAreChosenAndMarkedWhenOpenedAgain() {
        seed(5100, 2);
        // Moves 5111 to another bill type so that the bill filter alone separates it from 5112.
        // Both get priority 60, so the priority filter alone would keep both.
        run("{`sql`: `update t_wf_task set fentitynumber = 'hr_overtime', fbilltype = 'Overtime' where fid = 5111`}");
        run("{`sql`: `update t_wf_participant set fpriority = 60 where ftaskid in (5111, 5112)`}");
        open(5100);
        event(5100, "", "`event`: `click`, `key`: `showfilter`");
        event(5100, ".wf_mobiletaskfilternew", "`event`: `click`, `key`: `bill&&ierp__hr_overtime__Overtime`");
        // Priority keys have the form "priority&&<value>_<label>".
        event(5100, ".wf_mobiletaskfilternew", "`event`: `click`, `key`: `priority&&60_重要`");
        JSONObject reply = run("{`user`: 5101, `page`: `L5100.wf_mobiletaskfilternew`, `event`: `click`, `key`: `search`}");
        assertEquals(range(5111, 5111), rows(reply.getJSONArray("pages").getJSONObject(0).getJSONObject("view")));

        JSONObject again = run("{`user`: 5101, `page`: `L5100`, `event`: `click`, `key`: `showfilter`}").getJSONArray("pages").getJSONObject(0);
        JSONArray metas = again.getJSONObject("view").getJSONArray("customControlMetas");
        // Reopened, the panel marks the chosen priority 60 with #FDA32B, and the unchosen 100
        // keeps #666666.
        assertEquals("#FDA32B", label(metas, "priority&&60_重要").getString("fc"));
        assertEquals("#666666", label(metas, "priority&&100_紧急").getString("fc"));
    }

    @Test
    public void aCustomTimeRangeKeepsTheToDosCreatedInItAlsoWhenSearchedAgain() {
        seed(5200, 2);
        // Sets fixed dates: 5211 in March, 5212 and the business task 5230 in April. The outer
        // task 5231 keeps its date of two days ago.
        run("{`sql`: `update t_wf_task set fcreatedate = case fid when 5211 then '2025-03-10' when 5212 then '2025-04-12'"
                + " else '2025-04-20' end where fid in (5211, 5212, 5230)`}");
        open(5200);
        event(5200, "", "`event`: `click`, `key`: `showfilter`");
        event(5200, ".wf_mobiletaskfilternew", "`event`: `click`, `key`: `timecustom`");
        // The range April 1 to April 30 keeps 5230 (April 20) before 5212 (April 12), newest
        // first, and drops 5211 (March 10).
        event(5200, ".wf_mobiletaskfilternew", "`event`: `setValue`, `values`: {`begindate`: `2025-04-01`, `enddate`: `2025-04-30`}");
        JSONObject reply = run("{`user`: 5201, `page`: `L5200.wf_mobiletaskfilternew`, `event`: `click`, `key`: `search`}");
        // The panel's own view carries the returnData it hands back, with searchtime set to the
        // chosen range type.
        assertEquals("timecustom", reply.getJSONObject("view").getJSONObject("returnData").getJSONObject("data").getString("searchtime"));
        assertEquals(Arrays.asList(5230L, 5212L), rows(reply.getJSONArray("pages").getJSONObject(0).getJSONObject("view")));

        // opened again, the panel restores the range from the list and searching keeps it
        event(5200, "", "`event`: `click`, `key`: `showfilter`");
        // No dates are set this time, so getting the same two rows shows that the range was
        // restored into the panel.
        reply = run("{`user`: 5201, `page`: `L5200.wf_mobiletaskfilternew`, `event`: `click`, `key`: `search`}");
        assertEquals(Arrays.asList(5230L, 5212L), rows(reply.getJSONArray("pages").getJSONObject(0).getJSONObject("view")));
    }

    @Test
    public void openingARowShowsItsFormOrTheOuterSystemsLink() {
        seed(5700, 1);
        open(5700);
        // Row 0 is the process to-do and opens its fmobileformkey form. Row 1, the business task,
        // opens its fprocessingmobilepage.
        JSONObject view = event(5700, "", "`event`: `cellClick`, `key`: `entryentity`, `row`: 0");
        assertEquals("wf_approvalpagemobile_bac", view.getJSONArray("forms").getJSONObject(0).getString("formId"));
        view = event(5700, "", "`event`: `cellClick`, `key`: `entryentity`, `row`: 1");
        assertEquals("wf_task_blankhandlemobile", view.getJSONArray("forms").getJSONObject(0).getString("formId"));
        // Row 2, the outer task, has no form and answers its fmobileurl with "?ticket=" appended.
        view = event(5700, "", "`event`: `cellClick`, `key`: `entryentity`, `row`: 2");
        assertTrue(view.getString("urls"), view.getJSONArray("urls").getString(0).startsWith("http://localhost/crm/5700?ticket="));
    }

    @Test
    public void eachOtherTabShowsItsSubForm() {
        seed(5800, 1);
        open(5800);
        // Each pair is a tab key and the sub-form that tab must show in its "<tab>panel"
        // container.
        String[][] tabs = {{"donetask", "wf_moverlist_mob"}, {"mywaiting", "wf_mobilemylist_mob"}, {"mydone", "wf_mobilemyoverlist_mob"}};
        for (String[] tab : tabs) {
            JSONObject view = event(5800, "", "`event`: `tabSelect`, `key`: `mtoolbarap`, `tab`: `" + tab[0] + "`");
            JSONObject form = view.getJSONArray("forms").getJSONObject(0);
            assertEquals(tab[1], form.getString("formId"));
            assertEquals(tab[0] + "panel", form.getString("targetKey"));
            assertEquals(tab[0], view.getJSONObject("controls").getJSONObject("mtoolbarap").getString("activeTab"));
        }
    }

    @Test
    public void batchApprovingTwoToDosCompletesThemAndABusinessTaskIsRefused() {
        seed(5900, 3);
        open(5900);
        // batchapprove on row 0 enters batch mode with that row selected, selectblock adds row 1,
        // and chooseapprove approves both.
        event(5900, "", "`event`: `click`, `key`: `batchapprove`, `entry`: `entryentity`, `row`: 0");
        event(5900, "", "`event`: `click`, `key`: `selectblock`, `entry`: `entryentity`, `row`: 1");
        JSONObject view = event(5900, "", "`event`: `click`, `key`: `chooseapprove`");
        // Both approved to-dos leave the list, so the caption drops from 5 to 3. Each gains a
        // history row assigned to the user, and 5913 stays open and moves to the top.
        assertEquals("成功：2条", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertEquals("待办(3)", caption(view, "watingtask"));
        assertEquals(JSON.parseArray("[{\"fid\":5911,\"fassigneeid\":5901},{\"fid\":5912,\"fassigneeid\":5901}]"),
                run("{`sql`: `select fid, fassigneeid from t_wf_hitaskinst where fid between 5911 and 5913 order by fid`}").getJSONArray("rows"));
        assertEquals(range(5913, 5913), rows(view).subList(0, 1));

        // After the removal, row 1 is the business task 5930. Selecting it disables the approve
        // button, and a click anyway is refused with a message and leaves all 3 rows.
        view = event(5900, "", "`event`: `click`, `key`: `batchapprove`, `entry`: `entryentity`, `row`: 1");
        assertEquals(false, view.getJSONObject("controls").getJSONObject("chooseapprove").getBoolean("enable"));
        view = event(5900, "", "`event`: `click`, `key`: `chooseapprove`");
        assertEquals("包含不能批量审批的待办任务，请重新选择。", view.getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertEquals(3, rows(view).size());
    }

    @Test
    public void theClientsCallAppMethodHidesAThirdPartyTask() {
        seed(5950, 1);
        open(5950);
        // The client's hideTask event takes its arguments as a JSON string. 5981 is the outer task
        // (base + 31).
        JSONObject view = event(5950, "", "`event`: `customEvent`, `key`: `callAppMethod`, `eventName`: `hideTask`, `eventArgs`: `{\\`taskId\\`: 5981}`");
        assertEquals(range(5961, 5961), rows(view).subList(0, 1));
        assertFalse(rows(view).contains(5981L));
        // Hiding the task drops the count from 3 to 2.
        assertEquals("待办(2)", caption(view, "watingtask"));
    }
}
