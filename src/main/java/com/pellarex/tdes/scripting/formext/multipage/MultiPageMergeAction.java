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
import com.pellarex.tdes.handlers.publisher.FormPublisher;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.PublisherDao;
import com.pellarex.tdes.handlers.publisher.delegate.DelegatingPublisher;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.ThreadedPublishAction;
import com.pellarex.tdes.scripting.formext.util.FormUtils;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;
import com.pellarex.tdes.webform.FormRenderSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
	* Takes a multipage form and create a new merged form
	* @publish MultiPageMerge
	*/
public class MultiPageMergeAction extends ThreadedPublishAction implements ApplicationContextAware {

	// [PARAMETERS]
	private static final String TEMPLATE = "Template";
	private static final String TEMPLATE_DESCRIPTION = "The template for the final merged form (not an individual page template)";
	private static final String TEMPLATE_SELECT = "-- Select a Template --";
	private static final String FORM_ID = "Page Form Id";
	private static final String FORM_ID_DESCRIPTION = "The form id of any page of the multipage form (the rest of the ids are automatically inferred)";
	private static final String WEB_FORM_STYLE = "Web Form Style";
	private static final String WEB_FORM_STYLE_DESCRIPTION = "The web form style to apply to the final merged form";
	private static final String WEB_FORM_STYLE_SELECT = "-- Select a Web Form Style --";
	private static final String SAVE_METHOD = "Save Method";
	private static final String PUBLISH_MODE = "Publish Mode";

	// [PARAM VALUES]
	// Publish modes and save methods
	private static final String SAVE = "Save";
	private static final String PUBLISH = "Publish";
	
	private static final String ASYNC = "Asynchronous";
	private static final String SYNC = "Synchronous";
	private static final String[] PUBLISH_MODES = new String[] { ASYNC, SYNC };
	private static final String[] SAVE_METHODS = new String[] { SAVE, PUBLISH };

	// [FIELD NAMES]
	private static final String PAGE_MAP = "pageMap";
	
	// [RETURN PARAM NAMES]
	private static final String RESULT_FORM_ID = "formId";

	// Service Locator
	private ServiceLocator serviceLocator;

	/**
		* Merges the fields of all pages of the multipage form into a new form
		*/
	public PublishActionReturn execute(HashMap paramMap, Form publishForm,
		String formTemplateName, Collection messages, PublishSession session) throws Exception {
		String userId = session.getReadOnlyValue("userId");

		FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();

		// Get TEMPLATE to use for the NEW FORM
		FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
		String templateName = getParamValue(paramMap, TEMPLATE, "");
		// The placeholder counts as missing. The merged form has to be built from a real template.
		if ( "".equals(templateName) || TEMPLATE_SELECT.equals(templateName) ) {
			throw new Exception("Missing required field ["+TEMPLATE+"]");
		}
		
		// Determine which web form style to apply
		String webFormStyleName = getParamValue(paramMap, WEB_FORM_STYLE, "");
		// An empty style is allowed and falls back to the system default. The select placeholder
		// is not allowed, because it means the choice list was shown but nothing was picked.
		if ( "".equals(webFormStyleName) ) {
			messages.add("Warning: No Web Form Style set, the system default web form style will be used");
		}
		else if ( WEB_FORM_STYLE_SELECT.equals(webFormStyleName) ) {
			throw new Exception("Missing required field ["+WEB_FORM_STYLE+"]");
		}
		
		// Confirm that a formId was entered
		String formIdString = getParamValue(paramMap, FORM_ID, "");
		if ( "".equals(formIdString) ) throw new Exception("Missing required field ["+FORM_ID+"]");
		
		// Get the page map for the form that was passed in
		Form form = formLifecycle.loadFormReadOnly(new Long(formIdString), userId);
		FormImpl formImpl = (FormImpl)form;
		String pageMap = formImpl.getFormAttribute(PAGE_MAP);
		// The attribute takes priority. The field fallback also rejects a null or blank value, so
		// parsing never sees an empty map.
		if ( pageMap == null || pageMap.equals("") ) {
			FormField pageMapField = form.getField(PAGE_MAP);
			if ( pageMapField==null || pageMapField.getValue()==null || pageMapField.getValue().trim().equals("")) {
				throw new Exception("Missing required field/attribute [" + PAGE_MAP + "].");
			}
			pageMap = pageMapField.getValue();
		}

		// Determine whether the resulting form should be PUBLISHED or SAVED
		String saveMethod = getParamValue(paramMap, SAVE_METHOD, SAVE);

		// Create the form that all the data will be MERGED to
		messages.add("Creating new form with template:["+templateName+"] and style:["+("".equals(webFormStyleName) ? "system default" : webFormStyleName)+"]");
		FormTemplate ftemplate = templateHandler.loadFormTemplate(templateName);
		FormImpl destForm = new FormImpl(ftemplate);
		destForm.setFormEditor(FormEditor.WEB_FORM);
		// WEB_FORM_SETTINGS is set only for a named style. Leaving it unset gives the system
		// default reported in the message above.
		if ( ! "".equals(webFormStyleName) ) {
			destForm.setFormAttribute("WEB_FORM_SETTINGS", webFormStyleName);
		}
		// The destination must exist before the copying starts. Its id is returned, and the field
		// copy below works against a created form.
		formLifecycle.createAndLoadForm(destForm, userId);

		// Loop through each page form and copy the values over to the new destination form
		FormPage[] pages = FormPage.parsePageMap(pageMap);
		// Pages are copied in page-map order. When several pages carry the same field, the later
		// page's value is the one left on the merged form.
		for ( int i=0; i<pages.length; i++ ) {
			// Source pages are loaded read-only. The merge only reads from them, and only destForm
			// is saved or published.
			Form srcForm = formLifecycle.loadFormReadOnly(pages[i].getFormId(), userId);
			messages.add("Copying fields from form ["+srcForm.getTemplateName()+"] with id ["+srcForm.getId()+"]");
			FormUtils.copyFormFields(srcForm, destForm, serviceLocator, userId, formLifecycle.getFormFileHandler());
		}
			
		// Save or publish the form based on what the user has selected
		if ( PUBLISH.equals(saveMethod)  ) {
			String mode = getParamValue(paramMap, PUBLISH_MODE, ASYNC);
			if ( SYNC.equals(mode)  ) {
				DelegatingPublisher publisher = serviceLocator.getDelegatingPublisher();
				PublisherDao pdao = serviceLocator.getPublisherDao();
				FormHandler formHandler = serviceLocator.getFormHandler();
				FormPublisher formPublisher = new FormPublisher(formHandler, publisher, pdao);
				formPublisher.publish(destForm, userId);
			}
			else {
				formLifecycle.publishForm(destForm, userId);
			}
		}
		else {
			formLifecycle.saveForm(destForm, userId);
		}
		
		HashMap returnValues = new HashMap();
		returnValues.put(RESULT_FORM_ID, destForm.getId().toString());
		return new PublishActionReturn(returnValues);
	}

