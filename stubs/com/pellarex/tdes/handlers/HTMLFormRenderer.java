/* Stand-in for the TDES server's web form renderer: a plain HTML page of the form's fields and values. */
package com.pellarex.tdes.handlers;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormField;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class HTMLFormRenderer {

    public void renderHTML(Form form, OutputStream out) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><title>")
                .append(StringEscapeUtils.escapeHtml(form.getTemplateName()))
                .append("</title></head><body><table>\n");
        for (FormField field : form.getFieldsAsArray()) {
            html.append("<tr><th>").append(StringEscapeUtils.escapeHtml(field.getFullPath()))
                    .append("</th><td>").append(StringEscapeUtils.escapeHtml(StringUtils.join(field.getValues(), ", ")))
                    .append("</td></tr>\n");
        }
        out.write(html.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    public String getWebApplicaitonBasePath() {
        return "/tdes";
    }
}
