/*
 * Keeps one EasRemoteClient per veid, created on the first request for that veid and reused after.
 */
package kd.bos.workflow.task.mobile.invoke;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eas.client.EasRemoteClient;
import kd.bos.workflow.task.mobile.session.ContextSession;

/**
 * 远程EAS系统的客户端，每个数据源（veid）一个
 */
public class ApiFactory {
	private static final Map<String, EasRemoteClient> CLIENTS = new ConcurrentHashMap<>();

	/**
	 * @return 当前数据源（ContextSession）的客户端
	 */
	public static EasRemoteClient getRemoteInstance() {
		return getRemoteInstance(ContextSession.getCurrentVid());
	}

	public static EasRemoteClient getRemoteInstance(String veid) {
		// The veid must not be null, because ConcurrentHashMap rejects null keys. The no-argument
		// form therefore needs a source selected for the current user.
		return CLIENTS.computeIfAbsent(veid, id -> new EasRemoteClient());
	}
}
