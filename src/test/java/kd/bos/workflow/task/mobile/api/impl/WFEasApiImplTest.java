/*
 * Enables the ierp and eas task sources through mobile.sources, then seeds the eas database with
 * user mappings, persons, positions, process instances, assignments, read marks, handled details
 * and one multi-approve record. Tests call eas source methods as mapped users through Main.answer
 * and check counts, paged lists, search, the approval page services and quick approval. They also
 * open the mobile forms, which merge eas rows with a local ierp to-do. The system properties are
 * cleared afterwards so other classes see the default sources.
 */
package kd.bos.workflow.task.mobile.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.boot.Host;
import kd.bos.boot.Main;

/** The remote EAS task source, through the start's source requests on the EAS stand-in's tables. */
public class WFEasApiImplTest {

    @BeforeClass
    public static void easData() {
        // Set before Host.boot, so the booted host has both sources; sourcesOff clears it.
        System.setProperty("mobile.sources", "ierp,eas");
        Host.boot();
        // Users 6001, 6003 and 6004 map to eu1, 6002 to eu3 and the key xt-wang to eu2, while 6005
        // has no mapping. Assignments a1, a2 and a3 belong to eu1, created one, two and three
        // hours ago, and q1, q2 and q4 belong to eu3.
        String[] rows = {
            "t_pm_easxtusermap values ('6001', 'eu1'), ('xt-wang', 'eu2'), ('6002', 'eu3'), ('6003', 'eu1'), ('6004', 'eu1')",
            "t_pm_user values ('eu1', 'ep1'), ('eu2', 'ep2'), ('eu3', 'ep3')",
            "t_bd_person values ('ep1', 'Zhang'), ('ep2', 'Wang'), ('ep3', 'Li')",
            "t_org_position values ('pos1', 'Manager'), ('pos2', 'Clerk')",
            "t_org_positionmember values ('ep1', 'pos1', 1), ('ep2', 'pos2', 1)",
            "t_eas_entityalias values ('Expense', 'Expense claim'), ('Purchase', 'Purchase order')",
            "t_wfr_procinst values ('pi1', 'eu2', 'Wang', 'open.running', null, now(), 'Expense flow', 't'),"
                + " ('pi2', 'eu2', 'Wang', 'open.running', null, now(), 'Purchase flow', 't'), ('pi3', 'eu1', 'Zhang', 'open.running', null, now(), 'Expense flow', 't'),"
                + " ('pi4', 'eu1', 'Zhang', 'closed.completed', null, dateadd(dd, -3, now()), 'Taxi flow', 't'), ('pi6', 'eu3', 'Li', 'open.running', null, now(), 'Own flow', 't')",
            "t_wfr_assign values ('a1', 'i1', 'Review', dateadd(hh, -1, now()), 'eu1', 'b1', 1, 1, 'MultiApproveUIFunction', 'pi1', 'Expense', 'Wang', 'Trip'),"
                + " ('a2', 'i2', 'Review', dateadd(hh, -2, now()), 'eu1', 'b2', 1, 1, 'MultiApproveUIFunction', 'pi2', 'Purchase', 'Wang', 'Ten desks'),"
                + " ('a3', 'i3', 'Decide', dateadd(hh, -3, now()), 'eu1', 'b3', 2, 1, 'ManualDecisionUIFunction', 'pi2', 'Purchase', 'Wang', 'Chairs'),"
                + " ('a4', 'i4', 'Review', now(), 'eu2', 'b4', 1, 1, 'MultiApproveUIFunction', 'pi3', 'Expense', 'Zhang', 'Hotel'),"
                + " ('q1', 'i5', 'Review', now(), 'eu3', 'b5', 1, 1, 'MultiApproveUIFunction', 'pi1', 'Expense', 'Wang', 'Trip'),"
                + " ('q2', 'i6', 'Decide', now(), 'eu3', 'b6', 1, 1, 'ManualDecisionUIFunction', 'pi2', 'Purchase', 'Wang', 'Chairs'),"
                + " ('q4', 'i7', 'Review', now(), 'eu3', 'b7', 1, 1, 'MultiApproveUIFunction', 'pi6', 'Expense', 'Li', 'Own')",
            "t_bas_assignread values ('a1', 'eu2'), ('a2', 'eu2'), ('a3', 'eu2'), ('a4', 'eu1'), ('q1', 'eu2'), ('q2', 'eu2'), ('q4', 'eu3')",
            "t_wfr_assigndetail values ('d1', 'i0', 'b1', 'Submit', 'pi1', 'Trip', dateadd(hh, -5, now()), 'Wang', 'Wang', 8, 'eu2', 'Expense', 1),"
                + " ('d2', 'i9', 'b9', 'Check', 'pi4', 'Taxi', dateadd(dd, -3, now()), 'Zhang', 'Zhang', 8, 'eu1', 'Expense', 1)",
            "t_bas_multiapprove values ('m1', dateadd(hh, -5, now()), 'please', null, 'b1', true, 'eu2', 'd1', 1)"};
        for (String row : rows) {
            // Each insert goes to the eas database and must answer without an error; the row text
            // is the assertion message.
            assertEquals(row, null, run("{\"db\": \"eas\", \"sql\": \"insert into " + row + "\"}").get("error"));
        }
        // user 6003 sees eu1's EAS tasks and a local to-do, only through the mobile forms
        run("{\"sql\": \"insert into t_wf_task(fid, fname, fsubject, fentitynumber, fcreatedate) values (6101, 'Local', 'Local bill', 'er_expense', dateadd(minute, -90, now()))\"}");
        run("{\"sql\": \"insert into t_wf_participant(fid, ftaskid, fuserid) values (6102, 6101, 6003)\"}");
    }

