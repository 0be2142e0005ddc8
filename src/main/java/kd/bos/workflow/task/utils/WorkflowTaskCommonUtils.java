package kd.bos.workflow.task.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.task.mobile.api.IWFService;
import kd.bos.workflow.task.mobile.api.WFServiceFactory;
import kd.bos.workflow.task.mobile.api.model.GetCountParam;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.ListItemObject;
import kd.bos.workflow.task.mobile.api.model.MyListItemObject;
import kd.bos.workflow.task.mobile.api.model.WfCountObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.eas.utils.ListUtils;
import kd.bos.workflow.task.mobile.enterprise.EntInfoLoader;
import kd.bos.workflow.task.mobile.enterprise.VirtualEntInfo;
import kd.bos.workflow.task.plugin.frontend.ClientCommandUtils;
import kd.bos.workflow.task.service.TaskRuntimeService;

/**
 * 工作流任务管理页公共工具类
 */
public class WorkflowTaskCommonUtils {

    private static final Log logger =
            LogFactory.getLog(WorkflowTaskCommonUtils.class);

    public static final int DEFAULT_PAGE_SIZE = 10;

    /** 前端 type 参数 → 后端 WF 处理的 type 值映射 */
    private static final Map<String, String> TAB_TYPE_MAP = new HashMap<>();
    static {
        // "applying" and "mydoing" both map to "mywaiting"; through resolveTabType, keys not
        // listed here pass through unchanged.
        TAB_TYPE_MAP.put("todo",     "watingtask");
        TAB_TYPE_MAP.put("done",     "donetask");
        TAB_TYPE_MAP.put("applying", "mywaiting");
        TAB_TYPE_MAP.put("mydoing",  "mywaiting");
        TAB_TYPE_MAP.put("applied",  "mydone");
    }

    private WorkflowTaskCommonUtils() {}

    // =========================================================================
    //  customEvent 参数解析
    // =========================================================================

    public static JSONObject parseCustomEventParams(CustomEventArgs e) {
        // Empty arguments give an empty object. Otherwise the text is trimmed first, so an array
        // still starts with "[" even after leading whitespace.
        String paramsStr = e.getEventArgs();
        if (StringUtils.isEmpty(paramsStr)) {
            return new JSONObject();
        }
        return parseJsonParam(paramsStr.trim());
    }

