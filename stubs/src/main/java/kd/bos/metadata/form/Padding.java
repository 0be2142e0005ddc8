// Stand-in for the platform's control style part (Padding): top, right, bottom, left.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;

public class Padding extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public void setTop(String value) {
        put("t", value);
    }

    public void setRight(String value) {
        put("r", value);
    }

    public void setBottom(String value) {
        put("b", value);
    }

    public void setLeft(String value) {
        put("l", value);
    }
}
