// Stand-in for the workflow engine's task-centre query parameters: user, list type (toHandle,
// handled, toApply(New), applyed(New)), offset, page size, order, end type and the filter map.
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.util.HashMap;
import java.util.Map;

public class ProcessDataEntityQueryParams {

    private final Long userId;
    private final String type;
    private int start;
    private int pageSize = -1;
    private String orderBy;
    private String endType;
    private Map<String, String> sqlFilterMap = new HashMap<>();

    public ProcessDataEntityQueryParams(Long userId, int start, int pageSize, String type, String orderBy) {
        this.userId = userId;
        this.start = start;
        this.pageSize = pageSize;
        this.type = type;
        this.orderBy = orderBy;
    }

    public ProcessDataEntityQueryParams(String type, Long userId) {
        this.type = type;
        this.userId = userId;
    }

    public ProcessDataEntityQueryParams setEndType(String endType) {
        this.endType = endType;
        return this;
    }

    public ProcessDataEntityQueryParams setSqlFilterMap(Map<String, String> sqlFilterMap) {
        this.sqlFilterMap = sqlFilterMap;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getEndType() {
        return endType;
    }

    public Map<String, String> getSqlFilterMap() {
        return sqlFilterMap;
    }
}
