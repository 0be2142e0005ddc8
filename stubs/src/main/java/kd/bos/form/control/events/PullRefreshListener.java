// Stand-in for the platform's pull-to-refresh listener (the method name is the platform's).
package kd.bos.form.control.events;

public interface PullRefreshListener {

    void pullRefesh(PullRefreshEvent evt);
}
