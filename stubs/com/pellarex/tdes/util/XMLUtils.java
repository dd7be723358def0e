/* Stand-in for the TDES server's XML helpers, handing on to commons-lang. */
package com.pellarex.tdes.util;

import org.apache.commons.lang.StringEscapeUtils;

public class XMLUtils {

    public static String escapeString(String source) {
        return StringEscapeUtils.escapeXml(source);
    }
}
