/*
 * Loads the properties resource once, when the class initialises, into the single INSTANCE. It
 * then builds a fresh VirtualEntInfo list from those settings on each getVirtualEntList call.
 * Every key is read through get, which trims the value. A missing resource leaves the settings
 * empty, so sources then come only from system properties.
 */
package kd.bos.workflow.task.mobile.enterprise;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 移动端任务数据源的加载器。数据源来自模块自带的设置 bos-wf-task-mobile.properties：
 * mobile.sources 依次列出各数据源的标识，本地数据源在前；每个数据源有 version 和 class。
 * 同名的系统属性优先于文件中的值，以便部署时加入或指向其它数据源。
 */
public class EntInfoLoader {
	private static final Log LOGGER = LogFactory.getLog(EntInfoLoader.class);
	private static final String SETTING = "bos-wf-task-mobile.properties";
	private static final EntInfoLoader INSTANCE = new EntInfoLoader();
	private final Properties setting = new Properties();

	private EntInfoLoader() {
		try (InputStream in = EntInfoLoader.class.getClassLoader().getResourceAsStream(SETTING)) {
			if (in != null) {
				setting.load(in);
			}
		} catch (IOException e) {
			LOGGER.error("load " + SETTING + " failed", e);
		}
	}

	public static EntInfoLoader getInstance() {
		return INSTANCE;
	}

	private String get(String key) {
		String value = System.getProperty(key, setting.getProperty(key));
		return value == null ? null : value.trim();
	}

	public List<VirtualEntInfo> getVirtualEntList() {
		List<VirtualEntInfo> list = new ArrayList<>();
		Set<String> versions = new LinkedHashSet<>();
		String sources = get("mobile.sources");
		for (String id : (sources == null ? "" : sources).split(",")) {
			id = id.trim();
			String prefix = "mobile.source." + id + ".";
			String version = get(prefix + "version");
			String clazz = get(prefix + "class");
			// A source is skipped when its id is blank, it has no class, or its version (the id
			// when none is set) was already used by an earlier entry. For example,
			// mobile.sources=a,b with both versions v1 keeps only a. An unset mobile.sources
			// splits into one blank id and yields an empty list.
			if (id.isEmpty() || clazz == null || !versions.add(version == null ? id : version)) {
				LOGGER.warn("mobile task source skipped (no class or a repeated version): " + id);
				continue;
			}
			list.add(new VirtualEntInfo(id, version == null ? id : version, clazz));
		}
		return list;
	}
}
