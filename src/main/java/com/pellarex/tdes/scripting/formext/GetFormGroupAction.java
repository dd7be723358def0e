/*
 * Turns one group of a stored form into rows that a script can loop over, and helps the designer
 * choose such a group. execute loads the form read-only and builds one row per direct subgroup of
 * the chosen group, mapping field id to value; the rows go back as IterableResults. getParameters
 * lists the templates and, once one is chosen, offers only the groups that getIterableGroups
 * judges repeatable. getLabels(Parameter[]) predicts the row column names from the template
 * through getFormGroupVariablesWithSubVariables. serviceLocator must be set through
 * setApplicationContext before any of these run.
 */
package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormComponent;
import com.pellarex.tdes.FormComponentGroup;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateDesc;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.IterableResultsAction;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.IterableResults;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@SuppressWarnings("unchecked")
public class GetFormGroupAction extends ThreadedPublishAction implements ApplicationContextAware, IterableResultsAction {
	private static Logger log = Logger.getLogger(GetFormGroupAction.class);
	
	protected static final String FORM_ID = "Form Id";
	protected static final String GROUP_ID = "Specific Group Id";
	
	/**
	 * The template is read only at design time by getParameters and getLabels; execute uses just
	 * the form id and the group id.
	 */
	private static final String TEMPLATE = "Template";
	private static final String TEMPLATE_SELECT = "-- Select a Template --";

	
	private ServiceLocator serviceLocator;
	
	public PublishActionReturn execute(HashMap paramMap, Form publishForm,
			String templateName, Collection messages, PublishSession session) throws Exception {
		log.debug("GetFormGroupAction.execute(): BEGIN");
		
		Long formId = new Long( getParamValue(paramMap, FORM_ID) );
		String userId = session.getReadOnlyValue("userId");
		
		FormLifeCycleWrapper formLifecycle = this.serviceLocator.getFormLifecycle();
		
		// The form is always loaded from storage, even when it is the one being published, and it
		// must be a FormImpl or the cast throws.
		FormImpl form = (FormImpl)formLifecycle.loadFormReadOnly(formId,userId);
		
		IterableResults results = new IterableResults();
		
		String groupId = getParamValue(paramMap, GROUP_ID, "");
		FormComponentGroup group = form.getFieldGroup(groupId);
		if ( group==null ) throw new Exception( "No group with id [" + groupId + "]" );
		
		FormComponent[] fcs = group.getFormComponents();
		// Only direct child groups produce rows; fields sitting directly in the chosen group are
		// not returned.
		for (FormComponent fc : fcs) {
			if(fc instanceof FormComponentGroup)
			{
				Map<String,String> row = new HashMap<String,String>();
				FormComponentGroup fcg = (FormComponentGroup)fc;
				FormField[] ffs = fcg.getFieldsAsArray();
				for (FormField field : ffs) {
					log.debug("GetFormGroupAction: " + field.getId() + " = " + field.getValue());
					// getValue gives one value per field, and fields sharing an id within a
					// subgroup overwrite each other in the row.
					row.put(field.getId(), field.getValue());
				}
				
				results.addResult(row);
			}
		}
		
		
		log.debug("GetFormGroupAction.execute(): END");
		// The plain result map is empty, so the data is reachable only by iterating the results.
		return new PublishActionReturn(new HashMap(),results);
	}
	
	public Parameter[] getParameters(HashMap paramMap) throws Exception {		
		List<Parameter> params = new ArrayList<Parameter>();
		
		String formId = getParamValue(paramMap, FORM_ID, "");
		params.add(new Parameter(FORM_ID, formId,
				"Returned values will only be available at runtime"));
		
		String templateName = getParamValue(paramMap, TEMPLATE, "");
		// The placeholder is listed as an option only while it is the current choice, so it
		// disappears once a real template is picked.
		if ( "".equals(templateName) ) {
			templateName = TEMPLATE_SELECT;
		}
		FormTemplateHandler templateHandler = this.serviceLocator.getTemplateHandler();
		FormTemplateDesc[] templates = templateHandler.loadFormTemplateList();
		List<String> templateNames = new ArrayList<String>();
		if ( TEMPLATE_SELECT.equals(templateName) ) templateNames.add(templateName);
		for ( int i=0; i<templates.length; i++ ) {
			templateNames.add(templates[i].getName());
		}
		Parameter templateParam = new Parameter(TEMPLATE,templateName,
				null,
				templateNames.toArray(new String[templateNames.size()]),
				true );
		params.add(templateParam);
		
		// Groups are listed only after a template is chosen, because they are read from that
		// template.
		if ( !TEMPLATE_SELECT.equals(templateName) ) {
		
		String groupId = getParamValue(paramMap, GROUP_ID, "");
		FormTemplate formTemplate = templateHandler.loadFormTemplate(templateName);
		List<String> iterableGroups = new ArrayList<String>();
		
		for(FormComponent fc : formTemplate.getFormComponents()){
			// Only top-level groups, whose path has no dot, start the search; getIterableGroups
			// reaches the deeper levels by recursion.
			if(fc instanceof FormComponentGroup && !fc.getFullPath().contains("."))
			{
				iterableGroups.addAll(getIterableGroups((FormComponentGroup)fc));
			}
		}
		
		// A single descriptive entry keeps the option list from being empty.
		if(iterableGroups.size() == 0)
			{iterableGroups.add("(no iterable groups available");}
		
		Parameter groupParam = new Parameter(GROUP_ID,groupId,
				null,
				iterableGroups.toArray(new String[iterableGroups.size()]),
				false );
		params.add(groupParam);
		}
		return params.toArray(new Parameter[params.size()]);
	}
	
