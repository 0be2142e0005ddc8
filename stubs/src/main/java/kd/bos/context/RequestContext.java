// Stand-in for the platform's request context: the current user, user name and trace id of the
// request, kept per thread and set by the start (kd.bos.boot.Main) for each request.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private String userName;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    // the sign-on ticket of the request's mobile session, handed to outer systems
    private String yzjAppTicket = UUID.randomUUID().toString().replace("-", "");
    private String yzjAppId = "";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public Long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getYzjAppTicket() {
        return yzjAppTicket;
    }

    public String getYzjAppId() {
        return yzjAppId;
    }
}
