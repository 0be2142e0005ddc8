// Stand-in for the workflow model's bill setting: the forms a task opens.
package kd.bos.workflow.bpmn.model;

public class BillSetting {

    private String formKey;
    private String mobilFormKey;

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobilFormKey() {
        return mobilFormKey;
    }

    public void setMobilFormKey(String mobilFormKey) {
        this.mobilFormKey = mobilFormKey;
    }

}
