/*
 * Batch processing states for to-dos (success, failure, not yet consumed), each with a number code
 * and a localized name. The static getName turns a stored code back into its display name.
 */
package kd.bos.workflow.task.enumeration;

import kd.bos.message.mutilLange.MultiLangEnumBridge;

import org.apache.commons.lang.StringUtils;

/**
 * 待办处理批量结果
 *
 */
public enum ToDoStateEnum {
    DEALSUCCESS(new MultiLangEnumBridge("处理成功", "ToDoStateEnum_0", "bos-wf-task"), "DEALSUCCESS"),
	DEALFAIL(new MultiLangEnumBridge("处理失败", "ToDoStateEnum_1", "bos-wf-task"), "DEALFAIL"),
	UNTREATED(new MultiLangEnumBridge("未消费", "ToDoStateEnum_2", "bos-wf-task"), "UNTREATED");

	private MultiLangEnumBridge name;
	private String number;

	private ToDoStateEnum(MultiLangEnumBridge name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Compares case-sensitively against each constant's number. For example, "UNTREATED" yields
	 * the localized text for 未消费, while null or any unknown code yields null.
	 */
	public static String getName(String number) {
		if (number == null) {
			return null;
		}
		ToDoStateEnum[] enums = values();
		for (ToDoStateEnum e : enums) {
			if (StringUtils.equals(number, e.getNumber())) {
				return e.getName();
			}
		}
		return null;
	}

	public String getName() {
		// The name is resolved on each call, so it follows the current language.
		return this.name.loadKDString();
	}
}
