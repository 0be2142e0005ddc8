/*
 * Backs a mobile task-list page whose custom control talks to the server through named custom
 * events. customEvent looks each event name up in eventHandlers, and the chosen handler answers by
 * pushing a plain map to the control "customcontrolap". A list request builds a search map, loads
 * one page of rows for the chosen tab, converts them and stores them in the page cache under
 * "modelcache". Card clicks and next-task lists later read those rows back. Approve, reject, mark
 * and remind actions go to the workflow TaskService or straight to the database and report their
 * counts back the same way. The page cache also holds the current tab, page number and search
 * string, which afterCreateNewData sets before any list event is handled.
 */
package kd.bos.workflow.task.mobile.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.TaskModelExternalService;
import kd.bos.workflow.task.mobile.api.IWFService;
import kd.bos.workflow.task.mobile.api.WFServiceFactory;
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
import kd.bos.workflow.task.mobile.enterprise.EntInfoLoader;
import kd.bos.workflow.task.mobile.enterprise.VirtualEntInfo;
import kd.bos.workflow.task.mobile.session.ContextSession;
import kd.bos.workflow.task.plugin.frontend.ClientCommandUtils;
import kd.bos.workflow.task.utils.TaskModelUtils;
import kd.bos.workflow.task.utils.WorkflowTaskCommonUtils;

/**
 * @Description 移动审批-自定义布局新样式待办列表插件
 */
