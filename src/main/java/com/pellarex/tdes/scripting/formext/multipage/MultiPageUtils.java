package com.pellarex.tdes.scripting.formext.multipage;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplateDesc;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.scripting.formext.SimplePublishAction;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
	* Reports whether a template is part of a multipage form
	* @publish MultiPageUtils
	*/
public class MultiPageUtils extends SimplePublishAction implements ApplicationContextAware {
	// Params
	public static final String TEMPLATE_NAME = "Template Name";
	public static final String PARAM_FORM_ID = "Form Id";
	
	public static final String PAGE_MAP = "pageMap";
	
	// Return params
	public static final String RETURN_FORM_ID = "FormId";
	
	public static final String TEMPLATE_EXISTS = "Exists";
	public static final String RETURN_FORM_INDEX = "Index";
	public static final String RETURN_COUNT = "Count";

	private FormHandler formHandler;
	private FormTemplateHandler templateHandler;
	
	/**
		* Execute Method for MultiPageUtils
		*/
	public PublishActionReturn execute(HashMap paramMap, Form form,
			String templateName, Collection messages) throws Exception 
	{
		String templateToFind = getParamValue(paramMap, TEMPLATE_NAME);
		
		// A null or empty template name goes straight to the exception at the end of this method.
		if (templateToFind!=null && !"".equals(templateToFind)) {
			
			// Load the form with the specified id
			Long formId = Long.valueOf(getParamValue(paramMap, PARAM_FORM_ID));
			Form pageForm = formHandler.loadForm(formId);
			
			// Load the page map (could be attribute or field)
			FormImpl pageFormImpl = (FormImpl)pageForm;
			String pageMap = pageFormImpl.getFormAttribute(PAGE_MAP);
			// The attribute is used first. The hidden field is the fallback when it is null or
			// empty, and a missing field is an error.
			if ( pageMap == null || pageMap.equals("") ) {
				FormField formField = pageForm.getField(PAGE_MAP);
				if ( formField == null )
					throw new Exception("Missing required attribute (or hidden field): " + PAGE_MAP);
				pageMap = formField.getValue();
			}
			messages.add("Template to find ["+templateToFind+"].");
			messages.add("Found page map with value of ["+pageMap+"].");
			

			FormPage[] pages = FormPage.parsePageMap(pageMap);
			int count = 0;
			// index is 1-based and counts the pages already checked. A match at the first page
			// reports 1. With no match it ends at pages.length + 1, for example 4 for a three-page
			// map.
			int index = 1;
			String foundFormId ="";
			for (FormPage page : pages) {
				Form f = formHandler.loadForm(page.getFormId());
				if (f!=null) {
					String name=f.getTemplateName();
					messages.add("Comparing ["+templateToFind +"] with form from map ["+name+"]");
					if ( templateToFind.equalsIgnoreCase(name) ) {
						messages.add("Found a match ["+name+"].");
						count++;
						foundFormId = String.valueOf(page.getFormId());
						// The loop stops at the first case-insensitive match, so count is only
						// ever 0 or 1.
						break;
					}else{
						messages.add("Not a match ["+name+"].");
					}
				}else{
					messages.add("Could not load template for formId ["+page.getFormId()+"]" );
					
				}	
				index++;
			}
			HashMap results = new HashMap();
			results.put(RETURN_COUNT, String.valueOf(count));
			results.put(TEMPLATE_EXISTS, (count > 0 ? "Yes" : "No"));
			// foundFormId is returned only on a match. Otherwise the form id reports "0".
			results.put(RETURN_FORM_ID, (count == 1 ? foundFormId : "0"));
			// Index is always returned, even with no match. Callers should check Exists before
			// using it.
			results.put(RETURN_FORM_INDEX, String.valueOf(index));
			
			return new PublishActionReturn(results);
		}
		else {
			throw new Exception("No template name specified");
		}
		
	}

	/**
		* Extracts parameters from the incoming HashMap to determine what parameters
		* exist for this action.
		*
		* @param paramMap Hashmap containing any parameters set for this action
		* @return Array of Parameter objects representing any parameters this
		* action accepts
		*/
	public Parameter[] getParameters(HashMap paramMap) throws Exception {
		
		Parameter formId = new Parameter(PARAM_FORM_ID, getParamValue(paramMap, PARAM_FORM_ID), 
				"The id of one of the forms in the multipage form.");
		
		Parameter templateName = new Parameter(TEMPLATE_NAME, getParamValue(paramMap, TEMPLATE_NAME), 
				"The template name that is being checked to see if it exists in the multipage.");
		
		FormTemplateDesc[] templates = templateHandler.loadFormTemplateList();
		
		// The options hold only real template names, with no placeholder. The template name must
		// be typed or picked from this list.
		String[] options = new String[templates.length];
		for( int i = 0; i < templates.length; i++ ) {
			options[ i ] = templates[ i ].getName();
		}
		
		templateName.setParameterOptions(options);

		return new Parameter[] { formId, templateName};
		
	}

	/**
		* Gets the name of this publisher action.
		*
		* @return Name of this publisher action
		*/
	public String getActionName() {
		return "MultiPageUtils";
	}

	/**
		* Gets the description of this publisher action.
		*
		* @return Description of this publisher action
		*/
	public String getActionDescription() {
		return "Utility Action for asking the multipage for information about itself.";         
	}

	/**
		* @return String array containing all possible parameter names being returned by
		* this Publisher Action
		*/
	public String[] getReturnParamNames() {
		return new String[]{
		RETURN_COUNT,
		TEMPLATE_EXISTS,
		RETURN_FORM_ID, 
		RETURN_FORM_INDEX
		};
	}

	public void setApplicationContext(ApplicationContext context)
		throws BeansException {

		// Both handlers are fetched once when the context is set. Every later execute and
		// getParameters call uses them.
		ServiceLocator locator = new ServiceLocator(context);
		templateHandler = locator.getTemplateHandler();
		formHandler = locator.getFormHandler();

	}
}
