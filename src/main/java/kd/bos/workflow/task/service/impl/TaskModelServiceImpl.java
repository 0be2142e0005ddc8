/*
 * Each call queries wf_task_modeldef by number and parses its resource JSON afresh; nothing is
 * cached. getTaskModelDefinition maps the JSON onto BizTask, fills in empty bill and participant
 * settings, and splits msg into two lists. getTaskModelOperateDefinition scans operates for the
 * first entry whose operation matches.
 */
package kd.bos.workflow.task.service.impl;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.model.BizTask;
import kd.bos.workflow.task.model.BizTaskOperate;
import kd.bos.workflow.task.service.TaskModelService;

/**
 * 任务模型服务：由 wf_task_modeldef 的 resource（TaskModelConfigPlugin 保存的 JSON）构建任务模型定义。
 * msg 中 type 为 in 的消息在创建时发送，其余在离开时发送；operates 为各操作的主逻辑插件。
 */
public class TaskModelServiceImpl implements TaskModelService {

    private static final Log logger = LogFactory.getLog(TaskModelServiceImpl.class);

    private JSONObject getResource(String modelNumber) {
        // An empty model number skips the query and counts as not found.
        if (WfUtils.isEmpty(modelNumber)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("wf_task_modeldef", "number, resource",
                new QFilter[] {new QFilter("number", "=", modelNumber)});
        // A missing row and a row with empty resource both come back as null, which both public
        // methods treat as an unknown model.
        if (row == null || WfUtils.isEmpty(row.getString("resource"))) {
            return null;
        }
        return JSON.parseObject(row.getString("resource"));
    }

    @Override
    public BizTask getTaskModelDefinition(String modelNumber) {
        JSONObject resource = getResource(modelNumber);
        if (resource == null) {
            logger.info(String.format("task model [%s] not found", modelNumber));
            return null;
        }
        BizTask bizTask = resource.toJavaObject(BizTask.class);
        // The number comes from the argument and replaces any number carried in the JSON.
        bizTask.setNumber(modelNumber);
        // Empty defaults are filled in so callers can read the bill and participant settings
        // without null checks.
        if (bizTask.getBillSetting() == null) {
            bizTask.setBillSetting(new BillSetting());
        }
        if (bizTask.getParticipant() == null) {
            bizTask.setParticipant(new ParticipatantModel());
        }
        List<MessageSendModel> inMsg = new ArrayList<>();
        List<MessageSendModel> outMsg = new ArrayList<>();
        JSONArray msg = resource.getJSONArray("msg");
        // Messages keep their JSON order within each list. Any type other than in, including a
        // missing type, goes to outMsg; types in, out and none give inMsg [in] and outMsg [out,
        // none].
        for (int i = 0; msg != null && i < msg.size(); i++) {
            MessageSendModel model = msg.getJSONObject(i).toJavaObject(MessageSendModel.class);
            (("in").equals(model.getType()) ? inMsg : outMsg).add(model);
        }
        bizTask.setInMsg(inMsg);
        bizTask.setOutMsg(outMsg);
        return bizTask;
    }

    @Override
    public BizTaskOperate getTaskModelOperateDefinition(String modelNumber, TaskOperation operation) {
        JSONObject resource = getResource(modelNumber);
        JSONArray operates = resource == null ? null : resource.getJSONArray("operates");
        // Only the first match is returned, and a missing resource or operates array yields null.
        // The operation argument must not be null, since its value is read on each pass.
        for (int i = 0; operates != null && i < operates.size(); i++) {
            BizTaskOperate operate = operates.getJSONObject(i).toJavaObject(BizTaskOperate.class);
            if (operation.getValue().equals(operate.getOperation())) {
                return operate;
            }
        }
        return null;
    }
}
