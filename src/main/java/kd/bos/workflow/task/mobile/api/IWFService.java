package kd.bos.workflow.task.mobile.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.task.mobile.api.model.ApproveResult;
import kd.bos.workflow.task.mobile.api.model.FilterObject;
import kd.bos.workflow.task.mobile.api.model.GetCountParam;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.WfCountObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.api.model.WfMyListObject;

/**
 * 用于与工作流交换数据的接口
 *
 */
public interface IWFService {
	/**
	 * @see 获取待办、已办、我的申请数量
	 * @param getCountParam
	 * @return
	 */
	public WfCountObject getCount(GetCountParam getCountParam);

	/**
	 * @see 获取待办、已办、我的申请列表的接口
	 * @param getListParam
	 * @return
	 */
	public WfListObject getList(GetListParam getListParam);

	/**
	 * @see 获取筛选过滤器
	 * @param getFilterParam
	 * @return
	 */
	public List<FilterObject> getFilter(Map getFilterParam);

	/**
	 * @see 快速处理流程任务
	 * @param approveParam
	 * @return
	 */
	ApproveResult quickApprove(Map approveParam);

	/**
	 * This takes the same parameter type as getList and has no default, so every implementation
	 * must supply it.
	 */
	public WfListObject getOverList(GetListParam getListParam);

	/**
	 * @param getListParam
	 * @return
	 * @see --获取我的申请待办的接口
	 */
	public WfMyListObject getMyList(GetListParam getListParam);

	/**
	 * This returns the same type as getMyList and also has no default implementation.
	 */
	public WfMyListObject getMyOverList(GetListParam getListParam);

	/**
	 * 审批页面地址
	 *
	 * @return
	 */
	public String getApproveUrl();

	/**
	 * 审批页面标识formId
	 *
	 * @return
	 */
	public String getApproveFormId();

	/***
	 * @see 获取过滤后的数量，默认返回0
	 *
	 * @param type 处理类型
	 * @param searchMap 过滤条件
	 *
	 * @return long 返回数量
	 */
	public default long getFilteredCount(String type, Map<String, Object> searchMap) {
		// Implementations that do not override this report zero whatever the type and filters, so
		// zero cannot be told apart from unsupported filtering.
		return 0;
	}
}
