package kd.bos.workflow.task.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.ISupportSkipCondition;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.TimeLimitControl;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.ISupportExtension;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/** 
 * @Description: 业务任务节点模型
 */
public class BizTask extends Task implements IMessageSupport, IEntitySupport, ISupportSkipCondition, ISupportExtension {

    /** 描述 */
    protected String description;

    /**
     * 标准类型
     */
    protected String stencilType;

    /**
     * 异构系统
     */
    protected String heterosystem;

    /**
     * 业务类型
     */
    protected String bizType;

    /**
     * 实体编码
     */
    protected String entityNumber;
    
    /**
     * 实体名称
     */
    protected String entityName;

    /**
     * 实体
     */
    protected String entityId;

    /**
     * 处理页面
     */
    protected String processingPage;

    /**
     * 移动处理页面
     */
    protected String processingMobilePage;

    /**
     * 单据设置
     */
    protected BillSetting billSetting;

    /**
     * 单据主题
     */
    protected List<BillSubjectModel> subject;

    /**
     * 决策选项
     */
    protected List<DecisionOption> decisionOptions = new ArrayList<>();

    /**
     * 允许转交
     */
    protected boolean allowTransfer = true;

    /**
     * 允许委托
     */
    protected boolean allowDelegate = true;

    /**
     * 允许传阅
     */
    protected boolean allowCirculation = true;

    /**
     * 在任务中心隐藏任务
     */
    protected boolean hideTaskInCenter = false;

    /**
     * 允许发送待办
     */
    protected boolean allowSendTodo = true;

    /**
     * 任务完成类型
     */
    protected String endType;

    /**
     * 任务监听
     */
    protected List<ActivitiListener> taskListeners = new ArrayList<>();

    /**
     * 业务识别编码
     **/
    protected String bizIdentifyKey;

    /**
     * 参与者模型
     */
    protected ParticipatantModel participant;

    /**
     * 超期提醒设置
     */
    protected ExpireModel expireModel;

    /**
     * 时限控制
     */
    protected TimeLimitControl timeLimitControl;

    /**
     * 输入消息
     */
    protected List<MessageSendModel> inMsg;

    /**
     * 输出消息
     */
    protected List<MessageSendModel> outMsg;

    /**
     * 名称
     *
     * @return the name
     */
    public String getName() {
        // name is inherited from the superclass; these accessors read and write that field
        // directly.
        return name;
    }

    /**
     * 名称
     *
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 编码
     *
     * @return the number
     */
    public String getNumber() {
        // number is inherited from the superclass, like name, and is read and written without any
        // check.
        return number;
    }

    /**
     * 编码
     *
     * @param number the number to set
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 描述
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * 描述
     *
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 标准类型
     *
     * @return the stencilType
     */
    public String getStencilType() {
        return stencilType;
    }

    /**
     * 标准类型
     *
     * @param stencilType the stencilType to set
     */
    public void setStencilType(String stencilType) {
        this.stencilType = stencilType;
    }

    /**
     * 异构系统
     *
     * @return the heterosystem
     */
    public String getHeterosystem() {
        return heterosystem;
    }

    /**
     * 异构系统
     *
     * @param heterosystem the heterosystem to set
     */
    public void setHeterosystem(String heterosystem) {
        this.heterosystem = heterosystem;
    }

    /**
     * 业务类型
     *
     * @return the bizType
     */
    public String getBizType() {
        return bizType;
    }

    /**
     * 业务类型
     *
     * @param bizType the bizType to set
     */
    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    /**
     * 实体编码
     *
     * @return the entityNumber
     */
    public String getEntityNumber() {
       return entityNumber;
   }

   /**
    * 实体编码
    *
    * @param entityNumber the entityNumber to set
    */
   public void setEntityNumber(String entityNumber) {
       this.entityNumber = entityNumber;
   }
    
    /**
     * 实体名称
     *
     * @return the entityName
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * 实体名称
     *
     * @param entityName the entityName to set
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 实体
     *
     * @return the entityId
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * 实体
     *
     * @param entityId the entityId to set
     */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * 处理页面
     *
     * @return the processingPage
     */
    public String getProcessingPage() {
        return processingPage;
    }

