/* Stand-in for the TDES server's wizard parameter: a name, a value, help text and options. */
package com.pellarex.tdes.handlers.publisher;

public class Parameter {
    private final String name;
    private final String value;
    private final String comment;
    private String[] parameterOptions;
    private boolean dynamicParameter;
    private final boolean fileParameter;

    public Parameter(String name, String value, String comment) {
        this(name, value, comment, null, false);
    }

    /** A dynamic parameter rebuilds the wizard when it changes. */
    public Parameter(String name, String value, String comment, boolean dynamicParameter) {
        this(name, value, comment, null, dynamicParameter);
    }

    public Parameter(String name, String value, String comment, String[] parameterOptions) {
        this(name, value, comment, parameterOptions, false);
    }

    public Parameter(String name, String value, String comment, String[] parameterOptions, boolean dynamicParameter) {
        this.name = name;
        this.value = value;
        this.comment = comment;
        this.parameterOptions = parameterOptions;
        this.dynamicParameter = dynamicParameter;
        this.fileParameter = false;
    }

    /** A file parameter takes an uploaded file. */
    public Parameter(String name, String value, String comment, boolean dynamicParameter, boolean fileParameter) {
        this.name = name;
        this.value = value;
        this.comment = comment;
        this.dynamicParameter = dynamicParameter;
        this.fileParameter = fileParameter;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getComment() {
        return comment;
    }

    public String[] getParameterOptions() {
        return parameterOptions;
    }

    public void setParameterOptions(String[] parameterOptions) {
        this.parameterOptions = parameterOptions;
    }

    public void setDynamicParameter(boolean dynamicParameter) {
        this.dynamicParameter = dynamicParameter;
    }

    public boolean isFileParameter() {
        return fileParameter;
    }
}