	public Parameter[] getParameters(HashMap paramMap) throws Exception {
		List params = new ArrayList();
		
		// Get list of available templates and send to user to choose from
		String templateName = getParamValue(paramMap, TEMPLATE, "");
		// The placeholder is listed only while no template is chosen, so the user is pushed to
		// pick one.
		if ( "".equals(templateName) ) templateName = TEMPLATE_SELECT;

		// Load the list of available templates
		FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
		FormTemplateDesc[] templates = templateHandler.loadFormTemplateList();
		List templateNames = new ArrayList();
		if ( TEMPLATE_SELECT.equals(templateName) ) templateNames.add(templateName);
		for ( int i=0; i<templates.length; i++ ) {
			templateNames.add(templates[i].getName());
		}

		Parameter templateParam = new Parameter(TEMPLATE, templateName, TEMPLATE_DESCRIPTION, 
			(String[])templateNames.toArray(new String[templateNames.size()]), true);
		params.add(templateParam);
		
		// Get list of available Web Form Styles and send to user to choose from
		String webFormStyle = getParamValue(paramMap, WEB_FORM_STYLE, "");
		// This follows the same placeholder rule as the template list. Execute rejects the
		// placeholder but accepts an empty style.
		if ( "".equals(webFormStyle) ) webFormStyle = WEB_FORM_STYLE_SELECT;

		// Load the list of available web form styles
		FormRenderSettings[] formRenderSettings = serviceLocator.getFormRenderSettingsHandler().loadformRenderSettings();
		List webFormStyles = new ArrayList();
		if ( WEB_FORM_STYLE_SELECT.equals(webFormStyle) ) webFormStyles.add(webFormStyle);
		for ( int i=0; i<formRenderSettings.length; i++ ) {
			webFormStyles.add(formRenderSettings[i].getId());
		}

		Parameter webFormStyleParam = new Parameter(WEB_FORM_STYLE, webFormStyle, WEB_FORM_STYLE_DESCRIPTION, 
				(String[])webFormStyles.toArray(new String[webFormStyles.size()]), true);
		params.add(webFormStyleParam);
		
		// Form Id
		Parameter formIdParam = new Parameter(FORM_ID, getParamValue(paramMap, FORM_ID, ""), FORM_ID_DESCRIPTION);
		
		// Determine if the resulting form should be published or saved
		Parameter saveMethod = new Parameter(SAVE_METHOD, getParamValue(paramMap, SAVE_METHOD, SAVE), null, SAVE_METHODS);
		// Marking Save Method as dynamic lets the parameter list be rebuilt when it changes.
		// Publish Mode is offered only while PUBLISH is selected.
		saveMethod.setDynamicParameter(true);

		params.add(formIdParam);
		params.add(saveMethod);
		
		// Show if asynch or synch
		if ( PUBLISH.equals(saveMethod.getValue()) ) {
			params.add(new Parameter(PUBLISH_MODE, getParamValue(paramMap, PUBLISH_MODE, ASYNC), null, PUBLISH_MODES));
		}		
		
		return (Parameter[])params.toArray(new Parameter[params.size()]);
	}
	
	/**
		* @return String array containing all possible parameter names being returned by
		* this Publisher Action
		*/
	public String[] getReturnParamNames() {
		return new String[]{RESULT_FORM_ID};
	}

	/**
		* @return String containing the description of this action
		*/
	public String getActionDescription() {
		return "Merges individual page forms into a single master form.";
	}

	/**
		* @return String containing the name of this action
		*/
	public String getActionName() {
		return "MultiPageMerge";
	}

	/**
		* @param ctx Spring Application Context
		*/
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		serviceLocator = new ServiceLocator(ctx);
	}
}