	/**
	 * A group counts as repeatable when it has at least two child groups, every child group holds
	 * at least one field of its own, and each child group shares at least one field id with the
	 * child group just before it.
	 */
	private List<String> getIterableGroups(FormComponentGroup parentGroup)
	{
		List<String> ret = new ArrayList<String>();
		Boolean hasTwoOrMoreChildGroups = false;
		Boolean atLeastOneFieldInCommon = true;
		List<String> previousGroupsChildren = new ArrayList<String>();
		int childGroupCount = 0;
		for(FormComponent childComponent : parentGroup.getFormComponents())
		{
			if(childComponent instanceof FormComponentGroup)
			{
				childGroupCount++;
				if(childGroupCount >= 2)
				{hasTwoOrMoreChildGroups = true;}
				
				FormField[] childFields = ((FormComponentGroup)childComponent).getFieldsAsArray();
				List<String> formFieldsInGroup = new ArrayList<String>();
				for(FormField childField : childFields)
				{
					String[] splitPath = childField.getFullPath().split("\\.");
					// A field belongs directly to a child group when the third segment from the
					// end is the parent's id; for example, "items.1.name" splits into three parts
					// whose first part equals "items".
					if(splitPath.length >= 3 && splitPath[splitPath.length - 3].equals(parentGroup.getId()))
					{
						formFieldsInGroup.add(childField.getId());
					}
				}
				if(formFieldsInGroup.size() > 0)
				{
					// The first child group with fields has nothing to compare against, so only
					// the groups after it can break the chain.
					if(previousGroupsChildren.size() > 0)
					{
						//Check for an at least one common field
						Boolean thisGroupHasCommonField = false;
						for(int i=0; i<formFieldsInGroup.size(); i++)
						{
							if(previousGroupsChildren.contains(formFieldsInGroup.get(i)))
							{
								thisGroupHasCommonField = true;
							}
						}
						if(!thisGroupHasCommonField)
						{
							atLeastOneFieldInCommon = false;
						}
					}
				}
				else
				{
					// One child group without fields of its own rules out the parent, whatever its
					// siblings hold.
					atLeastOneFieldInCommon = false;
				}
				
				// The list is replaced each time, so the comparison is only with the immediately
				// preceding child; the recursion that follows adds descendant paths before the
				// parent's own path.
				previousGroupsChildren = formFieldsInGroup;
				
				//Recrusively check whether the sub components have iterable groups
				ret.addAll(getIterableGroups((FormComponentGroup)childComponent));
			}
			
		}
		
		// For example, children "1" {name, qty} and "2" {name} give two groups sharing "name", so
		// the parent's full path is added.
		if(hasTwoOrMoreChildGroups && atLeastOneFieldInCommon)
		{ret.add(parentGroup.getFullPath());}
		
		return ret;
	}
	
	public String getActionDescription() {
		return "Returns a specific group from a Form.The group will be iterable in a 'for each'.";
	}
	
	public String getActionName() {
		return "GetFormGroup";
	}
	
	/**
	 * Returns an empty list; the real names come from getLabels(Parameter[]) once the template and
	 * group are known.
	 */
	public String[] getReturnParamNames() {
		return getLabels();
	}
	
