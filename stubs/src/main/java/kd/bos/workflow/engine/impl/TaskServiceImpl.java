// Stand-in for the workflow engine's task service over the task tables: to-dos (t_wf_task rows the
// user takes part in, t_wf_participant), handled tasks (t_wf_hitaskinst), and the user's own
// applications (t_wf_initiateprocess, running or ended), paged and filtered by search text,
// time, bill type (entity number) and, for to-dos, priority; hidden tasks stay out.
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;

public class TaskServiceImpl implements TaskService {

    public static final TaskService INSTANCE = new TaskServiceImpl();

    private static final String USER = " left join t_bos_user u on u.fid = t.fstarterid";

    /** The from/where of a list type, its date column and parameters. */
    private static final class Query {
        final StringBuilder sql = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        String dateColumn = "t.fcreatedate";
        boolean mine;
    }

    private Query query(String type, long userId, Map<String, String> filters) {
        Query q = new Query();
        if ("handled".equals(type)) {
            q.sql.append(" from t_wf_hitaskinst t").append(USER).append(" left join t_wf_participant p on p.ftaskid = t.fid and p.fuserid = t.fassigneeid")
                    .append(" where t.fassigneeid = ?");
            q.dateColumn = "t.fendtime";
        } else if (type != null && type.startsWith("toApply") || type != null && type.startsWith("applyed")) {
            q.sql.append(" from t_wf_initiateprocess t").append(USER).append(" where t.fstarterid = ? and t.fendtime is ")
                    .append(type.startsWith("toApply") ? "null" : "not null");
            q.mine = true;
        } else {
            q.sql.append(" from t_wf_task t").append(USER).append(" join t_wf_participant p on p.ftaskid = t.fid and p.fuserid = ?")
                    .append(" where coalesce(t.fhidden, '0') <> '1'");
        }
        q.params.add(userId);
        Map<String, String> f = filters == null ? new HashMap<>() : filters;
        String text = f.get("starterOrSubjectFilter");
        if (text != null && !text.isEmpty()) {
            q.sql.append(" and (t.fsubject like ? or u.fname like ?)");
            q.params.add("%" + text + "%");
            q.params.add("%" + text + "%");
        }
        Date[] range = timeRange(f.get("timeFilter"), f.get("beginDate"), f.get("endDate"));
        if (range != null) {
            q.sql.append(" and ").append(q.dateColumn).append(" >= ? and ").append(q.dateColumn).append(" < ?");
            q.params.add(range[0]);
            q.params.add(range[1]);
        }
        in(q, q.mine ? null : "t.fentitynumber", f.get("entityFilter"));
        in(q, "toHandle".equals(type) ? "p.fpriority" : null, f.get("priorityFilter"));
        return q;
    }

    private static void in(Query q, String column, String commaValues) {
        if (column == null || commaValues == null || commaValues.trim().isEmpty()) {
            return;
        }
        StringBuilder marks = new StringBuilder();
        for (String value : commaValues.split(",")) {
            marks.append(marks.length() == 0 ? "?" : ", ?");
            q.params.add(value.trim());
        }
        q.sql.append(" and ").append(column).append(" in (").append(marks).append(')');
    }

    /** [from, to) of a time option: today, yesterday, last week, this month, this quarter, custom days. */
    private static Date[] timeRange(String option, String beginDate, String endDate) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date tomorrow = new Date(day.getTimeInMillis() + 86400000L);
        Calendar from = (Calendar) day.clone();
        switch (option == null ? "" : option) {
            case "timeto":
                break;
            case "timeyesto":
                from.add(Calendar.DATE, -1);
                return new Date[]{from.getTime(), day.getTime()};
            case "timewe":
                from.add(Calendar.DATE, -7);
                break;
            case "timemo":
                from.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case "timet":
                from.set(Calendar.DAY_OF_MONTH, 1);
                from.set(Calendar.MONTH, from.get(Calendar.MONTH) / 3 * 3);
                break;
            case "timecustom":
                try {
                    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
                    Date end = endDate == null || endDate.isEmpty() ? tomorrow : new Date(f.parse(endDate).getTime() + 86400000L);
                    return new Date[]{beginDate == null || beginDate.isEmpty() ? new Date(0) : f.parse(beginDate), end};
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            default:
                return null;
        }
        return new Date[]{from.getTime(), tomorrow};
    }

