/*
 * Result of a to-do or done list query: the rows, plus a success flag, message and error code for
 * a failed source.
 */
package kd.bos.workflow.task.mobile.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 待办、已办列表；成功与否默认为成功，失败时由数据源设置
 */
public class WfListObject {
	private List<ListItemObject> ilist = new ArrayList<>();
	/**
	 * True by default, so a source that returns rows, or none, sets it only on failure.
	 */
	private boolean success = true;
	private String message;
	private String errorCode;

	public List<ListItemObject> getIlist() {
		return ilist;
	}
	public void setIlist(List<ListItemObject> ilist) {
		this.ilist = ilist;
	}
	public void addIlist(ListItemObject item) {
		ilist.add(item);
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
