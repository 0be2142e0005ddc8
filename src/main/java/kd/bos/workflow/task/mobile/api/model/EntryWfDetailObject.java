/*
 * Collects the EntryValue rows of one bill entry in the order added; getItems returns the live
 * list.
 */
package kd.bos.workflow.task.mobile.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据摘要的一个分录
 */
public class EntryWfDetailObject {
	private List<EntryValue> items = new ArrayList<>();

	public void addItem(EntryValue value) {
		items.add(value);
	}
	public List<EntryValue> getItems() {
		return items;
	}
}
