/* Stand-in for the TDES server's user manager, for its document groups only. */
package com.pellarex.security;

import java.util.ArrayList;
import java.util.List;

public class UserManager {
    private final List<DocumentGroup> documentGroups = new ArrayList<DocumentGroup>();

    public void addDocumentGroup(DocumentGroup group) {
        documentGroups.add(group);
    }

    public DocumentGroup[] retrieveDocumentGroups() {
        return documentGroups.toArray(new DocumentGroup[documentGroups.size()]);
    }
}
