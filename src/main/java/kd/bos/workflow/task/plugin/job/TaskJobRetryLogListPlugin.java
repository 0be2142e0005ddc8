/*
 * List plugin that declares two button keys but adds no behaviour of its own.
 */
package kd.bos.workflow.task.plugin.job;

import kd.bos.list.plugin.AbstractListPlugin;

public class TaskJobRetryLogListPlugin extends AbstractListPlugin {

    private static final String BTNOK = "btnok";
    private static final String BTNCANCEL = "btncancel";
}