    @AfterClass
    public static void sourcesOff() {
        System.clearProperty("mobile.sources");
    }

    private static JSONObject run(String line) {
        return JSON.parseObject(Main.toJson(Main.answer(line)));
    }

    private static Object call(int user, String method, String arg) {
        // Every source call must answer without an error; only its result is returned.
        JSONObject reply = run("{\"user\": " + user + ", \"source\": \"eas\", \"method\": \"" + method + "\", \"args\": [" + arg + "]}");
        assertEquals(null, reply.get("error"));
        return reply.get("result");
    }

    private static JSONObject list(int user, String method, String param) {
        // List requests use pages of two; param starts with a comma because it is appended inside
        // the same JSON object.
        return (JSONObject) call(user, method, "{\"veid\": \"eas\", \"flag\": \"eas\", \"pageSize\": 2" + param + "}");
    }

    private static String ids(JSONObject list) {
        StringBuilder ids = new StringBuilder();
        // Joins the id of each item in ilist with commas, in the order the list gives.
        for (Object item : list.getJSONArray("ilist")) {
            ids.append(ids.length() == 0 ? "" : ",").append(((JSONObject) item).getString("id"));
        }
        return ids.toString();
    }

    @Test
    public void countsAndTodoListNewestFirstInPages() {
        JSONObject count = (JSONObject) call(6001, "getCount", "{\"veid\": \"eas\"}");
        // eu1 has three assignments, a1, a2 and a3, and one running instance it started (pi3),
        // since pi4 is closed.
        assertEquals(3, count.getIntValue("todoCount"));
        assertEquals(1, count.getIntValue("myTodoCount"));
        JSONObject first = list(6001, "getList", ", \"pageNo\": 1");
        // Newest first with two per page: a1 and a2 on page 1, a3 alone on page 2.
        assertEquals("a1,a2", ids(first));
        JSONObject item = first.getJSONArray("ilist").getJSONObject(0);
        // The bill name joins the sender with the alias that t_eas_entityalias gives Expense.
        assertEquals("Wang发起的Expense claim", item.getString("billName"));
        assertEquals("待审批", item.getString("text"));
        // The photo link carries xt-wang, the mapping key whose EAS user is the sender eu2.
        assertEquals("http://localhost/mcloud/photo?openid=xt-wang", item.getString("photeUrl"));
        JSONObject decision = list(6001, "getList", ", \"pageNo\": 2").getJSONArray("ilist").getJSONObject(0);
        assertEquals("a3", decision.getString("id"));
        assertEquals("待决策", decision.getString("text"));
        // A ManualDecisionUIFunction assignment is shown as a decision, and its bill link carries
        // the decision type, the instance pi2 and the bill b3.
        assertTrue(decision.getString("billUrl").contains("cometype=manualdecision&systype=ierp&fprocinstid=pi2&billID=b3"));
    }

