// Stand-in for the workflow engine's exception.
package kd.bos.workflow.exception;

public class WFEngineException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WFEngineException(String message) {
        super(message);
    }

    public WFEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
