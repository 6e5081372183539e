/*
 * Extends the PDFLayoutView reader view with getters that expose its layout's view width,
 * position, total document size and scale.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import com.radaee.reader.PDFLayoutView;

public class M31PDFLayoutView extends PDFLayoutView {


    public M31PDFLayoutView(Context context) {
        super(context);
    }

    /**
     * Each getter returns 0 while the inherited m_layout is still null, so callers get 0 instead
     * of a NullPointerException before a layout exists.
     */
    public int vGetWinW() {
        if ( m_layout != null ) return m_layout.vGetWidth();
        return 0;
    }


    public int vGetX() {
        if ( m_layout != null ) return m_layout.vGetX();
        return 0;
    }

    public int vGetY() {
        if ( m_layout != null ) return m_layout.vGetY();
        return 0;
    }

    public int vGetDocH() {
        if ( m_layout != null ) return m_layout.vGetTHeight();
        return 0;
    }

    public int vGetDocW() {
        if ( m_layout != null ) return m_layout.vGetTWidth();
        return 0;
    }


    public float vGetScale() {
        if ( m_layout != null ) return m_layout.vGetScale();
        return 0;
    }


}
