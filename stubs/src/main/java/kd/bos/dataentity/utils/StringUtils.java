// Stand-in for the platform's string utilities (dataentity): those of commons-lang under the
// platform's name.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
