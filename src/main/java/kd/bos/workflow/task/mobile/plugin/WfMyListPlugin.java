/*
 * Shows a mobile list of workflow tasks gathered from every virtual enterprise's service, with
 * paging, search, a filter panel and batch reminders. getList asks each enterprise's IWFService
 * for a page and keeps each enterprise's items in the page cache under its version plus "List". It
 * merges them through ListUtils.sortMyList, fills the "entryentity" card entry, and saves each row
 * as JSON in "modelcache", keyed by its row index across all pages. Click, cell-click and
 * selection handlers read rows back from that model cache. The reminder selection lives in
 * "fassignids" as JSON that maps each veid to {ids: comma-separated ids}. The other page-cache
 * keys are PageNo, searchmap, reMap, thispagesize, chooseall, batchremind and showfilter, and
 * every handler must keep them consistent because each request rebuilds its state from them.
 */
package kd.bos.workflow.task.mobile.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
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
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.MyListItemObject;
import kd.bos.workflow.task.mobile.api.model.WfMyListObject;
import kd.bos.workflow.task.mobile.eas.utils.ListUtils;
import kd.bos.workflow.task.mobile.enterprise.EntInfoLoader;
import kd.bos.workflow.task.mobile.enterprise.VirtualEntInfo;
import kd.bos.workflow.task.mobile.session.ContextSession;
import kd.bos.workflow.task.sso.TrdSSOUtils;
import kd.bos.workflow.task.utils.TaskModelUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Page plugin that also acts as listener for cell clicks, close callbacks, mobile search text,
 * pull-to-refresh and entry grid data binding; all page state is kept in the page cache rather
 * than in fields.
 */
