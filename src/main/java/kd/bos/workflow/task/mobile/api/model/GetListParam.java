/*
 * Holds the parameters for the mobile workflow list queries. It adds a bill search, a
 * batch-approve flag, a date range, a priority and a sort type to the count parameters inherited
 * from GetCountParam.
 */
package kd.bos.workflow.task.mobile.api.model;

/**
 * 获取列表参数
 *
 */
public class GetListParam extends GetCountParam {
	/** 搜索的单据 */
	private String searchBill;
	/** 是否是批量审批 */
	private boolean batchApprove;
	/**开始时间 */
	private String beginDate;
	/** 结束时间 */
	private String endDate;
	/** 紧急程度 */
	private String priority;
	/**
	 * @see 排序方式
	 */
	private String sortType;

	/**
	 * Both dates are kept as plain strings, with no parsing or range check here, so a begin date
	 * after the end date is not rejected.
	 */
	public String getBeginDate() {
		return beginDate;
	}
	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	/**
	 * Stays false unless set, as for any boolean field.
	 */
	public boolean isBatchApprove() {
		return batchApprove;
	}
	public void setBatchApprove(boolean batchApprove) {
		this.batchApprove = batchApprove;
	}

	public String getSearchBill() {
		return searchBill;
	}
	public void setSearchBill(String searchBill) {
		this.searchBill = searchBill;
	}
	public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public String getSortType() {
		return sortType;
	}
	public void setSortType(String sortType) {
		this.sortType = sortType;
	}
}
