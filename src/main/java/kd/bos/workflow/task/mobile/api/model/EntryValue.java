/*
 * Holds one summary row as an ordered list of label/value pairs.
 */
package kd.bos.workflow.task.mobile.api.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单据摘要的一组字段，按顺序保存标签和值
 */
public class EntryValue {
	private List<Map<String, Object>> items = new ArrayList<>();

	public void addItem(String label, Object value) {
		// A LinkedHashMap keeps the keys in insertion order, label before value.
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("label", label);
		item.put("value", value);
		items.add(item);
	}
	public List<Map<String, Object>> getItems() {
		return items;
	}
}
