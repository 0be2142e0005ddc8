/*
 * Plain data for one list row: which bill and form it opens, who sent it, its subject and text,
 * the source that produced it, and whether it is a business task.
 */
package kd.bos.workflow.task.mobile.api.model;

/**
 * 我的申请列表项（待办列表项的父类）。相等即同一对象：列表合并按对象计数。
 */
public class MyListItemObject {
	private String billName;
	/**
	 * The date is a string whose format is set by whoever fills the row.
	 */
	private String date;
	private String id;
	private String billId;
	private String sender;
	private String senderId;
	/**
	 * The spelling photeUrl appears in both accessors, so bean-based JSON mapping exposes the
	 * property as photeUrl, and clients must use that name.
	 */
	private String photeUrl;
	private String subject;
	private String text;
	/**
	 * Per GetCountParam, this is the source version, which VirtualEntInfo keeps distinct between
	 * sources. It therefore tells which source produced the row.
	 */
	private String sourceType;
	private String formId;
	private String billUrl;
	/**
	 * The source id of the row, the same kind of key WFServiceFactory.getService(String) resolves.
	 */
	private String veid;
	/**
	 * A primitive, so a row that never sets it reads as false.
	 */
	private boolean bizTask;
	private String category;

	public String getBillName() {
		return billName;
	}
	public void setBillName(String billName) {
		this.billName = billName;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBillId() {
		return billId;
	}
	public void setBillId(String billId) {
		this.billId = billId;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getSenderId() {
		return senderId;
	}
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
	public String getPhoteUrl() {
		return photeUrl;
	}
	public void setPhoteUrl(String photeUrl) {
		this.photeUrl = photeUrl;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getSourceType() {
		return sourceType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	public String getFormId() {
		return formId;
	}
	public void setFormId(String formId) {
		this.formId = formId;
	}
	public String getBillUrl() {
		return billUrl;
	}
	public void setBillUrl(String billUrl) {
		this.billUrl = billUrl;
	}
	public String getVeid() {
		return veid;
	}
	public void setVeid(String veid) {
		this.veid = veid;
	}
	public boolean isBizTask() {
		return bizTask;
	}
	public void setBizTask(boolean bizTask) {
		this.bizTask = bizTask;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
}
