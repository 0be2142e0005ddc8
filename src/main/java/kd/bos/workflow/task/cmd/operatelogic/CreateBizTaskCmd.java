/*
 * Creates a public to-do task from a TaskEntityInfo, either as an engine command or through the
 * task-operation plugin entry. Both entries go through createBizTask, which does three things in
 * order: it loads the task model definition named by the info's number into bizTask and fills
 * blank fields of the info from it, then validates the info, then hands over to the inherited
 * createTask. The bizTask and taskEntityInfo fields are shared state. The protected hooks read
 * bizTask, so they rely on setTaskEntityInfo having already loaded the definition.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.CreateTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.BizType;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.task.cmd.ITaskOperationPlugin;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.listeners.BizTaskListenerExecuteHelper;
import kd.bos.workflow.task.model.BizTask;
import kd.bos.workflow.task.model.BizTaskOperate;
import kd.bos.workflow.task.service.TaskModelService;
import kd.bos.workflow.task.service.TaskRuntimeService;

import org.apache.commons.lang.StringUtils;

/**
 * 创建公共待办的命令类
 *
 */
public class CreateBizTaskCmd extends CreateTaskCmd implements Command<TaskInfo>, ITaskOperationPlugin {
    /*
     * 公共待办配置
     */
    private BizTask bizTask;

    /*
     * 待办任务操作参数
     */
    private BizTaskOperate bizTaskOperate;

    /**
     * 构造方法
     */
    public CreateBizTaskCmd() {
    }

    /**
     * 构造器
     *
     * @param taskEntityInfo 公共待办通用结构
     */
    public CreateBizTaskCmd(TaskEntityInfo taskEntityInfo) {
        // Only the request is stored here; bizTask stays null until createBizTask loads it.
        this.taskEntityInfo = taskEntityInfo;
    }

    /**
     * Entry point when the command is run by the engine with its own command context.
     */
    @Override
    public TaskInfo execute(CommandContext commandContext) {
        return this.createBizTask(commandContext);
    }

