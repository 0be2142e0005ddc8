/*
 * Serves the mobile workflow task center: task counts, filter options, paged to-do, handled,
 * started-by-me and finished-by-me lists, filtered counts and batch quick approval. Each list
 * method calls getDatas with a fixed type string. getDatas chooses between the older task-service
 * queries and ProcessDataEntityQueryParams-based SQL queries, using WfConfigurationUtil flags and
 * the task menu configuration, and each raw row map is then copied onto item objects through
 * getStringVal, getBooleanVal and wrapDate. quickApprove sends workflow tasks through approveTask
 * and business tasks through handleBizTask, then merges the two results. The current user is
 * always read from RequestContext, and getCount, getFilter, the four list methods and
 * getFilteredCount return an empty object, an empty list or zero when canRunWorkflow is false.
 */
package kd.bos.workflow.task.mobile.api.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.mobile.api.IWFService;
import kd.bos.workflow.task.mobile.api.model.ApproveResult;
import kd.bos.workflow.task.mobile.api.model.FilterObject;
import kd.bos.workflow.task.mobile.api.model.GetCountParam;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.ListItemObject;
import kd.bos.workflow.task.mobile.api.model.MyListItemObject;
import kd.bos.workflow.task.mobile.api.model.WfCountObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.api.model.WfMyListObject;
import kd.bos.workflow.task.mobile.eas.utils.ListUtils;
import kd.bos.workflow.task.service.TaskRuntimeService;
import kd.bos.workflow.task.utils.TaskModelUtils;

/**
 * 移动端工作流任务接口。
 */
public class WFIErpApiImpl implements IWFService {
    private Log logger = LogFactory.getLog(WFIErpApiImpl.class);
    /**
     * Filter id given to the bill-type filter that getFilter builds.
     */
    public static final String BILL_FILTER_ID = "bill";

    public static final String GETFILTER_MAP_KEY = "pageKey";

    /**
     * Looks the task service up through ServiceFactory on every call instead of keeping it in a
     * field; because the method is protected, a subclass can return another instance.
     */
    protected TaskService getTaskService() {
        return ServiceFactory.getService(WorkflowService.class).getTaskService();
    }

    @Override
    public WfCountObject getCount(GetCountParam getListParam) {
        WfCountObject countObj = new WfCountObject();
        if (!WfConfigurationUtil.canRunWorkflow()) {
            return countObj;
        }
        // Counts are computed for the RequestContext user id, and each of the four values is
        // copied from its own key in the returned map.
        Map<String, Integer> countMap = getTaskService()
            .getTaskCountForProcessAssistant(RequestContext.get().getUserId());
        countObj.setTodoCount(countMap.get("todoCount"));
        countObj.setDoneCount(countMap.get("doneCount"));
        countObj.setMyTodoCount(countMap.get("myTodoCount"));
        countObj.setMyDoneCount(countMap.get("myDoneCount"));
        return countObj;
    }

