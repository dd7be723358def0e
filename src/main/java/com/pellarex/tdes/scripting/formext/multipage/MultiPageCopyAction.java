/*
 * Copies a whole multi-page form set, starting from the id of any one page. It reads that page's
 * page map: the "pageMap" form attribute, or failing that a hidden field of the same name. For
 * each listed page it creates a new web form from the same template and copies settings, fields
 * and value labels into it. A second pass writes the rebuilt map, which now points at the new ids,
 * into every copy. The action returns that map and the first copy's id.
 */
package com.pellarex.tdes.scripting.formext.multipage;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormEditor;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.ThreadedPublishAction;
import com.pellarex.tdes.scripting.formext.util.FormUtils;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MultiPageCopyAction  extends ThreadedPublishAction implements ApplicationContextAware {

	private static final String FORM_ID = "Form Id";
	
	private static final String PAGE_MAP = "pageMap";
	private static final String FIRST_PAGE_ID = "firstPageId";
	
	private ServiceLocator serviceLocator;

	@Override
	public PublishActionReturn execute(HashMap paramMap, Form publishForm,
			String templateName, Collection messages, PublishSession session) throws Exception {
		
		String userId = session.getReadOnlyValue("userId");
		FormLifeCycleWrapper formLifecycle = serviceLocator.getFormLifecycle();
		FormTemplateHandler templateHandler = serviceLocator.getTemplateHandler();
		
		// `new Long` throws `NumberFormatException` when the Form Id parameter is missing or not
		// numeric.
		Long formId = new Long(getParamValue(paramMap,FORM_ID));
		
		Form form = formLifecycle.loadFormReadOnly(formId, userId);
		// The cast requires the loaded form to be a `FormImpl`. The attribute is checked first,
		// and the field is only a fallback.
		String srcPageMap = ((FormImpl)form).getFormAttribute(PAGE_MAP);
		if (srcPageMap == null || "".equals(srcPageMap)) {
			FormField formField = form.getField(PAGE_MAP);
			if (formField == null) {
				throw new Exception("Missing required attribute (or hidden field): "+PAGE_MAP);
			}
			srcPageMap = formField.getValue();
		}
		// The map is `~`-separated entries of `id` or `` id`name ``. An empty or non-numeric id
		// makes `new Long` throw inside `parsePageMap`, so at least one page exists beyond this
		// line.
		FormPage[] pages = FormPage.parsePageMap(srcPageMap);
		List forms = new ArrayList();
		for (int i=0; i<pages.length; i++) {
			Form srcForm = formLifecycle.loadFormReadOnly(pages[i].getFormId(), userId);
			
			FormTemplate ftemplate = templateHandler.loadFormTemplate(srcForm.getTemplateName());
			
			FormImpl destForm = new FormImpl(ftemplate);
			destForm.setFormEditor(FormEditor.WEB_FORM);
			formLifecycle.createAndLoadForm(destForm, userId);
			
			FormUtils.copyFormSettings(srcForm, destForm);
			FormUtils.copyFormFields(srcForm, destForm, serviceLocator, userId, formLifecycle.getFormFileHandler());
			FormUtils.setFieldValueLabels(destForm, ftemplate, serviceLocator);
			formLifecycle.saveForm(destForm, userId);
			
			forms.add(destForm);
			// Only the id is replaced and the name kept. For example, `` 12`Intro~13 `` becomes ``
			// 40`Intro~41 `` once the copies get ids 40 and 41.
			pages[i].setFormId(destForm.getId());
		}
		
		// The new map is only complete after every copy exists, which is why the map is written in
		// a separate second loop and each copy is saved twice.
		String pageMap = FormPage.genPageMap(pages);
		for (int i=0; i<pages.length; i++) {
			FormImpl pageForm = (FormImpl) forms.get(i);
			
			pageForm.setFormAttribute(PAGE_MAP, pageMap);
      // The hidden field is updated only on templates that define one, while the attribute is
      // always set.
      if (pageForm.getField(PAGE_MAP) != null) {
        pageForm.getField(PAGE_MAP).setValue(pageMap);
      }
			formLifecycle.saveForm(pageForm, userId);
		}
		
		HashMap results = new HashMap();
		results.put(PAGE_MAP, pageMap);
		results.put(FIRST_PAGE_ID, pages[0].getFormId().toString());
		return new PublishActionReturn(results);
	}

	@Override
	public Parameter [] getParameters(HashMap paramMap) throws Exception {
		
		return new Parameter [] {new Parameter(FORM_ID,getParamValue(paramMap, FORM_ID,""), null)};
	}
	
	@Override
	public String[] getReturnParamNames() {
		return new String[] {PAGE_MAP, FIRST_PAGE_ID};
	}

	@Override
	public String getActionDescription() {
		return "Copy data from one set of multi-page forms to another";
	}

	@Override
	public String getActionName() {
		return "MultiPageCopy";
	}

	public void setApplicationContext(ApplicationContext ctx)
			throws BeansException {
		serviceLocator = new ServiceLocator(ctx);
	}

}