    @Override
    public TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo) {
        // Only a TaskEntityInfo is accepted; any other operation info type fails with a parse
        // error before any field is set.
        if (taskOperationInfo instanceof TaskEntityInfo) {
            this.taskEntityInfo = (TaskEntityInfo) taskOperationInfo;
        } else {
            throw new KDException(TaskErrorCode.parseTaskModelError());
        }
        // This entry takes the command context held by Context instead of receiving one as a
        // parameter.
        CommandContext commandContext = Context.getCommandContext();
        return this.createBizTask(commandContext);
    }

    /**
     * 创建公共待办
     *
     * @param commandContext 当前上下文
     * @return 任务信息：{@link TaskInfo}
     */
    private TaskInfo createBizTask(CommandContext commandContext) {
        // 根据创建任务的参数设置taskEntityInfo
        this.setTaskEntityInfo(commandContext);
        // 校验通过后，创建任务
        ResultInfo resultInfo = this.checkValidity();
        // The error carries the create operation value, an empty second argument and the
        // validation description that explains which check failed.
        if (!resultInfo.isSuccess()) {
            throw new KDException(TaskErrorCode.verifyNotPassError(),
                new Object[] {TaskOperation.CREATE.getValue(), "", resultInfo.getDescription()});
        }
        // Order matters: checkValidity reads bizTask's stencil type and fields such as source and
        // bizType, which may have been defaulted by setTaskEntityInfo.
        return this.createTask(commandContext);
    }

    /**
     * 校验信息是否正确
     *
     * @return 结果信息
     */
    protected ResultInfo checkValidity() {
        // Checks run in order and the first failure is returned. Source may already have been
        // filled from the model's heterosystem.
        if (WfUtils.isEmpty(this.taskEntityInfo.getNumber())) {
            return new ResultInfo(false, "check taskEntityInfo is fail and taskModel number is empty");
        }
        if (WfUtils.isEmpty(this.taskEntityInfo.getSource())) {
            return new ResultInfo(false, "check taskEntityInfo is fail and source is empty");
        }
        String stencilType = this.bizTask.getStencilType();
        // Only two stencil types add checks. outernoentitytask needs a source name, a biz type and
        // a URL; innerentitytask needs both an entity number and a business key. Other types go
        // straight to the participant checks.
        if ("outernoentitytask".equals(stencilType)) {
            if (WfUtils.isEmpty(this.taskEntityInfo.getSourceName())) {
                return new ResultInfo(false, "check taskEntityInfo is fail and sourceName is empty");
            }
            if (this.taskEntityInfo.getBizType() == null) {
                return new ResultInfo(false, "check taskEntityInfo is fail and bizType is empty");
            }
            if (WfUtils.isEmpty(this.taskEntityInfo.getUrl())) {
                return new ResultInfo(false, "check taskEntityInfo is fail and url is empty");
            }
        } else if ("innerentitytask".equals(stencilType)) {
            String entityNumber = this.taskEntityInfo.getEntityNumber();
            String businessKey = this.taskEntityInfo.getBusinessKey();
            if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
                return new ResultInfo(false, "create task is fail and taskEntityInfo");
            }
        }
        // 参与人设置检查
        Set<Long> paramUserIds = new HashSet<>();
        // Starter and non-zero participant ids go into one set, so duplicates are queried once.
        if (WfUtils.isNotEmpty(this.taskEntityInfo.getStarterId())) {
            paramUserIds.add(this.taskEntityInfo.getStarterId());
        }
        if (WfUtils.isNotEmptyForCollection(this.taskEntityInfo.getParticipantInfos())) {
            for (ParticipantInfo participantInfo : this.taskEntityInfo.getParticipantInfos()) {
                if (participantInfo.getUserId() != 0) {
                    paramUserIds.add(participantInfo.getUserId());
                }
            }
        }
        Set<Long> existUserIds = null;
        if (WfUtils.isNotEmptyForCollection(paramUserIds)) {
            // A single bos_user query returns the ids that really exist. existUserIds stays null
            // when no ids were collected.
            DynamicObjectCollection userDoc =
                QueryServiceHelper.query("bos_user", "id", new QFilter[] {new QFilter("id", "in", paramUserIds)});
            existUserIds = new HashSet<>(userDoc.size());
            for (DynamicObject e : userDoc) {
                existUserIds.add(e.getLong("id"));
            }
        }
        // Validation passes only if the starter exists. Example: starter 100 with participants 200
        // and 300, where the query finds 100 and 200, fails with a message naming 300.
        if (!WfUtils.isEmptyForCollection(existUserIds) && existUserIds.contains(taskEntityInfo.getStarterId())) {
            StringBuilder sb = new StringBuilder();
            if (WfUtils.isNotEmptyForCollection(this.taskEntityInfo.getParticipantInfos())) {
                for (ParticipantInfo participantInfo : this.taskEntityInfo.getParticipantInfos()) {
                    if (!existUserIds.contains(participantInfo.getUserId())) {
                        sb.append(String.format(
                            ResManager.loadKDString("任务参与人ID“%s”不存在。", "CreateBizTaskCmd_1", "bos-wf-task", new Object[0]),
                            participantInfo.getUserId()));
                    }
                }
            }
            // One localized sentence is appended for each participant that was not found.
            if (sb.length() > 0) {
                return new ResultInfo(false, sb.toString());
            }
            return new ResultInfo(true, "create task successfully");
        }
        // Reached when no ids were given, none of them exist, or the starter is missing.
        return new ResultInfo(false, String
            .format(ResManager.loadKDString("任务发起人ID为空或不存在。", "CreateBizTaskCmd_0", "bos-wf-task", new Object[0])));
    }

    /**
     * 设置任务属性
     *
     * @param taskEntity 任务执行体
     */
    protected void afterBuildTaskEntity(TaskEntity taskEntity) {
        // Due date, subject and source are filled only when blank. getTaskDueDate returns null, so
        // an unset due date stays null.
        if (taskEntity.getDueDate() == null) {
            taskEntity.setDueDate(this.getTaskDueDate(taskEntity));
        }
        if (WfUtils.isEmpty(taskEntity.getSubject())) {
            taskEntity.setSubject(this.getTaskSubject(taskEntity));
        }
        if (WfUtils.isEmpty(taskEntity.getSource())) {
            taskEntity.setSource(this.bizTask.getHeterosystem());
        }
        // Handle state and category are always overwritten. The category is the model's stencil
        // type, which setTaskEntityBillType and isOuterSystemTask then read.
        taskEntity.setHandleState("willHandled");
        taskEntity.setCategory(this.bizTask.getStencilType());
        // 设置任务分组编码
        if (taskEntityInfo.getBizType() != null) {
            // The group id comes from the biz type number. It must be set before
            // setTaskEntityBillType, which builds bill types from it.
            taskEntity.setYzjGroupId(taskEntityInfo.getBizType().getNumber());
        }
        // 任务的唯一标识
        taskEntity.setTaskDefinitionKey(this.taskEntityInfo.getNumber());
        // 设置单据类型
        this.setTaskEntityBillType(taskEntity);
        // Biz tasks whose category is not treated as an outer-system task get the blank mobile
        // handling page, replacing any page set earlier.
        if (taskEntity.isBizTask() && !this.isOuterSystemTask(taskEntity.getCategory())) {
            taskEntity.setProcessingMobilePage("wf_task_blankhandlemobile");
        }
    }

    /**
     * Builds the bill type from the stencil type, using prefixes 1, 3 and 4 joined with '&'.
     * Example: outernoentitytask with source src1 and group g1 gives "3&src1&g1". A commontask
     * with no bill type and group g1 gives "1&g1". innerentitytask and unknown types keep the
     * task's own bill type.
     */
    private void setTaskEntityBillType(TaskEntity taskEntity) {
        String billtype = null;
        String stencilType = this.bizTask.getStencilType();
        switch (stencilType) {
            case "commontask":// 通用任务
                billtype = taskEntity.getBillType();
                if (WfUtils.isEmpty(billtype)) {
                    billtype = "1&" + taskEntity.getYzjGroupId();
                }
                break;
            case "innerentitytask":// 集成式实体任务
                billtype = taskEntity.getBillType();
                break;
            case "outernoentitytask":// 云外无实体任务
                billtype = "3&" + taskEntity.getSource() + "&"
                    + taskEntity.getYzjGroupId();
                break;
            case "outerentitytask":// 实体同步任务
                billtype =
                    "4&" + taskEntity.getSource() + "&" + taskEntity.getBillType();
                break;
            default:
                billtype = taskEntity.getBillType();
                break;
        }
        taskEntity.setBillType(billtype);
    }

    /**
     * 处理待办任务的参与人信息
     *
     * @param taskEntity 任务执行实体
     */
    protected void assignTaskParticipants(TaskEntity taskEntity) {
        // Existing identity links are left untouched and no assignment happens.
        if (taskEntity.getIdentityLinks() != null && !taskEntity.getIdentityLinks().isEmpty()) {
            return;
        }
        //配置参与人信息
        List<ParticipantModelEntityImpl> participants = this.bizTask.getParticipant().getParticipant();
        //接口参与人信息
        List<ParticipantInfo> participantInfos = this.taskEntityInfo.getParticipantInfos();
        // Assignment is skipped when neither the model configuration nor the request lists any
        // participants.
        if (WfUtils.isEmptyForCollection(participants) && WfUtils.isEmptyForCollection(participantInfos)) {
            return;
        }
        // The request info is passed along with the task, so request participants reach the
        // runtime service together with the task.
        TaskRuntimeService taskRuntimeService = TaskRuntimeService.create();
        taskRuntimeService.assignBizTask(taskEntity, this.taskEntityInfo);
    }

    /**
     * 在创建任务之前执行监听器
     *
     * @param taskEntity 任务
     * @param variables  参数
     */
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        // Each listener hook creates a new helper and passes the CREATE operation value, so
        // listeners can tell creation apart from other operations.
        BizTaskListenerExecuteHelper.create().executeBeforeHandleBizTaskListener(taskEntity,
            TaskOperation.CREATE.getValue(), variables);
    }

    /**
     * 处理监听器
     *
     * @param taskEntity 任务
     * @param params     参数
     */
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> params) {
        BizTaskListenerExecuteHelper.create().executeHandleBizTaskListener(taskEntity, TaskOperation.CREATE.getValue(),
            params);
    }

    /**
     * 在创建任务之后执行的监听器
     *
     * @param taskEntity 创建的任务
     * @param params     参数列表
     */
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> params) {
        BizTaskListenerExecuteHelper.create().executeAfterHandleBizTaskListener(taskEntity,
            TaskOperation.CREATE.getValue(), params);
    }

    /**
     *
     * Description:发送待办
     *
     */
    protected void planToDoJob(CommandContext commandContext, Long taskId) {
        /*
         * 公共待办配置或任务参数允许时发送待办
         */
        if (this.bizTask.isAllowSendTodo() || this.taskEntityInfo.isAllowSendTodo()) {
            // A to-do is sent when either the model or the request allows it, so the request can
            // enable sending even if the model does not.
            logger.info(String.format("cannot send todo msg for task[%s]", taskId));
            commandContext.getMessageService().createToDo(taskId);
        } else {
            // The log names the task model number, not the task id.
            logger.info(String.format("[%s] is not allow send to do", this.bizTask.getNumber()));
        }
    }

    /**
     * 获取截止时间
     *
     * @param taskEntity 任务执行体
     * @return 截止日期，当前总是为null
     */
    private Date getTaskDueDate(TaskEntity taskEntity) {
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        processEngineConfiguration.getExpressionManager();
        return null;
    }

    /**
     * 获取消息主题
     *
     * @param taskEntity 任务执行体
     * @return 多语言对象
     */
    private ILocaleString getTaskSubject(TaskEntity taskEntity) {
        // A subject is computed only when both values are non-blank after trimming. Otherwise the
        // subject stays null.
        String entityNumber = taskEntity.getEntityNumber();
        String businessKey = taskEntity.getBusinessKey();
        //businessKey为空字符串，entityNumber为空，主题总是设置为null
        if (businessKey != null && entityNumber != null && !StringUtils.isEmpty(businessKey.trim())
            && !WfUtils.isEmpty(entityNumber.trim())) {
            // The subject is computed by the engine's bill subject calculator from the model's
            // subject definitions, the business key and the entity number. Example: a business key
            // of "  " trims to empty, so the subject stays null.
            BillSubjectCalculator billSubjectCalculator =
                Context.getCommandContext().getProcessEngineConfiguration().getBillSubjectCalculator();
            List<BillSubjectModel> billSubjectModels = this.bizTask.getSubject();
            return billSubjectCalculator.getSubjectByBillSubjectModel(billSubjectModels, businessKey, entityNumber,
                taskEntity);
        }
        return null;
    }

    /**
     * 设置任务对象
     *
     * @param commandContext 当前环境
     */
    private void setTaskEntityInfo(CommandContext commandContext) {
        // A blank number skips the lookup, so bizTask stays null and the not-found error below is
        // raised with that blank number.
        TaskModelService taskModelService = TaskModelService.create();
        // 任务定义的编码
        String taskModelNumber = this.taskEntityInfo.getNumber();
        // 根据定义的编码获取请求定义对象
        if (WfUtils.isNotEmpty(taskModelNumber)) {
            this.bizTask = taskModelService.getTaskModelDefinition(taskModelNumber);
        }
        if (this.bizTask == null) {
            throw new KDException(TaskErrorCode.notFindModelDefinitionError(), new Object[] {taskModelNumber});
        }
        // Every default below applies only when the request value is blank, so values supplied by
        // the caller always win.
        if (WfUtils.isEmpty(this.taskEntityInfo.getEndType())) {
            this.taskEntityInfo.setEndType(this.bizTask.getEndType());
        }
        // Form key fallback order is the request, then the model's bill setting, then the
        // request's entity number. The entity number is only defaulted from the model further
        // down, so a blank request entity number yields no form key here. Example: entity number
        // bill1 with no form keys gives bill1 and bill1_mob.
        if (WfUtils.isEmpty(this.taskEntityInfo.getFormKey())) {
            String formKey = this.bizTask.getBillSetting().getFormKey();
            if (WfUtils.isEmpty(formKey)) {
                if (WfUtils.isNotEmpty(this.taskEntityInfo.getEntityNumber())) {
                    this.taskEntityInfo.setFormKey(this.taskEntityInfo.getEntityNumber());
                }
            } else {
                this.taskEntityInfo.setFormKey(formKey);
            }
        }
        if (WfUtils.isEmpty(this.taskEntityInfo.getMobileFormKey())) {
            String mobilFormKey = this.bizTask.getBillSetting().getMobilFormKey();
            if (WfUtils.isEmpty(mobilFormKey)) {
                if (WfUtils.isNotEmpty(this.taskEntityInfo.getEntityNumber())) {
                    this.taskEntityInfo.setMobileFormKey(this.taskEntityInfo.getEntityNumber() + "_mob");
                }
            } else {
                this.taskEntityInfo.setMobileFormKey(mobilFormKey);
            }
        }
        if (WfUtils.isEmpty(this.taskEntityInfo.getProcessingPage())) {
            this.taskEntityInfo.setProcessingPage(this.bizTask.getProcessingPage());
        }
        if (WfUtils.isEmpty(this.taskEntityInfo.getProcessingMobilePage())) {
            this.taskEntityInfo.setProcessingMobilePage(this.bizTask.getProcessingMobilePage());
        }
        if (WfUtils.isEmpty(this.taskEntityInfo.getEntityNumber())) {
            this.taskEntityInfo.setEntityNumber(this.bizTask.getEntityNumber());
        }
        if (WfUtils.isEmpty(this.taskEntityInfo.getSource())) {
            this.taskEntityInfo.setSource(this.bizTask.getHeterosystem());
        }
        // A BizType is built from the model's biz type number when the request has none; this is
        // what later supplies the group id.
        if (this.taskEntityInfo.getBizType() == null && WfUtils.isNotEmpty(this.bizTask.getBizType())) {
            BizType bizTypeObject = new BizType();
            bizTypeObject.setNumber(this.bizTask.getBizType());
            this.taskEntityInfo.setBizType(bizTypeObject);
        }
        // The mobile URL falls back to the desktop URL, which may itself be blank.
        if (WfUtils.isEmpty(this.taskEntityInfo.getMobileUrl())) {
            this.taskEntityInfo.setMobileUrl(this.taskEntityInfo.getUrl());
        }
        // 设置公共待办的传阅与转交控制参数
        JSONObject control = new JSONObject();
        // Circulate is stored as the string "true" while transfer is a boolean. Both are
        // serialized by fastjson into the control parameter on every create.
        control.put("circulate", "true");
        control.put("transfer", true);
        taskEntityInfo.addParams("control", control.toJSONString());
    }
}
