// Stand-in for the PDF SDK's layout view types (com.radaee.view.ILayoutView): the page handle
// and the listener interface the reader fragment implements.
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.Page;

public interface ILayoutView {

    /**
     * A page as shown by the view.
     */
    interface IVPage {
        int GetPageNo();
    }

    interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);
        void OnPDFPageChanged(int pageno);
        void OnPDFAnnotTapped(int pageno, Page.Annotation annot);
        void OnPDFBlankTapped(int pageno, float x, float y);
        boolean OnPDFDoubleTapped(int pageno, float x, float y);
        void OnPDFLongPressed(int pageno, float x, float y);
        void OnPDFSelectEnd(String text);
        void OnPDFOpenURI(String uri);
        void OnPDFOpenJS(String js);
        void OnPDFOpenMovie(String path);
        void OnPDFOpenSound(int[] paras, String path);
        void OnPDFOpenAttachment(String path);
        void OnPDFOpenRendition(String path);
        void OnPDFOpen3D(String path);
        void OnPDFZoomStart();
        void OnPDFZoomEnd();
        void OnPDFSearchFinished(boolean found);
        void OnPDFPageDisplayed(Canvas canvas, IVPage page);
        void OnPDFPageRendered(IVPage page);
    }
}
