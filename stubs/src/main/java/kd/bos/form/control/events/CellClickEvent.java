// Stand-in for the platform's event of a tapped card/grid row.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    public CellClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
