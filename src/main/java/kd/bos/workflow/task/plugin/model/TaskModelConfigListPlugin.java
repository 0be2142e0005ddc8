/*
 * Keeps task model caches in step when task model definitions are deleted from the list. Before
 * the delete runs, the numbers of the selected records are queried and saved as JSON in the page
 * cache. After the delete, the outbound task model sign is cleared, each saved number's definition
 * cache entry is evicted, and the page cache key is removed. The after step depends entirely on
 * the before step having filled the cache.
 */
package kd.bos.workflow.task.plugin.model;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Delete;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;

public class TaskModelConfigListPlugin extends AbstractListPlugin implements IConfirmCallBack {

	private static final String TASKMODELNUMBERS = "taskModelNumbers";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Delete) {
			Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
			QFilter[] filters = new QFilter[] {new QFilter("id", "in", primaryKeyValues)};
			// Numbers must be read before the delete runs, because the rows no longer exist
			// afterwards.
			DynamicObjectCollection dys=QueryServiceHelper.query("wf_task_modeldef", "number", filters);
			DynamicObject[] taskModels = dys.toArray(new DynamicObject[dys.size()]);
			List<String> numbers =Stream.of(taskModels).map(item->item.getString("number")).collect(Collectors.toList());
			// Nothing is cached when no numbers are found, so afterDoOperation then evicts no
			// definition entries.
			if(numbers!=null && !numbers.isEmpty()){
				IPageCache pageCache = this.getView().getPageCache();
				pageCache.put(TASKMODELNUMBERS, SerializationUtils.toJsonString(numbers));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (args.getSource() instanceof Delete) {
			// 清除出站任务模型标识
			MsgServiceCacheHelper.removeOuterTaskModelDefintionSign();
			IPageCache pageCache = this.getView().getPageCache();
			String tmns = pageCache.get(TASKMODELNUMBERS);
			if(WfUtils.isNotEmpty(tmns)){
				// The JSON comes back as a raw List of the saved number strings.
				List<String> taskModelNumbers=SerializationUtils.fromJsonString(tmns, List.class);
				taskModelNumbers.stream().forEach(taskModelNumber->TaskModelCacheHelper.removeTaskModelDefinitionCacheEntry(taskModelNumber));
				// Removing the key stops a later delete from evicting these numbers again.
				pageCache.remove(TASKMODELNUMBERS);
			}
		}
	}

}
