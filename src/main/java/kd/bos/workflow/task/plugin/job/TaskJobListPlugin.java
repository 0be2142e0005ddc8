package kd.bos.workflow.task.plugin.job;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.utils.DownloadUtil;
import kd.bos.message.utils.StandardTipsMsg;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.entity.TaskJobEntity;
import kd.bos.workflow.task.service.MessageLogService;
import kd.bos.workflow.task.utils.TaskJobDetailUtil;

/**
 * 描述：渠道待办日志列表插件
 */
public class TaskJobListPlugin extends AbstractListPlugin {

    /**
     * Cached per plugin instance; getMessageLogService fills it on first use, so read it only
     * through that method.
     */
    MessageLogService messageLogService = null;

    /**
     * Retry item and operation key; controlButtonState also uses it as the control whose enable
     * state it sets.
     */
    private static final String BTNRETRY = "retry";

    private static final String BTNRETRYLOG = "retrylog";

    private final static String BOS_LISTF7 = "bos_listf7";

    /**
     * Used both as the filter column of the retry-log list and as the custom parameter passed to
     * that list.
     */
    private final static String CHANNELLOGID = "channellogid";

    private static final String BTNDETAIL = "detailbar";

    private static final String BTNDOWNLOAD = "downloadbar";

    /**
     * Entity number used for the download permission check, for fetching download data and for
     * granting download permission on the file URL.
     */
    private static final String TASKJOBLOG = "wf_taskjob";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners are added only for the detail and download items.
        addClickListeners(new String[] { BTNDETAIL, BTNDOWNLOAD });
    }

    @Override
    public void listRowClick(ListRowClickEvent evt){
        // Recomputes the retry button state on every row click, from the rows selected after that
        // click.
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        controlButtonState(rows);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
        // Only the detail key has an action here; other item keys fall through.
        switch (evt.getItemKey()) {
            case BTNDETAIL:
                checkTaskJobDetail(rows);
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Each branch shows a tip and cancels the click when the selection is empty or too large.
        if (StringUtils.equals(BTNDETAIL, evt.getItemKey())) {
            beforeShowDetailOperation(evt);
        }else if(StringUtils.equals(BTNDOWNLOAD, evt.getItemKey())){
            beforeDownloadOperation(evt);
        }else if (StringUtils.equals(BTNRETRYLOG, evt.getItemKey())) {
            beforeRetryLogOperation(evt);
        } else if (StringUtils.equals(BTNRETRY, evt.getItemKey())) {
            // Retry accepts several rows. It is refused when none is selected, or when any
            // selected job is DEALSUCCESS or UNTREATED. For example, one failed job plus one
            // untreated job cancels the whole click.
            ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
            if (rows == null || rows.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "TaskJobListPlugin_8", "bos-wf-task", new Object[0]),
                        3000);
                evt.setCancel(true);
                return;
            }
            if (!controlButtonState(rows)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请过滤失败的数据。", "TaskJobListPlugin_13", "bos-wf-task", new Object[0]),
                        3000);
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Detail needs exactly one row: with none it asks for a selection, and with two or more it
     * refuses batch viewing; both cases cancel.
     */
    private void beforeShowDetailOperation(BeforeItemClickEvent evt) {
        ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
        if (rows == null || rows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "TaskJobListPlugin_8", "bos-wf-task", new Object[0]),
                    3000);
            evt.setCancel(true);
            return;
        }
        if (rows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量查看日志，请重新选择数据。",
                    "TaskJobListPlugin_9", "bos-wf-task", new Object[0]), 3000);
            evt.setCancel(true);
        }
    }

    private void beforeDownloadOperation(BeforeItemClickEvent evt){
        // The user needs either of two specific permission items on wf_taskjob. The selection is
        // checked only after this passes, and download then also needs exactly one row.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "18XR3MJ0W0ET", TASKJOBLOG, "4730fc9f000007ae")
                && !PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", TASKJOBLOG, "4730fc9f000007ae")) {
            this.getView().showTipNotification(ResManager.loadKDString("无“渠道待办日志”的“附件下载”权限，请联系管理员。",
                    "TaskJobListPlugin_10", "bos-wf-task", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
        if (rows == null || rows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "TaskJobListPlugin_8", "bos-wf-task", new Object[0]),
                    3000);
            evt.setCancel(true);
            return;
        }
        if (rows.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不支持批量下载日志，请重新选择数据。", "TaskJobListPlugin_11", "bos-wf-task", new Object[0]),
                    3000);
            evt.setCancel(true);
        }
    }

    private void beforeRetryLogOperation(BeforeItemClickEvent evt) {
        ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
        if (rows == null || rows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "TaskJobListPlugin_8", "bos-wf-task", new Object[0]),
                    3000);
            evt.setCancel(true);
            return;
        }
        // The tip names the count, so selecting 3 rows shows "[3]" in the message.
        if (1 < rows.size()) {
            this.getView()
                    .showTipNotification(
                            String.format(
                                    ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。", "TaskJobListPlugin_5",
                                            "bos-wf-task", new Object[0]),
                                    rows.size()),
                            2000);
            evt.setCancel(true);
            return;
        }
    }

    /**
     * 控制按钮的状态
     *
     * @param rows
     * @return 是否允许重试
     */
    private boolean controlButtonState(ListSelectedRowCollection rows) {
        List<Long> rowIds = new ArrayList<Long>();
        // With a null or empty selection nothing can block retry, so the button is enabled and
        // true is returned without a query.
        if (rows != null && !rows.isEmpty()) {
            for (ListSelectedRow row : rows) {
                rowIds.add((Long) row.getPrimaryKeyValue());
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, BTNRETRY);
            return true;
        }
        List<TaskJobEntity> taskJobs = getMessageLogService().getTaskJobsByIds(rowIds, "id,todostate");
        boolean resendEnable = Boolean.TRUE;
        for (TaskJobEntity entity : taskJobs) {
            // One job that is already dealt successfully or still untreated is enough to disable
            // retry, so the loop stops there.
            if (TaskJobEntity.TodoState.DEALSUCCESS.name().equals(entity.getTodoState())
                    || TaskJobEntity.TodoState.UNTREATED.name().equals(entity.getTodoState())) {
                resendEnable = Boolean.FALSE;
                break;
            }
        }
        // The result is applied to the button and also returned, so beforeItemClick can cancel the
        // retry.
        this.getView().setEnable(resendEnable, BTNRETRY);
        return resendEnable;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Dispatches on the finished operation. Retry-log and retry keys are matched ignoring
        // case. A download runs only when "logdownload" returns a non-null, successful result.
        if (BTNRETRYLOG.equalsIgnoreCase(operateKey)) {
            viewRetryLog();
        } else if (StringUtils.equalsIgnoreCase(BTNRETRY, operateKey)) {
            showRetryResult(args);
        } else if (StringUtils.equals("logdownload", operateKey)) {
            if ((args.getOperationResult() != null) && args.getOperationResult().isSuccess()) {
                ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
                checkDownloadTaskJobLog(rows);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink action and opens the detail tab for the focused row
        // instead.
        args.setCancel(true);
        Long taskJobId = (Long) ((ListView) getView()).getFocusRowPkId();
        showTaskJobLogDetail(taskJobId);
    }

    private void checkTaskJobDetail(ListSelectedRowCollection rows) {
        // Counts the bill-list selection; any count other than one gets the standard multi-row
        // tip.
        if (rows.getBillListSelectedRowCollection().size() != 1) {
            StandardTipsMsg.view(this.getView()).selectMultiRow(rows.getBillListSelectedRowCollection().size());
            return;
        }
        long taskJobId = (Long) rows.getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
        showTaskJobLogDetail(taskJobId);
    }

    private void checkDownloadTaskJobLog(ListSelectedRowCollection rows) {
        if (rows.getBillListSelectedRowCollection().size() != 1) {
            StandardTipsMsg.view(this.getView()).selectMultiRow(rows.getBillListSelectedRowCollection().size());
            return;
        }
        long taskJobId = (Long) rows.getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
        downloadTaskJobDetail(taskJobId);
    }

    private void showTaskJobLogDetail(long taskJobId) {
        // Opens wf_taskjob_detail in a new main tab and passes the job id as the taskJobId custom
        // parameter.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("wf_taskjob_detail");
        fsp.setCaption(ResManager.loadKDString("渠道待办日志详情", "TaskJobListPlugin_6", "bos-wf-task", new Object[0]));
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParam("taskJobId", taskJobId);
        this.getView().showForm(fsp);
    }

    private void downloadTaskJobDetail(long taskJobId) {
        List<Tuple<String, String>> downloadData = TaskJobDetailUtil.getDownloadData(taskJobId, TASKJOBLOG);
        // No data means no file and no download.
        if (ObjectUtils.isEmpty(downloadData))
            return;
        DownloadUtil downloadUtil = new DownloadUtil();
        // Writes the rows into a temporary text file titled with the localized log name. It then
        // grants the current user download permission for that URL under wf_taskjob, and only
        // after that triggers the download.
        String url = downloadUtil.flushTempTxtFile(ResManager.loadKDString("渠道待办日志", "TaskJobListPlugin_12", "bos-wf-task", new Object[0]),downloadData);
        downloadUtil.addDownloadPermissionForAllUserApp(TASKJOBLOG, url, String.valueOf(RequestContext.get().getCurrUserId()));
        this.getView().download(url);
    }

    public void viewRetryLog() {
        ListSelectedRowCollection rows = getSelectedRow();
        if (rows != null) {
            // The first selected row gives the log id that keys both the tab lookup and the
            // filter.
            Long pkValue = (Long) rows.get(0).getPrimaryKeyValue();
            // If a tab for this log is still open, it has been activated and no new tab is opened.
            if (hasCurrentPageTab(this.getView(), pkValue))
                return;
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("wf_taskjobretrylog");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The generated page id is stored in the cache, so later hasCurrentPageTab calls find
            // this tab.
            parameter.setPageId(getPageId(this.getView(), pkValue));
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // Limits the retry-log list to entries whose channellogid equals the selected log id.
            QFilter qFilter = new QFilter(CHANNELLOGID, "=", pkValue);
            listFilterParameter.setFilter(qFilter);
            parameter.setListFilterParameter(listFilterParameter);
            parameter.setCustomParam(CHANNELLOGID, pkValue);
            this.getView().showForm(parameter);
        }
    }

    public static String getPageId(IFormView view, long channelLogId) {
        // Makes a random UUID page id, stores it in this view's page cache under getPageKey and
        // returns it.
        String pageId = UUID.randomUUID().toString();
        IPageCache parentPageCache = view.getService(IPageCache.class);
        parentPageCache.put(getPageKey(view, channelLogId), pageId);
        return pageId;
    }

    public static boolean hasCurrentPageTab(IFormView view, long channelLogId) {
        String pageId = "";
        // Without a parent view there is no cache to search, so no open tab is reported.
        if (view.getParentView() == null)
            return false;
        IPageCache parentPageCache = view.getParentView().getService(IPageCache.class);
        pageId = parentPageCache.get(getPageKey(view.getParentView(), channelLogId));
        // First looks in the parent's cache, using a key built from the parent. If nothing is
        // found there, it falls back to this view's own cache and key.
        if (WfUtils.isEmpty(pageId)) {
            parentPageCache = view.getService(IPageCache.class);
            pageId = parentPageCache.get(getPageKey(view, channelLogId));
        }
        if (WfUtils.isNotEmpty(pageId)) {
            // A stored id counts only while its view still exists. That view is activated and the
            // form action is sent; if the view is gone, false is returned.
            IFormView formView = view.getViewNoPlugin(pageId);
            if (formView != null) {
                formView.activate();
                view.sendFormAction(formView);
                return true;
            }
        }
        return false;
    }

    private static String getPageKey(IFormView view, long channelLogId) {
        // Joins the id, user id and root page id as text. For example, id 42, user "7" and root
        // "abc" give "427abc".
        String pageKey = channelLogId + RequestContext.get().getUserId() + view.getFormShowParameter().getRootPageId();
        return pageKey;
    }

    /**
     * Collects the ids of all selected rows and asks the service to retry them. It shows a success
     * tip, or the stack trace as an error, and always clears the selection and refreshes in
     * finally.
     */
    public void retryJob() {
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows == null || rows.size() <= 0) {
            return;
        }
        List<Long> taskJobIds = new ArrayList<>(rows.size());
        try {
            for (ListSelectedRow row : rows) {
                taskJobIds.add((Long) row.getPrimaryKeyValue());
            }
            getMessageLogService().retryTaskJobByIds(taskJobIds);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("重试执行成功。", "TaskJobListPlugin_3", "bos-wf-task", new Object[0]), 3000);
        } catch (Exception e) {
            this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("重试执行失败。", "TaskJobListPlugin_2", "bos-wf-task", new Object[0]));
        } finally {
            refresh();
        }
    }

    private MessageLogService getMessageLogService() {
        if (messageLogService == null) {
            messageLogService = ServiceFactory.getService(IWorkflowCoreService.class)
                    .getService(MessageLogService.class);
        }
        return messageLogService;
    }

    private void refresh() {
        IListView view = (IListView) getView();
        // Clears the selection before refreshing, so the button state and later checks do not act
        // on rows from before the retry.
        view.clearSelection();
        view.refresh();
    }

    public ListSelectedRowCollection getSelectedRow() {
        return getSelectedRows();
    }

    private void showRetryResult(AfterDoOperationEventArgs args) {
        // With null arguments or a null result nothing is shown. On success the list is refreshed
        // first, then the result message is shown.
        if (args == null) {
            return;
        }
        if (args.getOperationResult() == null) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(args.getOperationResult().getMessage());
        } else {
            this.getView().showErrorNotification(args.getOperationResult().getMessage());
        }
    }

}
