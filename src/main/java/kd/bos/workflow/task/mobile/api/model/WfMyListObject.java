/*
 * Holds the rows of the user's own applications, running or finished, in the order added; the list
 * starts empty.
 */
package kd.bos.workflow.task.mobile.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的申请（在办、已办）列表
 */
public class WfMyListObject {
	private List<MyListItemObject> ilist = new ArrayList<>();

	public List<MyListItemObject> getIlist() {
		return ilist;
	}
	public void setIlist(List<MyListItemObject> ilist) {
		this.ilist = ilist;
	}
	public void addIlist(MyListItemObject item) {
		ilist.add(item);
	}
}
