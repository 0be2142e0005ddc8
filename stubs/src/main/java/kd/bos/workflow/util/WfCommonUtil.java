// Stand-in for the workflow engine's common utilities: the members the module calls.
package kd.bos.workflow.util;

import java.util.List;

import kd.bos.mservice.monitor.ServiceInfo;

public class WfCommonUtil {

    /** Whether a node of the given id is among the running nodes. */
    public static boolean isServiceNodeAlive(List<ServiceInfo> nodes, String executor) {
        if (nodes == null || executor == null) {
            return false;
        }
        for (ServiceInfo node : nodes) {
            if (executor.equals(node.getId())) {
                return true;
            }
        }
        return false;
    }
}