    @Test
    public void searchConditionsRunInTheServerDialect() {
        // A custom range from yesterday to today; Purchase with value "desk" matches a2 ("Ten
        // desks") but not a3 ("Chairs").
        String days = ", \"pageNo\": 1, \"searchTime\": \"timecustom\", \"beginDate\": \"" + LocalDate.now().minusDays(1)
                + "\", \"endDate\": \"" + LocalDate.now() + "\"";
        assertEquals("a2", ids(list(6001, "getList", days + ", \"searchBill\": \"Purchase\", \"searchValue\": \"desk\"")));
        // The timewe range filtered to Expense keeps only a1 of eu1's tasks.
        assertEquals("a1", ids(list(6001, "getList", ", \"pageNo\": 1, \"searchTime\": \"timewe\", \"searchBill\": \"Expense\"")));
    }

    @Test
    public void handledAndOwnLists() {
        JSONObject handled = list(6001, "getOverList", ", \"pageNo\": 1").getJSONArray("ilist").getJSONObject(0);
        // The handled list gives eu1's detail d2. Its name comes from the starter Zhang and the
        // Expense alias, and its text is the detail's activity, Check.
        assertEquals("d2", handled.getString("id"));
        assertEquals("Zhang发起的Expense claim", handled.getString("billName"));
        assertEquals("Check", handled.getString("text"));
        JSONObject mine = list(6001, "getMyList", ", \"pageNo\": 1").getJSONArray("ilist").getJSONObject(0);
        // eu1's running instance pi3 waits on a4, assigned to eu2, whose person is Wang, so it
        // reads as waiting for Wang on bill b4.
        assertEquals("pi3", mine.getString("id"));
        assertEquals("等待Wang审批", mine.getString("text"));
        assertEquals("b4", mine.getString("billId"));
        // Only the closed instance pi4 is in eu1's finished own list.
        assertEquals("pi4", ids(list(6001, "getMyOverList", ", \"pageNo\": 1")));
    }

    @Test
    public void filterFormOffersTheEasBillTypesWithTheirAliases() {
        // user 6004 has no current source: the filter asks each source's own client
        String metas = run("{\"user\": 6004, \"form\": \"wf_mobiletaskfilternew\", \"params\": {\"pageKey\": \"todo\"}}").toJSONString();
        // User 6004 has no current source, so the filter form asks each source. Each eas bill type
        // appears as a key of source, entity and form-encoded alias, and its alias appears as a
        // plain label.
        for (String label : new String[]{"bill&&eas__Purchase__Purchase+order", "\"Purchase order\"", "bill&&eas__Expense__Expense+claim", "\"Expense claim\""}) {
            assertTrue(label, metas.contains(label));
        }
    }

    private static JSONObject mobileList() {
        return run("{\"user\": 6003, \"form\": \"wf_mobilelist_mob\", \"params\": {}}").getJSONObject("view");
    }

    @Test
    public void mobileListMergesBothSourcesNewestFirst() {
        JSONObject view = mobileList();
        StringBuilder rows = new StringBuilder();
        // Each row gives its assignment id and source. Newest first this is a1 (1h), 6101 (90min),
        // a2 (2h) and a3 (3h).
        for (Object row : view.getJSONObject("entries").getJSONArray("entryentity")) {
            rows.append(((JSONObject) row).getString("assignid")).append(' ').append(((JSONObject) row).getString("cometype")).append(',');
        }
        assertEquals("a1 eas,6101 ierp,a2 eas,a3 eas,", rows.toString());
        // The to-do count adds eu1's three eas tasks to the local one, and the own-in-progress
        // count is pi3.
        assertEquals("待办(4)", view.getJSONObject("controls").getJSONObject("watingtask").getJSONObject("metadata").getJSONObject("text").getString("zh_CN"));
        assertEquals("我的在办(1)", view.getJSONObject("controls").getJSONObject("mywaiting").getJSONObject("metadata").getJSONObject("text").getString("zh_CN"));
    }

