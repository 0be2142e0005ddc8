// Stand-in for the platform's data model of a form: field values of the head, and rows of the
// entry entities. The runtime's model is kd.bos.mvc.form.FormDataModel.
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String field);

    void setValue(String field, Object value);

    Object getValue(String field, int row);

    void setValue(String field, Object value, int row);

    int getEntryRowCount(String entryKey);

    void deleteEntryData(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int getEntryCurrentRowIndex(String entryKey);
}
