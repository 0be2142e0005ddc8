// Stand-in for the workflow engine's interceptor of user code: runs the invocation.
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.delegate.DelegateInvocation;

public class DelegateInterceptor {

    public void handleInvocation(DelegateInvocation invocation) {
        invocation.proceed();
    }
}
