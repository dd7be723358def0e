/*
 * Resolves a page of a multi-page form to that page's form id. execute first picks where the page
 * map comes from: a form loaded by id, the form being published, or a page map passed in as a
 * parameter. It then selects the entry for a 1-based page index and returns the id under the
 * "formId" key. getParameters reads the same mode key, so the configuration screen shows only the
 * inputs that the chosen mode uses. getPageMapFromForm gives both form-based modes the same
 * attribute-then-field lookup.
 */
package com.pellarex.tdes.scripting.formext.multipage;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.scripting.formext.SimplePublishAction;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * An action that will return the form id for a specified page on a multi-page form.
 */
public class MultiPageFormIdAction extends SimplePublishAction implements ApplicationContextAware {
	private static final String PAGE_MAP_INPUT =	"Page Map";
	private static final String PAGE_INDEX_INPUT =	"Page Index";
	private static final String FORM_ID =			"formId";
	private static final String MODE = 				"Page Map Mode";
	private static final String LOAD_FORM_ID =		"Load Form Id";
	
	private static final String MODE_PAGE_MAP =		"Pass in the page map";
	private static final String MODE_FORM_ID = 		"Load map from form";
	private static final String MODE_CURRENT_FORM =	"Pull map from current form";
	
    private static final String PAGE_MAP = "pageMap";
	
	private static final String[] MODE_OPTIONS = new String[] { MODE_PAGE_MAP, MODE_FORM_ID, MODE_CURRENT_FORM };
	
	private ServiceLocator serviceLocator;
	
	/**
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#execute(java.util.HashMap, com.pellarex.tdes.Form, java.lang.String, java.util.Collection)
	 */
	public PublishActionReturn execute(HashMap paramMap, Form form, String templateName, Collection messages)
		throws Exception {

		// When no mode is given, the page map is expected as a parameter. Any value that matches
		// none of the options also falls through to the last branch.
		String mode = getParamValue(paramMap, MODE, MODE_PAGE_MAP);		
		String pageMap;
		if (MODE_FORM_ID.equals(mode)) {
			FormHandler formHandler = serviceLocator.getFormHandler();
			Long loadFormId = Long.valueOf(getParamValue(paramMap, LOAD_FORM_ID));
			Form loadForm = formHandler.loadForm(loadFormId);
			pageMap = getPageMapFromForm(loadForm);
		}
		else if (MODE_CURRENT_FORM.equals(mode)) {
			// The form being published is searched in the same way as a form loaded by id.
			pageMap = getPageMapFromForm(form);
		}
		else {
			pageMap = getParamValue(paramMap, PAGE_MAP_INPUT, "");
		}
		// Entries are separated by "~". An empty map still splits into one empty entry, so index 1
		// then gives an empty form id.
		String[] formIds = pageMap.split("~");
		
		// The index is 1-based. With the map "101`x~102`y" and index 2, entry "102`y" is chosen
		// and the text before its first backtick, "102", is returned. Index 0, or an index above
		// the entry count, throws ArrayIndexOutOfBoundsException, and a non-numeric index throws
		// NumberFormatException.
		int pageIndex = Integer.parseInt(getParamValue(paramMap, PAGE_INDEX_INPUT));
		messages.add("Page Index: [" + pageIndex + "]");
		
		// this is a 1-based field so subtract 1 before parsing
		String formId = formIds[pageIndex - 1].split("`")[0];
		messages.add("Form Id: [" + formId + "]");
		
		logger.info("*** multiPageFormIdAction -- formId [" + formId + "]");
		
		// add and return the value
		HashMap valueMap = new HashMap();
		// This key is the only name listed by getReturnParamNames, so later steps read the id by
		// it.
		valueMap.put(FORM_ID, formId);

		return new PublishActionReturn(valueMap);
	}
	
	/**
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#getParameters(java.util.HashMap)
	 */
	public Parameter[] getParameters(HashMap paramMap) throws Exception {
		List params = new ArrayList();

		String mode = getParamValue(paramMap, MODE, MODE_PAGE_MAP);
		params.add(new Parameter(MODE, mode, null, MODE_OPTIONS, true));

		// The current-form mode adds no source input, because the map is read from the form being
		// published.
		if (MODE_PAGE_MAP.equals(mode)) {
			params.add(new Parameter(PAGE_MAP_INPUT, getParamValue(paramMap, PAGE_MAP_INPUT, ""), 
								  "This value should be set with the paramMap value returned from the MuliPageCreate action"));
		}
		else if (MODE_FORM_ID.equals(mode)) {
			params.add(new Parameter(LOAD_FORM_ID, getParamValue(paramMap, LOAD_FORM_ID, ""), null));
		}
		
		// The screen offers "1" as the default, but execute reads this value with no default.
		params.add(new Parameter(PAGE_INDEX_INPUT, getParamValue(paramMap, PAGE_INDEX_INPUT, "1"), 
							  "The 1-based index of the page form id to return"));
		
		return (Parameter[]) params.toArray(new Parameter[params.size()]);
	}
	
	/**
	 * The form attribute is checked first and a hidden field is the fallback. An exception is
	 * thrown when neither one supplies a value.
	 */
	private String getPageMapFromForm(Form form) throws Exception {
		// Throws ClassCastException for a Form that is not a FormImpl.
		FormImpl formImpl = (FormImpl) form;
		String pageMap = formImpl.getFormAttribute(PAGE_MAP);
		if (pageMap == null || "".equals(pageMap)) {
			FormField formField = form.getField(PAGE_MAP);
			if (formField == null) {
				throw new Exception("Missing required attribute (or hidden field): " + PAGE_MAP);
			}
			else {
				pageMap = formField.getValue();
			}
		}
		return pageMap;
	}
		
	/**
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#getReturnParamNames()
	 */
	public String[] getReturnParamNames() {
		return new String[] {FORM_ID};
	}

	/**
	 * @see com.pellarex.tdes.handlers.publisher.PublishActionDescriptor#getActionDescription()
	 */
	public String getActionDescription() {
		return "Returns the id of a specified page form";
	}

	/**
	 * @see com.pellarex.tdes.handlers.publisher.PublishActionDescriptor#getActionName()
	 */
	public String getActionName() {
		return "MultiPageGetFormId";
	}

	/**
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		// Only the load-form mode reads serviceLocator, which it uses to get the form handler.
		serviceLocator = new ServiceLocator(context);		
	}


}
