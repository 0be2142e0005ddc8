/*
 * Fills a detail form from one channel to-do log record and lets the user download that record's
 * detail entries as a text file. When the form's data is created, it loads the record whose id
 * came in the custom parameter "taskJobId" and copies its fields into the model, turning interface
 * type and to-do state codes into display names. A click on the download toolbar item is cancelled
 * unless the user holds either of two specific permissions. After a successful "logdownload"
 * operation, the id saved in the model is read back, the detail rows are written to a temporary
 * text file, and the current user is granted access before the view downloads it.
 */
package kd.bos.workflow.task.plugin.job;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.utils.DownloadUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.task.enumeration.InterfaceTypeEnum;
import kd.bos.workflow.task.enumeration.ToDoStateEnum;
import kd.bos.workflow.task.utils.TaskJobDetailUtil;

/**
 * 渠道待办履历日志详情表单插件
 *
 */
public class TaskJobLogDetailPlugin extends AbstractFormPlugin {

    private static final String TOOLBAR = "toolbarap";
    private static final String BTNDOWNLOAD = "downloadbar";
    /**
     * Used both as the entity queried for the log header and as the entity checked for permissions
     * and download grants.
     */
    private static final String TASKJOBLOG = "wf_taskjob";
    private static final String TASKJOBLOGDETAIL = "wf_taskjob_detail";

    @Override
    public void registerListener(EventObject e){
        addItemClickListeners(TOOLBAR);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only the download item is guarded; other toolbar items pass through unchanged.
        if (StringUtils.equals(BTNDOWNLOAD, evt.getItemKey())) {
            beforeDownloadOperation(evt);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A null or failed operation result means no file is produced, so a cancelled click or a
        // failed operation never triggers a download.
        if (StringUtils.equals("logdownload", args.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            downloadTaskJobLog();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter is cast straight to Long, so the opener must pass a Long; any other boxed
        // type throws ClassCastException here.
        Long taskJobId = (Long) this.getView().getFormShowParameter().getCustomParam("taskJobId");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TASKJOBLOG, "id, entityname, billno, activityname, assigneename, channelname, todostate, taskid, traceid, interfacetype, createdate, modifydate, exceptionmessage",
                new QFilter[] {
                        new QFilter("id", "=", taskJobId)
                });
        // No row matches when the log was purged after the list was loaded; the form then stays
        // empty and downloadTaskJobLog will find no valid id.
        if(dynamicObject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("渠道待办日志可能已被清理，请刷新列表后重新查询。", "TaskJobListPlugin_14", "bos-wf-task"));
            return;
        }
        IDataModel model = this.getView().getModel();
        // The id is kept in the model because downloadTaskJobLog reads it back from there rather
        // than from the show parameter.
        model.setValue("taskjobid", dynamicObject.get("id"));
        model.setValue("entityname", dynamicObject.get("entityname"));
        model.setValue("billno", dynamicObject.get("billno"));
        model.setValue("activityname", dynamicObject.get("activityname"));
        model.setValue("assigneename", dynamicObject.get("assigneename"));
        model.setValue("channelname", dynamicObject.get("channelname"));
        // Only String codes are mapped to names; any other stored type leaves the field unset.
        if (dynamicObject.get("interfacetype") instanceof String) {
            model.setValue("interfacetype", InterfaceTypeEnum.getName(dynamicObject.get("interfacetype").toString()));
        }
        if (dynamicObject.get("todostate") instanceof String) {
            model.setValue("todostate", ToDoStateEnum.getName(dynamicObject.get("todostate").toString()));
        }
        model.setValue("taskid", dynamicObject.get("taskid"));
        model.setValue("traceid", dynamicObject.get("traceid"));
        model.setValue("createdate", dynamicObject.get("createdate"));
        model.setValue("modifydate", dynamicObject.get("modifydate"));
        model.setValue("exceptionmessage", dynamicObject.get("exceptionmessage"));
    }

    /**
     * Holding either of the two permission item ids is enough; only the case where both checks
     * fail blocks the download.
     */
    private void beforeDownloadOperation(BeforeItemClickEvent evt) {
        // permission
        if (!(PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "18XR3MJ0W0ET", TASKJOBLOG, "1MG7WDI5FLX1") ||
                PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", TASKJOBLOG, "1MG7WDI5FLX1"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“渠道待办日志”的“附件下载”权限，请联系管理员。", "TaskJobListPlugin_10", "bos-wf-task"));
            // Cancelling the click stops the operation, so afterDoOperation never sees a
            // successful "logdownload".
            evt.setCancel(true);
            return;
        }
    }

    private void downloadTaskJobLog() {
        // The id is parsed only when the model holds it as a String, for example "12345" becomes
        // 12345L; any other type falls back to 0L.
        long taskJobId = (this.getView().getModel().getValue("taskjobid") instanceof String) ? Long.parseLong(this.getView().getModel().getValue("taskjobid").toString()) : 0L;
        // get task job log detail data
        List<Tuple<String, String>> downloadData = TaskJobDetailUtil.getDownloadData(taskJobId, TASKJOBLOGDETAIL);
        // A null or empty result produces no file and no download.
        if (ObjectUtils.isEmpty(downloadData)) {
            return;
        }
        // download to txt file
        DownloadUtil downloadUtil = new DownloadUtil();
        String url = downloadUtil.flushTempTxtFile(ResManager.loadKDString("渠道待办日志", "TaskJobListPlugin_12", "bos-wf-task"), downloadData);
        // add permission
        downloadUtil.addDownloadPermissionForAllUserApp(TASKJOBLOG, url, String.valueOf(RequestContext.get().getCurrUserId()));
        this.getView().download(url);
    }
}
