// Stand-in for the PDF SDK's page view (com.radaee.reader.PDFLayoutView): a plain View, no PDF
// renderer. It shows the open document's first page as a white sheet with its page number, fitted
// into the view, and reports to the listener: page changed and page rendered after PDFOpen, a tap
// on the page (page coordinates in PDF points, y from the bottom) and a double tap.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.ILayoutView;
import com.radaee.view.PDFLayout;

public class PDFLayoutView extends View {

    protected PDFLayout m_layout;
    private Document m_doc;
    private ILayoutView.PDFLayoutListener m_listener;
    private int m_pageno;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final GestureDetector m_gesture;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ILayoutView.IVPage m_page = new ILayoutView.IVPage() {
        @Override
        public int GetPageNo() {
            return m_pageno;
        }
    };

    public PDFLayoutView(Context context) {
        super(context);
        m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return m_layout != null;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                float[] pt = toPage(e);
                if (pt == null || m_listener == null) return false;
                float pageW = m_layout.vGetTWidth() / m_layout.vGetScale();
                float pageH = m_layout.vGetTHeight() / m_layout.vGetScale();
                if (pt[0] < 0 || pt[0] > pageW || pt[1] < 0 || pt[1] > pageH) return false;
                m_listener.OnPDFBlankTapped(m_pageno, pt[0], pt[1]);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float[] pt = toPage(e);
                if (pt == null || m_listener == null) return false;
                return m_listener.OnPDFDoubleTapped(m_pageno, pt[0], pt[1]);
            }
        });
    }

    /**
     * Shows page 0 of doc. The listener hears OnPDFPageChanged and then OnPDFPageRendered on the
     * main thread.
     */
    public void PDFOpen(Document doc, ILayoutView.PDFLayoutListener listener) {
        PDFClose();
        m_doc = doc;
        m_listener = listener;
        m_pageno = 0;
        m_layout = new PDFLayout(doc.GetPageWidth(m_pageno), doc.GetPageHeight(m_pageno));
        m_layout.vResize(getWidth(), getHeight());
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null) m_listener.OnPDFPageChanged(m_pageno);
            }
        });
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null) m_listener.OnPDFPageRendered(m_page);
            }
        });
        invalidate();
    }

    /**
     * Lets go of the document without closing it; the owner closes it.
     */
    public void PDFClose() {
        m_handler.removeCallbacksAndMessages(null);
        m_layout = null;
        m_doc = null;
        m_listener = null;
        invalidate();
    }

    public Document PDFGetDoc() {
        return m_doc;
    }

    /**
     * Touch point in page coordinates: PDF points from the page's left edge and from its bottom.
     */
    private float[] toPage(MotionEvent e) {
        if (m_layout == null || m_layout.vGetScale() <= 0) return null;
        float scale = m_layout.vGetScale();
        float x = (e.getX() + m_layout.vGetX()) / scale;
        float yFromTop = (e.getY() + m_layout.vGetY()) / scale;
        return new float[]{x, m_layout.vGetTHeight() / scale - yFromTop};
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (m_layout != null) m_layout.vResize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_layout == null) return super.onTouchEvent(event);
        m_gesture.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        if (m_layout == null || m_layout.vGetScale() <= 0) return;
        float left = -m_layout.vGetX();
        float top = -m_layout.vGetY();
        float right = left + m_layout.vGetTWidth();
        float bottom = top + m_layout.vGetTHeight();

        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, right, bottom, m_paint);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(2);
        m_paint.setColor(Color.DKGRAY);
        canvas.drawRect(left, top, right, bottom, m_paint);

        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setTextAlign(Paint.Align.CENTER);
        m_paint.setTextSize(Math.max(12, (right - left) / 10));
        String label = "Seite " + (m_pageno + 1) + " / " + m_doc.GetPageCount();
        canvas.drawText(label, (left + right) / 2, (top + bottom) / 2, m_paint);

        if (m_listener != null) m_listener.OnPDFPageDisplayed(canvas, m_page);
    }
}