    /**
     * 处理页面
     *
     * @param processingPage the processingPage to set
     */
    public void setProcessingPage(String processingPage) {
        this.processingPage = processingPage;
    }

    /**
     * 移动处理页面
     *
     * @return the processingMobilePage
     */
    public String getProcessingMobilePage() {
        return processingMobilePage;
    }

    /**
     * 移动处理页面
     *
     * @param processingMobilePage the processingMobilePage to set
     */
    public void setProcessingMobilePage(String processingMobilePage) {
        this.processingMobilePage = processingMobilePage;
    }

    /**
     * 单据设置
     *
     * @return the billSetting
     */
    public BillSetting getBillSetting() {
        // Null until set; no default bill setting is created here.
        return billSetting;
    }

    /**
     * 单据设置
     *
     * @param billSetting the billSetting to set
     */
    public void setBillSetting(BillSetting billSetting) {
        this.billSetting = billSetting;
    }

    /**
     * 单据主题
     *
     * @return the subject
     */
    public List<BillSubjectModel> getSubject() {
        // No default is assigned, so this returns null until setSubject is called. Callers must
        // handle null as well as an empty list.
        return subject;
    }

    /**
     * 单据主题
     *
     * @param subject the subject to set
     */
    public void setSubject(List<BillSubjectModel> subject) {
        this.subject = subject;
    }

    /**
     * 允许转交
     *
     * @return the allowTransfer
     */
    public boolean isAllowTransfer() {
        // Defaults to true, as do allowDelegate, allowCirculation and allowSendTodo. A node whose
        // setter is never called therefore permits transfer.
        return allowTransfer;
    }

    /**
     * 允许转交
     *
     * @param allowTransfer the allowTransfer to set
     */
    public void setAllowTransfer(boolean allowTransfer) {
        this.allowTransfer = allowTransfer;
    }

    /**
     * 允许传阅
     *
     * @return the allowCirculation
     */
    public boolean isAllowCirculation() {
        return allowCirculation;
    }

    /**
     * 允许传阅
     *
     * @param allowCirculation the allowCirculation to set
     */
    public void setAllowCirculation(boolean allowCirculation) {
        this.allowCirculation = allowCirculation;
    }

    /**
     * 在任务中心隐藏任务
     *
     * @return the hideTaskInCenter
     */
    public boolean isHideTaskInCenter() {
        // Defaults to false, so the task is shown in the task center unless this is explicitly set
        // to true.
        return hideTaskInCenter;
    }

    /**
     * 在任务中心隐藏任务
     *
     * @param hideTaskInCenter the hideTaskInCenter to set
     */
    public void setHideTaskInCenter(boolean hideTaskInCenter) {
        this.hideTaskInCenter = hideTaskInCenter;
    }

    /**
     * 允许发送待办
     *
     * @return the allowSendTodo
     */
    public boolean isAllowSendTodo() {
        // Defaults to true, so to-do messages are allowed unless this is explicitly turned off.
        return allowSendTodo;
    }

    /**
     * 允许发送待办
     *
     * @param allowSendTodo the allowSendTodo to set
     */
    public void setAllowSendTodo(boolean allowSendTodo) {
        this.allowSendTodo = allowSendTodo;
    }

    /**
     * 任务完成类型
     *
     * @return the endType
     */
    public String getEndType() {
        return endType;
    }

    /**
     * 任务完成类型
     *
     * @param endType the endType to set
     */
    public void setEndType(String endType) {
        this.endType = endType;
    }

    /**
     * 任务监听
     *
     * @return the taskListeners
     */
    public List<ActivitiListener> getTaskListeners() {
        // Returns the live list, not a copy, so adding to or removing from it changes this node's
        // listeners. The field starts as an empty list, so this is non-null until a caller passes
        // null to the setter.
        return taskListeners;
    }

