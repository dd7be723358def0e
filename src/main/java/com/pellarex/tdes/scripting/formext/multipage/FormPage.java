package com.pellarex.tdes.scripting.formext.multipage;

/**
 * One page of a multi-page form: a form id and an optional name.
 */
public class FormPage {

    private Long formId;
    private String name;

    public FormPage(Long formId, String name) {
        this.formId = formId;
        this.name = name;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Parses "id`name~id~id`name" into pages. For example "12`Intro~15" gives (12,"Intro") and
     * (15,""). A part that is not a number throws NumberFormatException. An empty map also throws,
     * because its single part is "".
     */
    public static FormPage[] parsePageMap(String pageMap) {
        String[] pageFormIds = pageMap.split("\\~");
        FormPage[] pages = new FormPage[pageFormIds.length];
        for (int i=0;i<pageFormIds.length; i++) {
            String[] parts = pageFormIds[i].split("\\`");
            Long formId = new Long(parts[0]);
            String name = "";
            if (parts.length > 1) name = parts[1];
            pages[i] = new FormPage(formId, name);
        }
        return pages;
    }

    /**
     * Inverse of parsePageMap. A null or blank name writes only the id, so parsing the result back
     * gives an empty name.
     */
    public static String genPageMap(FormPage[] pages) {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<pages.length;i++) {
            if (i > 0) sb.append("~");
            sb.append(pages[i].getFormId());
            String name = pages[i].getName();
            if (name != null && !"".equals(name.trim())) {
                sb.append("`").append(name);
            }
        }
        return sb.toString();
    }

    /**
     * Given the formula (toString) version of a pagemap and an integer
     * representing the desired page number (e.g. page 1, 4, 5, etc.), return
     * the form id of the appropriate page.
     * @param pageMap the multi page map
     * @param pageNumber the desired page number
     * @return the form id of the requested page
     */
    public static String getFormIdByPageNumber(String pageMap, int pageNumber) {
        String[] formIds = pageMap.split("~");
        // pageNumber is 1-based. A value of 0 or one past the page count throws
        // ArrayIndexOutOfBoundsException.
        return formIds[pageNumber - 1].split("`")[0];
    }

}