    /**
     * Expects sourceMap to hold "assignIds", a comma-separated id string, and "immapping", a map
     * from each id string to a JSONObject whose isBizTask flag chooses the route. For example,
     * with assignIds "11,12" and only 12 flagged, 11 goes to approveTask and 12 goes to
     * handleBizTask, and the success and fail counts are summed. Any exception is logged and the
     * result built so far is returned, so a failure in the second stage keeps the figures from the
     * first.
     */
    @Override
    public ApproveResult quickApprove(Map sourceMap) {
        ApproveResult approveResult = new ApproveResult();
        try {
            String taskIdStr = (String) sourceMap.get("assignIds");
            Map<String, Object> immapping = (Map)sourceMap.get("immapping");

            String[] taskIdArray = taskIdStr.split(",");
            List<String> taskIds = new ArrayList<>(Arrays.asList(taskIdArray));
            List<Long> bizTaskIds = new ArrayList<>(taskIdArray.length);

            //区分业务任务并移除
            Iterator<String> iterator = taskIds.iterator();
            // Uses the iterator to remove business tasks from the list while walking it. Every id
            // needs an entry in immapping, because a missing entry throws on taskInfo.get and ends
            // the whole approval in the catch below.
            while(iterator.hasNext()) {
                String taskId = iterator.next();
                JSONObject taskInfo = (JSONObject) immapping.get(taskId);
                if (getBooleanVal(taskInfo.get("isBizTask"))){
                    bizTaskIds.add(Long.valueOf(taskId));
                    iterator.remove();
                }
            }

            //处理工作流任务
            if (!taskIds.isEmpty()) {
                JSONObject result = approveTask(sourceMap, taskIds);
                // Reads the JSON from updateBillAndCompleteForBatch, or the failure JSON built by
                // approveTask, which has only success, failedCount and result; getIntValue reads a
                // missing count as 0.
                approveResult.setSuccess(result.getBoolean("success"));
                approveResult.setFailCount(result.getIntValue("failedCount"));
                approveResult.setSuccessCount(result.getIntValue("successCount"));
                approveResult.setResult(result.getString("result"));
                approveResult.setMessage(result.getString("message"));
            }

            //处理业务任务
            if (!bizTaskIds.isEmpty()) {
                BatchOperateResult batchResult = handleBizTask(bizTaskIds, immapping);
                // If the workflow stage did not run, the values merged here are the starting
                // values of a fresh ApproveResult.
                approveResult.setSuccess(approveResult.isSuccess() && batchResult.isSuccess());
                approveResult.setSuccessCount(approveResult.getSuccessCount() + batchResult.getSucessCount());
                approveResult.setFailCount(approveResult.getFailCount() + batchResult.getFailedCount());
                // Joins the workflow result text and the business-task message with CRLF, or uses
                // the business-task message alone when there is no earlier text.
                approveResult.setResult(WfUtils.isNotEmpty(approveResult.getResult())?
                        approveResult.getResult() + "\r\n" + batchResult.getValidateMsg() : batchResult.getValidateMsg());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return approveResult;
    }

    /**
     * Completes business tasks with a fixed "Agree" decision through
     * TaskRuntimeService.completeBizTask. Tasks of an outer-system category are first removed from
     * the caller's list, which is changed in place, and are counted as failures. The validate
     * message of the returned result is rebuilt at the end from the collected notes.
     */
    private BatchOperateResult handleBizTask(List<Long> taskIds, Map<String, Object> immapping) {
        BatchOperateResult batchOperateResult = new BatchOperateResult();
        List<Long> outerBizTaskIds = new ArrayList<>();
        StringBuilder resultInfo = new StringBuilder();
        // 不能批量处理的业务任务
        Iterator<Long> iterator = taskIds.iterator();
        while (iterator.hasNext()) {
            Long taskId = iterator.next();
            // Keys in immapping are strings, so the Long id is turned back into text before the
            // lookup.
            JSONObject taskInfo = (JSONObject) immapping.get(taskId+"");
            if (TaskModelUtils.isOuterSystemTask((String)taskInfo.get("category"))) {
                // Collects the names of outer tasks as "[name]" pieces; the outer-task note is
                // appended after them further down.
                resultInfo.append("[").append(taskInfo.get("name")).append("]");
                outerBizTaskIds.add(taskId);
                iterator.remove();
            }
        }
        //默认同意
        LocaleString opinion = ResManager.getLocaleString("同意", "WFIErpApiImpl_4", "bos-wf-task");
        // The single decision number used for batchOpType, auditType and the operation's decision
        // option.
        String decOptionNumber = "Agree";
        Map<String, Object> variables = new HashMap<>();
        variables.put("terminal", "mobile");
        variables.put("batchOpType", decOptionNumber);
        variables.put("auditType", decOptionNumber);
        variables.put("auditMessage", opinion);
        //处理
        try {
            CompleteOperationParam completeOperationParam = new CompleteOperationParam();
            completeOperationParam.setTaskIds(taskIds);
            // Every task is completed in the name of the current user from RequestContext.
            completeOperationParam.setOperaterId(RequestContext.get().getCurrUserId());
            completeOperationParam.setAuditMessage(opinion.getLocaleValue());
            completeOperationParam.setDecOptionNumber(decOptionNumber);
            completeOperationParam.setVariables(variables);
            batchOperateResult = TaskRuntimeService.create().completeBizTask(completeOperationParam);
        } catch (Exception e) {
            // When the service call throws, every remaining business task is counted as failed;
            // the outer tasks are added to that count below.
            batchOperateResult.setFailedCount(taskIds.size());
            batchOperateResult.setSucessCount(0);
            batchOperateResult.setValidateMsg(e.getMessage());
            // Puts the exception text ahead of the outer-task names, so it becomes the first line
            // of the final message.
            resultInfo.insert(0, e.getMessage() + "\r\n");
            logger.error("handleBizTask occur error:" + WfUtils.getExceptionStacktrace(e));
        }
        //追加结果
        if (!outerBizTaskIds.isEmpty()){
            // Worked example: with three business tasks, one of them outer, where the service
            // fails one of the other two, the failed count becomes 1 + 1 = 2.
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + outerBizTaskIds.size());
            resultInfo.append(ResManager.loadKDString("属于外部任务，不能批量处理。",
                    "WFIErpApiImpl_3", "bos-wf-task", new Object[0])).append("\r\n");
        }
        //追加错误信息
        List<OperateResult> operateResults = batchOperateResult.getOperateResults();
        // Each operation result with status "failed" adds a line holding its bill number, or its
        // task id and a space when it has no bill number, then the localized reason label and the
        // operation message.
        operateResults.stream().forEach(o -> {
            if("failed".equals(o.getOperateStatus())){
                String taskSign = WfUtils.isNotEmpty(o.getBillno())? o.getBillno() : o.getTaskId() + " ";
                resultInfo.append(taskSign)
                        .append(ResManager.loadKDString("原因：", "WFIErpApiImpl_5", "bos-wf-task", new Object[0]))
                        .append(o.getOperateMsg()).append("\r\n");
            }
        });
        // This replaces the validate message set in the catch block above with that message, the
        // outer-task note and the per-task failure lines.
        batchOperateResult.setValidateMsg(resultInfo.toString());
        return batchOperateResult;
    }

    /**
     * Runs two checks before making one batch completion call. The id list must pass
     * WfPermUtils.isTaskParticipant for the current user, and assigntype must not mention
     * "coordinate". If either check fails, the method returns JSON with success false, a
     * failedCount and a localized message, and no task is completed.
     */
    private JSONObject approveTask(Map sourceMap, List<String> taskIds) {
        JSONObject result = new JSONObject();

        //待审批类型
        String assignType = (String) sourceMap.get("assigntype");

        //判断是否是处理人
        List<Long> taskIdList = taskIds.stream().map(taskId -> Long.valueOf(taskId)).collect(Collectors.toList());
        if (!WfPermUtils.isTaskParticipant(taskIdList,RequestContext.get().getCurrUserId())) {
            result.put("success", false);
            // The failure count is the number of comma-separated entries in assigntype, or the
            // number of task ids when the request carries no assigntype.
            result.put("failedCount", StringUtils.isBlank(assignType) ? taskIds.size() : assignType.split(",").length);
            result.put("result", ResManager.loadKDString("您不是所选任务处理人。",
                    "WFIErpApiImpl_2", "bos-wf-task", new Object[0]));
            return result;
        }

        //判断是否包含协办任务，协办任务不能批量审批
        if (StringUtils.isNotBlank(assignType) && assignType.indexOf("coordinate") != -1) {
            result.put("success", false);
            // Worked example: "approve,coordinate,approve" splits into 3 entries, so failedCount
            // is 3.
            result.put("failedCount", assignType.split(",").length);
            result.put("result", ResManager.loadKDString("当前包含协办任务，不能批量审批。",
                    "WFIErpApiImpl_1", "bos-wf-task", new Object[0]));
            return result;
        }

        //进行批量审批
        String taskIdsJoin = String.join(",", taskIds);
        // The ids are passed back to the service as one comma-joined string, and the JSON string
        // it returns is parsed into the object that quickApprove reads.
        String resultJson = getTaskService().updateBillAndCompleteForBatch(taskIdsJoin, null);
        return (JSONObject)JSON.parse(resultJson);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<FilterObject> getFilter(Map sourceMap) {
        if (!WfConfigurationUtil.canRunWorkflow()) {
            return Collections.emptyList();
        }
        List<FilterObject> list = new ArrayList<>();
        FilterObject filterObject = new FilterObject();
        filterObject.setFilterName(WFMultiLangConstants.getBillFilterNname());
        filterObject.setFilterId(BILL_FILTER_ID);

        //设置单据类型过滤
        String pageKey = (String) sourceMap.get(GETFILTER_MAP_KEY);
        if (WfUtils.isNotEmpty(pageKey)) {
            List<Map<String, Object>> entityMaps = getTaskService().processAssisantGetEntityNumbers(
                    Long.valueOf(RequestContext.get().getUserId()), pageKey);
            if (entityMaps != null && !entityMaps.isEmpty()) {
                List<Map<String, String>> filterValue = new ArrayList<>(entityMaps.size());
                for (Map<String, Object> i : entityMaps) {
                    Map<String, String> m = new HashMap<>();
                    // Each option maps "value" to the entity's display name and "key" to its
                    // number; null fields become empty strings.
                    m.put("value", getStringVal(i.get("entityName")));
                    m.put("key", getStringVal(i.get("entityNumber")));
                    filterValue.add(m);
                }

                filterObject.setFilterValue(filterValue);
                list.add(filterObject);
            }
        }

        if ("todo".equals(pageKey)) {
            FilterObject priorityObj = new FilterObject();
            priorityObj.setFilterName(ResManager.loadKDString("优先级", "WorkflowListFilterPlugin_2",
                    "bos-wf-task", new Object[0]));
            priorityObj.setFilterId("priority");

            // The capacity of 2 only presizes the list; the number of options follows the number
            // of mark values.
            List<Map<String, String>> priorityFilterValue = new ArrayList<>(2);
            Map<Object, DynamicObject> markValueMap = ProcessAssistantUtil.getMarkValueMap();
            if (markValueMap != null && !markValueMap.isEmpty()) {
                for (Map.Entry<Object, DynamicObject> entry : markValueMap.entrySet()) {
                    DynamicObject dynObj = entry.getValue();
                    // Null mark values are skipped, so they add no option.
                    if (null == dynObj) {
                        continue;
                    }
                    Map<String, String> m = new HashMap<>();
                    m.put("key", dynObj.getString("value"));
                    ILocaleString name = dynObj.getLocaleString("name");
                    // A priority with an empty name is shown with an empty label but keeps its
                    // key.
                    m.put("value", WfUtils.isNotEmpty(name) ? name.toString() : "");
                    priorityFilterValue.add(m);
                }

                priorityObj.setFilterValue(priorityFilterValue);
                list.add(priorityObj);
            }
        }
        return list;
    }

    /**
     * Returns one page of raw task rows for type "list", "overlist", "mylist" or "myoverlist"; any
     * other type returns an empty list. Pages are numbered from 1: pageNo 3 with pageSize 20 gives
     * start 41, which the older service calls receive as it is, while the SQL query parameters
     * receive start - 1 = 40.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getDatas(GetListParam getListParam, String type) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int pageSize = getListParam.getPageSize();
        int start = (getListParam.getPageNo() - 1) * pageSize + 1;
        String SearchTime = getListParam.getSearchTime();
        String searchValue = getListParam.getSearchValue();
        String searchBill = getListParam.getSearchBill();
        String beginDate = getListParam.getBeginDate();
        String endDate = getListParam.getEndDate();
        String priority = getListParam.getPriority();

        // A sortType other than the two known values leaves orderBy empty, so the query's own
        // order is kept.
        String orderBy = "";
        String sortType = getListParam.getSortType();
        if ("time_desc".equals(sortType)) {
            orderBy = "createdate desc";
        } else if ("time_asc".equals(sortType)) {
            orderBy = "createdate asc";
        }

        List<Map<String, Object>> taskList = new ArrayList<>();
        // The filter map is read only by the SQL-based branches; the older calls take the same
        // values as separate arguments.
        Map<String, String> sqlFilterMap = new HashMap<>();
        sqlFilterMap.put("starterOrSubjectFilter", searchValue);
        sqlFilterMap.put("timeFilter", SearchTime);
        sqlFilterMap.put("entityFilter", searchBill);
        sqlFilterMap.put("beginDate", beginDate);
        sqlFilterMap.put("endDate", endDate);

        switch (type) {
            case "list":
                // Uses the older to-do query when new SQL is turned off or the
                // participant-complete update is not finished; that call receives priority
                // directly.
                if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
                    taskList = getTaskService()
                            .getTaskForProcessAssistant(userId, start, pageSize,
                                    searchValue, SearchTime, searchBill, false, beginDate, endDate, priority);
                } else {
                    // Only the to-do SQL query gets the priority filter; the other SQL branches in
                    // this method do not filter by priority.
                    sqlFilterMap.put("priorityFilter",priority);
                    // sql版本
                    ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                        Long.valueOf(userId), start - 1, pageSize,
                            "toHandle", orderBy).setEndType("mobile").setSqlFilterMap(sqlFilterMap);
                    taskList = getTaskService().getProcessAssistantData(processDataEntityQueryParams);
                }
                break;
            case "overlist":
                // Uses the older handled-task query unless new SQL is on and both the single-table
                // query flag and the comment update flag are set.
                if (WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isHiTaskSingleTableQuery()
                    || !WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
                    taskList = getTaskService()
                            .getHandledTaskForProcessAssistant(userId, start, pageSize,
                                    searchValue, SearchTime, searchBill, beginDate, endDate);
                    if ("time_asc".equals(sortType)) {
                        // The older handled query gets no orderBy, so ascending order comes from
                        // reversing the returned page; a page of 20 rows comes back reversed only
                        // within those 20.
                        Collections.reverse(taskList);
                    }
                } else {
                    // sql版本
                    ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                        Long.valueOf(userId), start - 1, pageSize,
                            "handled", orderBy).setEndType("mobile").setSqlFilterMap(sqlFilterMap);
                    taskList = getTaskService().getProcessAssistantData(processDataEntityQueryParams);
                }
                break;
            case "mylist":
                // For started-by-me tasks: the "toApplyNew" query runs when the task menu
                // configuration has an item with that number; otherwise "toApply" runs when new
                // SQL is allowed; otherwise the older apply query runs. These SQL params set no
                // "mobile" end type.
                List<MessageMenuConfigObject> taskMenuConfig = MenuConfigUtil.getTaskMenuConfig();
                List<MessageMenuConfigObject> toApplyNewMenuConfig = taskMenuConfig.stream().filter(
                    item -> "toApplyNew".equalsIgnoreCase(item.getNumber()))
                    .collect(Collectors.toList());

                // 优化的sql查询列表
                if (!toApplyNewMenuConfig.isEmpty()) {
                    ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                        Long.valueOf(userId), start - 1, pageSize,
                            "toApplyNew", orderBy).setSqlFilterMap(sqlFilterMap);
                    taskList = getTaskService().getProcessAssistantData(processDataEntityQueryParams);
                } else if (!WfConfigurationUtil.isNotQueryByNewSql()) {
                    ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                        Long.valueOf(userId), start - 1, pageSize,
                            "toApply", orderBy).setSqlFilterMap(sqlFilterMap);
                    taskList = getTaskService().getProcessAssistantData(processDataEntityQueryParams);
                } else {
                    // 未优化的查询列表
                    taskList = getTaskService()
                            .getApplyTaskForProcessAssistant(userId, start, pageSize,
                                    searchValue, SearchTime, searchBill, beginDate, endDate);
                }
                break;
            case "myoverlist":
                // The same three-way choice for finished-by-me tasks, using the "applyedNew" menu
                // item, then "applyed", then the older applied-task query.
                List<MessageMenuConfigObject> appliedTaskMenuConfig = MenuConfigUtil.getTaskMenuConfig();
                List<MessageMenuConfigObject> applyedNewMenuConfig = appliedTaskMenuConfig.stream().filter(
                    item -> "applyedNew".equalsIgnoreCase(item.getNumber()))
                    .collect(Collectors.toList());
                // 优化的sql查询列表
                if (!applyedNewMenuConfig.isEmpty()) {
                    ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                        Long.valueOf(userId), start - 1, pageSize,
                            "applyedNew", orderBy).setSqlFilterMap(sqlFilterMap);
                    taskList = getTaskService().getProcessAssistantData(processDataEntityQueryParams);
                } else if (!WfConfigurationUtil.isNotQueryByNewSql()) {
                    ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                        Long.valueOf(userId), start - 1, pageSize,
                            "applyed", orderBy).setSqlFilterMap(sqlFilterMap);
                    taskList = getTaskService().getProcessAssistantData(processDataEntityQueryParams);
                } else {
                    // 未优化的查询列表
                    taskList = getTaskService()
                            .getApplyedTaskForProcessAssistant(userId, start, pageSize,
                                    searchValue, SearchTime, searchBill, beginDate, endDate, null);
                }
                break;
            default:
                break;
        }
        return taskList;
    }

    @Override
    public WfListObject getList(GetListParam getListParam) {
        WfListObject wfListObject = new WfListObject();
        if (!WfConfigurationUtil.canRunWorkflow()) {
            return wfListObject;
        }
        List<Map<String, Object>> taskList = getDatas(getListParam, "list");
        logger.info(String.format("wf_engine mobileList getList() taskList=%s", taskList));
        // Copies each to-do row onto a ListItemObject; the date comes from createDate, and missing
        // fields become empty strings.
        taskList.forEach(m -> {
            ListItemObject item = new ListItemObject();
            item.setBillName(getStringVal(m.get("billName")));
            item.setDate(wrapDate(m.get("createDate")));
            item.setId(getStringVal(m.get("taskId")));
            item.setBillId(getStringVal(m.get("billId")));
            item.setSender(getStringVal(m.get("initiator")));
            item.setSenderId(getStringVal(m.get("initiatorId")));
            item.setPhoteUrl(getStringVal(m.get("userImgUrl")));
            item.setSubject(getStringVal(m.get("subject")));
            item.setText(getStringVal(m.get("text")));
            // Source type and veid come from the request, not from the row, so they are the same
            // for every item on the page.
            item.setSourceType(getListParam.getFlag());
            item.setFormId(getStringVal(m.get("formId")));
            item.setAssigntype(getStringVal(m.get("type")));
            // fxtid is set only when the row has an openId; otherwise the item keeps its default
            // value.
            Object o = m.get("openId");
            if (o != null) {
                item.setFxtid(o.toString());
            }
            // To-do items always get an empty bill URL.
            item.setBillUrl("");
            item.setVeid(getListParam.getVeid());
            item.setProDefName(getStringVal(m.get("name")));
            item.setPriority(getStringVal(m.get("priority")));
            // isBizTask and category are set only when the row has the key, so rows from queries
            // that leave them out keep the item defaults.
            if (m.containsKey("isBizTask")) {
                item.setBizTask(getBooleanVal(m.get("isBizTask")));
            }
            if (m.containsKey("category")) {
                item.setCategory(getStringVal(m.get("category")));
            }
            item.setOptypeshow(getStringVal(m.get("optypeshow")));
            wfListObject.addIlist(item);
        });
        logger.info(String.format("wf_engine mobileList wfListObject=%s", wfListObject.getIlist()));
        return wfListObject;
    }

    /**
     * 已办任务。
     */
    @Override
    public WfListObject getOverList(GetListParam getListParam) {
        // Builds the same kind of items as getList, but the date comes from endTime and the
        // process name from activityname; no bill URL, priority, assign type or optypeshow is set.
        WfListObject wfListObject = new WfListObject();

        if (!WfConfigurationUtil.canRunWorkflow()) {
            return wfListObject;
        }

        List<Map<String, Object>> taskList = getDatas(getListParam, "overlist");

        taskList.forEach(m -> {
            ListItemObject item = new ListItemObject();

            item.setBillName(getStringVal(m.get("billName")));
            item.setDate(wrapDate(m.get("endTime")));
            item.setId(getStringVal(m.get("taskId")));
            item.setBillId(getStringVal(m.get("billId")));
            item.setSender(getStringVal(m.get("initiator")));
            item.setSenderId(getStringVal(m.get("initiatorId")));
            item.setPhoteUrl(getStringVal(m.get("userImgUrl")));
            item.setSubject(getStringVal(m.get("subject")));
            item.setText(getStringVal(m.get("text")));
            Object o = m.get("openId");
            if (o != null) {
                item.setFxtid(o.toString());
            }
            item.setFormId(getStringVal(m.get("formId")));
            item.setSourceType(getListParam.getFlag());
            item.setVeid(getListParam.getVeid());
            item.setProDefName(getStringVal(m.get("activityname")));
            if (m.containsKey("isBizTask")) {
                item.setBizTask(getBooleanVal(m.get("isBizTask")));
            }
            if (m.containsKey("category")) {
                item.setCategory(getStringVal(m.get("category")));
            }
            wfListObject.addIlist(item);
        });
        return wfListObject;
    }

    @Override
    public WfMyListObject getMyList(GetListParam getListParam) {
        // Rows here describe process instances: the item id is procinstid, the bill id is
        // businesskey and the bill URL comes from the row's "url".
        WfMyListObject wfMyListObject = new WfMyListObject();

        if (!WfConfigurationUtil.canRunWorkflow()) {
            return wfMyListObject;
        }

        List<Map<String, Object>> taskList = getDatas(getListParam, "mylist");

        taskList.forEach(m -> {
            MyListItemObject item = new MyListItemObject();

            item.setBillName(getStringVal(m.get("billName")));
            item.setDate(wrapDate(m.get("createDate")));
            item.setId(getStringVal(m.get("procinstid")));
            item.setBillId(getStringVal(m.get("businesskey")));
            item.setSender(getStringVal(m.get("initiator")));
            item.setSenderId(getStringVal(m.get("initiatorId")));
            item.setPhoteUrl(getStringVal(m.get("userImgUrl")));
            item.setSubject(getStringVal(m.get("subject")));
            item.setText(getStringVal(m.get("text")));
            item.setFormId(getStringVal(m.get("formId")));
            item.setSourceType(getListParam.getFlag());
            item.setVeid(getListParam.getVeid());
            item.setBillUrl(getStringVal(m.get("url")));
            // Unlike getList, isBizTask is always set, and it is false when the row has no such
            // key.
            item.setBizTask(getBooleanVal(m.get("isBizTask")));
            wfMyListObject.addIlist(item);
        });
        return wfMyListObject;
    }

    @Override
    public WfMyListObject getMyOverList(GetListParam getListParam) {
        // The finished-by-me counterpart of getMyList; the only field built differently is the
        // date, which comes from endTime.
        WfMyListObject wfMyListObject = new WfMyListObject();

        if (!WfConfigurationUtil.canRunWorkflow()) {
            return wfMyListObject;
        }

        List<Map<String, Object>> taskList = getDatas(getListParam, "myoverlist");

        taskList.forEach(m -> {
            MyListItemObject item = new MyListItemObject();

            item.setBillName(getStringVal(m.get("billName")));
            item.setDate(wrapDate(m.get("endTime")));
            item.setId(getStringVal(m.get("procinstid")));
            item.setBillId(getStringVal(m.get("businesskey")));
            item.setSender(getStringVal(m.get("initiator")));
            item.setSenderId(getStringVal(m.get("initiatorId")));
            item.setPhoteUrl(getStringVal(m.get("userImgUrl")));
            item.setSubject(getStringVal(m.get("subject")));
            item.setText(getStringVal(m.get("text")));
            item.setFormId(getStringVal(m.get("formId")));
            item.setSourceType(getListParam.getFlag());
            item.setVeid(getListParam.getVeid());
            item.setBillUrl(getStringVal(m.get("url")));
            item.setBizTask(getBooleanVal(m.get("isBizTask")));
            wfMyListObject.addIlist(item);
        });
        return wfMyListObject;
    }

    @Override
    public String getApproveUrl() {
        // Returns no URL; the mobile approval page is identified only by the form id returned
        // below.
        return null;
    }

    @Override
    public String getApproveFormId() {
        return "wf_approvalpagemobile_bac";
    }

    /**
     * Null becomes an empty string; anything else uses its toString, so numeric ids become their
     * decimal text.
     */
    public String getStringVal(Object o) {
        if (o == null) {
            return "";
        }
        return o.toString();
    }

    /**
     * Only text equal to "true", ignoring case, gives true; null, "1" or "yes" give false.
     */
    private boolean getBooleanVal(Object o) {
        if (o == null) {
            return false;
        }
        return Boolean.parseBoolean(o.toString());
    }

    /**
     * Turns a yyyy-MM-dd date written in the user's time zone into a date-time string in the
     * system's zone, stretching it to the start of the day or, when isEndDate is set, to 23:59:59.
     * Null or empty input is returned unchanged, and text that fails to parse is logged at info
     * level and returned unchanged.
     */
    public String getSysZoneDateStr(String dateStr, boolean isEndDate) {
        if (WfUtils.isEmpty(dateStr)) {
            return dateStr;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The parsed value is thrown away; the call only rejects text that does not begin with
            // a yyyy-MM-dd date.
            sdf.parseObject(dateStr);

            //补充时分秒
            if (isEndDate) {
                dateStr +=" 23:59:59";
            }else {
                dateStr +=" 00:00:00";
            }

            //用户时区格式化 -> 系统时区转换
            DateFormat userZoneDateFormat = KDDateFormatUtils.getUserZoneDateFormat();
            Date dateParse = userZoneDateFormat.parse(dateStr);
            // getDateTimeInstance formats with the JVM's default locale and time zone, which is
            // what "system zone" means here.
            return DateFormat.getDateTimeInstance().format(dateParse);
        }
        catch (Exception e) {
            logger.info("Date Parser Error!Reason:" + e.getMessage());
            return dateStr;
        }
    }

    /**
     * Expects a java.util.Date; any other non-null type throws ClassCastException, which is
     * caught, so the method returns an empty string.
     */
    public String wrapDate(Object date) {
        if (date != null) {
            try {
                String dateString = WfUtils.parseToUserZoneDateString((Date)date);
                // When WfUtils gives no text, the date is moved to the user's zone and formatted
                // with the JVM default date-time format.
                if (WfUtils.isEmpty(dateString)) {
                    Date createDate = (Date)date;
                    createDate = WfUtils.getUserZoneDate(createDate);
                    dateString = DateFormat.getDateTimeInstance().format(createDate);
                }
                return dateString;
            }
            catch (Exception e) {
                logger.info("CreateDate Parser Error!Reason:" + e.getMessage());
                return "";
            }
        }
        return "";
    }

    // ==================== IWFService getFilteredCount ====================

    @Override
    public long getFilteredCount(String type, Map<String, Object> searchMap) {
        // Counts the tasks matching a mobile search, for a front-end type name mapped by
        // resolveQueryType. The searchMap keys are searchValue, searchtime, bill, beginDate,
        // endDate and priority. Bill values are normalized by parseBillTypeNumbers and priority by
        // ListUtils.getPriority, and unlike getDatas the priority filter applies to every type.
        // Any exception is logged and yields 0, so a zero can also mean the query failed.
        if (!WfConfigurationUtil.canRunWorkflow()) {
            return 0L;
        }
        try {
            Map<String, String> sqlFilterMap = new HashMap<>();
            sqlFilterMap.put("starterOrSubjectFilter", getStringVal(searchMap.get("searchValue")));
            sqlFilterMap.put("timeFilter", getStringVal(searchMap.get("searchtime")));
            String rawBill = getStringVal(searchMap.get("bill"));
            sqlFilterMap.put("entityFilter", parseBillTypeNumbers(rawBill));
            sqlFilterMap.put("beginDate", getStringVal(searchMap.get("beginDate")));
            sqlFilterMap.put("endDate", getStringVal(searchMap.get("endDate")));
            String rawPriority = getStringVal(searchMap.get("priority"));
            sqlFilterMap.put("priorityFilter", ListUtils.getPriority(rawPriority));

            // A null type makes the string switch throw; the catch below turns that into 0.
            String queryType = resolveQueryType(type);
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            ProcessDataEntityQueryParams params = new ProcessDataEntityQueryParams(queryType, userId);
            params.setSqlFilterMap(sqlFilterMap);
            params.setEndType("mobile");

            // The count query receives the parameters without paging, plus a null second argument.
            return getTaskService().getTaskCenterDataCount(params, null);
        } catch (Exception e) {
            logger.error("getFilteredCount error: " + e.getMessage(), e);
            return 0L;
        }
    }

    /**
     * 解析逗号分隔的单据类型字符串，含 "__" 时取其后的单据编号，结果以逗号拼接并做 URL 解码
     */
    private String parseBillTypeNumbers(String rawBill) {
        if (StringUtils.isEmpty(rawBill)) {
            return rawBill;
        }
        StringBuilder buf = new StringBuilder();
        String[] bills = rawBill.split(",");
        for (String bill : bills) {
            if (!StringUtils.isEmpty(bill)) {
                // Worked example: "a__b,c,,x__y__z" gives "b,c,y"; empty segments are dropped, and
                // only the text between the first and second "__" is kept.
                String[] parts = bill.split("__");
                if (parts.length >= 2) {
                    if (buf.length() > 0) buf.append(",");
                    buf.append(parts[1]);
                } else {
                    if (buf.length() > 0) buf.append(",");
                    buf.append(bill);
                }
            }
        }
        String result = buf.toString();
        // urldecode 还原
        if (WfUtils.isNotEmpty(result)) {
            try {
                // Decoding runs after the join; it also turns "+" into a space, and on failure the
                // undecoded text is returned.
                return URLDecoder.decode(result, "UTF-8");
            } catch (Exception e) {
                return result;
            }
        }
        return result;
    }

    /**
     * 将前端传入的 type 映射为 SQL 构建层 queryType
     */
    private String resolveQueryType(String type) {
        switch (type) {
            case "watingtask":
                return "toHandle";
            case "donetask":
                return "handled";
            case "mywaiting":
            case "mydoing":
                // "mywaiting" and "mydoing" both map to the started-by-me query; any unknown type
                // falls back to "toHandle".
                return resolveMyWaitingQueryType();
            case "mydone":
                return resolveMyDoneQueryType();
            default:
                return "toHandle";
        }
    }

    /**
     * 待发起类型：有 toApplyNew 用新版，否则 toApply
     */
    private String resolveMyWaitingQueryType() {
        // Unlike the mylist branch of getDatas, there is no fallback to the older query: without a
        // toApplyNew menu item this always returns "toApply", whatever isNotQueryByNewSql reports.
        List<MessageMenuConfigObject> taskMenuConfig = MenuConfigUtil.getTaskMenuConfig();
        boolean hasToApplyNew = taskMenuConfig.stream()
            .anyMatch(item -> "toApplyNew".equalsIgnoreCase(item.getNumber()));
        return hasToApplyNew ? "toApplyNew" : "toApply";
    }

    /**
     * 已发起类型：有 applyedNew 用新版，否则 applyed
     */
    private String resolveMyDoneQueryType() {
        // Reads the task menu configuration on every call, the same way getDatas does, so counts
        // and lists pick the same new-style query when the applyedNew item exists.
        List<MessageMenuConfigObject> taskMenuConfig = MenuConfigUtil.getTaskMenuConfig();
        boolean hasApplyedNew = taskMenuConfig.stream()
            .anyMatch(item -> "applyedNew".equalsIgnoreCase(item.getNumber()));
        return hasApplyedNew ? "applyedNew" : "applyed";
    }
}
