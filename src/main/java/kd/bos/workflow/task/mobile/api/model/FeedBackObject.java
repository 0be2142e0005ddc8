package kd.bos.workflow.task.mobile.api.model;

/**
 * 反馈信息
 */
public class FeedBackObject {
}
