/*
 * The bill summary shown for a task: the header strings name, time, bill name and title, plus the
 * entries, each an EntryWfDetailObject of label/value rows.
 */
package kd.bos.workflow.task.mobile.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据摘要
 */
public class WfDetailObject {
	private String name;
	private String time;
	private String billName;
	private String title;
	/**
	 * Starts empty and grows through addEntrys. getEntrys returns the live list in insertion
	 * order.
	 */
	private List<EntryWfDetailObject> entrys = new ArrayList<>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getBillName() {
		return billName;
	}
	public void setBillName(String billName) {
		this.billName = billName;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public List<EntryWfDetailObject> getEntrys() {
		return entrys;
	}
	public void addEntrys(EntryWfDetailObject entry) {
		entrys.add(entry);
	}
}
