package com.pellarex.tdes.scripting.formext.multipage;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.ThreadedPublishAction;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;

/**
 * An action that will allow the user to delete a page from an existing multi-page
 * form. Failure to supply a valid form ID will result in an exception. 
 */
public class MultiPageDeletePageAction extends ThreadedPublishAction implements ApplicationContextAware {
	
	/** The field to drop the multi-page whole pageMap into */
	public static final String PAGE_MAP = "pageMap";
	/**
	 * Each page form stores its zero-based position in the group under this attribute name,
	 * rewritten on every delete.
	 */
	public static final String PAGE_INDEX = "pageIndex";
	
	/**
	 * Parameter name for choosing between deleting by form id and deleting by page number.
	 */
	private static final String MODE = "Delete by";
	private static final String PARAM_FORM_ID = "Form Id";
	private static final String PARAM_PAGE_NUMBER = "Delete page number";
	
	private static final String FORM_ID_MESSAGE = "The id of one of the forms in the multipage group of forms";
	private static final String FORM_ID_TO_DELETE = "The id of the form to be deleted from the multipage group";
	private static final String MODE_FORM_ID = "Form id";
	private static final String MODE_PAGE_NUMBER = "Page Number";
	/**
	 * The first entry is the default when no mode has been chosen.
	 */
	private static final String[] MODE_OPTIONS = new String[] { MODE_FORM_ID, MODE_PAGE_NUMBER };
    
	private ServiceLocator serviceLocator;
	
	
	/**
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#execute(java.util.HashMap, com.pellarex.tdes.Form, java.lang.String, java.util.Collection)
	 */
	public PublishActionReturn execute(HashMap paramMap, Form form, String templateName,
									   Collection messages,PublishSession session) throws Exception {
		// The user id is passed to the lifecycle load and save calls so the page updates are made
		// as this session's user.
		String userId = session.getReadOnlyValue("userId");
		FormHandler formHandler = serviceLocator.getFormHandler();
		
		FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
		
		/* Get the supplied form ID */
		String formIdString = getParamValue(paramMap, PARAM_FORM_ID, "");
		// An empty value and an absent value are treated alike, since both come back as the empty
		// default.
		if ("".equals(formIdString)) {
			throw new Exception("Missing required field [" + PARAM_FORM_ID + "]");
		}
		
		/* check that the form ID passed in is numeric */
		long formId;
		try {
			// Parsed as an int and then widened, so only ids within the int range are accepted.
			formId = Integer.parseInt(formIdString);
		}
		catch (Exception ex) {
			throw new Exception("The [" + PARAM_FORM_ID +"] parameter must be numeric");
		}
		
		/* force reload */
		Form multipageForm = formHandler.loadForm(formId);
		// The form is loaded a second time by its own id to get a fresh copy before its attributes
		// are read.
		FormImpl multipageFormImpl = (FormImpl) formHandler.loadForm(multipageForm.getId());
		
		/* Get the pageMap value - look for an attribute first, a field second */
		String pageMap = multipageFormImpl.getFormAttribute(PAGE_MAP);
		// The attribute takes precedence; the hidden field is read only when the attribute is
		// missing or empty.
		if (pageMap == null || "".equals(pageMap)) {
			FormField formField = multipageForm.getField(PAGE_MAP);
			if (formField == null) {
				throw new Exception("Missing required attribute (or hidden field): " + PAGE_MAP);
			}
			else {
				pageMap = formField.getValue();
			}
		}
		
		FormPage[] pages = FormPage.parsePageMap(pageMap);
		// Sized for every page and cut to the kept ones below, so an id to delete that is not in
		// the page map leaves all pages in it.
		FormPage[] newPages = new FormPage[pages.length];
		
		// With no mode given, the supplied form id itself is the page to delete.
		String mode = getParamValue(paramMap, MODE, MODE_FORM_ID);
		long formIdToDelete = -1;
		if (MODE_PAGE_NUMBER.equals(mode)) {
			String pageNumber = getParamValue(paramMap, PARAM_PAGE_NUMBER, "");
			int pageIndex;
			try {
				// The page number is given to FormPage.getFormIdByPageNumber unchanged, so its
				// numbering base is whatever that method uses.
				pageIndex=Integer.parseInt(pageNumber);
			}
			catch (Exception ex) {
				throw new Exception("Must enter a numeric value for [" + PARAM_PAGE_NUMBER + "] field - value passed [" + pageNumber + "]");
			}
			formIdToDelete = Long.parseLong(FormPage.getFormIdByPageNumber(pageMap, pageIndex));
		}
		else {
			// In form id mode, the form that supplied the page map is the one removed.
			formIdToDelete = formId;
		}
		
		/* Attempt to delete the page by form id - only if it is positive */
		if (formIdToDelete > 0) {
			try {
				formHandler.deleteForm(formIdToDelete);
			}
			catch (DataAccessException dae) {
				// A delete that finds no row is reported as a message rather than failing, so the
				// page map is still rewritten.
				messages.add("No form found with ID [" + formIdToDelete + "] - no delete");
			}
		}
		
		logger.info("deleting single multipage form - id [" + formIdToDelete + "]");

		/* Create a new array of forms for the new page map regeneration */
		int keptIndex = 0;
		for (int i = 0; i < pages.length; i++) {
			FormPage page = pages[i];
			// Pages keep their relative order, so the later pages each move up by one index.
			if (!page.getFormId().equals(formIdToDelete)) {
				newPages[keptIndex] = page;
				keptIndex++;
			}
		}
		newPages = Arrays.copyOf(newPages, keptIndex);
		
		String newPageMap = FormPage.genPageMap(newPages);
		
		logger.info("new page map [" + newPageMap + "]");
		
		// Every remaining page gets the same new map and its new index. For example, deleting the
		// second of three pages gives the old third page index 1.
		for (int i = 0; i < newPages.length; i++) {
			Form srcForm = formLifecycle.loadForm(newPages[i].getFormId(), userId);
			// Reloaded by its own id so the copy being saved is a fresh FormImpl.
			FormImpl thisPage = (FormImpl) formLifecycle.loadForm(srcForm.getId(), userId);
			thisPage.setFormAttribute(PAGE_MAP, newPageMap);
			thisPage.setFormAttribute(PAGE_INDEX, Integer.toString(i));
			formLifecycle.saveForm(thisPage, userId);
		}
		
		// There are no return values; results are reported only through the messages collection.
		return null;
	}
	
