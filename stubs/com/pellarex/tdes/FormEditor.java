/* Stand-in for the TDES server's form editors. */
package com.pellarex.tdes;

public enum FormEditor {
    WEB_FORM, DATA_ENTRY_CONTROL
}
