/*
 * Error codes for the business-task API, pairing a numeric code string (39800 to 39803) with a
 * localized message that is resolved on each read.
 */
package kd.bos.workflow.task.enumeration;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * API异常错误码。
 */
public enum BizTaskApiErrorCode {

	CODE_INVOKEAPIERROR("39800", new MultiLangEnumBridge("调用模型任务api错误。", "BizTaskApiErrorCode_0", "bos-wf-task")), CODE_PARAMISEMPTY(
			"39801", new MultiLangEnumBridge("接口入参为空。", "BizTaskApiErrorCode_1", "bos-wf-task")), CODE_PARAMVERIFYERROR(
			"39802", new MultiLangEnumBridge("接口入参合法性校验失败，失败原因：[%s]。", "BizTaskApiErrorCode_2",
					"bos-wf-task")), CODE_PERMISSION_DENIED("39803",
					new MultiLangEnumBridge("当前登录人(接口调用人)不是管理员或不具备该操作的权限，无法操作。", "BizTaskApiErrorCode_3",
							"bos-wf-task"));

	String errorCode;

	MultiLangEnumBridge bridge;

	BizTaskApiErrorCode(String errorCode, MultiLangEnumBridge bridge) {
		this.errorCode = errorCode;
		this.bridge = bridge;
	}

	/**
	 * 获取错误码编码。
	 * 
	 * @return 错误码编码。
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * 获取错误编码名称。
	 * 
	 * @return 错误编码名称。
	 */
	public String getErrorName() {
		// The text is loaded through the bridge on every call, so it follows the current language
		// instead of being cached when the enum is initialised.
		return bridge.loadKDString();
	}

}
