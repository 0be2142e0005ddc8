// Stand-in for the platform's read service: reads entity rows from the H2 database (entity a_b is
// table t_a_b, field x is column fx); each row is keyed by the field names asked for.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static String table(String entityName) {
        return "t_" + entityName.toLowerCase();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ").append(columns(selectFields)).append(" from ").append(table(entityName));
        sql.append(where(filters, params));
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            StringBuilder order = new StringBuilder();
            for (String part : orderBys.split(",")) {
                String[] words = part.trim().split("\\s+");
                order.append(order.length() == 0 ? "" : ", ").append(QFilter.column(words[0]));
                if (words.length > 1) {
                    order.append(' ').append(words[1]);
                }
            }
            sql.append(" order by ").append(order);
        }
        if (top > 0) {
            sql.append(" limit ").append(top);
        }
        DynamicObjectCollection rows = DB.query(sql.toString(), params.toArray());
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return queryOne(entityName, "id", filters) != null;
    }

    public static String where(QFilter[] filters, List<Object> params) {
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.append(where.length() == 0 ? " where " : " and ").append(filter.toSql(params));
                }
            }
        }
        return where.toString();
    }

    private static String columns(String selectFields) {
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return "*";
        }
        StringBuilder cols = new StringBuilder();
        for (String field : selectFields.split(",")) {
            String name = field.trim();
            if (name.isEmpty()) {
                continue;
            }
            String[] alias = name.split("\\s+");
            String label = alias.length > 1 ? alias[alias.length - 1] : name;
            cols.append(cols.length() == 0 ? "" : ", ").append(QFilter.column(alias[0])).append(" as \"").append(label.toLowerCase()).append('"');
        }
        return cols.toString();
    }
}
