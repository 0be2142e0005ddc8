/*
 * Holds the four counts of the mobile task page: to-do and done tasks, and the user's own
 * applications still running or finished. Each is an int that stays 0 until set.
 */
package kd.bos.workflow.task.mobile.api.model;

/**
 * 待办、已办、我的在办、我的已办数量
 */
public class WfCountObject {
	private int todoCount;
	private int doneCount;
	private int myTodoCount;
	private int myDoneCount;

	public int getTodoCount() {
		return todoCount;
	}
	public void setTodoCount(int todoCount) {
		this.todoCount = todoCount;
	}
	public int getDoneCount() {
		return doneCount;
	}
	public void setDoneCount(int doneCount) {
		this.doneCount = doneCount;
	}
	public int getMyTodoCount() {
		return myTodoCount;
	}
	public void setMyTodoCount(int myTodoCount) {
		this.myTodoCount = myTodoCount;
	}
	public int getMyDoneCount() {
		return myDoneCount;
	}
	public void setMyDoneCount(int myDoneCount) {
		this.myDoneCount = myDoneCount;
	}
}
