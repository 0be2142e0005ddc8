/*
 * String constants used as page-cache keys, control keys and field or parameter names by the
 * mobile workflow task pages, plus one lookup table from priority keys to display labels. Every
 * member is static, and the labels in the table are resolved once, when the class initializes.
 */
package kd.bos.workflow.task.mobile.eas.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class WFTaskConstanst {

    /**
     * Resource project name passed to ResManager.loadKDString in the static block below, so the
     * priority labels are looked up under this project.
     */
    public static final String BOSWFTASK = "bos-wf-task";

    public static final String OBJECT = "object";

    /**
     * WfMyOverListPlugin.click treats any control key that contains this text anywhere, found with
     * indexOf, as a search condition to remove, and then reloads the list from its first page.
     */
    public static final String SEARCH_MARK = "search__";

    public static final String EXECUTEQUERY = "executeQuery";

    public static final String VISIBLE = "visible";

    public static final String CHOOSEALL = "chooseall";

    public static final String MYDONE = "mydone";

    public static final String SELECTBLOCK = "selectblock";

    public static final String CHOOSECANCEL = "choosecancel";

    public static final String CHOOSEAPPROVE = "chooseapprove";

    public static final String CHOOSE_REMIND="chooseremind";

    public static final String WATINGTASK="watingtask";

    public static final String DONETASK="donetask";

    public static final String MYWAITING="mywaiting";

    public static final String BATCHAPPROVE = "batchapprove";

    public static final String BATCH_REMIND="batchremind";

    public static final String HASLOADLIST = "hasloadlist";

    /**
     * Lower-case variant: string keys match case-sensitively, so this and ASSIGNID ("assignID")
     * name different entries and must not be swapped.
     */
    public static final String ASSIGNID_L = "assignid";

    public static final String FASSIGNIDS = "fassignids";

    public static final String PANEL = "panel";

    public static final String SETCAPTION = "setCaption";

    public static final String SEARCHFLEX = "searchflex";

    public static final String FSENDERID = "fsenderid";

    public static final String BILLID = "billId";

    public static final String FACTINSTID = "factinstid";

    public static final String FPERSONID = "fpersonid";

    public static final String ISPASS = "ispass";

    public static final String OPINION = "opinion";

    public static final String IFPASS = "ifpass";

    public static final String SUCCESS = "success";

    public static final String RESULTLIST = "resultList";

    public static final String BILLNAME = "billName";

    public static final String FSENDER_L2 = "fsender_l2";

    public static final String FASSIGNID = "fassignid";

    public static final String FBIZOBJID = "fbizobjid";

    public static final String FXTID = "fxtid";

    public static final String FPROCINSTID = "fprocinstid";

    public static final String FINITIATORID = "finitiatorid";

    public static final String ENDTIME = "endTime";

    public static final String FORMID ="formId";

    public static final String TEXT = "text";

    public static final String SUBJECT = "subject";

    public static final String USERIMGURL = "userImgUrl";

    public static final String INITIATORID = "initiatorId";

    public static final String INITIATOR = "initiator";

    public static final String TASKID = "taskId";

    public static final String CREATEDATE = "createDate";

    public static final String TIMECUSTOM = "timecustom";

    public static final String STARTNAME = "startname";

    public static final String BUSINESSKEY = "businesskey";

    public static final String PROCINSTID = "procinstid";

    public static final String VALUE = "value";

    public static final String CANCEL = "cancel";

    public static final String SEARCH = "search";

    public static final String TIMEALL = "timeall";

    public static final String TIMETODAY = "timeto";

    public static final String TIMEYESTODAY = "timeyesto";

    public static final String TIMEWEEK = "timewe";

    public static final String TIMEMONTH = "timemo";

    public static final String TIMET = "timet";

    public static final String FLEXPANEL = "flexpanel";

    public static final String BTNKEYS = "btnkeys";

    public static final String POLICY = "policy";

    public static final String ASSIGNID = "assignID";

    /**
     * Appended to a source's version string to build that source's page-number cache key, so
     * version "v1" keeps its page under "v1PageNo"; click also writes this key on its own, reset
     * to "1", when a search is cancelled or changed.
     */
    public static final String PAGENO = "PageNo";

    /**
     * Cache key holding the JSON of the last merged and sorted result; the next paging call reads
     * each source's count of already-used items from it, under the version string plus "size".
     */
    public static final String REMAP = "reMap";

    public static final String CHOOSEPANEL = "choosepanel";

    public static final String ENTRYENTITY = "entryentity";

    public static final String SEARCHITEMBAR = "searchitembar";

    public static final String SEARCHCANCEL = "searchcancel";

    public static final String SHOWFILTER = "showfilter";

    public static final String PHOTOFP = "photofp";

    public static final String PHOTO = "photo";

    public static final String CANCELIMAGE = "cancelimage";

    public static final String BILLPANEL = "billpanel";

    public static final String SEARCHMAP = "searchmap";

    public static final String CHOOSEICON = "chooseicon";

    public static final String MODELCACHE = "modelcache";

    public static final String BILLURL = "billurl";

    public static final String BILLFORMID = "billformid";

    public static final String ENDDATE = "endDate";

    public static final String BEGINDATE = "beginDate";

    public static final String SEARCHTIME = "searchtime";

    public static final String SEARCHVALUE = "searchValue";

    public static final String COMETYPE = "cometype";

    public static final String ASSIGNTYPE = "assigntype";

    /**
     * Control made visible only when a first load yields no rows.
     */
    public static final String NOLIST = "nolist";

    public static final String PRIORITY = "priority";

    public static final String CATEGORY = "category";

    public static final String ISPROCESS = "isProcess";

    public static final String ISBIZTASK = "isBizTask";

    /**
     * A single mutable static HashMap, filled once by the static block and afterwards only read by
     * key.
     */
    public static final Map<String, String> PRIORITYMAP = new HashMap();

    static {
        // This entry gets a label made of spaces rather than a localized string, so it displays as
        // blank space instead of text.
        PRIORITYMAP.put("0", "     ");
        // Labels come from ResManager.loadKDString with the given default text and resource id;
        // the returned strings are stored, so a later change of the user's language does not
        // change what this map returns.
        PRIORITYMAP.put("60", ResManager.loadKDString("重要", "WFTaskConstanst_0", BOSWFTASK, new Object[0]));
        PRIORITYMAP.put("100", ResManager.loadKDString("紧急", "WFTaskConstanst_1", BOSWFTASK, new Object[0]));
    }
}
