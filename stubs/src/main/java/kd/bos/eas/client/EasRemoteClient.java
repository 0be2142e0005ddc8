// Stand-in for the client of a remote EAS server (what the module's ApiFactory hands out for an
// EAS task source). It runs the SQL it is sent on a second in-memory H2 database in MSSQLServer
// mode (eas-schema.sql) as the current EAS user, the account mapped in t_pm_easxtusermap to the
// request's user (fxtid = the platform user id), and works out the bill summary, approvals and
// bill-type aliases from those tables. Answers are JSON text with lower-case keys and text
// values. With -Deas.unreachable=true every call answers as an unreachable server does.
package kd.bos.eas.client;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class EasRemoteClient {

    private static final String MULTI_APPROVE = "MultiApproveUIFunction";
    private static Connection connection;

    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:eas;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
                DB.runScript(connection, "eas-schema.sql");
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open the EAS database", e);
            }
        }
        return connection;
    }

    /** Runs a statement on the EAS database: a select answers {"rows": [...]}, others {"count": n}. */
    public static Object sql(String sql, Object... params) {
        JSONObject reply = new JSONObject(true);
        if (sql.trim().toLowerCase().startsWith("select")) {
            reply.put("rows", query(sql, params));
        } else {
            reply.put("count", update(sql, params));
        }
        return reply;
    }

    /** Rows keyed by lower-case column label, values as text; a param array shorter than the
     *  statement's placeholders repeats its last value (the current user). */
    private static synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new JSONObject(true);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value instanceof Timestamp) {
                        value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
                    }
                    row.put(meta.getColumnLabel(i).toLowerCase(), value == null ? null : String.valueOf(value));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        // the server's JDBC escapes allow {ts'...'}; H2 wants a blank after ts
        PreparedStatement ps = getConnection().prepareStatement(sql.replaceAll("\\{ts\\s*'", "{ts '"));
        int count = ps.getParameterMetaData().getParameterCount();
        for (int i = 0; i < count && params.length > 0; i++) {
            ps.setObject(i + 1, params[Math.min(i, params.length - 1)]);
        }
        return ps;
    }

    private static String first(String sql, Object... params) {
        List<Map<String, Object>> rows = query(sql, params);
        return rows.isEmpty() ? null : (String) rows.get(0).values().iterator().next();
    }

    /** The EAS user bound to the request's user, or null. */
    private static String currentUser() {
        return first("select fuserid from t_pm_easxtusermap where fxtid = ?", RequestContext.get().getUserId());
    }

    /** The failure marker of the call, or null: an unreachable server, or an unbound user. */
    private static String failure(boolean needsUser) {
        if (Boolean.getBoolean("eas.unreachable")) {
            return "ConnectException";
        }
        return needsUser && currentUser() == null ? "UserNotFound" : null;
    }

    public JSONArray executeQueryAsList(String sql, Object[] params) {
        return failure(false) != null ? null : new JSONArray(new ArrayList<>(query(sql, params)));
    }

    public String executeQuery(String sql, Object[] params) {
        String failure = failure(false);
        return failure != null ? failure : JSON.toJSONString(query(sql, params));
    }

    public String executeQuery(String sql) {
        return executeQuery(sql, new Object[0]);
    }

    /** Runs a query whose '?' literals stand for the current EAS user: {"list": [...]}. */
    public String executeQueryForPassAssign(String sql) {
        String failure = failure(true);
        if (failure != null) {
            return failure;
        }
        JSONObject reply = new JSONObject();
        reply.put("list", query(sql.replace("'?'", "?"), currentUser()));
        return reply.toJSONString();
    }

    /**
     * Runs a list query with the current EAS user bound to its placeholders and answers the page
     * {"resultList": [...]}, each row with the keys of its bill: billName, billId, fxtid, fsender_l2,
     * and for the own lists (mydoing, myhavedo) fbizobjid, fassignid, fsenderid and fpersonusername_l2.
     */
    public String getList(String sql, String unused, int offset, int pageSize, String type) {
        String failure = failure(true);
        if (failure != null) {
            return failure;
        }
        List<Map<String, Object>> rows = query(sql, currentUser());
        rows = rows.subList(Math.min(Math.max(offset, 0), rows.size()), Math.min(Math.max(offset, 0) + pageSize, rows.size()));
        String table = type.endsWith("havedo") ? "t_wfr_assigndetail" : "t_wfr_assign";
        boolean own = type.startsWith("my");
        for (Map<String, Object> row : rows) {
            List<Map<String, Object>> assigns = row.containsKey("fassignid")
                    ? query("select * from " + table + " where fassignid = ?", row.get("fassignid"))
                    : query("select * from " + table + " where fprocinstid = ?", row.get("fprocinstid"));
            Map<String, Object> assign = assigns.isEmpty() ? new JSONObject() : assigns.get(0);
            String sender = (String) row.get(own ? "finitiatorid" : "fsenderid");
            row.put("billName", first("select falias_l2 from t_eas_entityalias where fbostype = ?", assign.get("fbillentity")));
            row.put("billId", assign.get("fbizobjid"));
            String xtid = first("select fxtid from t_pm_easxtusermap where fuserid = ?", sender);
            row.put("fxtid", xtid == null ? "" : xtid);
            if (!row.containsKey("fsender_l2")) {
                row.put("fsender_l2", first("select p.fname_l2 from t_pm_user u join t_bd_person p on p.fid = u.fpersonid where u.fid = ?", sender));
            }
            if (own) {
                row.put("fbizobjid", assign.get("fbizobjid"));
                row.put("fassignid", assign.get("fassignid"));
                row.put("fsenderid", sender);
                JSONArray persons = new JSONArray();
                for (Map<String, Object> person : query("select p.fname_l2 fpersonusername from " + table + " x join t_pm_user u on u.fid = x.fpersonuserid"
                        + " join t_bd_person p on p.fid = u.fpersonid where x.fprocinstid = ?", row.get("fprocinstid"))) {
                    persons.add(person);
                }
                row.put("fpersonusername_l2", persons.toJSONString());
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("resultList", rows);
        return reply.toJSONString();
    }

    /** The summary of an open assignment's bill: {"items": [[label, value], ...], "alias": {"l2": ...}}. */
    public String getSummary(String billId, int type, String assignId) {
        String failure = failure(false);
        if (failure != null) {
            return failure;
        }
        List<Map<String, Object>> rows = query("select a.fsubject_l2, a.factdefname_l2, a.fbillentity, p.finitiatorname_l2, p.fprocdefname_l2 from t_wfr_assign a"
                + " left join t_wfr_procinst p on p.fprocinstid = a.fprocinstid where a.fassignid = ? and a.fbizobjid = ?", assignId, billId);
        JSONObject reply = new JSONObject(true);
        if (rows.isEmpty()) {
            reply.put("error", "no open assignment " + assignId + " of bill " + billId);
            return reply.toJSONString();
        }
        Map<String, Object> row = rows.get(0);
        reply.put("items", Arrays.asList(Arrays.asList("主题", row.get("fsubject_l2")), Arrays.asList("发起人", row.get("finitiatorname_l2")),
                Arrays.asList("流程", row.get("fprocdefname_l2")), Arrays.asList("当前环节", row.get("factdefname_l2"))));
        JSONObject alias = new JSONObject();
        alias.put("l2", first("select falias_l2 from t_eas_entityalias where fbostype = ?", row.get("fbillentity")));
        reply.put("alias", alias);
        return reply.toJSONString();
    }

    /** Approves one assignment of the current user: {"success", "errorCode" (the reason), "result"}. */
    public String submitApprove(String assignId, String ifpass, String persons, String opinion, String policy, String editParam, String billId) {
        String failure = failure(true);
        if (failure != null) {
            return failure;
        }
        String error = approve(currentUser(), assignId, ifpass, opinion, false);
        JSONObject reply = new JSONObject(true);
        reply.put("success", error == null);
        reply.put(error == null ? "result" : "errorCode", error == null ? "提交成功" : error);
        return reply.toJSONString();
    }

    /** Approves the comma-separated assignments of the current user that allow batch approval. */
    public String quickApprove(String assignIds, String ifpass, String opinion, String unused) {
        String failure = failure(true);
        if (failure != null) {
            return failure;
        }
        int failed = 0;
        int succeeded = 0;
        StringBuilder result = new StringBuilder();
        for (String assignId : assignIds.split(",")) {
            String error = approve(currentUser(), assignId.trim(), ifpass, opinion, true);
            if (error == null) {
                succeeded++;
            } else {
                failed++;
                result.append(error).append("\r\n");
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("success", failed == 0);
        reply.put("result", result.toString());
        reply.put("failedCouunt", failed);
        reply.put("successCouunt", succeeded);
        return reply.toJSONString();
    }

    /** Records the approval, moves the assignment to t_wfr_assigndetail and completes the process
     *  when it has no open assignment left; answers the reason of a refusal, or null. */
    private static synchronized String approve(String user, String assignId, String ifpass, String opinion, boolean batch) {
        List<Map<String, Object>> rows = query("select a.fbizobjid, a.fbizfunction, a.fprocinstid, a.fsubject_l2, p.finitiatorname_l2 from t_wfr_assign a"
                + " left join t_wfr_procinst p on p.fprocinstid = a.fprocinstid where a.fassignid = ? and a.fpersonuserid = ? and a.fstate in (1, 2)", assignId, user);
        if (rows.isEmpty()) {
            return "任务" + assignId + "不是当前用户的待办";
        }
        Map<String, Object> row = rows.get(0);
        if (batch && !MULTI_APPROVE.equals(row.get("fbizfunction"))) {
            return row.get("fsubject_l2") + "不能批量审批";
        }
        update("insert into t_bas_multiapprove(fid, fcreatetime, fopinion_l2, fbillid, fispass, fcreatorid, fassignmentid, fstatus) values (?, now(), ?, ?, ?, ?, ?, 1)",
                UUID.randomUUID().toString(), opinion, row.get("fbizobjid"), !"0".equals(ifpass) && !"false".equals(ifpass), user, assignId);
        String name = first("select p.fname_l2 from t_pm_user u join t_bd_person p on p.fid = u.fpersonid where u.fid = ?", user);
        update("insert into t_wfr_assigndetail(fassignid, factinstid, fbizobjid, factdefname_l2, fprocinstid, fsubject_l2, fendtime, fpersonusername_l2, finitiatorname_l2,"
                + " fstate, fpersonuserid, fbillentity, fissendmsg) select fassignid, factinstid, fbizobjid, factdefname_l2, fprocinstid, fsubject_l2, now(), ?, ?, 8,"
                + " fpersonuserid, fbillentity, fissendmsg from t_wfr_assign where fassignid = ?", name, row.get("finitiatorname_l2"), assignId);
        update("delete from t_bas_assignread where fassignid = ?", assignId);
        update("delete from t_wfr_assign where fassignid = ?", assignId);
        update("update t_wfr_procinst set flaststatetime = now(), fstate = case when exists (select 1 from t_wfr_assign where fprocinstid = ?)"
                + " then fstate else 'closed.completed' end where fprocinstid = ?", row.get("fprocinstid"), row.get("fprocinstid"));
        return null;
    }

    /** The approval policy of an open assignment of the current user: the assignment's activity and
     *  function with the chosen ifpass, or {"success": false}. */
    public String getSelectPolicy(String assignId, String ifpass) {
        String failure = failure(true);
        if (failure != null) {
            return failure;
        }
        List<Map<String, Object>> rows = query("select fassignid, factdefname_l2, fbizfunction from t_wfr_assign where fassignid = ? and fpersonuserid = ?",
                assignId, currentUser());
        JSONObject reply = new JSONObject(true);
        reply.put("success", !rows.isEmpty());
        if (!rows.isEmpty()) {
            reply.putAll(rows.get(0));
            reply.put("ifpass", ifpass);
        }
        return reply.toJSONString();
    }

    /** Answers {"data": {bostype: alias}} for param bostypeList from t_eas_entityalias, the
     *  server's entity aliases that the module's script reads. */
    public Object excuteScript(String script, Map<String, Object> param) {
        String failure = failure(false);
        if (failure != null) {
            return failure;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (Object bostype : (List<?>) param.get("bostypeList")) {
            data.put(String.valueOf(bostype), first("select falias_l2 from t_eas_entityalias where fbostype = ?", bostype));
        }
        JSONObject reply = new JSONObject();
        reply.put("data", data);
        return reply.toJSONString();
    }
}
