/*
 * Tells whether a task model category is one of the two templates handled by outer systems; the
 * class holds only static members.
 */
package kd.bos.workflow.task.utils;

/**
 * 任务模型工具。
 */
public class TaskModelUtils {

	/** 云外无实体任务 */
	public static final String OUTER_NO_ENTITY_TASK = "outernoentitytask";
	/** 实体同步任务 */
	public static final String OUTER_ENTITY_TASK = "outerentitytask";

	private TaskModelUtils() {
	}

	/**
	 * 是否外部系统任务：由外部系统处理的业务任务模板（云外无实体任务、实体同步任务）。
	 */
	public static boolean isOuterSystemTask(String category) {
		return OUTER_NO_ENTITY_TASK.equals(category) || OUTER_ENTITY_TASK.equals(category);
	}
}
