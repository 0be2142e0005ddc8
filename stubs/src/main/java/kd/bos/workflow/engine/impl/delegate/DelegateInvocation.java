// Stand-in for the workflow engine's invocation of user code, run through the DelegateInterceptor.
package kd.bos.workflow.engine.impl.delegate;

public abstract class DelegateInvocation {

    public void proceed() {
        invoke();
    }

    protected abstract void invoke();
}
