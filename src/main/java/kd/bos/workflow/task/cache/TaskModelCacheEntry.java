/*
 * Holds one loaded BizTask definition as the cache value that TaskModelCacheHelper stores per
 * model number; the reference is fixed at construction.
 */
package kd.bos.workflow.task.cache;

import kd.bos.workflow.task.model.BizTask;

/**
 * 任务模型定义的缓存项
 */
public class TaskModelCacheEntry {

    private final BizTask bizTask;

    public TaskModelCacheEntry(BizTask bizTask) {
        this.bizTask = bizTask;
    }

    public BizTask getBizTask() {
        return bizTask;
    }
}
