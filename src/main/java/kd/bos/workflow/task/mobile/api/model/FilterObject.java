/*
 * Describes one list filter on the mobile task page: an id, a display name and the selectable
 * options, each option a small string map.
 */
package kd.bos.workflow.task.mobile.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 筛选项：标识、名称与可选值（key/value）
 */
public class FilterObject {
	private String filterId;
	private String filterName;
	/**
	 * Starts as an empty list, so getFilterValue returns null only after a caller sets null.
	 */
	private List<Map<String, String>> filterValue = new ArrayList<>();

	public String getFilterId() {
		return filterId;
	}
	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}
	public String getFilterName() {
		return filterName;
	}
	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}
	public List<Map<String, String>> getFilterValue() {
		return filterValue;
	}
	public void setFilterValue(List<Map<String, String>> filterValue) {
		this.filterValue = filterValue;
	}
}
