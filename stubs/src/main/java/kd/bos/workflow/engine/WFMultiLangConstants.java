// Stand-in for the workflow engine's multi-language texts.
package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

public class WFMultiLangConstants {

    public static String getBillFilterNname() {
        return ResManager.loadKDString("单据类型", "WFMultiLangConstants_0", "bos-wf-engine");
    }
}