public class WfListPluginNew extends AbstractMobBillPlugIn implements ICloseCallBack, ProgresssListener,
        TabSelectListener {

    private final Log logger = LogFactory.getLog(this.getClass());

    /**
     * Rows per page. It sets the size asked of each service, decides hasMore, caps merged lists
     * and spaces the keys in modelcache, so changing it changes all four together.
     */
    private static final int PAGESIZE = 10;

    /** 标记重要度ID */
    private static final Long MARK_IMPORTANT_MARKID = 234356998068515840L;
    /** 标记紧急度ID */
    private static final Long MARK_URGENCY_MARKID = 234356994822124545L;
    /** 标记重要度值 */
    private static final int MARK_IMPORTANT_VALUE = 60;
    /** 标记紧急度值 */
    private static final int MARK_URGENCY_VALUE = 100;

    /**
     * Looked up once by reflection in the static block. If the class or method cannot be found,
     * the exception is swallowed and both fields stay null.
     */
    private static Method taskFeatureUtilMethod;
    private static Class taskFeatureUtil;
    static {
        // When loading fails, isAutoExeNextTask hits an exception on the null method, catches it
        // and returns false. The page therefore still works without that class on the classpath.
        try {
            taskFeatureUtil = Class.forName("kd.bos.workflow.autogonext.util.TaskFeatureUtil");
            taskFeatureUtilMethod = taskFeatureUtil.getDeclaredMethod("isAutoExeNextTask");
        } catch (Exception e) {
        }
    }

    // ==================== 事件处理器映射 ====================
    private final Map<String, Consumer<CustomEventArgs>> eventHandlers = new HashMap<>();

    /**
     * Registers the handler table as part of setup, so customEvent can find a handler for each
     * known event name.
     */
    @Override
    public void initialize() {
        // All three keys get click listeners, but click only acts on "choosecancel". The other two
        // reach click and are ignored there.
        this.addClickListeners("batchapprove", "chooseapprove", "choosecancel");
        registerProgressBar();
        registerEventHandlers();
    }

    /**
     * The progress bar is optional. Without it, the listener is not attached and the counts are
     * never refreshed by progress events.
     */
    private void registerProgressBar() {
        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
    }

    /**
     * Maps each front-end event name to its handler. Any name not listed here falls through to the
     * generic app-method handling in customEvent.
     */
    private void registerEventHandlers() {
        this.eventHandlers.put("getWorkflowList",    this::handleGetWorkflowList);
        this.eventHandlers.put("getFilterOptions",   this::handleGetFilterOptions);
        this.eventHandlers.put("onBatchAgree",       this::handleOnBatchAgree);
        this.eventHandlers.put("onBatchReject",      this::handleOnBatchReject);
        this.eventHandlers.put("onSwipeAction",      this::handleOnSwipeAction);
        this.eventHandlers.put("onCardClick",        this::handleOnCardClick);
        this.eventHandlers.put("onBatchRemind",      this::handleOnBatchRemind);
        this.eventHandlers.put("isFirstUser",        this::handleIsFirstUser);
        this.eventHandlers.put("setGuideViewed",     this::handleSetGuideViewed);
    }

    /**
     * Tab selection only updates the page cache. The list itself is reloaded when the control
     * sends its next "getWorkflowList" event.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab) this.getControl("mtoolbarap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    /**
     * The page cache is seeded before the progress bar starts, so a later onProgress or list event
     * always finds a current tab and a page number.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets up client listening on this view before anything is pushed to the custom control.
        ClientCommandUtils.initClientListener(this.getView());
        initPageCache();
        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null) {
            progressBar.start();
        }
    }

    /**
     * "searchmap" starts empty here. openBillUrl and applySearchMapAndCallBack later read it back
     * to pass the search along to opened bills.
     */
    private void initPageCache() {
        this.getPageCache().put("PageNo", "1");
        this.getPageCache().put("searchmap", "");
        this.getPageCache().put("currentTab", "watingtask");
        // A non-empty "listType" custom param from the caller overrides the default tab
        // "watingtask". For example, opening the page with listType "mydone" starts on that tab.
        String listType = (String) this.getView().getFormShowParameter().getCustomParam("listType");
        if (!StringUtils.isEmpty(listType)) {
            this.getPageCache().put("currentTab", listType);
        }
    }

    /**
     * Only one of the four known tab keys changes the state. Picking a valid tab also resets
     * PageNo to 1, and any other key leaves both values as they were.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String key = evt.getTabKey();
        if (isValidTabKey(key)) {
            this.getPageCache().put("currentTab", key);
            this.getPageCache().put("PageNo", "1");
        }
    }

    private boolean isValidTabKey(String key) {
        return "watingtask".equals(key) || "donetask".equals(key)
                || "mywaiting".equals(key) || "mydone".equals(key);
    }

    /**
     * Clearing the "batchapprove" cache entry on cancel ends batch selection. The other clicks
     * need no server-side state change.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("choosecancel".equals(source.getKey())) {
            this.getPageCache().put("batchapprove", "");
        }
    }

    /**
     * Each progress tick recounts all sources and then reports 100 for the bar.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        refreshCount();
        evt.setProgress(100);
    }

    // ==================== 自定义事件分发 ====================

    @Override
    public void customEvent(CustomEventArgs e) {
        // Registered events are handled locally. Any other event name goes to the shared
        // app-method handler, which gets refreshCount as its callback so it can update the tab
        // counts.
        Consumer<CustomEventArgs> handler = this.eventHandlers.get(e.getEventName());
        if (handler != null) {
            handler.accept(e);
        } else {
            WorkflowTaskCommonUtils.handleCallAppMethodEvent(e, this.getView(), this::refreshCount);
        }
    }

    // ==================== 筛选条件相关 ====================

    private void handleGetFilterOptions(CustomEventArgs e) {
        // The type falls back to the cached tab and then to "watingtask". Unlike resolveListType,
        // it is not passed through resolveTabType.
        String type = resolveCurrentType(e);
        List<FilterObject> filterList = WorkflowListFilterPlugin.getSearchList(type);
        List<Map<String, Object>> filterOptions = buildFilterOptionList(filterList);
        pushFilterResponse(type, filterOptions);
    }

    /**
     * Copies only the id, name and value of each filter into a plain map, which is the shape the
     * control reads.
     */
    private List<Map<String, Object>> buildFilterOptionList(List<FilterObject> filterList) {
        List<Map<String, Object>> options = new ArrayList<>(filterList.size());
        for (FilterObject fo : filterList) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("filterId", fo.getFilterId());
            item.put("filterName", fo.getFilterName());
            item.put("filterValue", fo.getFilterValue());
            options.add(item);
        }
        return options;
    }

    /**
     * The reply carries "type" so the control can match the options to the tab that asked for
     * them.
     */
    private void pushFilterResponse(String type, List<Map<String, Object>> filterOptions) {
        Map<String, Object> response = new HashMap<>(4);
        response.put("type", type);
        response.put("filterOptions", filterOptions);
        pushToCustomControl(response);
    }

    // ==================== 获取列表数据 ====================

    private void handleGetWorkflowList(CustomEventArgs e) {
        // Reads paging, keyword, filter, time and sort values from the event's JSON params. The
        // search map built from them is used both for fetching and for the filtered total.
        JSONObject params = WorkflowTaskCommonUtils.parseCustomEventParams(e);
        String type = resolveListType(params);
        // Clamps the page to at least 1. A missing "pageIndex" reads as 0 and becomes page 1, and
        // -3 also becomes 1. Without this, updateModelCache would compute negative offsets.
        int pageNo = Math.max(params.getIntValue("pageIndex"), 1);

        // 构建查询条件
        Map<String, Object> searchMap = buildSearchMap(params);

        // 根据类型获取数据
        List<Map<String, Object>> resultList = fetchDataByType(type, searchMap, pageNo);

        // 推送响应
        pushListResponse(type, pageNo, resultList, searchMap);
    }

    /**
     * Looks for the tab in order: the "tab" param, then the "type" param, then the cached
     * currentTab. The first non-empty value is normalized by resolveTabType.
     */
    private String resolveListType(JSONObject params) {
        String type = params.getString("tab");
        if (StringUtils.isEmpty(type)) {
            type = params.getString("type");
        }
        if (StringUtils.isEmpty(type)) {
            type = this.getPageCache().get("currentTab");
        }
        return WorkflowTaskCommonUtils.resolveTabType(type);
    }

    /**
     * "searchValue" is set whenever the "keyword" key is present, even when its value is empty.
     * The other keys are added only when their inputs are present.
     */
    private Map<String, Object> buildSearchMap(JSONObject params) {
        Map<String, Object> searchMap = new HashMap<>();
        if (params.containsKey("keyword")) {
            searchMap.put("searchValue", params.getString("keyword"));
        }
        // Document type ids and priority ids arrive as JSON arrays. They are stored as joined
        // strings under "bill" and "priority"; shouldSkipByBill reads the "bill" entry.
        WorkflowTaskCommonUtils.putJsonArrayAsJoined(params, "documentTypeIds", searchMap, "bill");
        WorkflowTaskCommonUtils.putJsonArrayAsJoined(params, "priorityIds", searchMap, "priority");
        applyTimeFilter(params, searchMap);
        applySortType(params, searchMap);
        return searchMap;
    }

    /**
     * The mere presence of "sortType" in the search map switches sortDoneItems and sortMyItems
     * from merged sorting to plain concatenation.
     */
    private void applySortType(JSONObject params, Map<String, Object> searchMap) {
        String sortType = params.getString("sortType");
        if (WfUtils.isNotEmpty(sortType)) {
            searchMap.put("sortType", sortType);
        }
    }

    /**
     * Any type not matched here, including "watingtask", is served as the to-do list. The two "my"
     * tabs share one loader and differ only in the service method and the row type they pass.
     */
    private List<Map<String, Object>> fetchDataByType(String type, Map<String, Object> searchMap, int pageNo) {
        switch (type) {
            case "donetask":
                return fetchDoneData(searchMap, pageNo);
            case "mywaiting":
                return fetchMyListData(searchMap, pageNo, "myList", "toApply");
            case "mydone":
                return fetchMyListData(searchMap, pageNo, "myOverList", "handled");
            default:
                return fetchTodoData(searchMap, pageNo);
        }
    }

    /**
     * hasMore is a guess from page fullness. With PAGESIZE 10, a page of 10 rows gives true and 7
     * rows gives false, so an exactly full last page makes the control ask once more and get an
     * empty page.
     */
    private void pushListResponse(String type, int pageNo, List<Map<String, Object>> resultList, Map<String, Object> searchMap) {
        Map<String, Object> response = new HashMap<>(8);
        response.put("type", type);
        response.put("pageNo", pageNo);
        response.put("data", resultList);
        response.put("hasMore", resultList.size() >= PAGESIZE);
        // total ignores the filters while filterTotal applies the same search map as the page, so
        // the control can show both numbers.
        response.put("total", WorkflowTaskCommonUtils.getTotalCount(type));
        response.put("filterTotal", WorkflowTaskCommonUtils.getFilteredCount(type, searchMap));
        pushToCustomControl(response);
    }

    // ==================== 时间筛选 ====================

    private void applyTimeFilter(JSONObject params, Map<String, Object> searchMap) {
        // A missing or "all" time type adds no time keys, so no time filtering is requested.
        String timeType = params.getString("timeType");
        if (StringUtils.isEmpty(timeType) || "all".equals(timeType)) {
            return;
        }

        // A custom range sets "searchtime" to "timecustom" and copies only the bounds that were
        // given. A range with only a start date therefore has no "endDate" key.
        if ("custom".equals(timeType)) {
            applyCustomTimeFilter(params, searchMap);
        } else {
            applyPresetTimeFilter(timeType, searchMap);
        }
    }

    private void applyCustomTimeFilter(JSONObject params, Map<String, Object> searchMap) {
        searchMap.put("searchtime", "timecustom");
        String startDate = params.getString("startDate");
        String endDate = params.getString("endDate");
        if (!StringUtils.isEmpty(startDate)) {
            searchMap.put("beginDate", startDate);
        }
        if (!StringUtils.isEmpty(endDate)) {
            searchMap.put("endDate", endDate);
        }
    }

    private void applyPresetTimeFilter(String timeType, Map<String, Object> searchMap) {
        // Preset ranges are sent as yyyy-MM-dd strings, so the time of day is dropped. Each preset
        // ends today and starts on a computed day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();

        // An unknown preset maps to an empty "searchtime", but calculateDateRange still supplies
        // today as both bounds.
        String searchTimeConst = resolveSearchTimeConst(timeType);
        searchMap.put("searchtime", searchTimeConst);

        Date[] range = calculateDateRange(timeType, cal);
        searchMap.put("beginDate", sdf.format(range[0]));
        searchMap.put("endDate", sdf.format(range[1]));
    }

    /**
     * Turns the front-end time preset into the constant stored under "searchtime". Any value not
     * listed gives an empty string.
     */
    private String resolveSearchTimeConst(String timeType) {
        switch (timeType) {
            case "today":     return "timeto";
            case "yesterday": return "timeyesto";
            case "week":      return "timewe";
            case "month":     return "timemo";
            case "quarter":   return "timet";
            default:          return "";
        }
    }

    private Date[] calculateDateRange(String timeType, Calendar cal) {
        // The end date is captured before the calendar is changed. getTime returns a new Date each
        // call, so the later cal.set calls move only the start.
        Date end = cal.getTime();
        switch (timeType) {
            case "today":
                return new Date[] { end, end };
            case "yesterday":
                // "Yesterday" moves the calendar back one day and uses that date as both bounds.
                // After formatting, the range covers that single day.
                cal.add(Calendar.DATE, -1);
                return new Date[] { cal.getTime(), cal.getTime() };
            case "week":
                // Moves to the locale's first day of the current week. The range runs from that
                // day to today.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                return new Date[] { cal.getTime(), end };
            case "month":
                cal.set(Calendar.DATE, 1);
                return new Date[] { cal.getTime(), end };
            case "quarter": {
                // Rounds the zero-based month down to the start of its quarter. For August, month
                // 7 gives (7/3)*3 = 6, which is July, and setting day 1 gives July 1 as the start.
                int month = cal.get(Calendar.MONTH);
                cal.set(Calendar.MONTH, (month / 3) * 3);
                cal.set(Calendar.DATE, 1);
                return new Date[] { cal.getTime(), end };
            }
            default:
                return new Date[] { end, end };
        }
    }

    // ==================== 各Tab数据获取 ====================

    /**
     * 获取待办数据（待处理任务）
     */
    private List<Map<String, Object>> fetchTodoData(Map<String, Object> searchMap, int pageNo) {
        // Paging and filtering for the to-do tab are done by the shared helper. This method only
        // formats the rows and caches them for later card clicks.
        List<ListItemObject> list = WorkflowTaskCommonUtils.fetchTodoPageData(searchMap, pageNo, PAGESIZE);
        // One formatter is requested with false and one with true. Both are handed to the row
        // converter, which decides how each is applied.
        SimpleDateFormat tf = WfUtils.getUserDateFormat(false);
        SimpleDateFormat df = WfUtils.getUserDateFormat(true);
        List<Map<String, Object>> result = new ArrayList<>(list.size());
        for (ListItemObject item : list) {
            result.add(WorkflowTaskCommonUtils.convertListItemToMap(item, tf, df));
        }
        updateModelCache(result, pageNo);
        return result;
    }

    /**
     * 获取已办数据
     */
    private List<Map<String, Object>> fetchDoneData(Map<String, Object> searchMap, int pageNo) {
        // Collects one page from every source, picks at most PAGESIZE items, and converts them
        // into rows that are also cached.
        List sourceList = collectDoneSourceList(searchMap, pageNo);
        List<ListItemObject> reList = sortDoneItems(sourceList, searchMap);
        return convertDoneItems(reList, pageNo);
    }

    /**
     * Each virtual enterprise is a separate source. Sources rejected by the bill filter, and
     * sources with no service, add no entry to the list.
     */
    private List collectDoneSourceList(Map<String, Object> searchMap, int pageNo) {
        List<VirtualEntInfo> entInfoList = EntInfoLoader.getInstance().getVirtualEntList();
        List sourceList = new ArrayList<>();
        for (VirtualEntInfo info : entInfoList) {
            if (WorkflowTaskCommonUtils.shouldSkipByBill(searchMap, info)) {
                continue;
            }
            // loadDoneSource returns null only when no service exists. A failing service still
            // adds an entry with an empty item list.
            Map listMap = loadDoneSource(searchMap, info, pageNo);
            if (listMap != null) {
                sourceList.add(listMap);
            }
        }
        return sourceList;
    }

    /**
     * Builds the per-source entry that ListUtils.sort and flattenListItems read: the item holder
     * under "object", plus "veid", "fflag" and "fname". Both of the last two hold the source
     * version.
     */
    private Map loadDoneSource(Map<String, Object> searchMap, VirtualEntInfo info, int pageNo) {
        IWFService svc = WFServiceFactory.getService(info.getId());
        if (svc == null) {
            return null;
        }
        WfListObject listObject = new WfListObject();
        GetListParam param = WorkflowTaskCommonUtils.buildGetListParam(searchMap, info, pageNo, PAGESIZE);
        // A failure in one source is logged and leaves its list empty, so the other sources' items
        // still reach the page.
        try {
            WfListObject result = svc.getOverList(param);
            for (ListItemObject item : result.getIlist()) {
                listObject.getIlist().add(item);
            }
        } catch (Exception ex) {
            logger.error(String.format("fetchDoneData error. veid:%s, msg:%s", info.getId(), ex.getMessage()));
        }
        Map listMap = new HashMap<>();
        listMap.put("object", listObject);
        listMap.put("veid", info.getId());
        listMap.put("fflag", info.getVersion());
        listMap.put("fname", info.getVersion());
        return listMap;
    }

    /**
     * Without a sort type, ListUtils.sort merges the per-source lists, limited by PAGESIZE, and
     * its result is read from "list". With a sort type, the items are concatenated in source order
     * and cut to one page.
     */
    private List<ListItemObject> sortDoneItems(List sourceList, Map<String, Object> searchMap) {
        if (searchMap.containsKey("sortType")) {
            return flattenListItems(sourceList);
        } else {
            Map sortResult = ListUtils.sort(sourceList, "", PAGESIZE);
            return ((List<ListItemObject>) sortResult.get("list"));
        }
    }

    /**
     * Keeps source order and takes the first PAGESIZE items. For example, three sources with 10
     * items each give 30, and only the 10 from the first source are returned.
     */
    private List<ListItemObject> flattenListItems(List sourceList) {
        List<ListItemObject> allItems = new ArrayList<>();
        for (Object obj : sourceList) {
            Map listMap = (Map) obj;
            WfListObject lo = (WfListObject) listMap.get("object");
            allItems.addAll(lo.getIlist());
        }
        return allItems.size() > PAGESIZE ? allItems.subList(0, PAGESIZE) : allItems;
    }

    /**
     * Every row's "type" is forced to "handled" after conversion, whatever the converter set.
     */
    private List<Map<String, Object>> convertDoneItems(List<ListItemObject> reList, int pageNo) {
        SimpleDateFormat tf = WfUtils.getUserDateFormat(false);
        SimpleDateFormat df = WfUtils.getUserDateFormat(true);
        List<Map<String, Object>> result = new ArrayList<>(reList.size());
        for (ListItemObject item : reList) {
            Map<String, Object> row = WorkflowTaskCommonUtils.convertListItemToMap(item, tf, df);
            row.put("type", "handled");
            result.add(row);
        }
        updateModelCache(result, pageNo);
        return result;
    }

    /**
     * 获取我的在办/我的已办数据
     */
    private List<Map<String, Object>> fetchMyListData(Map<String, Object> searchMap, int pageNo,
                                                       String serviceMethod, String type) {
        // Follows the same collect, sort and convert steps as the done list, but uses the "my"
        // list service calls and item types.
        List sourceList = collectMySourceList(searchMap, pageNo, serviceMethod);
        List<MyListItemObject> reList = sortMyItems(sourceList, searchMap);
        return convertMyItems(reList, type, pageNo);
    }

    /**
     * The same source loop as collectDoneSourceList, passing serviceMethod down so each source is
     * asked for the right list.
     */
    private List collectMySourceList(Map<String, Object> searchMap, int pageNo, String serviceMethod) {
        List<VirtualEntInfo> entInfoList = EntInfoLoader.getInstance().getVirtualEntList();
        List sourceList = new ArrayList<>();
        for (VirtualEntInfo info : entInfoList) {
            if (WorkflowTaskCommonUtils.shouldSkipByBill(searchMap, info)) {
                continue;
            }
            Map listMap = loadMySource(searchMap, info, pageNo, serviceMethod);
            if (listMap != null) {
                sourceList.add(listMap);
            }
        }
        return sourceList;
    }

    /**
     * Builds the same entry shape as loadDoneSource, but holds a WfMyListObject. A failing service
     * leaves its list empty instead of dropping the source.
     */
    private Map loadMySource(Map<String, Object> searchMap, VirtualEntInfo info, int pageNo,
                            String serviceMethod) {
        IWFService svc = WFServiceFactory.getService(info.getId());
        if (svc == null) {
            return null;
        }
        WfMyListObject listObject = new WfMyListObject();
        GetListParam param = WorkflowTaskCommonUtils.buildGetListParam(searchMap, info, pageNo, PAGESIZE);
        try {
            // Only "myOverList" selects getMyOverList. Any other value, including "myList", calls
            // getMyList.
            WfMyListObject result = "myOverList".equals(serviceMethod)
                    ? svc.getMyOverList(param) : svc.getMyList(param);
            for (MyListItemObject item : result.getIlist()) {
                listObject.getIlist().add(item);
            }
        } catch (Exception ex) {
            logger.error(String.format("fetchMyListData error. veid:%s, msg:%s", info.getId(), ex.getMessage()));
        }
        Map listMap = new HashMap<>();
        listMap.put("object", listObject);
        listMap.put("veid", info.getId());
        listMap.put("fflag", info.getVersion());
        listMap.put("fname", info.getVersion());
        return listMap;
    }

    /**
     * Uses the same rule as sortDoneItems. ListUtils.sortMyList gets no PAGESIZE argument here, so
     * how many items it returns is decided inside it.
     */
    private List<MyListItemObject> sortMyItems(List sourceList, Map<String, Object> searchMap) {
        if (searchMap.containsKey("sortType")) {
            return flattenMyListItems(sourceList);
        } else {
            Map sortResult = ListUtils.sortMyList(sourceList, "");
            return ((List<MyListItemObject>) sortResult.get("list"));
        }
    }

    /**
     * Concatenates in source order and keeps at most PAGESIZE items, as flattenListItems does for
     * done items.
     */
    private List<MyListItemObject> flattenMyListItems(List sourceList) {
        List<MyListItemObject> allItems = new ArrayList<>();
        for (Object obj : sourceList) {
            Map listMap = (Map) obj;
            WfMyListObject lo = (WfMyListObject) listMap.get("object");
            allItems.addAll(lo.getIlist());
        }
        return allItems.size() > PAGESIZE ? allItems.subList(0, PAGESIZE) : allItems;
    }

    /**
     * The type passed in ("toApply" or "handled") goes into each converted row. It is also cached
     * through updateModelCache.
     */
    private List<Map<String, Object>> convertMyItems(List<MyListItemObject> reList, String type, int pageNo) {
        SimpleDateFormat tf = WfUtils.getUserDateFormat(false);
        SimpleDateFormat df = WfUtils.getUserDateFormat(true);
        List<Map<String, Object>> result = new ArrayList<>(reList.size());
        for (MyListItemObject item : reList) {
            result.add(WorkflowTaskCommonUtils.convertMyListItemToMap(item, tf, df, type));
        }
        updateModelCache(result, pageNo);
        return result;
    }

    // ==================== 快速审批 ====================

    private ApproveResult quickApprove(String veid, Map eMap,
                                       Map<Long, TaskInfo> taskIdInfoMap,
                                       String ifpass, String opinion) {
        // Builds the per-task model map and the task list from the same comma-separated "ids"
        // value. Ids with no entry in taskIdInfoMap are left out of both.
        Map<String, Object> immapping = buildImmapping(eMap, taskIdInfoMap);
        List<TaskInfo> taskInfos = collectTaskInfos(eMap, taskIdInfoMap);

        // 检查数字签名防护并过滤不可处理的任务
        SignCheckResult signCheck = checkSignRestriction(taskInfos, immapping);

        // checkSignRestriction has already removed blocked tasks from immapping, so this test must
        // come after it. If every task was blocked, the whole call fails with the sign messages
        // and the service is not called.
        if (WfUtils.isEmptyForMap(immapping)) {
            return buildSignErrorResult(taskInfos.size(), signCheck.errorMsg);
        }

        ApproveResult rm = doQuickApprove(veid, eMap, immapping, signCheck.validIds, ifpass, opinion);
        // Adds the blocked tasks to the service's own failures so the totals cover every requested
        // id.
        return mergeSignErrors(rm, signCheck);
    }

    /**
     * The "ids" entry must be a comma-separated list of numeric ids, because Long.parseLong throws
     * on any other token.
     */
    private Map<String, Object> buildImmapping(Map eMap, Map<Long, TaskInfo> taskIdInfoMap) {
        JSONObject modelCaches = (JSONObject) this.getModelCache();
        String[] taskIds = ((String) eMap.get("ids")).split(",");
        Map<String, Object> immapping = new HashMap<>(taskIds.length);

        for (String taskId : taskIds) {
            TaskInfo taskInfo = taskIdInfoMap.get(Long.parseLong(taskId));
            if (taskInfo != null) {
                immapping.put(taskId, findOrBuildModel(modelCaches, taskId, taskInfo));
            }
        }
        return immapping;
    }

    /**
     * Prefers the row already cached for the task so the service receives everything the list
     * loaded. When the task is not on a cached page, it builds a map with just taskId and
     * isBizTask.
     */
    private Object findOrBuildModel(JSONObject modelCaches, String taskId, TaskInfo taskInfo) {
        for (Map.Entry<String, Object> entry : modelCaches.entrySet()) {
            JSONObject model = (JSONObject) entry.getValue();
            if (model.getString("taskId").equals(taskId)) {
                return model;
            }
        }
        Map<String, Object> modelEntry = new HashMap<>(2);
        modelEntry.put("taskId", taskId);
        modelEntry.put("isBizTask", String.valueOf(taskInfo.isBizTask()));
        return modelEntry;
    }

    /**
     * Gives the same id filtering as buildImmapping, keeping the TaskInfo objects in the order of
     * the ids string.
     */
    private List<TaskInfo> collectTaskInfos(Map eMap, Map<Long, TaskInfo> taskIdInfoMap) {
        String[] taskIds = ((String) eMap.get("ids")).split(",");
        List<TaskInfo> taskInfos = new ArrayList<>(taskIds.length);
        for (String taskId : taskIds) {
            TaskInfo info = taskIdInfoMap.get(Long.parseLong(taskId));
            if (info != null) {
                taskInfos.add(info);
            }
        }
        return taskInfos;
    }

    /** 签名检查结果：携带可处理的任务ID列表、错误消息和错误数量 */
    private static class SignCheckResult {
        /**
         * One localized message per blocked task is appended here with no separator.
         */
        StringBuilder errorMsg = new StringBuilder();
        /**
         * Ids of the tasks that passed, comma-joined. They are sent as "assignIds".
         */
        StringJoiner validIds = new StringJoiner(",");
        /**
         * Number of blocked tasks. mergeSignErrors adds it to the fail count.
         */
        int errorCount = 0;
    }

    /**
     * Splits the tasks into blocked and allowed. It also removes blocked ids from the caller's
     * immapping, so the map passed in is changed.
     */
    private SignCheckResult checkSignRestriction(List<TaskInfo> taskInfos, Map<String, Object> immapping) {
        SignCheckResult result = new SignCheckResult();
        for (TaskInfo taskInfo : taskInfos) {
            if (hasSignRestriction(taskInfo)) {
                immapping.remove(taskInfo.getId().toString());
                appendSignError(result, taskInfo);
            } else {
                result.validIds.add(taskInfo.getId().toString());
            }
        }
        return result;
    }

    /**
     * A task is blocked when its control setting has either "dataSignedVerify" or "dataSignedAdd".
     */
    private boolean hasSignRestriction(TaskInfo taskInfo) {
        String control = taskInfo.getControl();
        return WorkflowTaskCommonUtils.isControlSetting(control, "dataSignedVerify")
                || WorkflowTaskCommonUtils.isControlSetting(control, "dataSignedAdd");
    }

    private void appendSignError(SignCheckResult result, TaskInfo taskInfo) {
        result.errorMsg.append(String.format(ResManager.loadKDString(
                "%s：该节点启动了“数字签名”以防数据篡改，请前往PC端处理，不支持移动端处理。",
                "WfListPlugin_16", "bos-wf-task", new Object[0]), taskInfo.getBillNo()));
        result.errorCount++;
    }

    /**
     * Used when no task is left to send. Every requested task counts as failed, and the same text
     * goes into both result and message.
     */
    private ApproveResult buildSignErrorResult(int totalCount, StringBuilder errorMsg) {
        ApproveResult result = new ApproveResult();
        result.setSuccess(false);
        result.setFailCount(totalCount);
        result.setSuccessCount(0);
        result.setResult(errorMsg.toString());
        result.setMessage(errorMsg.toString());
        return result;
    }

    private ApproveResult doQuickApprove(String veid, Map eMap,
                                         Map<String, Object> immapping,
                                         StringJoiner ids, String ifpass, String opinion) {
        // Builds the raw map handed to quickApprove, taking "flag" and "assigntype" from the event
        // map as they are.
        Map map = new HashMap();
        map.put("assignIds", ids.toString());
        map.put("immapping", immapping);
        map.put("veid", veid);
        map.put("flag", eMap.get("flag"));
        map.put("opinion", opinion);
        map.put("ifpass", ifpass);
        map.put("assigntype", eMap.get("assigntype"));
        // Sets the session's current vid to veid before the service is obtained through the
        // no-argument factory call.
        ContextSession.setCurrentVid(veid);
        // Resets paging so the next list load starts again from page 1 after tasks have been
        // processed.
        this.getPageCache().put("PageNo", "1");
        return WFServiceFactory.getService().quickApprove(map);
    }

    /**
     * For example, if the service reports 1 failure and 2 tasks were blocked, the fail count
     * becomes 3. The sign messages are appended to both message and result.
     */
    private ApproveResult mergeSignErrors(ApproveResult rm, SignCheckResult signCheck) {
        if (signCheck.errorCount > 0) {
            rm.setFailCount(rm.getFailCount() + signCheck.errorCount);
            rm.setMessage(String.format("%s%s", rm.getMessage(), signCheck.errorMsg));
            rm.setResult(String.format("%s%s", rm.getResult(), signCheck.errorMsg));
        }
        return rm;
    }

    // ==================== 批量审批/驳回/标记 ====================

    /**
     * 获取TaskService实例
     */
    private TaskService getTaskService() {
        // A new lookup on each call. Every TaskService use in this class goes through here.
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService();
    }

    /**
     * 批量审批通用处理（先查询任务再校验）
     *
     * @param taskIds    任务ID列表
     * @param opType     操作类型: approve/reject
     * @param opinion    审批意见
     * @return 结果Map（success、successCount、failedCount、message）
     */
    private Map<String, Object> executeApproval(List<Long> taskIds, String opType, String opinion) {
        // Loads the tasks first so they can be checked before anything is changed. If none are
        // found, the batch fails with all requested ids counted as failed.
        List<TaskInfo> tasksByIds = getTaskService().getTasksByIdsBatchCmd(taskIds, null);
        if (tasksByIds == null || tasksByIds.isEmpty()) {
            return buildApprovalResult(false, 0, taskIds.size(),
                ResManager.loadKDString("未找到对应的待办任务", "WfListPluginNew_3", "bos-wf-task", new Object[0]));
        }

        // The check applies to the whole batch. A single task that cannot be processed in bulk
        // rejects all of them, and none is sent to the service.
        if (!WorkflowTaskCommonUtils.canBatchProcess(tasksByIds)) {
            return buildApprovalResult(false, 0, taskIds.size(),
                ResManager.loadKDString("包含不支持快捷审批的待办任务，请前往单据页面处理", "WfListPluginNew_4", "bos-wf-task", new Object[0]));
        }

        return callBatchApproval(taskIds, tasksByIds, opType, opinion);
    }

    /**
     * Passes the ids as one comma-joined string, the opinion as a locale string, and the variables
     * map to one TaskService batch call.
     */
    private Map<String, Object> callBatchApproval(List<Long> taskIds, List<TaskInfo> tasksByIds, String opType, String opinion) {
        String taskIdsStr = joinTaskIds(taskIds);
        ILocaleString opinionLocale = buildOpinionLocale(opType, opinion);
        Map<String, Object> variables = buildApprovalVariables(opType, opinionLocale);

        // 驳回时查找当前任务对应的BpmnModel，获取auditNumber
        enrichRejectVariables(variables, tasksByIds, opType);

        try {
            String resultStr = getTaskService().updateBillAndCompleteForBatch(taskIdsStr, opinionLocale, variables);
            return parseApprovalResult(resultStr, taskIds.size());
        } catch (Exception ex) {
            logger.error("审批异常: " + ex.getMessage(), ex);
            return buildApprovalResult(false, 0, taskIds.size(), ex.getMessage());
        }
    }

    /**
     * 驳回操作时，设置驳回决策编号和动态驳回类型
     */
    private void enrichRejectVariables(Map<String, Object> variables, List<TaskInfo> taskInfos, String opType) {
        // Only rejection needs extra variables. "dynType" is always set for a reject, while
        // "auditNumber" is added only when a reject decision was found.
        if (!"reject".equals(opType)) {
            return;
        }
        String auditNumber = findRejectAuditNumber(taskInfos);
        if (WfUtils.isNotEmpty(auditNumber)) {
            variables.put("auditNumber", auditNumber);
        }
        variables.put("dynType", "dynReject");
    }

    /**
     * 从BpmnModel中查找当前任务节点的驳回决策编号
     */
    private String findRejectAuditNumber(List<TaskInfo> taskInfos) {
        // Only the first task's process definition and node are checked, so the decision number
        // found is used for the whole batch.
        if (taskInfos == null || taskInfos.isEmpty()) {
            return null;
        }
        try {
            TaskInfo taskInfo = taskInfos.get(0);
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            BpmnModel model = wfService.getRepositoryService()
                .getBpmnModel(taskInfo.getProcessDefinitionId(), null);
            if (model == null) {
                return null;
            }
            FlowElement element = model.getFlowElement(taskInfo.getTaskDefinitionKey());
            if (!(element instanceof AuditTask)) {
                return null;
            }
            return findRejectDecisionNumber((AuditTask)element);
        } catch (Exception e) {
            logger.warn("查找驳回决策编号异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 从审批节点的决策选项中查找驳回决策的编号
     */
    private String findRejectDecisionNumber(AuditTask auditTask) {
        // Returns the number of the first decision option whose audit type is "reject". It returns
        // null when the node has no options or none of them rejects.
        List<DecisionOption> options = auditTask.getDecisionOptions();
        if (options == null) {
            return null;
        }
        for (DecisionOption option : options) {
            if ("reject".equals(option.getAuditType())) {
                return option.getNumber();
            }
        }
        return null;
    }

    /**
     * Joins the ids in list order with commas. For example, [5, 9] becomes "5,9".
     */
    private String joinTaskIds(List<Long> taskIds) {
        StringJoiner joiner = new StringJoiner(",");
        for (Long taskId : taskIds) {
            joiner.add(String.valueOf(taskId));
        }
        return joiner.toString();
    }

    /**
     * An empty opinion gets a localized default. "approve" gets the agree text, and every other
     * operation type gets the reject text.
     */
    private ILocaleString buildOpinionLocale(String opType, String opinion) {
        if (WfUtils.isEmpty(opinion)) {
            String defaultOpinion = "approve".equals(opType)
                ? ResManager.loadKDString("同意", "WfListPluginNew_2", "bos-wf-task", new Object[0])
                : ResManager.loadKDString("驳回", "WfListPluginNew_1", "bos-wf-task", new Object[0]);
            return WfUtils.getMultiLangValue(defaultOpinion);
        }
        return WfUtils.getMultiLangValue(opinion);
    }

    /**
     * The operation type is stored under both "batchOpType" and "auditType". "terminal" marks the
     * request as coming from mobile.
     */
    private Map<String, Object> buildApprovalVariables(String opType, ILocaleString opinionLocale) {
        Map<String, Object> variables = new HashMap<>(8);
        variables.put("batchOpType", opType);
        variables.put("auditType", opType);
        variables.put("auditMessage", opinionLocale);
        variables.put("terminal", "mobile");
        return variables;
    }

    /**
     * Success needs at least one success and no failures. For example, 3 successes and 0 failures
     * is true, 0 and 0 is false, and 2 and 1 is false.
     */
    private Map<String, Object> parseApprovalResult(String resultStr, int totalCount) {
        if (StringUtils.isEmpty(resultStr)) {
            return buildApprovalResult(false, 0, totalCount,
                ResManager.loadKDString("审批接口返回为空", "WfListPluginNew_5", "bos-wf-task", new Object[0]));
        }
        // Missing count keys read as 0 through getIntValue.
        JSONObject resultJson = JSON.parseObject(resultStr);
        int successCount = resultJson.getIntValue("successCount");
        int failedCount = resultJson.getIntValue("failedCount");
        String message = extractFailMessage(resultJson);
        return buildApprovalResult(successCount > 0 && failedCount == 0, successCount, failedCount, message);
    }

    /**
     * Joins the failure entries with "; ". When there is no "failList", or it is empty, the
     * message is an empty string.
     */
    private String extractFailMessage(JSONObject resultJson) {
        JSONArray failList = resultJson.getJSONArray("failList");
        if (failList == null || failList.isEmpty()) {
            return "";
        }
        StringJoiner msgJoiner = new StringJoiner("; ");
        for (int i = 0; i < failList.size(); i++) {
            msgJoiner.add(failList.getString(i));
        }
        return msgJoiner.toString();
    }

    /**
     * This map uses the key "failedCount", while the responses pushed to the control use
     * "failCount". sendBatchResult and doSwipeApproval translate between the two.
     */
    private Map<String, Object> buildApprovalResult(boolean success, int successCount,
                                                    int failedCount, String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("successCount", successCount);
        result.put("failedCount", failedCount);
        result.put("message", message);
        return result;
    }

    /**
     * 批量同意
     */
    private void handleOnBatchAgree(CustomEventArgs e) {
        // An empty opinion here is replaced by the default agree text in buildOpinionLocale.
        doBatchApproval(e, "approve", "", "batchAgreeResult");
    }

    /**
     * 批量驳回
     */
    private void handleOnBatchReject(CustomEventArgs e) {
        // Resolves a default reject opinion before the shared path. doBatchApproval parses the
        // event params again on its own.
        JSONObject params = WorkflowTaskCommonUtils.parseCustomEventParams(e);
        String opinion = params.getString("opinion");
        if (StringUtils.isEmpty(opinion)) {
            opinion = ResManager.loadKDString("驳回", "WfListPluginNew_1", "bos-wf-task", new Object[0]);
        }
        doBatchApproval(e, "reject", opinion, "batchRejectResult");
    }

    /**
     * The "ids" param must be a non-empty JSON array. Otherwise a failed response with zero counts
     * is pushed, and no task is loaded.
     */
    private void doBatchApproval(CustomEventArgs e, String opType, String opinion, String responseType) {
        JSONObject params = WorkflowTaskCommonUtils.parseCustomEventParams(e);
        JSONArray idsArr = params.getJSONArray("ids");
        if (idsArr == null || idsArr.isEmpty()) {
            sendApprovalResponse(responseType, null, null, false, 0, 0,
                ResManager.loadKDString("参数缺少ids", "WfListPluginNew_6", "bos-wf-task", new Object[0]));
            return;
        }
        List<Long> taskIds = parseTaskIdArray(idsArr);
        Map<String, Object> result = executeApproval(taskIds, opType, opinion);
        sendBatchResult(responseType, result);
    }

    /**
     * Unlike parseLongArray, empty or non-numeric entries are not skipped. Long.parseLong throws,
     * which stops the handler before any response is pushed.
     */
    private List<Long> parseTaskIdArray(JSONArray idsArr) {
        List<Long> taskIds = new ArrayList<>(idsArr.size());
        for (int i = 0; i < idsArr.size(); i++) {
            taskIds.add(Long.parseLong(idsArr.getString(i)));
        }
        return taskIds;
    }

    /**
     * Unboxes the result map into the response fields. Every map built by buildApprovalResult has
     * all four keys set, which this relies on.
     */
    private void sendBatchResult(String responseType, Map<String, Object> result) {
        sendApprovalResponse(responseType, null, null,
            (Boolean) result.get("success"),
            (Integer) result.get("successCount"),
            (Integer) result.get("failedCount"),
            (String) result.get("message"));
    }

    /**
     * 滑动操作（同意/驳回/标记）
     */
    private void handleOnSwipeAction(CustomEventArgs e) {
        // The reply always echoes "id" and "action", so the control can find the card the swipe
        // came from.
        JSONObject params = WorkflowTaskCommonUtils.parseCustomEventParams(e);
        String taskIdStr = params.getString("id");
        String action = params.getString("action");

        if (StringUtils.isEmpty(taskIdStr) || StringUtils.isEmpty(action)) {
            sendApprovalResponse("swipeActionResult", taskIdStr, action, false, 0, 0,
                ResManager.loadKDString("参数缺少id或action", "WfListPluginNew_7", "bos-wf-task", new Object[0]));
            return;
        }

        dispatchSwipeAction(taskIdStr, action);
    }

    /**
     * "urgent" and "important" change the task's priority in the database. Any other action is
     * treated as an approval and checked in doSwipeApproval.
     */
    private void dispatchSwipeAction(String taskIdStr, String action) {
        if ("urgent".equals(action) || "important".equals(action)) {
            doMarkTask(taskIdStr, action);
        } else {
            doSwipeApproval(taskIdStr, action);
        }
    }

    /**
     * Only "agree" and "reject" map to an operation. Any other action gets a failed response that
     * includes the action text.
     */
    private void doSwipeApproval(String taskIdStr, String action) {
        String opType = resolveOpType(action);
        if (opType == null) {
            sendApprovalResponse("swipeActionResult", taskIdStr, action, false, 0, 0,
                String.format(ResManager.loadKDString("不支持的操作类型: %s", "WfListPluginNew_8", "bos-wf-task", new Object[0]), action));
            return;
        }

        // A swipe is a batch of one, so it goes through the same checks as a batch and gets the
        // default opinion for its operation.
        List<Long> taskIds = Collections.singletonList(Long.parseLong(taskIdStr));
        Map<String, Object> result = executeApproval(taskIds, opType, "");
        sendApprovalResponse("swipeActionResult", taskIdStr, action,
            (Boolean) result.get("success"),
            (Integer) result.get("successCount"),
            (Integer) result.get("failedCount"),
            (String) result.get("message"));
    }

    private String resolveOpType(String action) {
        if ("agree".equals(action)) {
            return "approve";
        } else if ("reject".equals(action)) {
            return "reject";
        }
        return null;
    }

    /**
     * 标记重要/紧急：直接操作数据库
     */
    private void doMarkTask(String taskIdStr, String action) {
        // Both the priority value and the mark id are chosen from the action. Every action other
        // than "urgent" gets the important values.
        int priorityValue = "urgent".equals(action) ? MARK_URGENCY_VALUE : MARK_IMPORTANT_VALUE;
        Long markId = "urgent".equals(action) ? MARK_URGENCY_MARKID : MARK_IMPORTANT_MARKID;

        // Folder rules are synced only after both updates have committed, so a failed mark leaves
        // them untouched.
        boolean success = executeMarkSql(taskIdStr, priorityValue, markId);
        if (success) {
            syncFolderRulesAfterMark(taskIdStr);
        }

        // A single task is reported as one success or one failure. The message stays empty on
        // success.
        sendApprovalResponse("swipeActionResult", taskIdStr, action, success,
            success ? 1 : 0, success ? 0 : 1,
            success ? "" : ResManager.loadKDString("任务标记失败", "WfListPluginNew_9", "bos-wf-task", new Object[0]));
    }

    private boolean executeMarkSql(String taskIdStr, int priorityValue, Long markId) {
        Long userId = RequestContext.get().getCurrUserId();
        // The task id is the only bound parameter. The priority, mark id and user id are written
        // straight into the SQL text.
        List<Object[]> params = Collections.singletonList(new Object[]{Long.parseLong(taskIdStr)});

        String updateParticipant = "update t_wf_participant set fpriority ="
                + priorityValue + " where ftaskid =?;";
        // Only the current user's priority relation row for the task is changed. The participant
        // update changes every participant row of the task.
        String updateRelation = "update t_wf_rtrelation set fpriority="
                + priorityValue + ",fmarkid=" + markId
                + " where fuserid=" + userId + " and ftaskid=? and fruletype='priority';";

        // Both updates run in their own new transaction. A failure in either one rolls both back,
        // and the handle is closed on every path.
        TXHandle handle = TX.requiresNew();
        try {
            WfDBUtils.executeBatch(updateParticipant, params, 1000);
            WfDBUtils.executeBatch(updateRelation, params, 1000);
            return true;
        } catch (Exception ex) {
            handle.markRollback();
            logger.error("标记任务异常: " + ex.getMessage(), ex);
            return false;
        } finally {
            handle.close();
        }
    }

    /**
     * Runs after the mark has committed. A failure here is only logged as a warning and does not
     * change the response already decided.
     */
    private void syncFolderRulesAfterMark(String taskIdStr) {
        try {
            Long userId = RequestContext.get().getCurrUserId();
            Long taskId = Long.parseLong(taskIdStr);
            getTaskService().syncFolderRulesForTasks(userId, Collections.singletonList(taskId));
        } catch (Exception ex) {
            logger.warn("标记后同步文件夹规则异常: " + ex.getMessage());
        }
    }

    /**
     * Builds the reply for swipe and batch approval events. "id" and "action" are added only when
     * given, and batch replies pass null for both.
     */
    private void sendApprovalResponse(String responseType, String taskId, String action,
                                      boolean success, int successCount, int failCount, String message) {
        Map<String, Object> response = new HashMap<>(8);
        response.put("type", responseType);
        response.put("success", success);
        response.put("successCount", successCount);
        response.put("failCount", failCount);
        response.put("message", message);
        if (taskId != null) {
            response.put("id", taskId);
        }
        if (action != null) {
            response.put("action", action);
        }
        pushToCustomControl(response);
    }

    /**
     * 批量催办
     */
    private void handleOnBatchRemind(CustomEventArgs e) {
        // These ids are process instance ids, not task ids, and they are passed to taskReminders
        // as such.
        JSONObject params = WorkflowTaskCommonUtils.parseCustomEventParams(e);
        JSONArray idsArr = params.getJSONArray("ids");
        if (idsArr == null || idsArr.isEmpty()) {
            pushBatchRemindResponse(false, 0, 0,
                ResManager.loadKDString("参数缺少ids", "WfListPluginNew_6", "bos-wf-task", new Object[0]));
            return;
        }

        List<Long> processInstanceIds = parseLongArray(idsArr);
        // Catches arrays whose entries are all empty strings, which parseLongArray drops, leaving
        // nothing to send.
        if (processInstanceIds.isEmpty()) {
            pushBatchRemindResponse(false, 0, 0,
                ResManager.loadKDString("参数缺少ids", "WfListPluginNew_6", "bos-wf-task", new Object[0]));
            return;
        }

        // Checked only after the ids are known to be valid, so malformed requests never use up the
        // daily quota.
        String rateLimitMsg = checkBatchRemindRateLimit();
        if (rateLimitMsg != null) {
            pushBatchRemindResponse(false, 0, 0, rateLimitMsg);
            return;
        }

        doBatchRemind(processInstanceIds);
    }

    /**
     * 检查批量催办频率限制（包含次数限制和点击间隔限制）
     *
     * @return 错误消息，null表示通过检查
     */
    private String checkBatchRemindRateLimit() {
        // The daily count is kept per user id string in WfCacheHelper. It is compared with the
        // configured limit, and any count at or above the limit is refused.
        String userId = RequestContext.get().getUserId();

        // 1. 检查每日次数限制
        int count = WfCacheHelper.getBatchRemindCount(userId);
        int batchRemindLimit = WfConfigurationUtil.getBatchRemindLimit();
        if (count >= batchRemindLimit) {
            return String.format(
                ResManager.loadKDString("今日批量催办次数已达上限（%s次），请明日再试。", "WfMyListPlugin_7", "bos-wf-task", new Object[0]),
                batchRemindLimit);
        }

        // 2. 检查点击间隔限制
        String msg = WfCacheHelper.checkClickRateLimit("batchremind", 5, TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(10),
                ResManager.loadKDString("批量催办", "WfMyListPlugin_8", "bos-wf-task", new Object[0]));
        if (WfUtils.isNotEmpty(msg)) {
            return msg;
        }

        // 3. 通过检查，记录本次操作
        WfCacheHelper.incrementBatchRemindCount(userId);
        WfCacheHelper.addClickTimeMillis("batchremind");
        return null;
    }

    private void doBatchRemind(List<Long> processInstanceIds) {
        int successCount = 0;
        int failCount = 0;
        // The empty delimiter joins the reasons back to back, with nothing between them.
        StringJoiner failReason = new StringJoiner("");
        try {
            LocaleString reminderMsg = new LocaleString(
                ResManager.loadKDString("您好，事情紧急，请尽快处理，谢谢。",
                    "TaskReminderPlugin_1", "bos-wf-formplugin", new Object[0]));
            // Sends all instance ids in one call with a single localized reminder message.
            Long[] processInstanceIdArr = processInstanceIds.toArray(new Long[0]);
            BatchOperateResult batchOperateResult = getTaskService().taskReminders(processInstanceIdArr, reminderMsg);
            successCount = batchOperateResult.getSucessCount();
            failCount = batchOperateResult.getFailedCount();
            buildRemindFailReason(failReason, batchOperateResult);
        } catch (Exception ex) {
            logger.error("batch remind error: " + ex.getMessage(), ex);
            failCount = processInstanceIds.size();
            failReason.add(ex.getMessage());
        }
        // Success means no failures. This includes the case where the service reports 0 successes
        // and 0 failures.
        pushBatchRemindResponse(failCount == 0, successCount, failCount, failReason.toString());
    }

    /**
     * Per-item results take priority. Only their "failed" entries add a reason, and the
     * batch-level validate message is used only when there are no item results.
     */
    private void buildRemindFailReason(StringJoiner failReason, BatchOperateResult batchOperateResult) {
        List<OperateResult> operateResults = batchOperateResult.getOperateResults();
        if (WfUtils.isNotEmptyForCollection(operateResults)) {
            for (OperateResult operateResult : operateResults) {
                if ("failed".equals(operateResult.getOperateStatus())) {
                    failReason.add(operateResult.getOperateMsg());
                }
            }
        } else if (WfUtils.isNotEmpty(batchOperateResult.getValidateMsg())) {
            failReason.add(batchOperateResult.getValidateMsg());
        }
    }

    /**
     * 解析JSONArray为Long列表（跳过空值）
     */
    private List<Long> parseLongArray(JSONArray idsArr) {
        List<Long> ids = new ArrayList<>(idsArr.size());
        for (int i = 0; i < idsArr.size(); i++) {
            String idStr = idsArr.getString(i);
            if (!StringUtils.isEmpty(idStr)) {
                ids.add(Long.parseLong(idStr));
            }
        }
        return ids;
    }

    private void pushBatchRemindResponse(boolean success, int successCount, int failCount, String message) {
        Map<String, Object> response = new HashMap<>(8);
        response.put("type", "batchRemindResult");
        response.put("success", success);
        response.put("successCount", successCount);
        response.put("failCount", failCount);
        response.put("message", message);
        pushToCustomControl(response);
    }

    /**
     * 单卡片点击查看详情
     */
    private void handleOnCardClick(CustomEventArgs e) {
        // A card click opens the bill from cached row data. When the id is missing or the row is
        // not found, nothing is opened and no reply is pushed.
        JSONObject params = WorkflowTaskCommonUtils.parseCustomEventParams(e);
        String taskIdStr = params.getString("id");
        if (StringUtils.isEmpty(taskIdStr)) {
            logger.warn("onCardClick参数缺少id");
            return;
        }

        Map<String, Object> rowData = findRowInModelCache(taskIdStr);
        if (rowData != null) {
            openBill(rowData);
        }
    }

    /**
     * Searches the cached rows of every page loaded so far. A task that is not on a loaded page
     * cannot be opened this way.
     */
    private Map<String, Object> findRowInModelCache(String taskIdStr) {
        Map modelCache = getModelCache();
        for (Object value : modelCache.values()) {
            Map<String, Object> row = (Map<String, Object>) value;
            // Compares both sides as strings through str, so a numeric taskId in the cache still
            // matches the id the client sends.
            if (taskIdStr.equals(WorkflowTaskCommonUtils.str(row.get("taskId")))) {
                return row;
            }
        }
        logger.warn("onCardClick未在modelCache中找到taskId: " + taskIdStr);
        return null;
    }

    // ==================== 打开单据 ====================

    /**
     * 基于modelCache中的数据打开单据
     */
    private void openBill(Map<String, Object> rowData) {
        // Sets the session's vid to the row's source before any form or URL is opened.
        String veid = WorkflowTaskCommonUtils.str(rowData.get("veid"));
        ContextSession.setCurrentVid(veid);

        // isBizTask is cached as a string. Boolean.parseBoolean treats anything other than "true"
        // (in any case), including null, as false.
        boolean isBizTask = Boolean.parseBoolean(WorkflowTaskCommonUtils.str(rowData.get("isBizTask")));
        if (isBizTask) {
            openBizTask(rowData);
        } else {
            openNormalTask(rowData);
        }
    }

    private void openBizTask(Map<String, Object> rowData) {
        String category = WorkflowTaskCommonUtils.str(rowData.get("category"));
        String formId = WorkflowTaskCommonUtils.str(rowData.get("billformid"));
        // Business tasks from outside systems open an external link. All other business tasks open
        // their form by billformid.
        if (!TaskModelUtils.isOuterSystemTask(category)) {
            showForm(formId, buildRowParamMap(rowData));
        } else {
            openExternalTask(rowData);
        }
    }

    private void openExternalTask(Map<String, Object> rowData) {
        // Looks the task up again with type "toHandle" to build the external form link. The cached
        // taskId must be numeric.
        Long taskId = Long.parseLong(WorkflowTaskCommonUtils.str(rowData.get("taskId")));
        TaskInfo taskInfo = getTaskService().findTaskByIdAndType(taskId, "toHandle");
        TaskModelExternalService service = TaskModelExternalService.create();
        this.getView().openUrl(service.getFormServiceLink(taskInfo, false));
    }

    private void openNormalTask(Map<String, Object> rowData) {
        String formId = WorkflowTaskCommonUtils.str(rowData.get("billformid"));
        String billUrl = WorkflowTaskCommonUtils.str(rowData.get("billurl"));

        // A form id is preferred over a URL. When the row has neither, the click does nothing.
        if (!StringUtils.isEmpty(formId)) {
            showForm(formId, buildRowParamMap(rowData));
        } else if (!StringUtils.isEmpty(billUrl)) {
            openBillUrl(billUrl);
        }
    }

    private void openBillUrl(String billUrl) {
        // The cached search string is turned into URL parameters. "&isnew=yes" is appended after
        // them.
        String searchmapstr = this.getPageCache().get("searchmap");
        String param = ListUtils.getUrlParam(searchmapstr);
        this.getView().openUrl(billUrl + param + "&isnew=yes");
    }

    /**
     * 将Map<String, Object>转换为Map<String, String>
     */
    private Map<String, String> buildRowParamMap(Map<String, Object> rowData) {
        // Every cached value is turned into a string, so all row fields can be passed as string
        // custom params.
        Map<String, String> map = new HashMap<>(rowData.size());
        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
            map.put(entry.getKey(), WorkflowTaskCommonUtils.str(entry.getValue()));
        }
        return map;
    }

    /**
     * The order matters: the search map and callback are set before the auto-next setting, which
     * reads the same row map, and only then is the form shown.
     */
    private void showForm(String fid, Map<String, String> map) {
        FormShowParameter fsp = buildFormShowParameter(fid, map);
        applySearchMapAndCallBack(fsp);
        setAutoExeNextTaskParameter(fsp, map);
        this.getView().showForm(fsp);
    }

    private FormShowParameter buildFormShowParameter(String fid, Map<String, String> map) {
        // Starts from this view's own custom params, or an empty map, adds "formId", and then sets
        // each row field as a custom param.
        Map<String, Object> para = getExistingCustomParams();
        para.put("formId", fid);
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            fsp.setCustomParam(entry.getKey(), entry.getValue());
        }
        return fsp;
    }

    private Map<String, Object> getExistingCustomParams() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter != null && parameter.getCustomParams() != null) {
            return parameter.getCustomParams();
        }
        return new HashMap<>();
    }

    private void applySearchMapAndCallBack(FormShowParameter fsp) {
        // The cached search string is parsed and passed on as the "searchmap" param.
        String searchmapstr = this.getPageCache().get("searchmap");
        Map searchMap = JSON.parseObject(searchmapstr);
        fsp.setCustomParam("searchmap", searchMap);
        fsp.setCustomParam("mobileMobFlag", "wf_approvelist_mob");
        // Closing the form comes back to closedCallBack with the "getfilter" key, where a
        // "refresh" result reloads the counts.
        fsp.setCloseCallBack(new CloseCallBack(this, "getfilter"));
        fsp.getOpenStyle().setShowType(ShowType.Floating);
        // Only forms for tasks still waiting to be handled ask the client to send a request after
        // they close.
        if ("toHandle".equals(fsp.getCustomParam("type"))) {
            fsp.setClientParam("requestAfterClose", true);
        }
    }

    private void setAutoExeNextTaskParameter(FormShowParameter fsp, Map<String, String> map) {
        // Only a task of type "toHandle" gets the next-task list and the extra plugin, and only
        // when the feature check returns true.
        if ("toHandle".equals(map.get("type")) && isAutoExeNextTask()) {
            List<Long> taskIdsList = buildNextTaskIdsList(map.get("taskId"));
            fsp.setCustomParam("autoExeNextTaskList", taskIdsList);
            fsp.addCustPlugin("kd.bos.workflow.autogonext.plugin.ApprovalBeforeClosedPlugin");
        }
    }

    /**
     * The reflected result is cast to boolean. Any exception, including a missing method, is
     * logged at info level and gives false.
     */
    private boolean isAutoExeNextTask() {
        try {
            return (boolean) taskFeatureUtilMethod.invoke(taskFeatureUtil);
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
        }
        return false;
    }

    private List<Long> buildNextTaskIdsList(String currentTaskId) {
        Map modelCache = getModelCache();
        List<Map.Entry<String, Object>> list = new ArrayList<>(modelCache.entrySet());
        // The cache keys are list positions stored as strings, so they are sorted as numbers. As
        // strings, "10" would sort before "2".
        Collections.sort(list, (o1, o2) -> Integer.parseInt(o1.getKey()) - Integer.parseInt(o2.getKey()));
        List<Long> taskIdsList = new ArrayList<>();
        boolean found = false;
        for (Map.Entry<String, Object> entry : list) {
            Map iteMap = (Map) entry.getValue();
            if (iteMap == null || iteMap.isEmpty()) {
                continue;
            }
            Object taskIdObj = iteMap.get("taskId");
            if (taskIdObj == null) {
                continue;
            }
            // Returns the current task and every cached task after it. For example, positions 0 to
            // 4 holding A to E with C current give [C, D, E].
            if (found) {
                taskIdsList.add(Long.parseLong(taskIdObj.toString()));
                continue;
            }
            // taskIdObj is compared with the string form of the current id using equals.
            if (taskIdObj.equals(currentTaskId)) {
                taskIdsList.add(Long.parseLong(taskIdObj.toString()));
                found = true;
            }
        }
        return taskIdsList;
    }

    // ==================== 弹窗回调 ====================

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        // Only a map result whose "operation" is "refresh" reloads the counts. Any other return
        // data is ignored.
        if (data instanceof Map) {
            String operation = (String)((Map)data).get("operation");
            if ("refresh".equals(operation)) {
                refreshCount();
            }
        }
    }

    // ==================== 公共辅助 ====================

    private String resolveCurrentType(CustomEventArgs e) {
        // The "type" param wins, then the cached tab, then "watingtask".
        JSONObject params = WorkflowTaskCommonUtils.parseCustomEventParams(e);
        String type = params.getString("type");
        if (StringUtils.isEmpty(type)) {
            type = this.getPageCache().get("currentTab");
        }
        return StringUtils.isEmpty(type) ? "watingtask" : type;
    }

    /**
     * 刷新待办、在办任务的数量
     */
    private void refreshCount() {
        // Recounts across every virtual enterprise and updates only the to-do and my-in-progress
        // captions.
        List<VirtualEntInfo> list = EntInfoLoader.getInstance().getVirtualEntList();
        int[] counts = sumTodoAndMyDoingCounts(list);
        updateCountCaptions(counts[0], counts[1]);
    }

    private int[] sumTodoAndMyDoingCounts(List<VirtualEntInfo> list) {
        int todoCount = 0;
        int myDoingCount = 0;
        // Each source is counted on its own. A failing or missing service is skipped, so the
        // totals may cover only some sources.
        for (VirtualEntInfo info : list) {
            try {
                IWFService svc = WFServiceFactory.getService(info.getId());
                if (svc == null) {
                    continue;
                }
                GetCountParam param = new GetCountParam();
                param.setVeid(info.getId());
                WfCountObject obj = svc.getCount(param);
                todoCount += obj.getTodoCount();
                myDoingCount += obj.getMyTodoCount();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return new int[] { todoCount, myDoingCount };
    }

    /**
     * The captions show the counts in brackets, for example 7 to-do tasks give the to-do caption
     * with "(7)".
     */
    private void updateCountCaptions(int todoCount, int myDoingCount) {
        setCaption("watingtask",
            String.format(ResManager.loadKDString("待办(%s)", "WfListPlugin_9", "bos-wf-task", new Object[0]), todoCount));
        setCaption("mywaiting",
            String.format(ResManager.loadKDString("我的在办(%s)", "WfListPlugin_10", "bos-wf-task", new Object[0]), myDoingCount));
    }

    /**
     * Replaces the control's text through a metadata update, wrapped as a LocaleString.
     */
    private void setCaption(String id, String text) {
        Map<String, Object> titlemap = new HashMap<>();
        titlemap.put("text", new LocaleString(text));
        this.getView().updateControlMetadata(id, titlemap);
    }

    /**
     * Stores rows under their absolute list position. Page 1 first drops the old cache. Page 3
     * gives offset (3-1)*10 = 20, so its rows get keys "20" to "29" and are added to the earlier
     * pages.
     */
    private void updateModelCache(List<Map<String, Object>> dataList, int pageNo) {
        if (pageNo == 1) {
            this.getPageCache().remove("modelcache");
        }
        Map modelCache = getModelCache();
        int offset = (pageNo - 1) * PAGESIZE;
        for (int i = 0; i < dataList.size(); i++) {
            modelCache.put(String.valueOf(offset + i), dataList.get(i));
        }
        // The whole map is written back as JSON after every page, so the page cache always holds
        // every page loaded since the last page 1.
        this.getPageCache().put("modelcache", JSON.toJSONString(modelCache));
    }

    /**
     * Each call parses a new map from the cached JSON, and an empty entry gives an empty HashMap.
     * Changes are kept only when written back, as updateModelCache does.
     */
    private Map getModelCache() {
        String modelcache = this.getPageCache().get("modelcache");
        return StringUtils.isEmpty(modelcache) ? new HashMap() : JSON.parseObject(modelcache);
    }

    /**
     * 推送数据到自定义控件
     */
    private void pushToCustomControl(Map<String, Object> data) {
        // When the control is missing, the reply is dropped without any error.
        CustomControl listControl = (CustomControl)this.getControl("customcontrolap");
        if (listControl != null) {
            listControl.setData(data);
        }
    }

    // ==================== 新手引导相关 ====================

    /**
     * 新用户检测：判断是否是新用户
     */
    private void handleIsFirstUser(CustomEventArgs e) {
        // Tells the control whether to show the guide, using the same "type" field as the other
        // replies.
        Map<String, Object> response = new HashMap<>(4);
        response.put("type", "isFirstUser");
        response.put("isFirstUser", isFirstUser());
        pushToCustomControl(response);
    }

    private boolean isFirstUser() {
        long userId = RequestContext.get().getCurrUserId();
        // A user counts as new until the "wf_approvelist_mob_visited" setting has a value.
        String setting = UserConfigServiceHelper.getSetting(userId, "wf_approvelist_mob_visited");
        return StringUtils.isEmpty(setting);
    }

    /**
     * 设置引导已查看
     */
    private void handleSetGuideViewed(CustomEventArgs e) {
        // Writes "1" so that isFirstUser returns false from then on. No reply is pushed to the
        // control.
        long userId = RequestContext.get().getCurrUserId();
        UserConfigServiceHelper.setSetting(userId, "wf_approvelist_mob_visited", "1");
    }
}
