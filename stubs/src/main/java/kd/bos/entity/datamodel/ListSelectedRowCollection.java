// Stand-in for the platform's selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** The selected rows of bills (a list of one bill form: all of them). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }

    public Object[] getPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < size(); i++) {
            values[i] = get(i).getPrimaryKeyValue();
        }
        return values;
    }
}
