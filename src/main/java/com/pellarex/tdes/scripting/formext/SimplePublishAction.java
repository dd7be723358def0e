package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.ParameterSpace;
import com.pellarex.tdes.handlers.publisher.PublishAction;
import com.pellarex.tdes.handlers.publisher.delegate.FileVariable;
import com.pellarex.tdes.handlers.publisher.delegate.MediaFile;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * SimplePublishAction is an implementation of 
 * {@link com.pellarex.tdes.handlers.publisher.PublishAction} that provides a bit of default behavior.
 * <p>
 * It is a convenience base class for implementations of the interface with some useful
 * support methods.  The two methods {@link #getActionName()} and
 * {@link #getActionDescription()} will throw an {@link java.lang.UnsupportedOperationException}
 * unless they are overridden.
 * It is important that {@link #getActionDescription()} provides a useful description for when the user
 * regards the "publish action".
 */
public abstract class SimplePublishAction implements PublishAction {
	/**
	 * A logger
	 */
	protected static transient Logger logger = Logger.getLogger(SimplePublishAction.class);


	/* (non-Javadoc)
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#getFiles()
	 */
	public FileVariable[] getFiles(){
		// no files are returned by default.
		return new FileVariable[0];
	}

	/* (non-Javadoc)
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#getReturnParamNames()
	 */
	public String[] getReturnParamNames(){
		// no parameters are returned by default
		return new String[0];
	}

	/* (non-Javadoc)
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#getStatus()
	 */
	public String getStatus() {
		// Always reports success; subclasses that can fail should override this.
		return "OK";
	}

	/**
	 * Delegates with an empty map, so subclasses only need to implement the map-taking overload to
	 * support both forms.
	 */
	public Parameter[] getParameters() throws Exception{
		// call through to getParameters(HashMap) with empty HashMap
		return getParameters(new HashMap(0));
	}

	/**
	 * 
	 * Convenience method for getting the value of a particular parameter.  Simply a convenience method
	 * to translate between the types of parameters a PublishAction can make use of.
	 * 
	 * @param paramMap
	 * @param paramName
	 * @return the parameter's value, or null if it is missing or of an unknown type
	 */
	protected String getParamValue(HashMap paramMap, String paramName){
		// A missing or unrecognised parameter yields null, so callers must check before using the
		// result.
		return getParamValue(paramMap, paramName, null);
	}

	/**
	 * 
	 * Convenience method for translating parameters a PublishAction can make use of.  Small differences are
	 * accounted for such as the distinction between plain values, Parameters or MediaFiles.
	 * 
	 * @param paramMap
	 * @param paramName
	 * @param defaultValue
	 * @return the parameter's value, or defaultValue if it is missing or of an unknown type
	 */
	protected String getParamValue(HashMap paramMap, String paramName, String defaultValue){
		// A missing key and a key mapped to null both fall through to defaultValue here.
		Object obj = paramMap.get(paramName);
		if (obj == null) return defaultValue;
		// Order of the checks matters only if one value could match several types; a plain String
		// is taken as is, with no trimming or conversion.
		if (obj instanceof String){
			return (String) obj;
		} else if(obj instanceof Parameter) {
			// A Parameter entry yields its value, which may itself be null even though the key was
			// present.
			Parameter param = (Parameter) obj;
			return param.getValue();
		} else if(obj instanceof MediaFile) {
			// A MediaFile entry is reduced to its media id rather than any file content or path.
			MediaFile mediaFile = (MediaFile) obj;
			return mediaFile.getMediaId();
		}
		// Any other value type is treated as absent, so callers cannot tell an unknown type from a
		// missing key.
		return defaultValue;

	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation always throws a java.lang.UnsupportedOperationException;
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#getActionName()
	 */
	public String getActionName() {
		throw new UnsupportedOperationException("getActionName is not defined for this class.");
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation always throws a java.lang.UnsupportedOperationException;
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#getActionDescription()
	 */
	public String getActionDescription() {
		throw new UnsupportedOperationException("getActionDescription is not defined for this class.");
	}


	public String getHandlerName() {
		// Calls getActionName, so a subclass that does not override it makes this throw
		// UnsupportedOperationException too.
		return Version.getVersionName(getActionName());
	}


	/**
	 * Likewise throws UnsupportedOperationException unless getActionDescription is overridden.
	 */
	public String getHandlerDescription() {
		return getActionDescription();
	}


	/**
	 * Convenience method for creating a File upload parameter of a particular name and value.
	 *
	 * @param name (parameters name in the map of parameters we return from <link>getParameters</link>).
	 * @param value
	 */
	protected Parameter makeFileParameter(String name, String value) {
		// Passes no comment; the two trailing flags are what distinguish a file upload parameter
		// from a plain one.
		return new Parameter(name, value, null, false, true);
	}

	/**
	 * Convenience method for creating a parameter with a particular name and value.
	 *
	 * @param name (parameters name in the map of parameters we return from <link>getParameters</link>).
	 * @param value
	 */
	protected Parameter makeParameter(String name, String value) {
		return new Parameter(name, value, null);
	}

	/**
	 * Convenience method for creating a parameter with a particular name, value and comment.
	 *
	 * @param name (parameter's name in the map of parameters we return from <link>getParameters</link>).
	 * @param value
	 * @param comment
	 */
	protected Parameter makeParameter(String name, String value, String comment) {
		return new Parameter(name, value, comment);
	}

	/**
	 * Convenience method for creating a parameter with a particular name, value, comment
	 * and dynamic flag.
	 *
	 * @param name (parameter's name in the map of parameters we return from <link>getParameters</link>).
	 * @param value
	 * @param comment
	 * @param isDynamic
	 */
	protected Parameter makeParameter(String name, String value, String comment, boolean isDynamic) {
		return new Parameter(name, value, comment, isDynamic);
	}

	/**
	 * Convenience method for creating an option list parameter of a particular name and value.
	 *
	 * @param name (parameter's name in the map of parameters we return from <link>getParameters</link>).
	 * @param value
	 * @param comment
	 * @param options (an array of values displayed in the option list box)
	 * @param isDynamic
	 */
	protected Parameter makeOptionListParameter(String name, String value, String comment, String[] options, boolean isDynamic) {
		return new Parameter(name, value, comment, options, isDynamic);
	}

	/**
	 * Convenience method for creating a parameter that is simply rendered as a single piece of body text,
	 * styled to look like a header.  These parameters count as legit parameters to return from our getParameters
	 * method and are displayed in the proper ordering in the set of returned parameters.
	 *
	 * @param headerText (the text that is displayed in the publish parameter dialogue as a "header")
	 */
	protected Parameter makeHeaderParameter(String headerText) {
		return new ParameterSpace(headerText);
	}

	/**
	 * Convenience method for creating a parameter that is simply rendered as a single piece of grey body text,
	 * styled to look like a header.  These parameters count as legit parameters to return from our getParameters
	 * method and are displayed in the proper ordering in the set of returned parameters.
	 *
	 * @param headerText (the text that is displayed in the publish parameter dialogue as a "header")
	 */
	protected Parameter makeGreyHeaderParameter(String headerText) {
		// The !important keeps the grey colour from being overridden by other styles on the
		// header.
		return makeHeaderParameter(headerText, "color: #666666 !important");
	}  

	/**
	 * Convenience method for creating a parameter that is simply rendered as a single piece of body text,
	 * styled to look like a header.  These parameters count as legit parameters to return from our getParameters
	 * method and are displayed in the proper ordering in the set of returned parameters.
	 *
	 * @param headerText (the text that is displayed in the publish parameter dialogue as a "header")
	 * @param style (the CSS style applied to the text)
	 */
	protected Parameter makeHeaderParameter(String headerText, String style) {
		// wrap the header text in a styled span.
		String spanWithText = String.format("<span style=\"%1$s\">%2$s</span>", style, headerText);
		// Both style and headerText are inserted verbatim into the markup, so any quotes or HTML
		// they contain end up in the rendered span.
		return new ParameterSpace(spanWithText);
	}  

	/**
	 * Convenience method for creating a blank line of space that may be used as a general spacer.  These parameters
	 * count as legit parameters to return from getParameters and are sequenced properly in the parameter list.
	 */
	protected Parameter makeSpaceParameter() {
		// The text is markup, so this renders as a line break rather than visible text.
		return new ParameterSpace("<br/>");
	}  

	/**
	 * Convenience method for creating a horizontal rule, much as what is used to denote segments in HTML.
	 */
	protected Parameter makeHorizontalRuleParameter() {
		// Colour and background are both set so the rule shows the same light grey across
		// renderers that use either property.
		return new ParameterSpace("<hr style=\"color: #DCDCDC; background-color: #DCDCDC\"/>");
	}
}