    /**
     * 任务监听
     *
     * @param taskListeners the taskListeners to set
     */
    public void setTaskListeners(List<ActivitiListener> taskListeners) {
        // Stores the reference as given. A null argument replaces the empty default list, and
        // getTaskListeners then returns null.
        this.taskListeners = taskListeners;
    }

    /**
     * 业务识别编码
     *
     * @return
     */
    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    /**
     * 业务识别编码
     *
     * @param bizIdentifyKey
     */
    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    /**
     * Null until set; no participant model is created by default.
     */
    public ParticipatantModel getParticipant() {
        return participant;
    }

    public void setParticipant(ParticipatantModel participant) {
        this.participant = participant;
    }

    /**
     * 超期提醒模型
     *
     * @return
     */
    public ExpireModel getExpireModel() {
        // Null until set, so callers must treat a missing expire model as no overdue reminder
        // configured.
        return expireModel;
    }

    public void setExpireModel(ExpireModel expireModel) {
        this.expireModel = expireModel;
    }

    /**
     * Null until set; no default time limit control is created here.
     */
    public TimeLimitControl getTimeLimitControl() {
        return timeLimitControl;
    }

    public void setTimeLimitControl(TimeLimitControl timeLimitControl) {
        this.timeLimitControl = timeLimitControl;
    }

    /**
     * 输入消息
     *
     * @return the inMsg
     */
    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    /**
     * 输入消息
     *
     * @param inMsg 输入消息
     */
    public void setInMsg(List<MessageSendModel> inMsg) {
        this.inMsg = inMsg;
    }

    /**
     * 输出消息
     *
     * @return the outMsg
     */
    public List<MessageSendModel> getOutMsg() {
        return outMsg;
    }

    /**
     * 输出消息
     *
     * @param outMsg 输出消息
     */
    public void setOutMsg(List<MessageSendModel> outMsg) {
        this.outMsg = outMsg;
    }

    /**
     * Always builds a plain BizTask, so a subclass that does not override clone gets back an
     * instance of this class rather than its own type.
     */
    @Override
    public FlowElement clone() {
        BizTask clone = new BizTask();
        // The copy starts from a fresh instance carrying this class's field defaults, and then
        // takes its values from this node through setValues.
        clone.setValues(this);
        return clone;
    }

    /**
     * Copies the node's own settings after the inherited ones.
     *
     * @param other the node to copy
     */
    public void setValues(BizTask other) {
        super.setValues(other);
        this.description = other.description;
        this.stencilType = other.stencilType;
        this.heterosystem = other.heterosystem;
        this.bizType = other.bizType;
        this.entityNumber = other.entityNumber;
        this.entityName = other.entityName;
        this.entityId = other.entityId;
        this.processingPage = other.processingPage;
        this.processingMobilePage = other.processingMobilePage;
        this.billSetting = other.billSetting;
        this.subject = other.subject;
        this.decisionOptions = other.decisionOptions;
        this.allowTransfer = other.allowTransfer;
        this.allowDelegate = other.allowDelegate;
        this.allowCirculation = other.allowCirculation;
        this.hideTaskInCenter = other.hideTaskInCenter;
        this.allowSendTodo = other.allowSendTodo;
        this.endType = other.endType;
        this.taskListeners = other.taskListeners;
        this.bizIdentifyKey = other.bizIdentifyKey;
        this.participant = other.participant;
        this.expireModel = other.expireModel;
        this.timeLimitControl = other.timeLimitControl;
        this.inMsg = other.inMsg;
        this.outMsg = other.outMsg;
    }

    /**
     * 允许委托
     *
     * @return the allowDelegate
     */
    public boolean isAllowDelegate() {
        // Defaults to true, so delegation is allowed unless the setter is called with false.
        return allowDelegate;
    }

    /**
     * 允许委托
     *
     * @param allowDelegate the allowDelegate to set
     */
    public void setAllowDelegate(boolean allowDelegate) {
        this.allowDelegate = allowDelegate;
    }

    @Override
    public ConditionalRuleEntity getSkipCondition() {
        // Always null, whatever else is set on the node, so callers going through
        // ISupportSkipCondition never get a skip condition for this node type.
        return null;
    }

}
