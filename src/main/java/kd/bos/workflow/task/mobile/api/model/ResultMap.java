/*
 * Outcome of an EAS approval action; success stays false until the source sets it.
 */
package kd.bos.workflow.task.mobile.api.model;

/**
 * 处理结果
 */
public class ResultMap {
	private boolean success;
	private String message;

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
}
