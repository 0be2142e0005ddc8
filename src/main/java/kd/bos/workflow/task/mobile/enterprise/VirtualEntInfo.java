package kd.bos.workflow.task.mobile.enterprise;

/**
 * 任务数据源（虚拟企业）：标识 veid、版本（列表项来源与分页缓存的前缀，各数据源不同）、
 * 服务实现类，EAS 数据源还有服务地址。
 */
public class VirtualEntInfo {
	private final String id;
	private final String version;
	private final String serviceImplClass;
	private final String url;

	public VirtualEntInfo(String id, String version, String serviceImplClass, String url) {
		this.id = id;
		this.version = version;
		this.serviceImplClass = serviceImplClass;
		this.url = url;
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

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "VirtualEntInfo[id=" + id + ", version=" + version + ", serviceImplClass=" + serviceImplClass
				+ (url == null ? "" : ", url=" + url) + "]";
	}
}
