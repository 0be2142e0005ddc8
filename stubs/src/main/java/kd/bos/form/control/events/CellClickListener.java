// Stand-in for the platform's listener of tapped card/grid rows.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
