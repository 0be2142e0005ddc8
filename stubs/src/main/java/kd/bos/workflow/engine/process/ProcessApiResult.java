// Stand-in for the platform's result of the business-process API.
package kd.bos.workflow.engine.process;

public class ProcessApiResult implements java.io.Serializable {

    private Long id;
    private String status;
    private String resultMsg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
