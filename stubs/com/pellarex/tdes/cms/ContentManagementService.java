/* Stand-in for the TDES DMS: document types and documents kept in memory, copied on get and update. */
package com.pellarex.tdes.cms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataRetrievalFailureException;

public class ContentManagementService {
    private final List<DocumentType> documentTypes = new ArrayList<DocumentType>();
    private final Map<Long, Document> documents = new LinkedHashMap<Long, Document>();

    public void addDocumentType(DocumentType type) {
        documentTypes.add(type);
    }

    public synchronized Document getDocument(Long id) {
        Document document = documents.get(id);
        if (document == null) {
            throw new DataRetrievalFailureException("No document with id [" + id + "]");
        }
        return new Document(document);
    }

    public synchronized void updateDocument(Document document) {
        documents.put(document.getId(), new Document(document));
    }

    public synchronized void deleteDocument(Long id) {
        if (documents.remove(id) == null) {
            throw new DataRetrievalFailureException("No document with id [" + id + "]");
        }
    }

    public DocumentType[] getDocumentTypes() {
        return documentTypes.toArray(new DocumentType[documentTypes.size()]);
    }

    public DocumentType getDocumentType(String name) {
        for (DocumentType type : documentTypes) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        throw new DataRetrievalFailureException("No document type named [" + name + "]");
    }
}
