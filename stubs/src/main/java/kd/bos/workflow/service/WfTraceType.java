// Stand-in for the workflow's trace of the running thread: the job being run, if any.
package kd.bos.workflow.service;

public class WfTraceType {

    private static final ThreadLocal<WfTraceType> CURRENT = ThreadLocal.withInitial(WfTraceType::new);

    private Object jobInfo;

    public static WfTraceType getOrCreate() {
        return CURRENT.get();
    }

    public Object getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(Object jobInfo) {
        this.jobInfo = jobInfo;
    }
}
