/*
 * Stores each user's chosen veid in a static map keyed by the request's user id. The choice
 * outlasts the request until it is cleared, and all of that user's sessions share it.
 */
package kd.bos.workflow.task.mobile.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 当前虚拟企业（数据源 veid），按用户保存，打开单据等后续请求也能取到所选数据源。
 */
public class ContextSession {
	private static final Map<String, String> CURRENT_VID = new ConcurrentHashMap<>();

	private ContextSession() {
	}

	public static void setCurrentVid(String veid) {
		// Null removes the entry, since a ConcurrentHashMap cannot hold null values.
		if (veid == null) {
			CURRENT_VID.remove(RequestContext.get().getUserId());
		} else {
			CURRENT_VID.put(RequestContext.get().getUserId(), veid);
		}
	}

	public static String getCurrentVid() {
		return CURRENT_VID.get(RequestContext.get().getUserId());
	}
}
