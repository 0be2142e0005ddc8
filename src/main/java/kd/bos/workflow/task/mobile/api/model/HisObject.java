/*
 * Holds one approval history entry: who acted (names, ids and photo), at which activity, when,
 * with what opinion and whether it passed. Every field is a string, including the time and the
 * pass flag, so any formatting is done by whatever fills the entry.
 */
package kd.bos.workflow.task.mobile.api.model;

/**
 * 审批历史的一条记录
 */
public class HisObject {
	private String photoUrl;
	private String createTime;
	private String personName;
	private String positionName;
	private String actdefName;
	private String opinion;
	/**
	 * personId and userId are kept as two separate values; this class never relates or checks
	 * them.
	 */
	private String personId;
	private String userId;
	/**
	 * This is a string rather than a boolean, so its values are whatever the filling source
	 * writes.
	 */
	private String ispass;

	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getPersonName() {
		return personName;
	}
	public void setPersonName(String personName) {
		this.personName = personName;
	}
	public String getPositionName() {
		return positionName;
	}
	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}
	public String getActdefName() {
		return actdefName;
	}
	public void setActdefName(String actdefName) {
		this.actdefName = actdefName;
	}
	public String getOpinion() {
		return opinion;
	}
	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}
	public String getPersonId() {
		return personId;
	}
	public void setPersonId(String personId) {
		this.personId = personId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getIspass() {
		return ispass;
	}
	public void setIspass(String ispass) {
		this.ispass = ispass;
	}
}
