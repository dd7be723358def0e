package com.pellarex.tdes.scripting.formext.multipage;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormEditor;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateDesc;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.ThreadedPublishAction;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Allows a multipage creator to insert a page in a multipage
 * That was not previously a selected template
 * @publish MultiPageInsertPage
 */
public class MultiPageInsertPageAction extends ThreadedPublishAction implements ApplicationContextAware
{
	public static final String PAGE_MAP = "pageMap";
	public static final String PAGE_INDEX = "pageIndex";
	public static final String PAGE_NAV = "pageNav";
	public static final String PAGE_NAME = "multipageName";
	
	// -- [PARAMETERS] ----------------------------------------------
	private static final String PARAM_FORM_ID = "Form Id";
	private static final String EXISTING_FORM_ID = "Existing Form Id";
	private static final String TEMPLATE = "Template";
	private static final String PARAM_INSERT_PAGE = "Insert at page";
	private static final String PARAM_PAGE_NAV = "Page Navigation Description";

	// -- [PARAM DESCRIPTIONS]
	private static final String FORM_ID_MESSAGE = "The id of one of the forms in the multipage form";
	private static final String INSERT_PAGE_MESSAGE = "The 1-based index page number at which the new form will be inserted. (i.e. page 1 = 1)";
	private static final String EXISTING_FORM_ID_MESSAGE = "A form previously created that should be inserted into the multipage";
	private static final String PAGE_NAV_MESSAGE = "The text to display on the multipage navigation menu for this form";
	
	// -- [PARAM VALUES] --------------------------------------------
	private static final String TEMPLATE_SELECT = "-- Select a Template --";

	// -- [RETURN PARAM NAMES]
	private static final String RESULT_FORM_ID = "formId";

	// -- locate services
	private ServiceLocator serviceLocator;

	/**
		* Execute Method for MultiPageInsertPageAction
		*/
	public PublishActionReturn execute(HashMap paramMap, Form form,
			String templateName, Collection messages, PublishSession session)
		throws Exception
	{
		String userId = session.getReadOnlyValue("userId");

		FormHandler formHandler = serviceLocator.getFormHandler();
		FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
		FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
		
		// Load the form with the specified id
		long multipageFormId = Long.valueOf(getParamValue(paramMap, PARAM_FORM_ID));
		Form multipageForm = formHandler.loadForm(multipageFormId);
		
		// Load the page map (could be attribute or field)
		FormImpl multipageFormImpl = (FormImpl)formHandler.loadForm(multipageForm.getId());
		// The page map is read from the form attribute first. The hidden field of the same name is
		// used only when the attribute is null or empty.
		String pageMap = multipageFormImpl.getFormAttribute(PAGE_MAP);
		if ( pageMap == null || pageMap.equals("") ) {
			FormField formField = multipageForm.getField(PAGE_MAP);
			if ( formField == null )
				throw new Exception("Missing required attribute (or hidden field): " + PAGE_MAP);
			pageMap = formField.getValue();
		}

		// See if a multipage name was specified for this form
		String multipageName = multipageFormImpl.getFormAttribute(PAGE_NAME);

		// See if the user specified a template name OR an existing form
		String existingFormId = null;
		String newTemplateName = getParamValue(paramMap, TEMPLATE, "");
		// A template is used unless the Template parameter is empty or still holds the select
		// placeholder. Only then is Existing Form Id required.
		boolean useTemplateName = !"".equals(newTemplateName) && !TEMPLATE_SELECT.equals(newTemplateName);
		if ( ! useTemplateName ) {
			existingFormId = getParamValue(paramMap, EXISTING_FORM_ID, "");
			if ( "".equals(existingFormId) ) 
				throw new Exception("Missing a required field, missing ["+TEMPLATE+"] or ["+EXISTING_FORM_ID+"]");
		}

		// Create the new form from the template, or load the existing form
		FormTemplate ftemplate = null;
		FormImpl newForm = null;
		if ( useTemplateName ) {
			ftemplate = templateHandler.loadFormTemplate(newTemplateName);
			newForm = new FormImpl(ftemplate);
		    messages.add("Creating new form with template:["+newTemplateName+"]");
		}
		else {
			// An existing form is loaded and then created again through createAndLoadForm below,
			// like a template-built form.
			newForm = (FormImpl)formHandler.loadForm(new Long(existingFormId));
			messages.add("Adding existing form with id:["+existingFormId+"]");
		}
		newForm.setFormEditor(FormEditor.WEB_FORM);
		
		// Set the multipage name (if specified on original form)
		if ( multipageName != null && !multipageName.equals("") ) {
			newForm.setFormAttribute(PAGE_NAME, multipageName);
		}
		
		// Create the form and retrieve it
		formLifecycle.createAndLoadForm(newForm, userId);

		// Determine the description for the new form being added
		String newPageDescription = "Default Value";
		FormField field = newForm.getField(PAGE_NAV);
		if ( field == null ) {
			logger.debug("no pageNav field found on the form");
		}
		else {
			// Find the page description This will be the value of pageNav from the new form
			newPageDescription = field.getValue();
		}
		
		// Current pages
		FormPage[] pages = FormPage.parsePageMap(pageMap);
		
		// New pages (one longer then the current pages)
		FormPage[] newPages = new FormPage[pages.length + 1];
		
		// Add the new page description and pageId to the newPages Array
		int newPageNumber = Integer.parseInt(getParamValue(paramMap, PARAM_INSERT_PAGE));
		// j is the write position in newPages. It runs one ahead of i once the new page has been
		// placed.
		int j = 0;
		// Walks one slot past the end so a page number equal to pages.length + 1 appends the new
		// form last. With pages A and B and an insert page of 2, newPages becomes A, new, B.
		for ( int i=0; i<=pages.length; i++ ) {
			// The insert page parameter is 1-based and i is 0-based, hence the +1. The new page is
			// written before the existing page at the same position, which pushes that page one
			// slot later.
			if ( (i+1) == newPageNumber ) {
				newPages[j] = new FormPage(newForm.getId(), newPageDescription);
				logger.debug("page "+ j +", "+ newForm.getId() + ", " + newPageDescription);
				j++;
			}
			// On the extra pass (i == pages.length) there is no existing page left to copy. Only
			// the appended new page can be written then.
			if ( i < pages.length ) {
				newPages[j] = new FormPage(pages[i].getFormId(), pages[i].getName() );
				logger.debug("page "+ j +", "+ pages[i].getFormId() + ", " + pages[i].getName());
				j++;
			}
		}

		// Gen the new page map from the new pages and set the page map on ALL forms
		String newPageMap = FormPage.genPageMap(newPages);
		FormImpl thisPage;
		Form srcForm;
		// Every page, old and new, gets the same rebuilt page map and its own 0-based index. After
		// this, any page can serve as the entry point for the whole multipage.
		for ( int i=0; i<newPages.length; i++ ) {
			// The slot for the inserted page already holds newForm in memory. It is saved from
			// that object instead of being reloaded.
			if ( (i+1) == newPageNumber ) {
				thisPage = newForm;
			}
			else {
				srcForm = formLifecycle.loadForm(newPages[i].getFormId(), userId);
				thisPage = (FormImpl)formLifecycle.loadForm(srcForm.getId(), userId);
			}
			thisPage.setFormAttribute(PAGE_MAP, newPageMap);
			// PAGE_INDEX is 0-based here, while the insert page parameter is 1-based. Page 1 is
			// stored with index "0".
			thisPage.setFormAttribute(PAGE_INDEX, Integer.toString(i));
			formLifecycle.saveForm(thisPage, userId);
		}

		HashMap returnValues = new HashMap();
		returnValues.put(RESULT_FORM_ID, newForm.getId().toString());
		return new PublishActionReturn(returnValues);
	}

