// Stand-in for the platform's multi-language value of a form field: a LocaleString whose items can
// be set one by one.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public void setItem(String locale, String value) {
        put(locale, value);
    }
}