    private static JSONObject parseJsonParam(String paramsStr) {
        try {
            // For an array only the first element is used, e.g. [{"a":1},{"a":2}] gives {"a":1}; a
            // null or empty array gives an empty object.
            if (paramsStr.startsWith("[")) {
                JSONArray arr = JSON.parseArray(paramsStr);
                return (arr == null || arr.isEmpty()) ? new JSONObject() : arr.getJSONObject(0);
            }
            return JSON.parseObject(paramsStr);
        } catch (Exception ex) {
            logger.warn("解析customEvent参数异常: " + ex.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Writes the array's elements joined with commas under mapKey, e.g. ["a","b"] becomes "a,b"; a
     * missing key or a null or empty array leaves searchMap unchanged.
     */
    public static void putJsonArrayAsJoined(JSONObject params, String paramKey,
                                             Map<String, Object> searchMap, String mapKey) {
        JSONArray arr = getValidJsonArray(params, paramKey);
        if (arr == null) return;
        java.util.StringJoiner joiner = new java.util.StringJoiner(",");
        for (int i = 0; i < arr.size(); i++) {
            joiner.add(arr.getString(i));
        }
        searchMap.put(mapKey, joiner.toString());
    }

    private static JSONArray getValidJsonArray(JSONObject params, String paramKey) {
        if (!params.containsKey(paramKey)) return null;
        JSONArray arr = params.getJSONArray(paramKey);
        return (arr == null || arr.isEmpty()) ? null : arr;
    }

    // =========================================================================
    //  tab type 映射
    // =========================================================================

    public static String resolveTabType(String type) {
        if (StringUtils.isEmpty(type)) return "watingtask";
        return TAB_TYPE_MAP.getOrDefault(type, type);
    }

    // =========================================================================
    //  GetListParam 构造
    // =========================================================================

    public static GetListParam buildGetListParam(Map<String, Object> searchMap,
                                                  VirtualEntInfo info, int pageNo, int pageSize) {
        GetListParam param = new GetListParam();
        // Values under the search keys are cast to String, so each must be a String or absent, or
        // a ClassCastException is thrown.
        setBasicListParam(param, info, pageNo, pageSize);
        setSearchConditions(param, searchMap, info);
        return param;
    }

    private static void setBasicListParam(GetListParam param, VirtualEntInfo info,
                                           int pageNo, int pageSize) {
        param.setPageNo(pageNo);
        param.setPageSize(pageSize);
        param.setFlag(info.getVersion());
        param.setVeid(info.getId());
        // The user id comes from the current request context, not from the enterprise info.
        param.setUserId(RequestContext.get().getUserId());
    }

    private static void setSearchConditions(GetListParam param, Map<String, Object> searchMap,
                                             VirtualEntInfo info) {
        param.setSearchTime((String) searchMap.get("searchtime"));
        param.setSearchValue((String) searchMap.get("searchValue"));
        param.setBeginDate((String) searchMap.get("beginDate"));
        param.setEndDate((String) searchMap.get("endDate"));
        setBillFilter(param, searchMap, info);
        setPriorityFilter(param, searchMap);
        setSortType(param, searchMap);
    }

    private static void setBillFilter(GetListParam param, Map<String, Object> searchMap,
                                       VirtualEntInfo info) {
        if (!searchMap.containsKey("bill")) return;
        // The bill filter is set only when ListUtils finds a non-empty bill id for this
        // enterprise; otherwise the request has no bill filter.
        String billId = ListUtils.getBillforEid(searchMap, info.getId());
        if (!StringUtils.isEmpty(billId)) {
            param.setSearchBill(billId);
        }
    }

    private static void setPriorityFilter(GetListParam param, Map<String, Object> searchMap) {
        if (!searchMap.containsKey("priority")) return;
        // The raw priority passes through ListUtils.getPriority, and an empty result leaves the
        // priority filter unset.
        String priority = ListUtils.getPriority((String) searchMap.get("priority"));
        if (!StringUtils.isEmpty(priority)) {
            param.setPriority(priority);
        }
    }

    private static void setSortType(GetListParam param, Map<String, Object> searchMap) {
        // A sortType key that is present but null still sets a null sort type.
        if (searchMap.containsKey("sortType")) {
            param.setSortType((String) searchMap.get("sortType"));
        }
    }

    // =========================================================================
    //  获取过滤后的总数
    // =========================================================================

    public static long getFilteredCount(String type, Map<String, Object> searchMap) {
        try {
            // Only the first enterprise's service is asked for the filtered count. An empty list
            // or a null service gives 0, and any exception falls back to the unfiltered total over
            // all enterprises.
            List<VirtualEntInfo> entInfoList = EntInfoLoader.getInstance().getVirtualEntList();
            if (entInfoList.isEmpty()) {
                return 0;
            }

            // 使用第一个veid获取service
            IWFService svc = WFServiceFactory.getService(entInfoList.get(0).getId());
            if (svc != null) {
                return svc.getFilteredCount(type, searchMap);
            }
            return 0;
        } catch (Exception e) {
            logger.error("getFilteredCount error: " + e.getMessage(), e);
            // 降级为未过滤的计数
            return getTotalCount(type);
        }
    }

    public static int getTotalCount(String type) {
        int total = 0;
        for (VirtualEntInfo info : EntInfoLoader.getInstance().getVirtualEntList()) {
            total += getCountForType(info, type);
        }
        return total;
    }

    /**
     * Only veid is set on the count request. The returned object carries all four counts, and type
     * selects one of them.
     */
    private static int getCountForType(VirtualEntInfo info, String type) {
        try {
            IWFService svc = WFServiceFactory.getService(info.getId());
            if (svc == null) return 0;
            GetCountParam param = new GetCountParam();
            param.setVeid(info.getId());
            return resolveCountByType(svc.getCount(param), type);
        } catch (Exception e) {
            logger.error("getCountForType error: " + e.getMessage(), e);
            return 0;
        }
    }

    private static int resolveCountByType(WfCountObject countObj, String type) {
        switch (type) {
            case "donetask":  return countObj.getDoneCount();
            case "mywaiting": return countObj.getMyTodoCount();
            case "mydone":    return countObj.getMyDoneCount();
            default:          return countObj.getTodoCount();
        }
    }

    // =========================================================================
    //  第三方任务隐藏
    // =========================================================================

    public static void hideTask(IFormView view, String methodName, String data,
                                 Runnable afterHide) {
        try {
            // Task ids come from the client method name and data; an empty list means nothing is
            // hidden and the callback does not run.
            List<Long> taskIds = ClientCommandUtils.getTargetTaskIdsbyClient(view, methodName, data);
            if (taskIds.isEmpty()) return;

            // The callback runs only after the hide command returns. Any exception, including one
            // from the callback, is logged with its stack trace and swallowed.
            TaskRuntimeService.create().hideTaskCmd(taskIds);

            if (afterHide != null) {
                afterHide.run();
            }
        } catch (Exception e) {
            logger.info(String.format(
                    "隐藏第三方任务&刷新列表报错:[%s]", WfUtils.getExceptionStacktrace(e)));
        }
    }

    /** 统一处理 callAppMethod 隐藏任务逻辑 */
    public static boolean handleCallAppMethodEvent(CustomEventArgs e, IFormView view,
                                                    Runnable afterHide) {
        String data = e.getEventArgs();
        // Returns true whenever the key is "callAppMethod" (ignoring case) and data is non-empty,
        // even if no task was found or hiding failed. The event name is passed on as the client
        // method name.
        if ("callAppMethod".equalsIgnoreCase(e.getKey()) && !WfUtils.isEmpty(data)) {
            hideTask(view, e.getEventName(), data, afterHide);
            return true;
        }
        return false;
    }

    // =========================================================================
    //  工具方法
    // =========================================================================

    public static boolean isControlSetting(String control, String field) {
        // control must be a JSON object. The result is true only if the field's value reads as
        // "true" under Boolean.parseBoolean, e.g. {"x":"TRUE"} gives true but {"x":1} gives false;
        // parse errors give false.
        if (null == control || control.isEmpty()) return false;
        return parseControlField(control, field);
    }

    private static boolean parseControlField(String control, String field) {
        try {
            Map<String, Object> controlMap =
                    (Map<String, Object>) SerializationUtils.fromJsonString(control, Map.class);
            if (null == controlMap || controlMap.isEmpty()) return false;
            Object value = controlMap.get(field);
            return value != null && Boolean.parseBoolean(value.toString());
        } catch (Exception e) {
            logger.error("isControlSetting error", e);
            return false;
        }
    }

    public static String getPriorityName(String priority) {
        // Only the codes "60" and "100" get localized labels; any other value, null included,
        // gives an empty string.
        if ("60".equals(priority)) {
            return ResManager.loadKDString("重要", "WFTaskConstanst_0",
                    "bos-wf-task", new Object[0]);
        }
        if ("100".equals(priority)) {
            return ResManager.loadKDString("紧急", "WFTaskConstanst_1",
                    "bos-wf-task", new Object[0]);
        }
        return "";
    }

    public static String getOptypeshowName(String optypeshow) {
        if (WfUtils.isEmpty(optypeshow)) return "";
        // Splits on commas, trims each code and drops codes with no label, e.g. "pass,
        // foo,delegate" yields two labels joined by a comma; if all codes are unknown the result
        // is empty.
        String[] codes = optypeshow.split(",");
        StringJoiner joiner = new StringJoiner(",");
        for (String code : codes) {
            appendOptypeName(joiner, code.trim());
        }
        return joiner.toString();
    }

    private static void appendOptypeName(StringJoiner joiner, String code) {
        String name = getOptypeshowSingleName(code);
        if (WfUtils.isNotEmpty(name)) {
            joiner.add(name);
        }
    }

    private static String getOptypeshowSingleName(String code) {
        if ("pass".equals(code)) {
            return ResManager.loadKDString("转交", "WFTaskConstanst_2",
                    "bos-wf-task", new Object[0]);
        }
        if ("reminder".equals(code)) {
            return ResManager.loadKDString("催办", "WFTaskConstanst_3",
                    "bos-wf-task", new Object[0]);
        }
        if ("coordinate".equals(code)) {
            return ResManager.loadKDString("协办", "WFTaskConstanst_4",
                    "bos-wf-task", new Object[0]);
        }
        if ("delegate".equals(code)) {
            return ResManager.loadKDString("委托", "WFTaskConstanst_5",
                    "bos-wf-task", new Object[0]);
        }
        if ("addsign".equals(code)) {
            return ResManager.loadKDString("加签", "WFTaskConstanst_6",
                    "bos-wf-task", new Object[0]);
        }
        return "";
    }

    public static boolean canBatchProcess(List<TaskInfo> taskInfos) {
        // A null or empty list is not batchable, and a single non-batchable task makes the whole
        // list fail.
        if (WfUtils.isEmptyForCollection(taskInfos)) return false;
        for (TaskInfo taskInfo : taskInfos) {
            if (!isTaskBatchable(taskInfo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A task is rejected if its batchOp disables batching, if it is a biz task, if its process
     * type is NoCodeFlow (ignoring case), or if BpmnModelUtil classifies its category as a bill
     * task or a user-task-only category.
     */
    private static boolean isTaskBatchable(TaskInfo taskInfo) {
        if (isBatchOpDisabled(taskInfo.getBatchOp())) return false;
        if (taskInfo.isBizTask()) return false;
        if (ModelType.NoCodeFlow.name().equalsIgnoreCase(taskInfo.getProcessType())) return false;
        if (BpmnModelUtil.instanceofBillTask(taskInfo.getCategory())) return false;
        return !BpmnModelUtil.instanceofUserTaskOnly(taskInfo.getCategory());
    }

    private static boolean isBatchOpDisabled(String batchOp) {
        // An empty batchOp does not disable batching. Only the part before the first "-" is
        // checked, e.g. "0-1" disables and "1-0" does not.
        if (WfUtils.isEmpty(batchOp)) return false;
        String[] parts = batchOp.split("-");
        return "0".equals(parts[0]);
    }

    // =========================================================================
    //  Todo 数据获取
    // =========================================================================

    /**
     * 获取 Todo 页面的分页数据并排序
     * @return 排序后的原始 ListItemObject 列表
     */
    public static List<kd.bos.workflow.task.mobile.api.model.ListItemObject>
            fetchTodoPageData(Map<String, Object> searchMap, int pageNo, int pageSize) {
        // Builds one source map per enterprise, each queried with the same pageNo and pageSize,
        // then lets ListUtils.sort merge them with pageSize and returns its "list" entry.
        List sourceList = collectTodoSourceList(searchMap, pageNo, pageSize);
        Map sortResult = ListUtils.sort(sourceList, "", pageSize);
        return (List) sortResult.get("list");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List collectTodoSourceList(Map<String, Object> searchMap, int pageNo, int pageSize) {
        List<VirtualEntInfo> entInfoList = EntInfoLoader.getInstance().getVirtualEntList();
        List sourceList = new ArrayList<>();
        for (VirtualEntInfo info : entInfoList) {
            // When a bill filter is present, enterprises with no matching bill id are skipped
            // instead of being queried unfiltered.
            if (shouldSkipByBill(searchMap, info)) continue;
            Map listMap = loadSingleTodoSource(searchMap, info, pageNo, pageSize);
            if (listMap != null) {
                sourceList.add(listMap);
            }
        }
        return sourceList;
    }

    public static boolean shouldSkipByBill(Map<String, Object> searchMap, VirtualEntInfo info) {
        // Without a "bill" key no enterprise is skipped.
        if (!searchMap.containsKey("bill")) return false;
        return StringUtils.isEmpty(ListUtils.getBillforEid(searchMap, info.getId()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map loadSingleTodoSource(Map<String, Object> searchMap, VirtualEntInfo info,
                                             int pageNo, int pageSize) {
        IWFService svc = WFServiceFactory.getService(info.getId());
        if (svc == null) return null;

        // The entry is still returned when loading fails, carrying whatever listObject holds,
        // because loadTodoList catches the service error.
        WfListObject listObject = new WfListObject();
        loadTodoList(searchMap, listObject, info, svc, pageSize, pageNo);

        Map listMap = new HashMap();
        listMap.put("object", listObject);
        listMap.put("veid", info.getId());
        // fflag and fname both carry the enterprise version.
        listMap.put("fflag", info.getVersion());
        listMap.put("fname", info.getVersion());
        return listMap;
    }

    private static void loadTodoList(Map searchMap, WfListObject listObject,
                                     VirtualEntInfo info, IWFService svc,
                                     int pageSize, int pageNo) {
        // The request is built outside the try, so errors while building it reach the caller
        // instead of being logged.
        GetListParam param = buildGetListParam(searchMap, info, pageNo, pageSize);
        try {
            WfListObject result = svc.getList(param);
            handleTodoListResult(result, listObject, info);
        } catch (Exception e) {
            logger.error(String.format("loadTodoList error. VirtualEntInfo.id:%s,message:%s",
                    info.getId(), e.getMessage()));
        }
    }

    private static void handleTodoListResult(WfListObject result,
                                              WfListObject listObject, VirtualEntInfo info) {
        // A failed result marks the merged object unsuccessful with a localized message naming the
        // enterprise version, but its items are still copied below.
        if (!result.isSuccess()) {
            listObject.setSuccess(false);
            listObject.setMessage(String.format(
                    ResManager.loadKDString("获取%1$s数据失败：%2$s",
                            "WfListPlugin_6", "bos-wf-task", new Object[0]),
                    info.getVersion(), result.getMessage()));
        }
        for (kd.bos.workflow.task.mobile.api.model.ListItemObject item : result.getIlist()) {
            listObject.getIlist().add(item);
        }
    }

    /**
     * 转换 ListItemObject 到前端展示 Map
     * 时间经 ListUtils.parseDate 格式化
     */
    public static Map<String, Object> convertListItemToMap(ListItemObject item,
                                                            SimpleDateFormat userTimeFormat,
                                                            SimpleDateFormat userDateFormat) {
        Map<String, Object> row = new HashMap<>(24);
        fillBasicFields(row, item, userTimeFormat, userDateFormat);
        fillTodoSpecificFields(row, item);
        return row;
    }

    private static void fillBasicFields(Map<String, Object> row, ListItemObject item,
                                         SimpleDateFormat tf, SimpleDateFormat df) {
        row.put("name",         item.getBillName());
        row.put("time",         ListUtils.parseDate(item.getDate(), tf, df));
        row.put("sender",       item.getSender());
        row.put("text",         item.getText());
        row.put("senderid",     item.getSenderId());
        row.put("billid",       item.getBillId());
        row.put("subject",      item.getSubject());
        row.put("cometype",     item.getSourceType());
        row.put("billformid",   item.getFormId());
        row.put("veid",         item.getVeid());
    }

    private static void fillTodoSpecificFields(Map<String, Object> row, ListItemObject item) {
        row.put("assignid",     item.getId());
        row.put("assigntype",   item.getAssigntype());
        row.put("billurl",      item.getBillUrl());
        row.put("fxtid",        item.getFxtid());
        row.put("type",         "toHandle");
        row.put("taskId",       item.getId());
        row.put("fprodefname",  item.getProDefName());
        row.put("fpriority",    getPriorityName(item.getPriority()));
        // fpriority holds the localized label, while priorityValue keeps the raw code for callers
        // that need it.
        row.put("priorityValue",item.getPriority());
        row.put("isBizTask",    String.valueOf(item.isBizTask()));
        row.put("category",     item.getCategory());
        row.put("photoUrl",     item.getPhoteUrl());
        row.put("optypeshow",   getOptypeshowName(item.getOptypeshow()));
    }

    /**
     * 转换 MyListItemObject 到前端展示 Map
     * 时间经 ListUtils.parseDate 格式化
     */
    public static Map<String, Object> convertMyListItemToMap(MyListItemObject item,
                                                              SimpleDateFormat userTimeFormat,
                                                              SimpleDateFormat userDateFormat,
                                                              String type) {
        Map<String, Object> row = new HashMap<>(20);
        row.put("name",         item.getBillName());
        row.put("time",         ListUtils.parseDate(item.getDate(), userTimeFormat, userDateFormat));
        row.put("sender",       item.getSender());
        row.put("text",         item.getText());
        row.put("senderid",     item.getSenderId());
        row.put("applyid",      item.getId());
        row.put("billid",       item.getBillId());
        row.put("subject",      item.getSubject());
        row.put("cometype",     item.getSourceType());
        row.put("billformid",   item.getFormId());
        row.put("veid",         item.getVeid());
        row.put("billurl",      item.getBillUrl());
        row.put("type",         type);
        row.put("taskId",       item.getId());
        row.put("isBizTask",    String.valueOf(item.isBizTask()));
        row.put("category",     item.getCategory());
        row.put("photoUrl",     item.getPhoteUrl());
        return row;
    }

    /**
     * Object to String
     */
    public static String str(Object obj) {
        // Null becomes an empty string rather than "null".
        return obj != null ? String.valueOf(obj) : "";
    }
}
