/* Stand-in for the TDES server's form component: a field or a group, named by its dotted full path. */
package com.pellarex.tdes;

public interface FormComponent {
    String getFullPath();

    /** The last part of the full path. */
    String getId();
}
