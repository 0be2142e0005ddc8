// Stand-in for the platform's list view: the view of a list page with its selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    /** Reads the rows again. */
    void refresh();
}
