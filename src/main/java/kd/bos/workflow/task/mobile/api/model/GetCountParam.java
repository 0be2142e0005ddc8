/*
 * Carries the query of a count or list request: which source to ask, the page, the user, and the
 * search text and time.
 */
package kd.bos.workflow.task.mobile.api.model;

/**
 * 获取数量参数：数据源（虚拟企业）、分页与搜索条件
 */
public class GetCountParam {
	/**
	 * A source id of the kind WFServiceFactory compares with VirtualEntInfo.getId.
	 */
	private String veid;
	/**
	 * pageNo and pageSize are 0 until set, and nothing here checks their range.
	 */
	private int pageNo;
	private int pageSize;
	/** 数据源版本，列表项的 sourceType */
	private String flag;
	private String userId;
	/**
	 * searchValue and searchTime are kept as plain strings; nothing here parses them.
	 */
	private String searchValue;
	private String searchTime;

	public String getVeid() {
		return veid;
	}
	public void setVeid(String veid) {
		this.veid = veid;
	}
	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getSearchValue() {
		return searchValue;
	}
	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}
	public String getSearchTime() {
		return searchTime;
	}
	public void setSearchTime(String searchTime) {
		this.searchTime = searchTime;
	}
}
