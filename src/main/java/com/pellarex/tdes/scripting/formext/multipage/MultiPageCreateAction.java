/*
 * Creates every page of a new multi-page form as separate web forms and links them through a
 * shared page map. In "Group Template Name" mode it probes for templates named "<Template> 1",
 * "<Template> 2" and so on, stopping at the first missing number. In "Select pages" mode it uses
 * one chosen template per numbered "Template N" parameter. Each page is created, saved and
 * appended to the map as `` id`nav ``. A second pass stores the final map, the zero-based page
 * index and the multipage name on every page and saves it again. `getParameters` builds the editor
 * fields for whichever mode is chosen. The action returns the first page's id and the map.
 */
package com.pellarex.tdes.scripting.formext.multipage;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormEditor;
import com.pellarex.tdes.FormField;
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
import com.pellarex.tdes.webform.FormRenderSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MultiPageCreateAction extends ThreadedPublishAction implements ApplicationContextAware {

	private static final String TEMPLATE = "Template";
	
	private static final String WEB_FORM_STYLE = "Web Form Style";
	private static final String WEB_FORM_STYLE_DESCRIPTION = "The web form style to apply to the pages";
	/**
	 * Placeholder option shown when no style is chosen. `execute` rejects it as a missing field.
	 */
	private static final String WEB_FORM_STYLE_SELECT = "-- Select a Web Form Style --";

	private static final String MULTIPAGE_FORM_NAME = "Multipage Form Name";
	private static final String MULTIPAGE_FORM_NAME_DESCRIPTION = "Not required.  Name for all pages of this multi-page form/application - can be used in SWAT publish scripts";
	
	private static final String PAGE_MAP = "pageMap";
    private static final String PAGE_INDEX = "pageIndex";
    private static final String PAGE_NAV = "pageNav";
	private static final String MULTIPAGE_NAME = "multipageName";
	private static final String FIRST_PAGE_ID = "firstPageId";


	private static final String MODE = "Mode";
	private static final String MODE_DESCRIPTION = "To select a group of similarly named templates, select the 'Group Template Name' option.  To select individual templates, choose 'Select Pages'.";
	
	private static final String PAGE_COUNT = "Number of Pages";

	/**
	 * Placeholder for template choices. In "Select pages" mode `execute` treats it the same as an
	 * empty value.
	 */
	private static final String TEMPLATE_SELECT_MESSAGE = "-- Select a Template --";
	
	private static final String MODE_TEMPLATE_NAME = "Group Template Name";
	private static final String MODE_SELECT_PAGES = "Select pages";
	
	private static final String[] OPTIONS_MODE = new String[] {MODE_TEMPLATE_NAME, MODE_SELECT_PAGES};
	
	private ServiceLocator serviceLocator;

	@Override
	public PublishActionReturn execute(HashMap paramMap, Form form, String formTemplateName, Collection messages, PublishSession session) throws Exception {
		String userId = session.getReadOnlyValue("userId");
		FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
		FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();

		String webFormStyleName = getParamValue(paramMap, WEB_FORM_STYLE, "");
		// An empty style only warns, and no WEB_FORM_SETTINGS attribute is set on the pages. The
		// placeholder is an error because it means the editor field was left unselected.
		if ("".equals(webFormStyleName)) {
			messages.add("Warning: No Web Form Style set, the system default web form style will be used");
		} else if (WEB_FORM_STYLE_SELECT.equals(webFormStyleName)) {
			throw new Exception("Missing required field ["+WEB_FORM_STYLE+"]");
		}
		String multipageName = getParamValue(paramMap, MULTIPAGE_FORM_NAME, "");
		// Any mode other than `MODE_SELECT_PAGES` falls through to the group-name branch,
		// including the default.
		String mode = getParamValue(paramMap, MODE, MODE_TEMPLATE_NAME);
		logger.debug("MultipageCreate mode ["+mode+"]");
		ArrayList<FormImpl> forms = new ArrayList();
		
		// Page number suffix used to probe template names in group mode, starting at "<Template>
		// 1".
		int pagenum = 1;
		String pageMap = "";
		if (MODE_SELECT_PAGES.equals(mode)) {
			// A page count of 0 or less creates no forms and is refused after the loop.
			int pageCount = Integer.parseInt(getParamValue(paramMap,PAGE_COUNT, "0"));
			// `parseInt` throws on a non-numeric page count before any form is created.
			for (int i=1; i<=pageCount; i++) {
				// Parameter keys are "Template 1" to "Template N", matching the labels
				// `getParameters` generates.
				String templateName = TEMPLATE+" "+i;
				String templateNameValue = getParamValue(paramMap, templateName, "");
				if ("".equals(templateNameValue) || TEMPLATE_SELECT_MESSAGE.equals(templateNameValue)) {
					throw new Exception("Missing required field ["+templateName+"]");
				}
				
				
				
				FormTemplate ftemplate = templateHandler.loadFormTemplate(templateNameValue);
				FormImpl pageForm = new FormImpl(ftemplate);
                pageForm.setFormEditor(FormEditor.WEB_FORM);
				if (!"".equals(webFormStyleName)) {
				    pageForm.setFormAttribute("WEB_FORM_SETTINGS", webFormStyleName);
                }
				// Saving right after creation happens before the id is read for the map.
				formLifecycle.createAndLoadForm(pageForm, userId);
				formLifecycle.saveForm(pageForm, userId);
				// A `~` separator is added only before entries after the first, so three pages
				// give `` 5`A~6`B~7`C ``.
				if (forms.size()>0) {
					pageMap = pageMap + "~";
				}
				pageMap = pageMap + pageForm.getId();

                // If `handlePageNav` fails, the exception is swallowed and the entry is just the
                // id, which `FormPage.parsePageMap` reads as an empty page name.
                try {
                    pageMap = pageMap + handlePageNav(pageForm);
                } catch (Exception exc) {
                    // Handle any NPE from this.
                }
				forms.add(pageForm);

				pagenum++;
			}
			if (forms.size() < 1) {
				throw new Exception("No pages given, ["+PAGE_COUNT+"] must be 1 or more");
			}
		} else {
			String templateName = getParamValue(paramMap, TEMPLATE, "");
			Set templateSet = new HashSet();
			// All template names are collected once so each probe below is a set lookup.
			FormTemplateDesc[] templates = templateHandler.loadFormTemplateList();
			for (int i=0; i<templates.length; i++) templateSet.add(templates[i].getName());
			
			
			boolean done = false;
			// Probing stops at the first gap. For example, with templates "App 1", "App 2" and
			// "App 4", only two pages are created and "App 4" is never reached.
			while (!done) {
				String templatePageName = templateName+" "+pagenum;
				if (!templateSet.contains(templatePageName)) {
					done = true;
					continue;
				}
				
				FormTemplate ftemplate = templateHandler.loadFormTemplate(templatePageName);
				FormImpl pageForm = new FormImpl(ftemplate);
				pageForm.setFormEditor(FormEditor.WEB_FORM);
                if (!"".equals(webFormStyleName)) {
                    pageForm.setFormAttribute("WEB_FORM_SETTINGS", webFormStyleName);
                }
				formLifecycle.createAndLoadForm(pageForm, userId);
				formLifecycle.saveForm(pageForm, userId);
				
				if (forms.size()>0) {
					pageMap = pageMap + "~";
				}
				pageMap = pageMap + pageForm.getId();
				
                try { pageMap += handlePageNav(pageForm); } catch (Exception exc) {/* NOP */}
				forms.add(pageForm);
				
				pagenum++;
			}
			if (forms.size() < 1) {
				throw new Exception("No page templates found for ["+templateName+"]");
			}
		}
		
		// Runs only after the map is complete. Index is zero-based, so the first page gets "0".
		// Hidden fields are updated only where the template defines them, while attributes are
		// always set.
		for (int i=0; i<forms.size(); i++) {
			FormImpl pageForm = forms.get(i);
			if (pageForm.getField(PAGE_INDEX) != null) {
				pageForm.getField(PAGE_INDEX).setValue(String.valueOf(i));
			}
			pageForm.setFormAttribute(PAGE_INDEX, String.valueOf(i));
			if (pageForm.getField(PAGE_MAP) != null) {
				pageForm.getField(PAGE_MAP).setValue(pageMap);
			}
			pageForm.setFormAttribute(PAGE_MAP, pageMap);
			if (multipageName != null) pageForm.setFormAttribute(MULTIPAGE_NAME, multipageName);
			formLifecycle.saveForm(pageForm, userId);
		}
		
		
		Form firstPage = forms.get(0);
		
		HashMap returnValues = new HashMap();
		returnValues.put(FIRST_PAGE_ID, firstPage.getId().toString());
		returnValues.put(PAGE_MAP, pageMap);
		return new PublishActionReturn(returnValues);
	}

    /**
     * Builds the `` `nav `` suffix of a map entry: the pageNav field value if present and
     * non-blank, else the template name. For example, a blank pageNav on template "App 2" gives ``
     * `App 2 ``.
     */
    private String handlePageNav(Form pageForm) {
        FormField pageNavField = pageForm.getField(PAGE_NAV);
        String pageNav = null;
        if (pageNavField != null) pageNav = pageNavField.getValue();
        if (StringUtils.isBlank(pageNav)) pageNav = pageForm.getTemplateName();
        return "`"+pageNav;
    }

    @Override
    public Parameter [] getParameters(HashMap paramMap) throws Exception {
		List params = new ArrayList();
		FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
		FormTemplateDesc[] templates = templateHandler.loadFormTemplateList();
		
		List templateNames = new ArrayList();
		templateNames.add(TEMPLATE_SELECT_MESSAGE);
		for (int j=0; j<templates.length; j++) templateNames.add(templates[j].getName());
		
		// The mode chosen in the editor decides which template fields follow, mirroring the branch
		// in `execute`.
		String mode = getParamValue(paramMap, MODE, MODE_TEMPLATE_NAME);
		params.add(new Parameter(MODE, mode, MODE_DESCRIPTION, OPTIONS_MODE, true));
		if (MODE_SELECT_PAGES.equals(mode)) {
			int pageCount = 1;
			String pageString = getParamValue(paramMap, PAGE_COUNT, "1");
			// A non-numeric count falls back to 1.
			try { pageCount = Integer.parseInt(pageString); } catch (Exception e) { pageCount = 1; }
			// Counts above 1024 reset to 1, e.g. 2000 becomes 1. Zero or negative counts pass
			// through and produce no template fields.
			pageCount = pageCount > 1024 ? 1 : pageCount;
			params.add(new Parameter(PAGE_COUNT, Integer.toString(pageCount), "", true));
			
			for (int i=1; i<=pageCount; i++) {
				String templateLabel = TEMPLATE+" "+i;
				String templateName = getParamValue(paramMap, templateLabel, "");
				if ("".equals(templateName)) {
					templateName = TEMPLATE_SELECT_MESSAGE;
				}
				// Every template field offers the placeholder first, followed by all known
				// template names.
				params.add(new Parameter(templateLabel,templateName, null, (String[])templateNames.toArray(new String[templateNames.size()])));
			}
		} else {
			String templateName = getParamValue(paramMap, TEMPLATE, "");
	
			if ("".equals(templateName)) {
				templateName = TEMPLATE_SELECT_MESSAGE;
			}
			params.add(new Parameter(TEMPLATE,templateName, null, (String[])templateNames.toArray(new String[templateNames.size()])));
			
		}


		String webFormStyle = getParamValue(paramMap, WEB_FORM_STYLE, "");
		if ("".equals(webFormStyle)) {
			webFormStyle = WEB_FORM_STYLE_SELECT;
		}

		FormRenderSettings[] formRenderSettings = serviceLocator.getFormRenderSettingsHandler().loadformRenderSettings();
		List webFormStyles = new ArrayList();
		// The placeholder is offered only while no style is chosen, so once a style is picked it
		// cannot be reselected.
		if (WEB_FORM_STYLE_SELECT.equals(webFormStyle)) {
			webFormStyles.add(webFormStyle);
		}
		for (int i=0; i<formRenderSettings.length; i++) {
			// Styles are listed and stored by their render-settings id, which `execute` then
			// writes into WEB_FORM_SETTINGS.
			webFormStyles.add(formRenderSettings[i].getId());
		}
		params.add(new Parameter(WEB_FORM_STYLE, webFormStyle, WEB_FORM_STYLE_DESCRIPTION, (String[])webFormStyles.toArray(new String[webFormStyles.size()]), true));

		String formName = getParamValue(paramMap, MULTIPAGE_FORM_NAME);
		params.add(new Parameter(MULTIPAGE_FORM_NAME, formName, MULTIPAGE_FORM_NAME_DESCRIPTION));
		
		return (Parameter[])params.toArray(new Parameter[params.size()]);
	}
	
	@Override
	public String[] getReturnParamNames() {
		return new String[] {FIRST_PAGE_ID,PAGE_MAP};
	}

	@Override
	public String getActionDescription() {
		return "Creates and initializes all of the page forms for a multi-page form.";
	}

	@Override
	public String getActionName() {
		return "MultiPageCreate";
	}

	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		serviceLocator = new ServiceLocator(ctx);
	}

}
