/*
 * Adds nothing to MyListSortUtil, so to-do and done lists sort the same way.
 */
package kd.bos.workflow.task.mobile.eas.utils;

/**
 * 待办、已办列表项按时间倒序排列，规则同 MyListSortUtil（ListItemObject 即 MyListItemObject）。
 */
public class SortUtil extends MyListSortUtil {

	private static final long serialVersionUID = 1L;
}
