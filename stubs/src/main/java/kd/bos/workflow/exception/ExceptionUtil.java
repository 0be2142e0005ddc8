// Stand-in for the workflow's exception utilities: tasks here run in no process execution, so no
// boundary event can catch an exception.
package kd.bos.workflow.exception;

import kd.bos.exception.KDBizException;

public class ExceptionUtil {

    public static boolean matchBoundryException(KDBizException e, Object execution) {
        return false;
    }
}
