package kd.bos.workflow.task.sso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

import kd.bos.context.RequestContext;

/**
 * Single sign-on links into third-party systems: a business task's url with the sign-on ticket of
 * the current session (and the app id, when given) added as query parameters.
 */
public class TrdSSOUtils {

    public static String getTrdUrl(String appId, String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        StringBuilder link = new StringBuilder(url).append(url.indexOf('?') < 0 ? '?' : '&');
        link.append("ticket=").append(encode(RequestContext.get().getYzjAppTicket()));
        if (StringUtils.isNotBlank(appId)) {
            link.append("&appid=").append(encode(appId));
        }
        return link.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