	/**
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext ctx)
	throws BeansException {
		this.serviceLocator = new ServiceLocator(ctx);
	}

	public String[] getLabels() {
		return new String[0];
	}

	/**
	 * Takes the group and template from the current parameter values, and loads the template only
	 * when both are non-empty.
	 */
	public String[] getLabels(Parameter[] parameters) {
		String groupId = "";
		String templateName = "";
		for (Parameter p : parameters) {
			if(p.getName().equals(GROUP_ID) )
				groupId = p.getValue();
			else if( p.getName().equals(TEMPLATE))
				templateName = p.getValue();
		}
		List<String> labels = new ArrayList<String>();
		if(templateName.length()>0){
			FormTemplateHandler templateHandler = this.serviceLocator.getTemplateHandler();
			FormTemplate formTemplate = templateHandler.loadFormTemplate(templateName);
			if(groupId.length()>0) {
				FormComponentGroup group = formTemplate.getFormComponentGroup(groupId);

				getFormGroupVariablesWithSubVariables("", group.getFormComponents(), labels);
			}
		}
		return labels.toArray(new String[labels.size()]);
	}

	/**
	 * Adds the ids of fields that every direct subgroup of components holds directly, followed by
	 * "uncommonField", then repeats this for each subgroup in turn, so a parent's names come
	 * before its descendants'. groupFullPath is used only in the log output.
	 */
	private void getFormGroupVariablesWithSubVariables(String groupFullPath, FormComponent[] components, List<String> variables) {

		// Collect the field ids shared by all direct subgroups

		List<String> commonFields = null;


		System.out.println("getFormGroupVariablesWithSubVariables: processing group [" + groupFullPath + "]");

		for(FormComponent component : components) {
			if ( component instanceof FormComponentGroup ) {
				FormComponentGroup group = (FormComponentGroup) component;
				System.out.println("getFormGroupVariablesWithSubVariables: found sub group [" + group.getFullPath() + "]");
				// A null list means no subgroup has been seen yet, which keeps "no subgroups"
				// apart from "nothing in common".
				if (commonFields == null) {
					System.out.println("getFormGroupVariablesWithSubVariables: first sub group so adding all fields");
					commonFields = new ArrayList<String>();
					FormComponent[] subComponents = group.getFormComponents();
					for( FormComponent subComponent : subComponents) {
						if ( subComponent instanceof FormField ) {
							FormField formField = (FormField)subComponent;
							System.out.println("getFormGroupVariablesWithSubVariables: adding common field [" + formField.getId() + "]");
							commonFields.add(formField.getId());
						}
					}
				} else {
					// Drop common fields that this subgroup does not contain
					List<String> removeFields = new ArrayList<String>();
					FormComponent[] subComponents = group.getFormComponents();
					// Removals are collected and applied after the loop, because removing from
					// commonFields while iterating over it would make the iterator throw
					// ConcurrentModificationException.
					for (Iterator iterator = commonFields.iterator(); iterator.hasNext();) {
						boolean found = false;
						String commonField = (String) iterator.next();
						for( FormComponent subComponent: subComponents) {
							if ( subComponent instanceof FormField ) {
								FormField formField = (FormField)subComponent;
								if ( formField.getId().equals(commonField) ){
									found = true;
									break;
								}
							}
						}
						if ( !found ) {
							System.out.println("getFormGroupVariablesWithSubVariables: sub group did not contain common field [" + commonField + "]");
							removeFields.add(commonField);
						}
					}
					for (String removeField : removeFields) {
						System.out.println("getFormGroupVariablesWithSubVariables: removing common field [" + removeField + "]");
						commonFields.remove(removeField);
					}
				}
			}
		} 

		// add common fields to variable list
		// Add uncommonField variable to list
		System.out.println("getFormGroupVariablesWithSubVariables: group [" + groupFullPath + "] has "
				+ (commonFields == null ? 0 : commonFields.size()) + " common fields in child groups");
		// For example, subgroups {name, qty} and {name, price} leave [name], so "name" and
		// "uncommonField" are added; names repeated at different levels are appended again.
		if ( commonFields!=null && commonFields.size() >0 ) {
			System.out.println("getFormGroupVariablesWithSubVariables: adding group [" + groupFullPath + "]");
			variables.addAll(commonFields);
			variables.add("uncommonField");
		}

		// now process all sub groups
		for(FormComponent component : components) {
			// The recursion uses each subgroup's own components, so every nesting level is checked
			// against its own children.
			if ( component instanceof FormComponentGroup ) {
				FormComponentGroup group = (FormComponentGroup) component;
				getFormGroupVariablesWithSubVariables (group.getFullPath(), group.getFormComponents(), variables);
			}
		} 
	}
}
