/*
 * Asks the client to listen for the hideTask call, then reads the ids of the tasks to hide from
 * the JSON the client sends back.
 */
package kd.bos.workflow.task.plugin.frontend;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;

/**
 * 与移动端客户端的交互：页面让客户端监听第三方任务页面的回调（callAppMethod），回调带回要隐藏的任务。
 */
public class ClientCommandUtils {

	/** 客户端回调的方法名：第三方任务已处理，隐藏其任务 */
	public static final String HIDE_TASK_METHOD = "hideTask";

	private ClientCommandUtils() {
	}

	/**
	 * 请客户端监听 hideTask 回调，回调时以 callAppMethod 自定义事件发回页面。
	 */
	public static void initClientListener(IFormView view) {
		view.executeClientCommand("addAppMethodListener", HIDE_TASK_METHOD);
	}

	/**
	 * 客户端 hideTask 回调的任务 id：参数为 {"taskIds":[...]} 或 {"taskId":...}；其它方法返回空列表。
	 */
	public static List<Long> getTargetTaskIdsbyClient(IFormView view, String methodName, String data) {
		List<Long> taskIds = new ArrayList<>();
		// Any other method name returns the empty list without parsing data.
		if (!HIDE_TASK_METHOD.equals(methodName)) {
			return taskIds;
		}
		JSONObject args = JSON.parseObject(data);
		// taskIds wins when present, and taskId is read only without it. For example,
		// {"taskIds":[1,2]} gives [1, 2], {"taskId":3} gives [3], and {} gives an empty list.
		JSONArray ids = args.getJSONArray("taskIds");
		if (ids != null) {
			taskIds.addAll(ids.toJavaList(Long.class));
		} else if (args.get("taskId") != null) {
			taskIds.add(args.getLong("taskId"));
		}
		return taskIds;
	}
}
