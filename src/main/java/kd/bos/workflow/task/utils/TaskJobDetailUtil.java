/*
 * Builds downloadable text for one task-job log record. It queries the wf_taskjob row by id and
 * labels each field with its display name from the metadata of the given form. It returns two
 * tuples: a "basic info" block of labelled lines, and the raw exception message. When no row
 * matches, it returns null instead of a list.
 */
package kd.bos.workflow.task.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.task.enumeration.InterfaceTypeEnum;
import kd.bos.workflow.task.enumeration.ToDoStateEnum;

/**
 * 任务执行日志详情下载数据
 */
public class TaskJobDetailUtil {

    /**
     * The entity queried for the log row. Its column names are also used as the property keys
     * looked up in formName's metadata.
     */
    private static final String TASKJOBLOG = "wf_taskjob";

    public static List<Tuple<String, String>> getDownloadData(long taskJobId,String formName) {
        List<Tuple<String, String>> downloadData = new ArrayList<>();
        // Labels come from formName's metadata while values come from wf_taskjob, so that form
        // must declare every field name looked up below.
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formName).getProperties();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                TASKJOBLOG,
                "id, entityname, billno, activityname, assigneename, channelname, todostate, taskid, traceid, interfacetype, createdate, modifydate, exceptionmessage",
                new QFilter[] {new QFilter("id", "=", taskJobId) });
        // The result is null, not an empty list, when the id matches no row, so callers must
        // handle null.
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return null;
        }
        StringBuilder builder =new StringBuilder();
        // Each field becomes one line: tab, label, full-width colon, quoted value, CRLF. For
        // example, the label Bill No with value B001 gives \tBill No："B001"\r\n, and an empty
        // value gives "-" inside the quotes.
        builder.append(assembly(properties.get("entityname").getDisplayName().getLocaleValue(), dynamicObject.get("entityname")));
        builder.append(assembly(properties.get("billno").getDisplayName().getLocaleValue(), dynamicObject.get("billno")));
        builder.append(assembly(properties.get("activityname").getDisplayName().getLocaleValue(), dynamicObject.get("activityname")));
        builder.append(assembly(properties.get("assigneename").getDisplayName().getLocaleValue(), dynamicObject.get("assigneename")));
        builder.append(assembly(properties.get("channelname").getDisplayName().getLocaleValue(), dynamicObject.get("channelname")));
        // The interface type is translated through InterfaceTypeEnum.getName only when the stored
        // value is a String; any other value, null included, is shown as "-".
        if (dynamicObject.get("interfacetype") instanceof String) {
            builder.append(assembly(properties.get("interfacetype").getDisplayName().getLocaleValue(), InterfaceTypeEnum.getName(dynamicObject.get("interfacetype").toString())));
        }else{
            builder.append(assembly(properties.get("interfacetype").getDisplayName().getLocaleValue(), "-"));
        }
        if (dynamicObject.get("todostate") instanceof String) {
            builder.append(assembly(properties.get("todostate").getDisplayName().getLocaleValue(), ToDoStateEnum.getName(dynamicObject.get("todostate").toString())));
        }else{
            builder.append(assembly(properties.get("todostate").getDisplayName().getLocaleValue(), "-"));
        }
        builder.append(assembly(properties.get("taskid").getDisplayName().getLocaleValue(), dynamicObject.get("taskid")));
        builder.append(assembly(properties.get("traceid").getDisplayName().getLocaleValue(), dynamicObject.get("traceid")));
        builder.append(assembly(properties.get("createdate").getDisplayName().getLocaleValue(), dynamicObject.get("createdate")));
        builder.append(assembly(properties.get("modifydate").getDisplayName().getLocaleValue(), dynamicObject.get("modifydate")));
        // The first tuple pairs the localized "basic info" title with all the lines built above,
        // in that order.
        downloadData.add(new Tuple(ResManager.loadKDString("基本信息", "TaskJobDetailUtil_1", "bos-wf-task"), builder.toString()));
        // The exception message is not passed through assembly, so it has no tab, quotes or CRLF;
        // it is the raw text, or "-" when empty.
        downloadData.add(new Tuple(ResManager.loadKDString("异常信息", "TaskJobDetailUtil_2", "bos-wf-task"), getDynamicObject(dynamicObject.get("exceptionmessage"))));
        return downloadData;
    }

    private static String assembly(String value) {
        return "\t" + value + "\r\n";
    }

    private static String assembly(String key, Object obj) {
        // The value goes through getDynamicObject, so null or empty values appear as "-" rather
        // than "null".
        return "\t" + key + "：\"" + getDynamicObject(obj) + "\"" + "\r\n";
    }

    private static String getDynamicObject(Object obj){
        // Values that ObjectUtils.isEmpty treats as empty become "-"; anything else is converted
        // with String.valueOf.
        return !ObjectUtils.isEmpty(obj) ? String.valueOf(obj) : "-";
    }
}