	/**
		* Execute getParameters method for the MultiPageInsertPageAction
		*/
	public Parameter[] getParameters(HashMap paramMap) throws Exception 
	{
		List params = new ArrayList();

		// Form Id param
		params.add (new Parameter(PARAM_FORM_ID, getParamValue(paramMap, PARAM_FORM_ID), FORM_ID_MESSAGE));

		// Insert at page parameter
		params.add (new Parameter(PARAM_INSERT_PAGE, getParamValue(paramMap, PARAM_INSERT_PAGE), INSERT_PAGE_MESSAGE));

		// Existing Form id
		params.add (new Parameter(EXISTING_FORM_ID, getParamValue(paramMap, EXISTING_FORM_ID), EXISTING_FORM_ID_MESSAGE));

		// If neither was selected, set default template
		String templateName = getParamValue(paramMap, TEMPLATE, "");
		// An empty Template value falls back to the placeholder. The placeholder is added to the
		// options only in that case, so it disappears once a real template is chosen.
		if ( "".equals(templateName) ) templateName = TEMPLATE_SELECT;

		// Load the list of form templates
		FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
		FormTemplateDesc[] templates = templateHandler.loadFormTemplateList();
		
		List templateNames = new ArrayList();
		if ( TEMPLATE_SELECT.equals(templateName) ) templateNames.add(templateName);
		for ( int i=0; i<templates.length; i++ ) {
			templateNames.add(templates[i].getName());
		}
		params.add (new Parameter(TEMPLATE, templateName, null, 
			(String[])templateNames.toArray(new String[templateNames.size()])));

		return (Parameter[])params.toArray(new Parameter[params.size()]);
	}

	/**
		* @return String array containing all possible parameter names being returned by
		* this Publisher Action
		*/
	public String[] getReturnParamNames() 
	{
		return new String[] { RESULT_FORM_ID };
	}

	public String getActionDescription() 
	{
		return "Allows users to insert a new template into a multi-page form.";
	}

	public String getActionName() 
	{
		return "MultiPageInsertPage";
	}

	/**
		* @param ctx Spring Application Context
		*/
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		serviceLocator = new ServiceLocator(ctx);
	}
}
