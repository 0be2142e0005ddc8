/*
 * Lists the integration operations a to-do can belong to, each with a number code and a localized
 * display name. The static getName maps a stored number code to its localized name.
 */
package kd.bos.workflow.task.enumeration;

import kd.bos.message.mutilLange.MultiLangEnumBridge;

import org.apache.commons.lang.StringUtils;

/**
 * 待办所属集成接口的枚举
 *
 */
public enum InterfaceTypeEnum {
    NEW(new MultiLangEnumBridge("创建待办", "InterfaceTypeEnum_0", "bos-wf-task"), "NEW"),
	DEAL(new MultiLangEnumBridge("处理待办", "InterfaceTypeEnum_1", "bos-wf-task"), "DEAL"),
	DELETE(new MultiLangEnumBridge("删除待办", "InterfaceTypeEnum_2", "bos-wf-task"), "DELETE"),
	/**
	 * Each number equals its constant's name, for example DEAL has the number "DEAL".
	 */
	DELETEANDCREATE(new MultiLangEnumBridge("删除已办并创建待办", "InterfaceTypeEnum_3", "bos-wf-task"), "DELETEANDCREATE");

	private MultiLangEnumBridge name;
	private String number;
	
	private InterfaceTypeEnum(MultiLangEnumBridge name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Scans the constants in order and returns the localized name of the first exact,
	 * case-sensitive match. For example, "DEAL" gives the localized text for 处理待办. A null input,
	 * or an unknown code such as "deal", returns null.
	 */
	public static String getName(String number) {
		if(number == null) {
			return null;
		}
		InterfaceTypeEnum [] enums = values();
		for(InterfaceTypeEnum e: enums) {
			if(StringUtils.equals(number, e.getNumber())) {
				return e.getName();
			}
		}
		return null;
	}
	
	public String getName() {
		return this.name.loadKDString();
	}
}
