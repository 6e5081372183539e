// Stand-in for the PDF SDK's page type (com.radaee.pdf.Page); the app uses only its nested
// Annotation type as a parameter type of a listener method.
package com.radaee.pdf;

public class Page {

    /**
     * An annotation on a page. The stand-in view reports no annotations.
     */
    public class Annotation {
    }
}