	/** 
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#getParameters(java.util.HashMap)
	 */
	public Parameter[] getParameters(HashMap paramMap) throws Exception {
		List params = new ArrayList();
		
		String mode = getParamValue(paramMap, MODE, MODE_FORM_ID);
		params.add(new Parameter(MODE, mode, null, MODE_OPTIONS, true));
		
		if (MODE_PAGE_NUMBER.equals(mode)) {
			// In page number mode the form id only locates the group, so it is labelled as any
			// form in the group.
			params.add(new Parameter(PARAM_FORM_ID, getParamValue(paramMap, PARAM_FORM_ID), FORM_ID_MESSAGE));
			params.add(new Parameter(PARAM_PAGE_NUMBER, getParamValue(paramMap, PARAM_PAGE_NUMBER), null));
		}
		else {
			// In form id mode the same parameter names the page to remove.
			params.add(new Parameter(PARAM_FORM_ID, getParamValue(paramMap, PARAM_FORM_ID), FORM_ID_TO_DELETE));
		}

		return (Parameter[]) params.toArray(new Parameter[params.size()]); 
	}
	
	/***
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#getActionDescription()
	 */
	public String getActionDescription() {
		return "Allows users to delete a page from a multi-page form.";
	}

	/***
	 * @see com.pellarex.tdes.handlers.publisher.PublishActionDescriptor#getActionName()
	 */
	public String getActionName() {
		return "MultiPageDeletePage";
	}

	/**
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        serviceLocator = new ServiceLocator(ctx);
	}
}
