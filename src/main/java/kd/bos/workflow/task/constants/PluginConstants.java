/*
 * Shared string constants for the task module: a multi-language marker, the simplified Chinese
 * locale code, the model to-do configuration table name, and two application ids.
 */
package kd.bos.workflow.task.constants;

/**
 * 常量配置
 */
public class PluginConstants {
	
	/**
	 * 多语言标识
	 */
	public static final String GLANG = "GLang";
	
	/**
	 * 简体中文代码
	 */
	public static final String ZH_CN = "zh_CN";
	
	/**
	 * 模型待办配置库表
	 */
	public static final String WF_TASKMODELDEF = "wf_task_modeldef";

	public static final String CTS_APPID = "18XR3MJ0W0ET";

	public static final String WF_APPID = "a479ec06000000ac";

	
}
