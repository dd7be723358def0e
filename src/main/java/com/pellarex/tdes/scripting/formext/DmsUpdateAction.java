package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.cms.ContentManagementService;
import com.pellarex.tdes.cms.Document;
import com.pellarex.tdes.cms.DocumentType;
import com.pellarex.tdes.cms.IndexField;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.scripting.formext.util.ParameterPrefix;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * An action to update index fields of an existing document in the TDES DMS. Each prefixed parameter names an index
 * field of the document, and the value of the parameter will be the new value of that field. A value of
 * {@code <BLANK>} clears the field.
 */

public class DmsUpdateAction extends RemoteFormAction implements ApplicationContextAware {
    
    private ServiceLocator serviceLocator;
    private ParameterPrefix pp = new ParameterPrefix();
    
    private static Logger logger = Logger.getLogger(DmsUpdateAction.class);

    // parameter names
    private final static String PARAM_DOCUMENT_ID = "Document Id";
    private final static String PARAM_DOCUMENT_TYPE = "Document Type";

    public PublishActionReturn execute(HashMap paramMap, Form publishForm, String publishTemplateName, Collection messages) throws Exception {
        
        ContentManagementService cms = serviceLocator.getContentManagementService();

        Long documentId = new Long(getParamValue(paramMap, PARAM_DOCUMENT_ID));
        
        Document document = cms.getDocument(documentId);
        
        // get pre-existing index fields and update 
        List indexFields = document.getIndexFields();
        
        //Iterate all params
        Iterator iter = paramMap.keySet().iterator();
        while (iter.hasNext()) {

            String paramName = (String) iter.next();
            
            String paramValue = getParamValue(paramMap, paramName);
            
            // Only prefixed parameters with a non-empty value name index fields; other parameters,
            // such as the document id, are skipped.
            if (pp.hasPrefix(paramName) && (paramValue != null) && (paramValue.length() > 0)) {
                
                String strippedParamName = pp.stripPrefix(paramName);
                IndexField indexField = null;
                
                boolean fieldUpdated = false;
                
                // Every index field with a matching name is set, so duplicate names all receive
                // the value.
                for (int i = 0; i < indexFields.size(); i++) {
                    indexField = (IndexField)indexFields.get(i);
                    logger.info("indexField.getName() = " + indexField.getName() + ", strippedParamName: " + strippedParamName);
                    if (indexField.getName().equals(strippedParamName)) {
                        // A <BLANK> value clears the field
                        if (("<BLANK>").equalsIgnoreCase(paramValue.trim())) {
                            paramValue = "";
                        }                           
                        
                        document.getIndexFieldValue(indexField).setValue(paramValue);
                        logger.info("set " + strippedParamName + " = " + paramValue);
                        fieldUpdated = true;
                    } // end if
                } // end for

                // If no field has been updated, this is a problem.
                if (!fieldUpdated) {
                    // An unknown field name ends the action, but fields updated by earlier
                    // parameters have already been saved.
                    throw new Exception("No index field found with id: [" + strippedParamName + "]");
                } // end if


                // go ahead and save the document
                cms.updateDocument(document);
                
            } // end if
        } // end while
        
        // No return values are produced.
        return null;
        
    }


    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        List<Parameter> params = new ArrayList<Parameter>();

        // add documentId
        params.add(new Parameter(PARAM_DOCUMENT_ID, getParamValue(paramMap, PARAM_DOCUMENT_ID), null));
                
        //Get a list of all doctypes
        ContentManagementService cms = serviceLocator.getContentManagementService();

        // add doctypes to dropdown
        DocumentType[] docTypes = cms.getDocumentTypes();
        List<String> docTypesNames = new ArrayList<String>();
        for(int i = 0; i < docTypes.length; i++) {
            DocumentType docType = docTypes[i];
            docTypesNames.add(docType.getName());
        }

        String[] stringArray = docTypesNames.toArray(new String[docTypesNames.size()]);
        logger.info("after converting docTypes - stringArray size = " + stringArray.length);

        String docTypeName = getParamValue(paramMap, PARAM_DOCUMENT_TYPE);
        // The document type is only a design-time choice that lists its index fields; execute does
        // not read it.
        params.add(new Parameter(PARAM_DOCUMENT_TYPE, docTypeName, null, stringArray, true));

        // Index field parameters are listed only after a document type has been chosen.
        if ((docTypeName != null) && !"".equals(docTypeName)) {
            // add all possible fields for the select doc type
            DocumentType doctype = cms.getDocumentType(docTypeName);
            List indexFields = doctype.getIndexFields();
            logger.info("number of index fields: " + indexFields.size());
            for (int i = 0; i < indexFields.size(); i++) {
                IndexField indexField = (IndexField)indexFields.get(i);

                // Field names are prefixed so that execute can tell them apart from fixed
                // parameters.
                String paramName = pp.getParamName(indexField.getName());
                params.add(new Parameter(paramName, pp.getParamValue(paramMap, indexField.getName()), null));
            }
        }

        return params.toArray(new Parameter[params.size()]);
    }


    public String getActionDescription() {
        return "Updates index and other document information for an existing DMS document";
    }


    public String getActionName() {
        return "DmsUpdateAction";
    }

    
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        serviceLocator = new ServiceLocator(ctx);
    }
    
} // end class