    private List<Map<String, Object>> rows(String type, long userId, int offset, int size, Map<String, String> filters, String orderBy) {
        Query q = query(type, userId, filters);
        String order = orderBy != null && orderBy.endsWith("asc") ? " asc" : " desc";
        String select = q.mine ? "select t.*, u.fname as uname, u.fpicturefield as upic"
                : "select t.*, p.ftype as ptype, p.fpriority as ppriority, u.fname as uname, u.fpicturefield as upic, u.fopenid as uopenid";
        q.sql.append(" order by ").append(q.dateColumn).append(order).append(", t.fid").append(order);
        if (size > 0) {
            q.sql.append(" limit ? offset ?");
            q.params.add(size);
            q.params.add(Math.max(offset, 0));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject r : DB.query(select + q.sql, q.params.toArray())) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("initiator", r.getString("uname"));
            m.put("initiatorId", r.getString("fstarterid"));
            m.put("userImgUrl", r.getString("upic"));
            m.put("subject", r.getString("fsubject"));
            m.put("createDate", r.get("fcreatedate"));
            if (q.mine) {
                m.put("billName", r.getString("fname"));
                m.put("procinstid", r.getString("fid"));
                m.put("businesskey", r.getString("ftaskid"));
                m.put("text", r.getString("factivityname"));
                m.put("url", r.getString("furl"));
                m.put("endTime", r.get("fendtime"));
                m.put("isBizTask", !"0".equals(r.getString("fisbiztask")));
            } else {
                boolean biz = TaskUtils.isBizTask(r.getString("fsource"));
                m.put("billName", biz ? r.getString("fsourcename") : r.getString("fbilltype") == null ? r.getString("fentitynumber") : r.getString("fbilltype"));
                m.put("taskId", r.getString("fid"));
                m.put("billId", r.getString("fbusinesskey"));
                m.put("text", r.getString("fname"));
                m.put("name", r.getString("fname"));
                m.put("activityname", r.getString("fname"));
                m.put("formId", r.getString("fmobileformkey") == null ? r.getString("fprocessingmobilepage") : r.getString("fmobileformkey"));
                m.put("type", r.getString("ptype"));
                m.put("priority", r.getString("ppriority"));
                m.put("isBizTask", biz);
                m.put("category", r.getString("fcategory"));
                m.put("openId", r.getString("uopenid"));
                if ("handled".equals(type)) {
                    m.put("endTime", r.get("fendtime"));
                }
            }
            list.add(m);
        }
        return list;
    }

    private long count(String type, long userId, Map<String, String> filters) {
        Query q = query(type, userId, filters);
        return DB.query("select count(*) as cnt" + q.sql, q.params.toArray()).get(0).getLong("cnt");
    }

    private static Map<String, String> filters(String searchValue, String searchTime, String searchBill, String beginDate, String endDate,
            String priority) {
        Map<String, String> f = new HashMap<>();
        f.put("starterOrSubjectFilter", searchValue);
        f.put("timeFilter", searchTime);
        f.put("entityFilter", searchBill);
        f.put("beginDate", beginDate);
        f.put("endDate", endDate);
        f.put("priorityFilter", priority);
        return f;
    }

    @Override
    public Map<String, Integer> getTaskCountForProcessAssistant(String userId) {
        long user = Long.parseLong(userId);
        Map<String, Integer> counts = new HashMap<>();
        counts.put("todoCount", (int) count("toHandle", user, null));
        counts.put("doneCount", (int) count("handled", user, null));
        counts.put("myTodoCount", (int) count("toApply", user, null));
        counts.put("myDoneCount", (int) count("applyed", user, null));
        return counts;
    }

    @Override
    public List<Map<String, Object>> getTaskForProcessAssistant(long userId, int start, int pageSize, String searchValue, String searchTime,
            String searchBill, boolean batchApprove, String beginDate, String endDate, String priority) {
        return rows("toHandle", userId, start - 1, pageSize, filters(searchValue, searchTime, searchBill, beginDate, endDate, priority), null);
    }

    @Override
    public List<Map<String, Object>> getHandledTaskForProcessAssistant(long userId, int start, int pageSize, String searchValue,
            String searchTime, String searchBill, String beginDate, String endDate) {
        return rows("handled", userId, start - 1, pageSize, filters(searchValue, searchTime, searchBill, beginDate, endDate, null), null);
    }

    @Override
    public List<Map<String, Object>> getApplyTaskForProcessAssistant(long userId, int start, int pageSize, String searchValue,
            String searchTime, String searchBill, String beginDate, String endDate) {
        return rows("toApply", userId, start - 1, pageSize, filters(searchValue, searchTime, searchBill, beginDate, endDate, null), null);
    }

    @Override
    public List<Map<String, Object>> getApplyedTaskForProcessAssistant(long userId, int start, int pageSize, String searchValue,
            String searchTime, String searchBill, String beginDate, String endDate, String priority) {
        return rows("applyed", userId, start - 1, pageSize, filters(searchValue, searchTime, searchBill, beginDate, endDate, null), null);
    }

    @Override
    public List<Map<String, Object>> getProcessAssistantData(ProcessDataEntityQueryParams params) {
        return rows(params.getType(), params.getUserId(), params.getStart(), params.getPageSize(), params.getSqlFilterMap(), params.getOrderBy());
    }

    @Override
    public long getTaskCenterDataCount(ProcessDataEntityQueryParams params, String unused) {
        return count(params.getType(), params.getUserId(), params.getSqlFilterMap());
    }

    /** The bill types (entity number and name) of the user's to-dos ("todo") or handled tasks ("done"). */
    @Override
    public List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String pageKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (!"todo".equals(pageKey) && !"done".equals(pageKey)) {
            return list;
        }
        Query q = query("todo".equals(pageKey) ? "toHandle" : "handled", userId, null);
        for (DynamicObject r : DB.query("select distinct t.fentitynumber as num, coalesce(t.fbilltype, t.fentitynumber) as nam" + q.sql
                + " and t.fentitynumber is not null order by num", q.params.toArray())) {
            Map<String, Object> m = new HashMap<>();
            m.put("entityNumber", r.getString("num"));
            m.put("entityName", r.getString("nam"));
            list.add(m);
        }
        return list;
    }

    @Override
    public List<TaskInfo> getTasksByIdsBatchCmd(List<Long> taskIds, String unused) {
        return new ArrayList<>(TaskEntityManager.find(TaskEntityManager.TODO, new QFilter[]{new QFilter("id", "in", taskIds)}, TaskEntity::new));
    }

    @Override
    public TaskInfo findTaskByIdAndType(Long taskId, String type) {
        QFilter[] byId = {new QFilter("id", "=", taskId)};
        List<? extends TaskInfo> found = "handled".equals(type) ? TaskEntityManager.find(TaskEntityManager.HANDLED, byId, HistoricTaskInstanceEntity::new)
                : TaskEntityManager.find(TaskEntityManager.TODO, byId, TaskEntity::new);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Agrees each to-do the current user takes part in (ends it as handled by the user). */
    @Override
    public String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion) {
        return updateBillAndCompleteForBatch(taskIds, opinion, null);
    }

    /** Ends each to-do the current user takes part in with the decision: auditNumber, else Agree (approve) or the audit type. */
    @Override
    public String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String, Object> variables) {
        Map<String, Object> vars = variables == null ? new HashMap<>() : variables;
        Object auditType = vars.getOrDefault("auditType", "approve");
        Object auditNumber = vars.getOrDefault("auditNumber", "approve".equals(auditType) ? "Agree" : auditType);
        List<String> failList = new ArrayList<>();
        Long userId = RequestContext.get().getCurrUserId();
        int success = 0;
        StringBuilder failed = new StringBuilder();
        int failedCount = 0;
        for (String id : taskIds.split(",")) {
            TaskEntity task = new TaskEntityManager().findById(Long.valueOf(id.trim()));
            if (task == null || !WfPermUtils.isTaskParticipant(java.util.Collections.singletonList(task.getId()), userId)) {
                failedCount++;
                failList.add(id.trim() + (task == null ? "：任务不存在。" : "：不是任务处理人。"));
                failed.append(failList.get(failList.size() - 1));
                continue;
            }
            Map<String, Object> end = new HashMap<>();
            end.put("assigneeid", userId);
            end.put("auditnumber", auditNumber);
            end.put("auditmessage", opinion == null ? "同意" : opinion.getLocaleValue());
            new TaskHelper().moveToHistory(task, end);
            success++;
        }
        JSONObject result = new JSONObject();
        result.put("success", failedCount == 0);
        result.put("successCount", success);
        result.put("failedCount", failedCount);
        result.put("result", failed.toString());
        result.put("failList", failList);
        result.put("message", String.format("成功:%s条，失败:%s条", success, failedCount));
        return result.toJSONString();
    }

    @Override
    public void syncFolderRulesForTasks(Long userId, List<Long> taskIds) {
        for (Long taskId : taskIds) {
            DB.update("delete from t_wf_rtrelation where fuserid = ? and ftaskid = ? and fruletype = 'priority'", userId, taskId);
            DB.update("insert into t_wf_rtrelation (fid, fuserid, ftaskid, fruletype, fpriority, fmarkid) select ?, p.fuserid, p.ftaskid,"
                    + " 'priority', p.fpriority, m.fid from t_wf_participant p left join t_wf_taskmark m on m.fvalue = p.fpriority"
                    + " where p.fuserid = ? and p.ftaskid = ? and p.fpriority is not null", DB.genLongId("t_wf_rtrelation"), userId, taskId);
        }
    }

    /** A reminder is a message (t_wf_nodemessage, event "remind") to each participant of the instance's open tasks. */
    @Override
    public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString message) {
        BatchOperateResult result = new BatchOperateResult();
        for (Long procInstId : processInstanceIds) {
            List<DynamicObject> handlers = DB.query("select t.fid, t.fsubject, p.fuserid from t_wf_task t join t_wf_participant p on p.ftaskid = t.fid"
                    + " where t.fprocessinstanceid = ? and p.ftype = 'participant'", procInstId);
            for (DynamicObject h : handlers) {
                DB.update("insert into t_wf_nodemessage(fid, ftaskid, fmodelnumber, fevent, freceiverid, ftitle, fcontent, fcreatedate) values (?, ?, null, 'remind', ?, ?, ?, now())",
                        DB.genLongId("t_wf_nodemessage"), h.getLong("fid"), h.getLong("fuserid"), h.getString("fsubject"), message == null ? null : message.getLocaleValue());
            }
            boolean sent = !handlers.isEmpty();
            result.getOperateResults().add(new OperateResult("remind", sent ? "success" : "failed",
                    sent ? null : String.format("流程实例%s没有待处理的任务，无需催办。", procInstId), procInstId, null));
            if (sent) {
                result.setSucessCount(result.getSucessCount() + 1);
            } else {
                result.setFailedCount(result.getFailedCount() + 1);
            }
        }
        return result;
    }
}
