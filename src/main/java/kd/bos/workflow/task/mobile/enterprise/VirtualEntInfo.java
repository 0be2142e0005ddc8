/*
 * An immutable value describing one configured task source; EntInfoLoader creates the instances.
 */
package kd.bos.workflow.task.mobile.enterprise;

/**
 * 任务数据源（虚拟企业）：标识 veid、版本（列表项来源与分页缓存的前缀，各数据源不同）、
 * 服务实现类。
 */
public class VirtualEntInfo {
	private final String id;
	private final String version;
	private final String serviceImplClass;

	/**
	 * No argument is checked here. EntInfoLoader always passes a non-blank id, a non-null class
	 * name, and a version that defaults to the id.
	 */
	public VirtualEntInfo(String id, String version, String serviceImplClass) {
		this.id = id;
		this.version = version;
		this.serviceImplClass = serviceImplClass;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public String getServiceImplClass() {
		return serviceImplClass;
	}

	@Override
	public String toString() {
		return "VirtualEntInfo[id=" + id + ", version=" + version + ", serviceImplClass=" + serviceImplClass + "]";
	}
}
