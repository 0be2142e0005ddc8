// Stand-in for the platform's progress bar listener (the type name is the platform's).
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
