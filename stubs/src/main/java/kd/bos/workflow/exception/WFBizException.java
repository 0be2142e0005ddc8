// Stand-in for the workflow's business exception.
package kd.bos.workflow.exception;

public class WFBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WFBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
