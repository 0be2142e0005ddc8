// Stand-in for the platform's listener of card entry page binding.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent event);
}
