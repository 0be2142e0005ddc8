// Stand-in for the platform's flex panel metadata: a container of control metadata.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public FlexPanelAp() {
        super("flexpanel");
    }

    public List<ControlAp> getItems() {
        return items;
    }

    public void setShrink(int shrink) {
        meta.put("shrink", shrink);
    }

    public void setGrow(int grow) {
        meta.put("grow", grow);
    }

    public void setAlignItems(String alignItems) {
        meta.put("ai", alignItems);
    }

    public void setOverflow(String overflow) {
        meta.put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Object> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
