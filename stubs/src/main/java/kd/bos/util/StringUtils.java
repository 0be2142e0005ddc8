// Stand-in for the platform's string utilities: those of commons-lang under the platform's name.
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
