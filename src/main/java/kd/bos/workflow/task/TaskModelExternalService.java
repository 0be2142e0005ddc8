/*
 * Builds the single-sign-on link that opens a task in its outer system. It picks the PC or the
 * mobile address of the task and passes that address through TrdSSOUtils.getTrdUrl.
 */
package kd.bos.workflow.task;

import org.apache.commons.lang.StringUtils;

import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.task.sso.TrdSSOUtils;

/**
 * 任务模型对外服务：外部系统任务的处理链接。
 */
public class TaskModelExternalService {

	public static TaskModelExternalService create() {
		return new TaskModelExternalService();
	}

	/**
	 * 任务在外部系统的处理链接（单点登录）：PC 端用任务的 url，移动端用 mobileurl（未设置时用 url）。
	 */
	public String getFormServiceLink(TaskInfo taskInfo, boolean isPc) {
		if (taskInfo == null) {
			return null;
		}
		// The mobile address is used only when isPc is false and getMobileUrl is not blank; for
		// example, isPc false with a blank mobile url falls back to getUrl.
		String url = isPc || StringUtils.isBlank(taskInfo.getMobileUrl()) ? taskInfo.getUrl() : taskInfo.getMobileUrl();
		return TrdSSOUtils.getTrdUrl("", url);
	}
}