public class WfMyListPlugin extends AbstractMobBillPlugIn
        implements CellClickListener, ICloseCallBack, MobileSearchTextChangeListener, PullRefreshListener, EntryGridBindDataListener {

    protected static Log logger = LogFactory.getLog(WfMyListPlugin.class);

    /**
     * Used as the page size for each enterprise's fetch, as the stride that turns a page-relative
     * row into an absolute index, and as the divisor for the grid's page count.
     */
    public static final int PAGESIZE = 10;//分页条数


    /**
     * The card entry gets cell-click, pull-refresh and data-bind listeners; the listed button keys
     * are routed to click(EventObject).
     */
    public void initialize() {
        CardEntry mcGrid = (CardEntry) this.getControl("entryentity");
        mcGrid.addCellClickListener(this);
        mcGrid.addPullRefreshlisteners(this);
        mcGrid.addDataBindListener(this);
        this.addClickListeners(new String[]{"batchremind", "selectblock"
                , "chooseicon", "chooseremind", "chooseall", "searchitembar", "searchcancel", "showfilter", "cancelimage"});
        MobileSearch ms = (MobileSearch) this.getControl("mobilesearchap1");
        ms.addMobileSearchTextChangeListener(this);
    }

    /**
     * Keys containing "search__" have no control in the metadata, so a Vector is built for them on
     * demand with this plugin as click listener; clicking one of these condition labels then
     * reaches the "search__" branch of click().
     */
    public void onGetControl(OnGetControlArgs e) {
        if (e.getKey() != null && e.getKey().indexOf("search__") > -1) {
            Vector vt = new Vector();
            vt.setKey(e.getKey());
            vt.setView(getView());
            vt.addClickListener(this);
            e.setControl(vt);
        }
        super.onGetControl(e);
    }


    /**
     * Dispatches on the clicked control's key; every branch that reloads resets PageNo to 1 first,
     * because getList and createModelCache use it to place rows.
     */
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        // Current card row, used by "selectblock" and "batchremind" to toggle that row's
        // selection.
        int index = model.getEntryCurrentRowIndex("entryentity");
        if ("searchitembar".equals(key)) {
            getView().setVisible(false, new String[]{"mtoolbarap"});
        } else if ("searchcancel".equals(key) || "cancelimage".equals(key)) {
            getView().setVisible(true, new String[]{"mtoolbarap"});
            // Clearing searchmap stops later build() calls (paging, reload) from adding back the
            // conditions that were just cancelled.
            this.getPageCache().put("PageNo", "1");
            getPageCache().put("searchmap", "");
            getList(new HashMap(), true, 0, null);

        } else if ("showfilter".equals(key)) {
            // "true" means the filter panel is already open, so a second click closes it instead
            // of opening it again.
            String showfilter = getPageCache().get("showfilter");
            if ("true".equals(showfilter)) {
                getPageCache().put("showfilter", "");
                getView().setVisible(true, new String[]{"billpanel"});
                getView().setVisible(false, new String[]{"choosepanel"});
            } else {
                //请求流程列表方式:我的待办 我的已办
                if ("wf_mobilemylist_mob".equals(this.getView().getFormShowParameter().getFormId())) {
                    this.showFilter("wf_mobiletaskfilternew", "choosepanel", "getfilter", "mydoing");
                } else {
                    this.showFilter("wf_mobiletaskfilternew", "choosepanel", "getfilter", "mydone");
                }
                getPageCache().put("showfilter", "true");
            }
        } else if (key.indexOf("search__") > -1) {
            getPageCache().put("PageNo", "1");
            // The clicked condition is dropped through ListUtils.removeSearchKey, and the list
            // reloads from page 1 with the map it returns.
            Map map = ListUtils.removeSearchKey(getPageCache(), key);
            getList(map, true, 0, null);

        } else if ("selectblock".equals(key)) {
            // Toggles the current row in the selection; setCount is called with false, so
            // deselecting the last row leaves selection mode.
            Map eidMap = chooseItem(index, getPageCache().get("fassignids"), getValueFromCache("assignid", index));
            setCount(eidMap, false);
        } else if ("batchremind".equals(key)) {
            // Enters selection mode, which also swaps the selectblock and batchremind icons, and
            // then selects the row the user pressed.
            showCtls(true);
            Map eidMap = chooseItem(index, getPageCache().get("fassignids"), getValueFromCache("assignid", index));
            setCount(eidMap, false);
        } else if ("chooseall".equals(key)) {
            chooseAllItem();
        } else if ("chooseremind".equals(key)) {
            this.batchRemind();
        }
    }

    /**
     * Sends reminders for every selected id. Empty or unparsable selection returns silently. The
     * daily limit and the click-rate limit are checked before either counter is raised. The result
     * is shown, and the list reloads, which also leaves selection mode.
     */
    private void batchRemind() {
        String idsStr = this.getPageCache().get("fassignids");
        if (StringUtils.isEmpty(idsStr)) {
            return;
        }

        // The selection JSON maps veid to a map whose "ids" value is a comma list; ids from all
        // enterprises are flattened into one list.
        Map<String, Object> eidMap = JSON.parseObject(idsStr);
        if (eidMap == null || eidMap.isEmpty()) {
            return;
        }

        List<Long> processInstanceIds = new ArrayList<>();
        for (Map.Entry<String, Object> entry : eidMap.entrySet()) {
            Map value = (Map) entry.getValue();
            String ids = (String) value.get("ids");
            if (StringUtils.isEmpty(ids)) {
                continue;
            }
            String[] split = ids.trim().split(",");
            for (String id : split) {
                if (StringUtils.isEmpty(id)) {
                    continue;
                }
                // Ids are the assignid values that transBean2Map copied from each item's id; a
                // non-numeric value throws NumberFormatException here, outside the try below.
                processInstanceIds.add(Long.parseLong(id));
            }
        }

        if (processInstanceIds.isEmpty()) {
            return;
        }

        String userId = RequestContext.get().getUserId();
        // The count is read before it is raised, so with a limit of 3 the calls at counts 0, 1 and
        // 2 go through and the fourth is refused.
        int count = WfCacheHelper.getBatchRemindCount(userId);
        int batchRemindLimit = WfConfigurationUtil.getBatchRemindLimit();
        if (count >= batchRemindLimit) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("今日批量催办次数已达上限（%s次），请明日再试。", "WfMyListPlugin_7", "bos-wf-task", new Object[0]), batchRemindLimit));
            return;
        }

        // Rate-limit check for the "batchremind" key, passing 5, one minute (60000 ms) and ten
        // seconds (10000 ms); a non-empty message means the click is refused and that message is
        // shown.
        String msg = WfCacheHelper.checkClickRateLimit("batchremind", 5, TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(10), ResManager.loadKDString("批量催办", "WfMyListPlugin_8", "bos-wf-task", new Object[0]));
        if (WfUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }

        // Both counters are raised before the service call, so a call that later fails still uses
        // up one of the day's batch reminders.
        WfCacheHelper.incrementBatchRemindCount(userId);
        WfCacheHelper.addClickTimeMillis("batchremind");

        int successCount = 0;
        int failCount = 0;
        // An empty delimiter means the failure messages are joined with no separator between them.
        StringJoiner failReason = new StringJoiner("");
        try {
            LocaleString reminderMsg = new LocaleString(
                    ResManager.loadKDString("您好，事情紧急，请尽快处理，谢谢。",
                            "TaskReminderPlugin_1", "bos-wf-formplugin", new Object[0]));
            Long[] processInstanceIdArr = processInstanceIds.toArray(new Long[0]);
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            TaskService taskService = wfService.getTaskService();
            BatchOperateResult batchOperateResult = taskService.taskReminders(processInstanceIdArr, reminderMsg);
            successCount = batchOperateResult.getSucessCount();
            failCount = batchOperateResult.getFailedCount();
            buildFailReason(failReason, batchOperateResult);
        } catch (Exception e) {
            logger.error("batch remind error: " + e.getMessage(), e);
            // When the whole call throws, every id counts as failed and successCount stays 0.
            failCount = processInstanceIds.size();
            failReason.add(e.getMessage());
        }

        // A single id gets only a tip with its failure text or a success toast. Several ids with
        // any failure open wf_notification with the counts; for example 5 ids with 3 successes
        // give "成功：3条；失败：2条".
        if (processInstanceIds.size() == 1) {
            if (failCount > 0) {
                this.getView().showTipNotification(failReason.toString());
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("催办成功", "WfMyListPlugin_0", "bos-wf-task", new Object[0]));
            }
        } else {
            String resultMessage = String.format(ResManager.loadKDString("成功：%s条", "WfMyListPlugin_1", "bos-wf-task", new Object[0]), successCount);
            if (failCount > 0) {
                resultMessage += String.format(ResManager.loadKDString("；失败：%s条", "WfMyListPlugin_2", "bos-wf-task", new Object[0]), failCount);
                Map formMap = new HashMap();
                formMap.put("failReason", failReason.toString());
                formMap.put("message", resultMessage);
                formMap.put("successCount", successCount);
                formMap.put("failCount", failCount);
                // showForm opens the notification floating, with the "getfilter" close callback,
                // so closing it goes through closedCallBack.
                showForm("wf_notification", formMap);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("催办成功", "WfMyListPlugin_0", "bos-wf-task", new Object[0]));
            }
        }
        // reloadList calls showCtls(false), which clears "fassignids", so the sent selection does
        // not survive the reload.
        reloadList();
    }

    /**
     * Collects the message of each result whose status is "failed"; when the batch has no per-item
     * results, only its validate message is added.
     */
    private void buildFailReason(StringJoiner failReason, BatchOperateResult batchOperateResult) {
        List<OperateResult> operateResults = batchOperateResult.getOperateResults();
        if (WfUtils.isNotEmptyForCollection(operateResults)) {
            for (OperateResult operateResult : operateResults) {
                if ("failed".equals(operateResult.getOperateStatus())) {
                    failReason.add(operateResult.getOperateMsg());
                }
            }
        } else {
            failReason.add(batchOperateResult.getValidateMsg());
        }
    }

    /**
     * Select-all toggle. "chooseall" equal to "true" means every row is selected, so each selected
     * row is toggled off; otherwise each unselected row is toggled on. Only rows in the model
     * cache are visited.
     */
    private void chooseAllItem() {
        String chooseall = getPageCache().get("chooseall");
        Map modellist = this.getModelCache();
        int count = modellist.size();
        Map eidMap = new HashMap();
        for (int i = 0; i < count; i++) {
            // Read again on each pass because chooseItem parses the cached string, and the
            // previous pass has just written a new one.
            String ids = this.getPageCache().get("fassignids");
            String assignid = this.getValueFromCache("assignid", i);
            if ("true".equals(chooseall)) {
                // In the deselect branch an empty selection returns at once, without the recount
                // that follows the loop.
                if (kd.bos.util.StringUtils.isEmpty(ids)) {
                    return;
                }
                // The test is a text search for the assignid inside the whole selection JSON.
                if (ids.indexOf(assignid) > -1) {
                    eidMap = chooseItem(i, ids, assignid);
                    this.getPageCache().put("fassignids", JSON.toJSONString(eidMap));
                }
            } else {
                if (kd.bos.util.StringUtils.isEmpty(ids) || ids.indexOf(assignid) == -1) {
                    eidMap = chooseItem(i, ids, assignid);
                    this.getPageCache().put("fassignids", JSON.toJSONString(eidMap));
                }
            }
        }
        String ids = this.getPageCache().get("fassignids");
        // The selection is recounted from the cache; passing true keeps selection mode open even
        // when nothing is left selected after a full deselect.
        eidMap = JSON.parseObject(ids) == null ? new HashMap() : JSON.parseObject(ids);
        setCount(eidMap, true);
    }

    /**
     * Saves the mode flag that afterGetList reads after each load. Showing the choose toolbar and
     * margin goes with selectApprove(false), which shows selectblock and hides batchremind.
     * Leaving the mode resets the reminder label to a count of 0 and drops the selection.
     */
    private void showCtls(boolean ifshow) {
        this.getPageCache().put("batchremind", String.valueOf(ifshow));
        this.getView().setVisible(ifshow, new String[]{"choosetoolbar"});
        this.getView().setVisible(ifshow, new String[]{"botommargin"});
        selectApprove(!ifshow);
        if (!ifshow) {
            setLabelMeta("chooseremind", String.format(ResManager.loadKDString("一键催办（%s）", "WfMyListPlugin_4", "bos-wf-task", new Object[0]), 0));
            this.getPageCache().put("fassignids", null);
        }
    }

    /**
     * Replaces a control's text through its client metadata, wrapping the value as a LocaleString.
     */
    private void setLabelMeta(String id, String value) {
        Map amap = new HashMap();
        amap.put("text", new LocaleString(value));
        this.getView().updateControlMetadata(id, amap);
    }

    /**
     * Sets the "vi" (visible) flag so selectblock and batchremind are always shown opposite to
     * each other: select=true hides selectblock and shows batchremind.
     */
    private void selectApprove(boolean select) {
        Map promap = new HashMap();
        promap.put("vi", !select);
        this.getView().updateControlMetadata("selectblock", promap);
        Map promap1 = new HashMap();
        promap1.put("vi", select);
        this.getView().updateControlMetadata("batchremind", promap1);
    }

    /**
     * Toggles assignid in the "ids" list of the row's veid and returns the whole selection map;
     * callers must write it back to "fassignids". For example ids "11,12" with assignid "12"
     * become "11", and with "13" become "11,12,13". The row's chooseicon image is switched to
     * match.
     */
    private Map chooseItem(int index, String idsStr, String assignid) {

        String veid = getValueFromCache("veid", index);

        Map<String, Object> map = new HashMap<>();
        Map propertiesMap = new HashMap<>();
        // Null or empty JSON gives a new map, so a row can be chosen before any selection exists.
        Map<String, Object> eidMap = JSON.parseObject(idsStr) == null ? new HashMap() : JSON.parseObject(idsStr);
        if (eidMap == null) {
            eidMap = new HashMap();
        }
        Map idsMap = new HashMap();

        if (eidMap != null && !eidMap.isEmpty()) {
            // The entry for this veid may be absent; it is created below so the first pick for an
            // enterprise works.
            idsMap = (Map) eidMap.get(veid);
        }

        if (idsMap == null) {
            idsMap = new HashMap();
        }

        String fassignids = (String) idsMap.get("ids");

        this.getView().getService(IClientViewProxy.class).invokeControlMethod(
                "entryentity", "setCustomProperties", new Object[]{index, map});
        if (fassignids != null && fassignids.indexOf(assignid) > -1) {
            //未选中的状态
            propertiesMap.put("src", "/icons/mobile/other/icon_radio_checkbox_default_40_40.png");
            // Removal rebuilds the comma list from every id not equal to assignid, with no leading
            // comma.
            String[] ids = fassignids.trim().split(",");
            fassignids = "";
            for (int i = 0; i < ids.length; i++) {
                if (!ids[i].equals(assignid)) {
                    if (kd.bos.util.StringUtils.isEmpty(fassignids)) {
                        fassignids = ids[i];
                    } else {
                        fassignids = fassignids + "," + ids[i];
                    }
                }
            }
        } else {
            //选中状态
            propertiesMap.put("src", "/icons/mobile/other/icon_checkbox2_selected_40_40.png");
            // An empty list or a single space counts as nothing selected, so the id is stored
            // alone and not behind a comma.
            if (kd.bos.util.StringUtils.isEmpty(fassignids) || " ".equals(fassignids)) {
                fassignids = assignid;
            } else {
                fassignids = fassignids + "," + assignid;
            }
        }
        map.put("chooseicon", propertiesMap);
        idsMap.put("ids", fassignids);
        eidMap.put(veid, idsMap);
        return eidMap;
    }

    /**
     * Reads one field of an absolute row from the model cache; a row index that is not cached
     * makes object null and throws NullPointerException.
     */
    private String getValueFromCache(String id, int i) {
        Map modellist = this.getModelCache();
        Map object = (Map) modellist.get(String.valueOf(i));
        String value = (String) object.get(id);
        return value;
    }

    /**
     * Saves the selection and counts its ids across all enterprises by splitting each non-blank
     * list on commas. It then updates the select-all label, the reminder label and the colour of
     * the reminder button.
     */
    private void setCount(Map<String, Object> eidMap, boolean ifChooseAll) {
        this.getPageCache().put("fassignids", JSON.toJSONString(eidMap));
        int count = 0;
        if (eidMap != null) {
            for (Map.Entry<String, Object> entry : eidMap.entrySet()) {
                Map value = (Map) entry.getValue();
                String ids = (String) value.get("ids");
                if (StringUtils.isNotBlank(ids)) {
                    count += ids.split(",").length;
                }
            }
        }
        // A count of zero leaves selection mode unless the call came from select-all, where the
        // user only cleared the rows and stays in the mode.
        if (count == 0) {
            if (!ifChooseAll) {
                showCtls(false);
                return;
            }
        }
        // When all cached rows are selected (for example 10 of 10), the label becomes "取消全选" and
        // "chooseall" is set to "true"; with fewer selected it goes back to "全选".
        if (count == getModelCache().size()) {
            setChooseAllLabel("false");
        } else {
            setChooseAllLabel("true");
        }
        setLabelMeta("chooseremind", String.format(ResManager.loadKDString("一键催办（%s）", "WfMyListPlugin_4", "bos-wf-task", new Object[0]), count));

        Map amap = new HashMap();
        // With something selected, chooseapprove is enabled and the reminder button gets the
        // darker colour; with nothing selected, it is disabled and gets the pale one.
        if (count > 0) {
            amap.put("bc", "#F59C25");
            this.getView().setEnable(true, new String[]{"chooseapprove"});

        } else {
            amap.put("bc", "#FFD59D");
            this.getView().setEnable(false, new String[]{"chooseapprove"});
        }
        this.getView().updateControlMetadata("chooseremind", amap);
    }

    /**
     * The argument names the label to show: "true" offers select-all and clears the flag, and
     * anything else offers cancel-all and sets "chooseall" to "true".
     */
    private void setChooseAllLabel(String chooseall) {
        if ("true".equals(chooseall)) {
            getPageCache().remove("chooseall");
            setLabelMeta("chooseall", ResManager.loadKDString("全选", "WfMyListPlugin_5", "bos-wf-task", new Object[0]));
        } else {
            getPageCache().put("chooseall", "true");
            setLabelMeta("chooseall", ResManager.loadKDString("取消全选", "WfMyListPlugin_6", "bos-wf-task", new Object[0]));
        }
    }


    /**
     * Opens formId inside the given panel container in place of the bill list. When a callback is
     * given, the filter form receives the page key and the current searchmap, and its result comes
     * back through closedCallBack.
     */
    public void showFilter(String formId, String panel, String callback, String pageKey) {
        Map<String, Object> para = new HashMap<>();
        para.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        if (!StringUtils.isEmpty(callback)) {
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), callback);
            showParameter.setCloseCallBack(closeCallBack);
            Map map = new HashMap<>();
            map.put("pageKey", pageKey);
            map.put("searchmap", this.getPageCache().get("searchmap"));
            showParameter.setCustomParams(map);
        }

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(panel);
        // The bill panel and the empty-list hint are hidden so that only the filter panel shows;
        // closeChoosePanal restores them.
        this.getView().setVisible(false, new String[]{"billpanel"});
        this.getView().setVisible(false, new String[]{"nolist"});

        this.getView().setVisible(true, new String[]{panel});
        this.getView().showForm(showParameter);
    }

    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

    }

    /**
     * Sets a control's "vi" visibility through its client metadata.
     */
    public void showOne(String id, boolean show) {
        Map<String, Object> map = new HashMap<>();
        map.put("vi", show);
        this.getView().updateControlMetadata(id, map);
    }

    /**
     * First load of the page. It takes index, bill, searchValue and searchtime (with beginDate and
     * endDate) from the show parameters, stores them as searchmap so later pages and reloads reuse
     * them, and loads page 1.
     */
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("PageNo", "1");
        // Clearing searchmap here means the build() call below adds no conditions left over from
        // an earlier load.
        this.getPageCache().put("searchmap", "");
        super.afterCreateNewData(e);
        FormShowParameter parameterMap = this.getView().getFormShowParameter();
        String index = (String) parameterMap.getCustomParam("index");
        int location = 0;
        if (!StringUtils.isEmpty(index)) {
            location = Integer.parseInt(index);
        }

        // Indexes above 500 fall back to 0.
        if (location > 500) {
            location = 0;
        }

        String bill = (String) parameterMap.getCustomParam("bill");

        Map<String, Object> map = new HashMap<>();

        // The text "null" is treated like a missing bill, so it does not become a filter.
        if (!StringUtils.isEmpty(bill) && !"null".equals(bill)) {
            map.put("bill", bill);
        }

        String searchValue = (String) parameterMap.getCustomParam("searchValue");
        if (!StringUtils.isEmpty(searchValue)) {
            map.put("searchValue", searchValue);
            ((MobileSearch) this.getView().getControl("mobilesearchap1")).setText(searchValue);
        }

        String searchtime = (String) parameterMap.getCustomParam("searchtime");
        // Begin and end dates are copied only together with a real searchtime value.
        if (!StringUtils.isEmpty(searchtime) && !"null".equals(searchtime)) {
            map.put("searchtime", searchtime);
            map.put("beginDate", parameterMap.getCustomParam("beginDate"));
            map.put("endDate", parameterMap.getCustomParam("endDate"));
        }
        build(map);
        this.getPageCache().put("searchmap", JSON.toJSONString(map));
        this.getList(map, true, location, null);
    }


    /**
     * Loads one page for each virtual enterprise. With init true, each enterprise starts again at
     * page 1. With init false, the enterprise's items that were fetched before but not yet shown
     * (from index reMap[version+"size"] on) are carried over. A new page is fetched only when
     * fewer than PAGESIZE items are carried over and the enterprise's last cached list was full.
     */
    public void getList(Map map, boolean init, int index, List resultlist) {

        List<VirtualEntInfo> list = EntInfoLoader.getInstance().getVirtualEntList();

        Map reMap = new HashMap();
        if (this.getPageCache().get("reMap") != null) {
            // reMap is the merged result of the previous load; its version+"size" entries give how
            // many items of each enterprise were already shown.
            reMap = JSON.parseObject(this.getPageCache().get("reMap"));
        }

        this.getPageCache().put("list", "");

        List<Map<String, Object>> sourceList = new ArrayList<>(list.size());
        List cachelist = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            WfMyListObject listObject = new WfMyListObject();
            VirtualEntInfo info = list.get(i);
            // With a bill filter, enterprises that have no bill for their id are skipped
            // completely.
            if (map.containsKey("bill")) {
                String bills = ListUtils.getBillforEid(map, info.getId());
                if (StringUtils.isEmpty(bills)) {
                    continue;
                }
            }
            String version = info.getVersion();

            int pageNo = 0;
            int size = 0;

            WfMyListObject cacheObject = null;

            if (!init) {
                if (this.getPageCache().get(version + "PageNo") != null) {
                    pageNo = Integer.parseInt(this.getPageCache().get(version + "PageNo"));
                }
                if (reMap.get(version + "size") != null) {
                    size = (Integer) reMap.get(version + "size");
                }

                cacheObject = JSON.parseObject(this.getPageCache().get(version + "List"), WfMyListObject.class);

            }

            if (cacheObject != null) {
                cachelist = cacheObject.getIlist();
            } else {
                cachelist = new ArrayList<>();
            }

            // Example: 10 cached items of which 6 were shown carries over 4; being under PAGESIZE
            // with a full cache of 10, page 2 is then fetched and added behind them.
            if (cachelist.size() > 0) {
                //已有缓存数据时，将缓存中从 size 开始的数据装入本次存储对象
                int cacheSize = cachelist.size();
                listObject.getIlist().clear();

                for (int j = size; j < cacheSize; j++) {
                    listObject.getIlist().add(JSON.parseObject(JSON.toJSONString((cachelist.get(j))), MyListItemObject.class));
                }
            }
            //加载对应服务
            IWFService svc = WFServiceFactory.getService(info.getId());
            if (listObject == null || listObject.getIlist().size() < PAGESIZE) {
                // A cached list shorter than PAGESIZE means the last page was already reached, so
                // a later load fetches nothing more for that enterprise.
                if (init || (!init && cachelist.size() >= PAGESIZE)) {

                    pageNo++;
                    // The incremented page number is stored per version, so the next load goes on
                    // from here.
                    this.getPageCache().put(version + "PageNo", String.valueOf(pageNo));
                    GetListParam getListParam = new GetListParam();
                    if (map.containsKey("bill")) {
                        String billId = ListUtils.getBillforEid(map, info.getId());
                        if (!StringUtils.isEmpty(billId)) {
                            getListParam.setSearchBill(billId);
                        }
                    }
                    getListParam.setPageNo(pageNo);
                    getListParam.setPageSize(PAGESIZE);
                    getListParam.setFlag(version);
                    getListParam.setVeid(info.getId());
                    getListParam.setUserId(RequestContext.get().getUserId());
                    getListParam.setSearchTime((String) map.get("searchtime"));
                    getListParam.setBeginDate((String) map.get("beginDate"));
                    getListParam.setEndDate((String) map.get("endDate"));
                    getListParam.setSearchValue((String) map.get("searchValue"));
                    if (map.containsKey("bill")) {
                        String billId = ListUtils.getBillforEid(map, info.getId());
                        if (!StringUtils.isEmpty(billId)) {
                            getListParam.setSearchBill(billId);
                        }
                    }
                    try {
                        WfMyListObject objectEasNew = svc.getMyList(getListParam);
                        for (int j = 0; j < objectEasNew.getIlist().size(); j++) {
                            listObject.getIlist().add(objectEasNew.getIlist().get(j));
                        }
                    } catch (Exception e) {
                        // A failing enterprise is only logged; it adds whatever was carried over,
                        // and the other enterprises still load.
                        logger.error(String.format("loadList error。 VirtualEntInfo.id:%s,message:%s", info.getId(), e.getMessage()));
                    }
                }
            }
            ListUtils.showConditionLabel(map, getView());
            Map<String, Object> listMap = new HashMap<>();
            listMap.put("object", listObject);
            listMap.put("veid", info.getId());
            listMap.put("fflag", info.getVersion());
            listMap.put("fname", info.getVersion());
            sourceList.add(listMap);
            // Each enterprise's carried and fetched items are cached as its list for the next
            // load; circular-reference detection is turned off so repeated objects are written in
            // full and not as references.
            this.getPageCache().put(version + "List", JSON.toJSONString(listObject, SerializerFeature.DisableCircularReferenceDetect));
        }
        IDataModel dataModel = this.getModel();
        // Merges all enterprises' items; the result provides the "list" of rows to show and the
        // per-version sizes read on the next load.
        reMap = ListUtils.sortMyList(sourceList, "");
        this.getPageCache().put("reMap", JSON.toJSONString(reMap, SerializerFeature.DisableCircularReferenceDetect));
        List reList = (List) reMap.get("list");
        int newsize = reList.size();
        // The number of rows in this load; entryGridBindData uses it to decide whether more pages
        // can exist.
        this.getPageCache().put("thispagesize", String.valueOf(newsize));

        // Only a first-page load clears and recreates the card rows; a later page sends its rows
        // through resultlist.
        if (init) {
            dataModel.deleteEntryData("entryentity");
            if (newsize > 0) {
                dataModel.batchCreateNewEntryRow("entryentity", newsize);
            }
        }
        // The empty-list hint is shown only when a first-page load returns nothing; an empty later
        // page leaves the rows already shown.
        if (init && newsize == 0) {
            this.getView().setVisible(true, new String[]{"nolist"});
        } else {
            this.getView().setVisible(false, new String[]{"nolist"});
        }

        SimpleDateFormat userTimeFormat = WfUtils.getUserDateFormat(false);
        SimpleDateFormat userDateFormat = WfUtils.getUserDateFormat(true);
        for (int i = 0; i < reList.size(); i++) {
            this.setModel(dataModel, reList, i, resultlist, init, userTimeFormat, userDateFormat);
        }

        // Registers the new rows in the model cache under absolute indexes, so click handlers can
        // find rows from any page.
        this.createModelCache(reList, PAGESIZE);

        afterGetList(init, index, PAGESIZE, reList, newsize);
    }

    /**
     * Runs after each load because rows are drawn with unchecked icons: it puts the selection-mode
     * icons back, and when every row was selected and this is page 2 or later, it runs select-all
     * again.
     */
    private void afterGetList(boolean init, int index, int newPageSize, List reList, int newsize) {
        String batchapprove = this.getPageCache().get("batchremind");
        if (!StringUtils.isEmpty(batchapprove) && "true".equals(batchapprove)) {
            selectApprove(false);
        } else {
            selectApprove(true);
        }

        String ifAll = getPageCache().get("chooseall");
        // Removing the flag first makes chooseAllItem take its select branch, so it adds the newly
        // loaded rows and keeps the rows that were already selected.
        getPageCache().remove("chooseall");
        if (getPage() > 1 && "true".equals(ifAll)) {
            chooseAllItem();
        }
    }

    /**
     * Writes one merged item either into the data model at its row or, when resultlist is given,
     * as a row array for the grid. In both cases it also sets the row's subject label and an
     * unchecked selection icon.
     */
    protected void setModel(IDataModel dataModel, List reList, int i, List resultlist, boolean init, SimpleDateFormat userTimeFormat, SimpleDateFormat userDateFormat) {
        MyListItemObject oj = (MyListItemObject) reList.get(i);
        String date = ListUtils.parseDate(oj.getDate(), userTimeFormat, userDateFormat);
        int index = i;
        if (!init) {
            // On later pages the index counts across pages: page 3 with i=2 gives 2 + 2*10 = 22.
            index = i + (getPage() - 1) * PAGESIZE;
        }
        if (null != resultlist) {
            // Row array layout: 0 index, 1 index+1, 2 and 3 null, 4 photo URL, 5 bill name, 6
            // date, 7 text, 8 id, then four empty maps.
            JSONArray objlist = new JSONArray();
            objlist.add(index);
            objlist.add(index + 1);
            objlist.add(null);
            objlist.add(null);
            objlist.add(oj.getPhoteUrl());
            objlist.add(oj.getBillName());
            objlist.add(date);
            objlist.add(oj.getText());
            objlist.add(oj.getId());
            objlist.add(new HashMap());
            objlist.add(new HashMap());
            objlist.add(new HashMap());
            objlist.add(new HashMap());
            resultlist.add(objlist);
        } else {
            dataModel.setValue("name", oj.getBillName(), index);
            dataModel.setValue("time", date, index);
            dataModel.setValue("sender", oj.getSender(), index);
            dataModel.setValue("text", oj.getText(), index);
            dataModel.setValue("subject", oj.getSubject(), index);
            dataModel.setValue("photo", oj.getPhoteUrl(), index);
            dataModel.setValue("cometype", oj.getSourceType(), index);
            dataModel.setValue("senderid", oj.getSenderId(), index);
            dataModel.setValue("billid", oj.getBillId(), index);
            dataModel.setValue("veid", oj.getVeid(), index);
            dataModel.setValue("billformid", oj.getFormId(), index);
            dataModel.setValue("billurl", oj.getBillUrl(), index);
            dataModel.setValue("applyid", oj.getId(), index);

        }

        Map propertiesMap = new HashMap<>();
        propertiesMap.put("text", oj.getSubject());
        Map pmap = new HashMap<>();
        pmap.put("subjectlabel", propertiesMap);
        Map srcMap = new HashMap<>();
        srcMap.put("src", "/icons/mobile/other/icon_radio_checkbox_default_40_40.png");
        pmap.put("chooseicon", srcMap);
        this.getView().getService(IClientViewProxy.class)
                .invokeControlMethod("entryentity", "setCustomProperties", new Object[]{index, pmap});
    }

    /**
     * Same as the full overload but passes null date formats to ListUtils.parseDate.
     */
    public void setModel(IDataModel dataModel, List reList, int i, List resultlist, boolean init) {
        setModel(dataModel, reList, i, resultlist, init, null, null);
    }

    /**
     * Opens fid as a floating form. Its parameters start from this page's custom parameters, and
     * every entry of map is then added on top. The "getfilter" close callback brings the result
     * back to closedCallBack.
     */
    public void showForm(String fid, Map<String, String> map) {

        Map<String, Object> para = new HashMap<>();
        FormShowParameter parameter = getView().getFormShowParameter();
        if (parameter != null) {
            para = parameter.getCustomParams();
        }
        if (null == para) {
            para = new HashMap<>();
        }
        para.put("formId", fid);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

        for (Map.Entry entry : map.entrySet()) {

            showParameter.setCustomParam((String) entry.getKey(), entry.getValue());

        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "getfilter");
        showParameter.setCloseCallBack(closeCallBack);

        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // For the "handled" and "toApply" types the client parameter requestAfterClose is set;
        // rows from transBean2Map always carry "toApply".
        if ("handled".equals(showParameter.getCustomParam("type"))) {
            showParameter.setClientParam("requestAfterClose", true);
        } else if ("toApply".equals(showParameter.getCustomParam("type"))) {
            showParameter.setClientParam("requestAfterClose", true);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the task behind a tapped row, using that row's data from the model cache. The
     * enterprise id is stored in ContextSession before anything is opened.
     */
    public void cellClick(CellClickEvent cellclickevent) {
        int index = cellclickevent.getRow();
        Map modellist = this.getModelCache();
        Map map = (Map) modellist.get(String.valueOf(index));
        String formid = (String) map.get("billformid");
        String veid = (String) map.get("veid");
        String billurl = (String) map.get("billurl");
        // 为枢纽和虚拟ent的任务打开单据表单过滤选择指定的服务。
        ContextSession.setCurrentVid(veid);
        String category = null;
        if (map.containsKey("category")) {
            category = (String) map.get("category");
        }
        boolean isBizTask;
        // The model cache stores isBizTask as a String, but a Boolean is also accepted.
        if (map.get("isBizTask") instanceof Boolean) {
            isBizTask = (Boolean) map.get("isBizTask");
        } else {
            isBizTask = Boolean.parseBoolean((String) map.get("isBizTask"));
        }
        if (isBizTask) {
            // transBean2Map stores category "isProcess" for every row, so business tasks from this
            // list open the third-party SSO URL built from the bill URL.
            if ("isProcess".equals(category)) {
                String trdSsoUrl = TrdSSOUtils.getTrdUrl("", billurl);
                getView().openUrl(trdSsoUrl);
            } else if (!TaskModelUtils.isOuterSystemTask(category)) {
                showForm(formid, map);
            } else {
                // For outer-system tasks the row id is used as the task id to look up the
                // "handled" task and get its form service link.
                Long taskId = Long.parseLong((String) map.get("taskId"));
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                TaskService taskService = wfService.getTaskService();
                TaskInfo taskInfo = taskService.findTaskByIdAndType(taskId, "handled");
                TaskModelExternalService taskModelService = TaskModelExternalService.create();
                String trdSsoUrl = taskModelService.getFormServiceLink(taskInfo, false);
                getView().openUrl(trdSsoUrl);
            }
        } else {
            // Non-business rows with no form id (null or blank) open their bill URL; all others
            // open the bill form.
            if (null == formid || StringUtils.isEmpty(formid.trim())) {
                openUrl(billurl, map);
            } else {
                showForm(formid, map);
            }
        }
    }

    /**
     * Page 1 clears the cache first; each row is then stored under i + (page-1)*pagesize, so with
     * 10 per page the first row of page 2 is "10". The whole cache is saved back as JSON.
     */
    public void createModelCache(List reList, int pagesize) {
        if (this.getPage() == 1) {
            this.clearModelCache();
        }
        Map modelCache = this.getModelCache();
        for (int i = 0; i < reList.size(); i++) {
            int index = i + (this.getPage() - 1) * pagesize;
            Map object = this.transBean2Map(reList, i);
            modelCache.put(String.valueOf(index), object);
        }
        this.getPageCache().put("modelcache", JSON.toJSONString(modelCache));
    }


    /**
     * Copies one item into the flat row map that cellClick and the selection code read. The id is
     * used as applyid, taskId and assignid alike, and type "toApply" and category "isProcess" are
     * fixed for every row.
     */
    public Map transBean2Map(List reList, int i) {
        Map<String, String> object = new HashMap<>(32);
        MyListItemObject oj = (MyListItemObject) reList.get(i);
        object.put("name", oj.getBillName());
        object.put("time", oj.getDate());
        object.put("sender", oj.getSender());
        object.put("text", oj.getText());
        object.put("photo", oj.getPhoteUrl());
        object.put("subject", oj.getSubject());
        object.put("cometype", oj.getSourceType());
        object.put("senderid", oj.getSenderId());
        object.put("billformid", oj.getFormId());
        object.put("veid", oj.getVeid());
        object.put("billurl", oj.getBillUrl());
        object.put("applyid", oj.getId());
        object.put("billid", oj.getBillId());

        object.put("type", "toApply");
        object.put("taskId", oj.getId());
        object.put("isBizTask", String.valueOf(oj.isBizTask()));
        object.put("category", "isProcess");
        object.put("assignid", oj.getId());

        return object;
    }

    public void clearModelCache() {
        this.getPageCache().remove("modelcache");
    }

    /**
     * Parses the cache again on each call, so changes to the returned map are kept only when
     * written back, as createModelCache does.
     */
    public Map getModelCache() {
        Map modellist = new HashMap();
        String modelcache = this.getPageCache().get("modelcache");
        if (!StringUtils.isEmpty(modelcache)) {
            modellist = JSON.parseObject(modelcache);
        }
        return modellist;
    }

    /**
     * Raises PageNo by one, starting from 1 when it is unset, so the first call gives 2.
     */
    public void addPage() {
        int pageNo = 1;
        String pageNoStr = this.getPageCache().get("PageNo");
        if (!StringUtils.isEmpty(pageNoStr)) {
            pageNo = Integer.parseInt(pageNoStr);
        }
        pageNo = pageNo + 1;
        this.getPageCache().put("PageNo", String.valueOf(pageNo));
    }

    /**
     * Current page, 1 when PageNo is unset or empty.
     */
    public int getPage() {
        int pageNo = 1;
        String pageNoStr = this.getPageCache().get("PageNo");
        if (!StringUtils.isEmpty(pageNoStr)) {
            pageNo = Integer.parseInt(pageNoStr);
        }
        return pageNo;
    }

    /**
     * Opens the bill URL with the current search conditions added by ListUtils.getUrlParam,
     * followed by "&isnew=yes".
     */
    public void openUrl(String billurl, Map<String, String> map) {
        String searchmapstr = this.getPageCache().get("searchmap");
        String param = ListUtils.getUrlParam(searchmapstr);
        getView().openUrl(billurl + param + "&isnew=yes");
    }

    public void cellDoubleClick(CellClickEvent cellclickevent) {

    }

    /**
     * Handles the "getfilter" callback from the filter panel and from floating forms. It always
     * restores the bill panel, then acts on the returned "operation": "refresh" reloads, and
     * "search" merges in saved conditions, saves them and loads page 1.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        closeChoosePanal();
        getPageCache().put("showfilter", "");
        this.getView().setVisible(true, new String[]{"billpanel"});
        getView().setVisible(false, new String[]{"choosepanel"});

        if (data != null) {
            String operation = (String) ((Map) data).get("operation");
            if ("refresh".equals(operation)) {
                reloadList();
            } else if ("search".equals(operation)) {
                Map map = (Map) ((Map) data).get("data");
                // Saved conditions fill in only the keys the filter did not return.
                build(map);
                getPageCache().put("searchmap", JSON.toJSONString(map));
                getPageCache().put("PageNo", "1");
                getList(map, true, 0, null);
            }
        }


    }

    /**
     * Closes the filter panel and shows the empty-list hint again when no rows are cached, because
     * showFilter hid it.
     */
    private void closeChoosePanal() {
        getPageCache().put("showfilter", "");
        this.getView().setVisible(true, new String[]{"billpanel"});
        getView().setVisible(false, new String[]{"choosepanel"});
        Map<String, Object> modelMap = getModelCache();
        if (modelMap.isEmpty()) {
            getView().setVisible(true, new String[]{"nolist"});
        }
    }


    /**
     * A new search text restarts at page 1. It keeps other saved conditions through build, and
     * clears reMap so no earlier per-enterprise sizes are used.
     */
    public void click(final MobileSearchTextChangeEvent mobilesearchtextchangeevent) {
        String key = mobilesearchtextchangeevent.getText();
        this.getPageCache().put("PageNo", "1");
        Map map = new HashMap();
        map.put("searchValue", key);
        build(map);
        getPageCache().put("searchmap", JSON.toJSONString(map));
        getPageCache().put("reMap", null);
        getList(map, true, 0, null);
    }

    /**
     * Opens the wf_mobilemenu_mob form floating with this page's parameters and no extra values.
     */
    @Override
    public void contextMenuClick(ContextMenuClickEvent contextmenuclickevent) {
        super.contextMenuClick(contextmenuclickevent);

        Map map = new HashMap();

        this.showForm("wf_mobilemenu_mob", map);
    }

    /**
     * Fills map with each saved searchmap condition whose key map lacks. For example, saved
     * {bill:x, searchValue:a} merged into {searchValue:b} gives {searchValue:b, bill:x}.
     */
    public void build(Map map) {
        String searchmapstr = this.getPageCache().get("searchmap");
        if (!StringUtils.isEmpty(searchmapstr)) {
            Map searchMap = JSON.parseObject(searchmapstr);
            Iterator it = searchMap.entrySet().iterator();
            while ((it.hasNext())) {
                Map.Entry entry = (Map.Entry) it.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (!map.containsKey(key)) {
                    map.put(key, value);
                }
            }
        }
    }

    public void entryGridBindData(EntryGridBindDataEvent entrygridbinddataevent) {

        int pageindex = (Integer) entrygridbinddataevent.getData().get("pageindex");
        int rowcount = (Integer) entrygridbinddataevent.getData().get("rowcount");
        //手机平台的内置加载更多控件分页数据是死硬的，这里自己设置分页大小，和每页加载的大小暂定一致
        //实际未知的总分页数控件需要一个总页码，如果总页码太小，控件不会主动加载下一页，这里兼容连续点击查询更多，实现正常的分页操作。
        //设置总页码
        int datacount = 1000; //总条数
        // With 1000 rows the count is (1000+10)/10 = 101, large enough that the control keeps
        // asking for more.
        int pagecount = (datacount + PAGESIZE) / PAGESIZE; //总页码
        String thispagesize = this.getPageCache().get("thispagesize");

        int nowsize = 0;
        if (!StringUtils.isEmpty(thispagesize)) {
            nowsize = Integer.parseInt(thispagesize);
        }
        // A short load, for example 7 rows, gives (7+10)/10 = 1 page and a data count of 0, so the
        // control stops loading more.
        if (nowsize < PAGESIZE) {
            pagecount = (nowsize + PAGESIZE) / PAGESIZE; //总页码
            datacount = 0;
        }
        entrygridbinddataevent.getData().replace("pagecount", Integer.valueOf(pagecount));
        //修改渲染的数据，去掉第4~6列都为空的行
        List list = new ArrayList();
        // From page 2 on with rows present, the next page is loaded with the saved conditions, and
        // its rows are collected in list by setModel, not written to the model.
        if (pageindex >= 2 && rowcount != 0) {
            // 再查下一页的数据
            addPage();
            Map<String, Object> map = new HashMap<>();
            build(map);
            getList(map, false, 0, list);

        } else {
            // The first row is kept as it is, and each later row is kept only if at least one of
            // positions 4 to 6 is non-empty.
            List list1 = (List) entrygridbinddataevent.getData().get("rows");
            if (list1.size() > 0) {
                list.add(list1.get(0));
            }
            for (int i = 1; i < list1.size(); i++) {
                List object = (List) list1.get(i);
                String clum4 = (String) object.get(4);
                String clum5 = (String) object.get(5);
                String clum6 = (String) object.get(6);
                if (!StringUtils.isEmpty(clum4) || !StringUtils.isEmpty(clum5) || !StringUtils.isEmpty(clum6)) {
                    list.add(object);
                }
            }

        }
        entrygridbinddataevent.getData().replace("datacount", Integer.valueOf(datacount));
        entrygridbinddataevent.getData().replace("rows", list);
    }

    /**
     * Pull-to-refresh does a full reload from page 1.
     */
    public void pullRefesh(PullRefreshEvent evt) {
        reloadList();
    }

    /**
     * Reloads from page 1 with the saved conditions, leaves selection mode and clears the
     * selection before rebuilding the rows.
     */
    public void reloadList() {
        this.getPageCache().put("PageNo", "1");
        Map<String, Object> map = new HashMap<>();
        build(map);
        showCtls(false);
        getList(map, true, 0, null);
    }

}
