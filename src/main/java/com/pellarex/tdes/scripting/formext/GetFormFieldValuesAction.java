/*
 * Reads one form's field values into a flat map keyed by field path, for a publish script to use.
 * At run time, execute reads its options from paramMap and uses the form being published, or loads
 * another form read-only. It then picks either a single field or every field, optionally limited
 * to one group, and stores one string per field. At design time, getParameters builds the matching
 * option list, and each option appears only when an earlier answer makes it relevant. Both methods
 * use the same parameter names and the same defaults.
 */
package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormField;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class GetFormFieldValuesAction extends ThreadedPublishAction implements ApplicationContextAware {
	
	private static Logger log = Logger.getLogger(GetFormFieldValuesAction.class);

	/**
	 * Parameter names serve both as the labels offered by getParameters and as the keys looked up
	 * in paramMap, so renaming one changes both sides.
	 */
	protected static final String FORM_ID = "Form Id";
	protected static final String PREFER_LABELS_TO_VALUES = "Prefer Labels Over Values";
	
	protected static final String INCLUDE_ALL_FIELDS = "All Fields";
	protected static final String FIELD_ID = "Specific Field Id";

	protected static final String INCLUDE_ALL_MULTI_VAL_SELECTIONS = "Include All Multi-Val Selections";
	protected static final String MULTI_VAL_VALUE_SEPARATOR = "Multi-Val Selections Separator";

	/**
	 * Options are compared literally against these strings, so any answer other than exactly "Yes"
	 * counts as not enabled.
	 */
	protected static final String TRUE = "Yes";
	protected static final String FALSE = "No";
	
	/**
	 * The result key used in single-field mode, and the only name declared by getReturnParamNames.
	 */
	protected static final String SPECIFIC_FIELD_ID = "specificField";
	protected static final String SPECIFIC_GROUP = "Include only a specific group?";
	protected static final String SPECIFIC_GROUP_NAME = "Specific Group Name";
	
	/**
	 * Assigned only in setApplicationContext; execute dereferences it, so it needs the context set
	 * first.
	 */
	private ServiceLocator serviceLocator;

	public PublishActionReturn execute(HashMap paramMap, Form publishForm, 
			String templateName, Collection messages, PublishSession session) throws Exception {
		
		log.debug("GetFormFieldValuesAction.execute(): BEGIN");

		// A blank or non-numeric Form Id makes the Long constructor throw NumberFormatException
		// before anything is loaded.
		Long formId = new Long( getParamValue(paramMap, FORM_ID) );
		String userId = session.getReadOnlyValue("userId");

		String preferLabelsToValues = getParamValue(paramMap, PREFER_LABELS_TO_VALUES, FALSE);
		boolean preferLabels = TRUE.equals(preferLabelsToValues);
		
		String includeAllFields = getParamValue(paramMap, INCLUDE_ALL_FIELDS, TRUE );
		String fieldId = getParamValue(paramMap, FIELD_ID, "" );
		boolean getSpecificField = false;
		// Single-field mode needs both the answer "No" and a non-empty id; "No" with a blank id
		// still returns all fields.
		if ( FALSE.equals(includeAllFields) && fieldId!=null && fieldId.length()>0 ) {
			getSpecificField = true;
		}

		String specificGroup = getParamValue( paramMap, SPECIFIC_GROUP, FALSE);
		String groupName = getParamValue(paramMap, SPECIFIC_GROUP_NAME, "");
		// The group filter is decided here without looking at INCLUDE_ALL_FIELDS, so it can apply
		// in single-field mode as well.
		boolean getSpecificGroup = (TRUE.equals(specificGroup)&&groupName!=null&&groupName.length()>0) ? true: false;

		String includeAllMultiValSelections = getParamValue(paramMap, INCLUDE_ALL_MULTI_VAL_SELECTIONS, FALSE );
		boolean includeAllSelections = TRUE.equals( includeAllMultiValSelections );
		String separator = getParamValue(paramMap, MULTI_VAL_VALUE_SEPARATOR, "," );
		
		log.debug("GetFormFieldValuesAction.execute(): param " + FORM_ID + "=" + formId );
		log.debug("GetFormFieldValuesAction.execute(): param " + PREFER_LABELS_TO_VALUES + "=" + preferLabelsToValues );
		log.debug("GetFormFieldValuesAction.execute(): param " + INCLUDE_ALL_FIELDS + "=" + includeAllFields );
		log.debug("GetFormFieldValuesAction.execute(): param " + FIELD_ID + "=" + fieldId );
		log.debug("GetFormFieldValuesAction.execute(): param " + SPECIFIC_GROUP + "=" + specificGroup );
		log.debug("GetFormFieldValuesAction.execute(): param " + SPECIFIC_GROUP_NAME + "=" + groupName );
		log.debug("GetFormFieldValuesAction.execute(): param " + INCLUDE_ALL_MULTI_VAL_SELECTIONS + "=" + includeAllMultiValSelections );
		log.debug("GetFormFieldValuesAction.execute(): param " + MULTI_VAL_VALUE_SEPARATOR + "=" + separator );

		FormLifeCycleWrapper formLifecycle = this.serviceLocator.getFormLifecycle();

		// When the requested id is the form being published, that instance is reused and no load
		// is done for userId.
		Form form = publishForm;
		if ( !formId.equals(publishForm.getId()) ) {
			form = formLifecycle.loadFormReadOnly(formId, userId);
		}

		HashMap<String,String> results = new HashMap<String,String>();
		FormField[] fields;
		if ( getSpecificField ) {
			log.debug("GetFormFieldValuesAction.execute():Getting specific field");
			FormField field = form.getField(fieldId);
			// A missing field stops the whole action with an exception instead of returning an
			// empty map.
			if ( field==null ) throw new Exception( "No field with id [" + fieldId + "]" );
			fields = new FormField[1];
			fields[0] = field;
		} else {
			log.debug("GetFormFieldValuesAction.execute():Getting all fields");
			fields = form.getFieldsAsArray();
		}
		
		for(int i=0; i<fields.length; i++) {			
			// The group name is matched up to the dot, so a group named "addr" does not take the
			// fields under "address".
			String fullPath = fields[i].getFullPath();
			// The group name is matched up to the dot, so a group named "addr" does not take the
			// fields under "address".
			if ( getSpecificGroup && !fullPath.startsWith(groupName + ".") ) {
				// Skip any fields not in the specifying group
				continue;
			}
			
			// Keys depend on mode: for example, with group "addr", the path "addr.street" becomes
			// "street" (substring from index 5), and in single-field mode every key is
			// "specificField".
			String key = fullPath;
			if( getSpecificField ) key = SPECIFIC_FIELD_ID;
			else if ( getSpecificGroup ) key = fullPath.substring( groupName.length()+1 );
			
			String value = "";
			// Each selection becomes one entry; for example, values "a" and "b" with separator ","
			// give "a,b", and with labels preferred and label "A" for the first entry they give
			// "A,b".
			if ( includeAllSelections ) {
				log.debug("GetFormFieldValuesAction.execute():Configuration set to all selections");
				String[] values = fields[i].getValues();
				for ( int idx=0; idx<values.length; idx++ ) {
					String currentLabel = nsv(fields[i].getValueLabel(idx));
					String currentValue = nsv(fields[i].getValue(idx));
					// The separator goes before every entry except the first, so the result has no
					// trailing separator.
					if ( idx>0 ) {
						value+=separator;
					}
					
					if ( preferLabels ) {
						// The label is preferred only when it is non-empty after nsv; otherwise
						// the raw value is used for that entry.
						if ( currentLabel.length()==0 ) {
							log.debug("GetFormFieldValuesAction.execute():No label found, adding selected value at index "+i+" ["+currentValue+"]");
							value += currentValue;
						} else {
							log.debug("GetFormFieldValuesAction.execute():Adding selected label at index "+i+" ["+currentLabel+"]");
							value += currentLabel;
						}
					} else {
						log.debug("GetFormFieldValuesAction.execute():Adding selected value at index "+i+" ["+currentValue+"]");
						value += currentValue;
					}
				}
			} else {
				log.debug("GetFormFieldValuesAction.execute():Configuration set to only first selection");
				// Only index 0 is read here, so any later selections of a multi-value field are
				// dropped.
				String currentLabel = nsv(fields[i].getValueLabel(0));
				String currentValue = nsv(fields[i].getValue(0));
				
				if ( preferLabels ) {
					if ( currentLabel.length()==0 ) {
						log.debug("GetFormFieldValuesAction.execute():No label found, adding selected value ["+currentValue+"]");
						value = currentValue;
					} else {
						log.debug("GetFormFieldValuesAction.execute():Adding selected label ["+currentLabel+"]");
						value = currentLabel;
					}
				} else {
					log.debug("GetFormFieldValuesAction.execute():Adding selected value ["+currentValue+"]");
					value = currentValue;
				}
			}
			// Each field's string replaces any earlier entry under the same key.
			results.put(key, value);
		}
		
		log.debug("GetFormFieldValuesAction.execute(): END");
		return new PublishActionReturn(results);
		
	}
	
	/**
	 * Turns null into an empty string, so the length checks and the concatenation never see null.
	 */
	private String nsv(String value) {
		if ( value==null ) return "";
		return value;
	}
	
	@Override
	public Parameter[] getParameters(HashMap paramMap) throws Exception {		
		List<Parameter> params = new ArrayList<Parameter>();
		
		// The defaults here mirror the ones execute uses, so the editor shows what would happen at
		// run time when a value is unset.
		String formId = getParamValue(paramMap, FORM_ID, "");
		params.add(new Parameter(FORM_ID, formId,
				"Returned values will only be available at runtime"));
		
		String preferLabelsToValues = getParamValue(paramMap, PREFER_LABELS_TO_VALUES, FALSE);
		params.add(new Parameter(PREFER_LABELS_TO_VALUES, preferLabelsToValues,
				"When a label is present (typically with lists), return the label instead of the value",
				new String[] { FALSE, TRUE }, true ));
		
		String includeAllFields = getParamValue(paramMap, INCLUDE_ALL_FIELDS, TRUE);
		params.add(new Parameter(INCLUDE_ALL_FIELDS, includeAllFields,
				"Indicates if all fields or a specific field value should be returned. " +
				"While all field values is the typical usage, a specific field value is " +
				"useful when the field id needs to be built as the script executes." +
				"<br/><br/>" +
				"When using all fields, values are accessed in the script as (without the quotes):<br/>" +
				"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;#{\"action name\"}.\"field Id\"<br/>" +
				"When using a specific field, the value is accessed in the script as (without the quotes):<br/>" +
				"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;#{\"action name\"}." + SPECIFIC_FIELD_ID,
				new String[] { FALSE, TRUE }, true ));
		// The group question, and then either a group name or a field id, are offered only when
		// all-fields is "No"; the group-name branch does not offer FIELD_ID.
		if ( FALSE.equals(includeAllFields) ) {
			String onlySpecificGroup = getParamValue(paramMap, SPECIFIC_GROUP, FALSE );
			params.add(new Parameter(SPECIFIC_GROUP, onlySpecificGroup,
					"Indicated that only the values from a specific group should be returned.",
					new String[] { FALSE, TRUE }, true ));
			if ( TRUE.equals(onlySpecificGroup) ) {
				String groupName = getParamValue(paramMap, SPECIFIC_GROUP_NAME, "");
				params.add(new Parameter(SPECIFIC_GROUP_NAME, groupName, "The name of the group"));
			} else {
				String fieldId = getParamValue(paramMap, FIELD_ID, "" );
				params.add(new Parameter(FIELD_ID, fieldId, "The full id of the specific field to retrieve"));
			}
		}
		
		String includeAllMultiValSelections = getParamValue(paramMap, INCLUDE_ALL_MULTI_VAL_SELECTIONS, FALSE );
		params.add(new Parameter(INCLUDE_ALL_MULTI_VAL_SELECTIONS, includeAllMultiValSelections,
				"Indicates if Multi-val fields should have all selections returned (default is only the first)",
				new String[] { FALSE, TRUE }, true ));
		// The separator is asked for only when all selections are joined; execute falls back to
		// "," when it is absent.
		if ( TRUE.equals(includeAllMultiValSelections) ) {
			String separator = getParamValue(paramMap, MULTI_VAL_VALUE_SEPARATOR, "," );
			params.add(new Parameter(MULTI_VAL_VALUE_SEPARATOR, 
					separator,
					"The value used to separate multiple selections of a multi-val field" ));
		}
		
		return params.toArray(new Parameter[params.size()]);
	}
	
	public String getActionDescription() {
		return "Returns the values for all fields in a specified form. The returned field names will not be available at design time.";
	}
	
	public String getActionName() {
		return "GetFormFieldValues";
	}
	
	/**
	 * Only the single-field key can be known before run time; keys from all-fields or group mode
	 * depend on the loaded form.
	 */
	public String[] getReturnParamNames() {
		return new String[]{ SPECIFIC_FIELD_ID };
	}
	
	/**
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext ctx)
	throws BeansException {		
		this.serviceLocator = new ServiceLocator(ctx);
	}

}
