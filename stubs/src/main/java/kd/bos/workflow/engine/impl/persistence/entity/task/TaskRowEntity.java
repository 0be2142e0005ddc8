// Stand-in for the workflow engine's task data shared by to-do (wf_task) and handled
// (wf_hitaskinst) tasks: values keyed by field name (field x is column fx).
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;

public abstract class TaskRowEntity implements TaskInfo {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    /** Fills the values from a row read with column labels (fid, fname, ...). */
    public void load(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            values.put(e.getKey().substring(1), e.getValue());
        }
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public void set(String field, Object value) {
        values.put(field, value);
    }

    protected String str(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    protected Long lng(String field) {
        Object value = values.get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    @Override
    public Long getId() {
        return lng("id");
    }

    public void setId(Long id) {
        set("id", id);
    }

    @Override
    public String getTaskDefinitionKey() {
        return str("taskdefinitionkey");
    }

    public void setTaskDefinitionKey(String taskDefinitionKey) {
        set("taskdefinitionkey", taskDefinitionKey);
    }

    public Long getProcessInstanceId() {
        return lng("processinstanceid");
    }

    @Override
    public Long getProcessDefinitionId() {
        return lng("processdefinitionid");
    }

    public String getName() {
        return str("name");
    }

    public ILocaleString getSubject() {
        return values.get("subject") == null ? null : new LocaleString(str("subject"));
    }

    public void setSubject(ILocaleString subject) {
        set("subject", subject == null ? null : subject.getLocaleValue());
    }

    public String getBillNo() {
        return str("billno");
    }

    public String getBusinessKey() {
        return str("businesskey");
    }

    public String getEntityNumber() {
        return str("entitynumber");
    }

    public String getSource() {
        return str("source");
    }

    public void setSource(String source) {
        set("source", source);
    }

    public String getCategory() {
        return str("category");
    }

    public void setCategory(String category) {
        set("category", category);
    }

    public String getYzjGroupId() {
        return str("yzjgroupid");
    }

    public void setYzjGroupId(String yzjGroupId) {
        set("yzjgroupid", yzjGroupId);
    }

    public String getBillType() {
        return str("billtype");
    }

    public void setBillType(String billType) {
        set("billtype", billType);
    }

    public void setHandleState(String handleState) {
        set("handlestate", handleState);
    }

    public Date getDueDate() {
        return (Date) values.get("duedate");
    }

    public void setDueDate(Date dueDate) {
        set("duedate", dueDate);
    }

    public void setProcessingMobilePage(String page) {
        set("processingmobilepage", page);
    }

    public Long getStarterId() {
        return lng("starterid");
    }

    public String getControl() {
        return str("control");
    }

    public String getBatchOp() {
        return str("batchop");
    }

    public String getProcessType() {
        return str("processtype");
    }

    public String getUrl() {
        return str("url");
    }

    public String getMobileUrl() {
        return str("mobileurl");
    }

    public boolean isBizTask() {
        return TaskUtils.isBizTask(getSource());
    }
}
