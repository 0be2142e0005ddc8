// Stand-in for the platform's mobile search listener.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {

    void click(MobileSearchTextChangeEvent evt);
}
