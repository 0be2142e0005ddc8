/*
 * Carries the outcome of a quick approval batch: an overall flag, result and message text, and how
 * many tasks failed or succeeded.
 */
package kd.bos.workflow.task.mobile.api.model;

/**
 * 快速审批结果；未处理任何任务时视为成功
 */
public class ApproveResult {
	/**
	 * Starts true, so a batch that handles no task reports success; it changes only when a caller
	 * sets it false.
	 */
	private boolean success = true;
	private String result;
	private String message;
	private int failCount;
	private int successCount;

	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getFailCount() {
		return failCount;
	}
	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}
	public int getSuccessCount() {
		return successCount;
	}
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
}
