/*
 * Resolves a source id (veid) to its IWFService by scanning the sources EntInfoLoader lists and
 * creating the source's implementation class by reflection. Instances are cached per class name in
 * SERVICES, so sources that name the same class share one object. The no-argument getService uses
 * the veid saved for the current user in ContextSession.
 */
package kd.bos.workflow.task.mobile.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.task.mobile.enterprise.EntInfoLoader;
import kd.bos.workflow.task.mobile.enterprise.VirtualEntInfo;
import kd.bos.workflow.task.mobile.session.ContextSession;

/**
 * 按数据源（veid）取其 IWFService：由数据源的实现类创建，每个实现类一个实例；未知的 veid 返回 null。
 */
public class WFServiceFactory {
	private static final Log LOGGER = LogFactory.getLog(WFServiceFactory.class);
	private static final Map<String, IWFService> SERVICES = new ConcurrentHashMap<>();

	private WFServiceFactory() {
	}

	public static IWFService getService(String veid) {
		// The list is rebuilt from the settings on every call, so each lookup sees the current
		// system properties.
		for (VirtualEntInfo info : EntInfoLoader.getInstance().getVirtualEntList()) {
			if (info.getId().equals(veid)) {
				return create(info.getServiceImplClass());
			}
		}
		return null;
	}

	/**
	 * 当前虚拟企业的服务；未选择数据源时为第一个（本地）数据源的服务。
	 */
	public static IWFService getService() {
		String veid = ContextSession.getCurrentVid();
		if (veid == null) {
			List<VirtualEntInfo> list = EntInfoLoader.getInstance().getVirtualEntList();
			return list.isEmpty() ? null : getService(list.get(0).getId());
		}
		return getService(veid);
	}

	private static IWFService create(String className) {
		IWFService service = SERVICES.get(className);
		if (service == null) {
			try {
				service = (IWFService) Class.forName(className).newInstance();
				SERVICES.put(className, service);
			} catch (ReflectiveOperationException | ClassCastException e) {
				// A failed creation is logged and returns null. Since nothing was cached, the next
				// call tries again.
				LOGGER.error("create mobile task service failed: " + className, e);
			}
		}
		return service;
	}
}