    @Test
    public void quickApproveTakesOnlyTheUsersBatchAssignments() {
        // User 6002 maps to eu3. Of the three ids only q1 is both eu3's and a multi-approve
        // assignment, so one succeeds and two fail, and success is false.
        JSONObject result = (JSONObject) call(6002, "quickApprove", "{\"assignIds\": \"q1,q2,a1\", \"veid\": \"eas\", \"opinion\": \"\"}");
        assertFalse(result.getBooleanValue("success"));
        assertEquals(1, result.getIntValue("successCount"));
        assertEquals(2, result.getIntValue("failCount"));
        // q1 has left eu3's list while q2 stays, and eu1's a1 is untouched.
        String left = ids(list(6002, "getList", ", \"pageNo\": 1"));
        assertTrue(left, left.contains("q2") && !left.contains("q1"));
        assertTrue(ids(list(6001, "getList", ", \"pageNo\": 1")).startsWith("a1"));
    }

    @Test
    public void approvalPageServices() {
        JSONObject person = (JSONObject) call(6001, "getPersonInfo", "{\"fsenderid\": \"eu2\", \"fsender\": \"Wang\", \"billName\": \"Expense claim\"}");
        // The person info uses the same photo link as the list and names the bill as the sender's.
        assertEquals("http://localhost/mcloud/photo?openid=xt-wang", person.getString("photourl"));
        assertEquals("Wang的Expense claim", person.getString("name"));
        JSONObject detail = (JSONObject) call(6001, "getDetail", "{\"billId\": \"b1\", \"assignID\": \"a1\", \"fsender\": \"Wang\"}");
        assertEquals("Wang的Expense claim", detail.getString("name"));
        // The first entry's nested item holds the subject of bill b1, Trip.
        assertEquals("Trip", detail.getJSONArray("entrys").getJSONObject(0).getJSONArray("items").getJSONObject(0)
                .getJSONArray("items").getJSONObject(0).getString("value"));
        JSONArray his = (JSONArray) call(6001, "getApproveHis", "{\"billId\": \"b1\"}");
        // The history of b1 has two rows. First is the open a1 at Review by eu1, whose position is
        // Manager. Second is eu2's submission d1, approved through m1, with position Clerk.
        assertEquals(2, his.size());
        assertEquals("Review Manager eu1", his.getJSONObject(0).getString("actdefName") + " " + his.getJSONObject(0).getString("positionName")
                + " " + his.getJSONObject(0).getString("userId"));
        assertEquals("同意 Clerk eu2", his.getJSONObject(1).getString("ispass") + " " + his.getJSONObject(1).getString("positionName")
                + " " + his.getJSONObject(1).getString("userId"));
        JSONObject policy = (JSONObject) call(6002, "getSelectPolicy", "{\"assignId\": \"q4\", \"ifpass\": \"1\"}");
        assertEquals("MultiApproveUIFunction", policy.getString("fbizfunction"));
        String submit = "{\"assignID\": \"q4\", \"ifpass\": \"1\", \"opinion\": \"ok\", \"billId\": \"b7\"}";
        // Submitting q4 succeeds, after which eu3's own instance pi6 shows as finished.
        assertTrue(((JSONObject) call(6002, "submitApprove", submit)).getBooleanValue("success"));
        assertEquals("pi6", ids(list(6002, "getMyOverList", ", \"pageNo\": 1")));
        // q4 is no longer eu3's to-do, so a second submit is refused with a message naming it.
        JSONObject again = (JSONObject) call(6002, "submitApprove", submit);
        assertFalse(again.getBooleanValue("success"));
        assertEquals("任务q4不是当前用户的待办", again.getString("message"));
    }

    @Test
    public void aUserWithoutAnEasBindingGetsAFailedList() {
        // 6005 has no row in t_pm_easxtusermap, so the list answers a failure with UserNotFound
        // instead of an error.
        JSONObject list = list(6005, "getList", ", \"pageNo\": 1");
        assertFalse(list.getBooleanValue("success"));
        assertEquals("UserNotFound", list.getString("errorCode"));
    }

    @Test
    public void unreachableServerGivesTheListError() {
        // With the server unreachable, the merged list keeps only the local to-do and the error
        // bar shows the connection failure; finally clears the property.
        System.setProperty("eas.unreachable", "true");
        try {
            JSONObject view = mobileList();
            assertEquals(1, view.getJSONObject("entries").getJSONArray("entryentity").size());
            assertEquals("获取eas数据失败：连接EAS服务器出错。", view.getJSONObject("controls").getJSONObject("errmsgbar").getString("text"));
        } finally {
            System.clearProperty("eas.unreachable");
        }
    }
}
