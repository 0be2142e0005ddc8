/*
 * Extends IWFService with the calls an EAS approval page needs: reading bill detail, history and
 * feedback, and submitting or forwarding decisions. Every call takes its request fields as a map,
 * so the keys form the contract with the implementing source.
 */
package kd.bos.workflow.task.mobile.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.task.mobile.api.model.FeedBackObject;
import kd.bos.workflow.task.mobile.api.model.HisObject;
import kd.bos.workflow.task.mobile.api.model.ResultMap;
import kd.bos.workflow.task.mobile.api.model.WfDetailObject;

/**
 * 远程EAS系统作为任务来源时的接口：在列表接口之外，还提供EAS审批页面用到的服务
 */
public interface IWFEasService extends IWFService {

	Map<String, Object> getPersonInfo(Map<String, Object> map);

	WfDetailObject getDetail(Map<String, Object> map);

	/**
	 * Unlike the other calls, this one takes a map of strings to strings.
	 */
	List<HisObject> getApproveHis(Map<String, String> map);

	List<FeedBackObject> getFeedBack(Map map);

	ResultMap submitApprove(Map map);

	ResultMap deliver(Map map);

	ResultMap pass(Map map);

	ResultMap commitFeedBack(Map map);

	List<Map> getNextPerson(Map map);

	Map getSelectPolicy(Map map);
}
