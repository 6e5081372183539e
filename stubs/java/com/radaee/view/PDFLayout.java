// Stand-in for the PDF SDK's page layout (com.radaee.view.PDFLayout): one page fitted whole into
// the view and centred; no zoom and no scrolling.
package com.radaee.view;

public class PDFLayout {

    private final float m_page_w;
    private final float m_page_h;
    private int m_w;
    private int m_h;
    private int m_x;
    private int m_y;
    private float m_scale;

    /**
     * @param page_w page width in PDF points
     * @param page_h page height in PDF points
     */
    public PDFLayout(float page_w, float page_h) {
        m_page_w = page_w;
        m_page_h = page_h;
    }

    /**
     * Fits the page into a view of w x h pixels. Scale stays 0 while the view or the page has no
     * size.
     */
    public void vResize(int w, int h) {
        m_w = w;
        m_h = h;
        if (w <= 0 || h <= 0 || m_page_w <= 0 || m_page_h <= 0) {
            m_scale = 0;
            m_x = 0;
            m_y = 0;
            return;
        }
        m_scale = Math.min(w / m_page_w, h / m_page_h);
        m_x = -(w - vGetTWidth()) / 2;
        m_y = -(h - vGetTHeight()) / 2;
    }

    /** View width in pixels. */
    public int vGetWidth() {
        return m_w;
    }

    /**
     * Position of the view's left edge in layout pixels; negative while the page is narrower than
     * the view and centred in it.
     */
    public int vGetX() {
        return m_x;
    }

    /** Position of the view's top edge in layout pixels (see vGetX). */
    public int vGetY() {
        return m_y;
    }

    /** Width of the laid-out document in pixels. */
    public int vGetTWidth() {
        return Math.round(m_page_w * m_scale);
    }

    /** Height of the laid-out document in pixels. */
    public int vGetTHeight() {
        return Math.round(m_page_h * m_scale);
    }

    /** Pixels per PDF point. */
    public float vGetScale() {
        return m_scale;
    }
}
