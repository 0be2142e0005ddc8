// Stand-in for the platform's task-centre menu configuration: rows of t_msg_taskmenu.
package kd.bos.message.menuconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class MenuConfigUtil {

    public static List<MessageMenuConfigObject> getTaskMenuConfig() {
        List<MessageMenuConfigObject> items = new ArrayList<>();
        for (DynamicObject row : DB.query("select fnumber from t_msg_taskmenu")) {
            items.add(new MessageMenuConfigObject(row.getString("fnumber")));
        }
        return items;
    }
}
