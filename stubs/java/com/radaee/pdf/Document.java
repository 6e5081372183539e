// Stand-in for the PDF SDK's document (com.radaee.pdf.Document): opening, page count and page
// sizes are handed to Apache PDFBox; there is no rendering.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class Document {

    /**
     * Resolves a font the document names but does not embed.
     */
    public interface PDFFontDelegate {
        String GetExtFont(String collection, String fontname, int flag, int[] charlist);
    }

    private PDDocument m_doc;
    private File m_cache;

    /**
     * Opens the file. Returns 0 when open, -10 when the path is no readable file, -1 for a wrong
     * password, -2 when the encryption cannot be handled and -3 when the file is no PDF.
     */
    public int Open(String path, String password) {
        if (path == null) return -10;
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) return -10;
        try {
            m_doc = PDDocument.load(file, password == null ? "" : password);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return isEncryptionFailure(e) ? -2 : -3;
        }
    }

    private static boolean isEncryptionFailure(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof GeneralSecurityException) return true;
            if (t.getMessage() != null && t.getMessage().contains("security handler")) return true;
        }
        return false;
    }

    /**
     * Names the cache file of this document and makes sure its folder exists; Close deletes the
     * file. Returns whether the folder exists.
     */
    public boolean SetCache(String path) {
        m_cache = new File(path);
        File dir = m_cache.getParentFile();
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    public int GetPageCount() {
        return m_doc == null ? 0 : m_doc.getNumberOfPages();
    }

    /**
     * Page width in PDF points, as displayed (crop box, rotation applied); 0 if not open.
     */
    public float GetPageWidth(int pageno) {
        float[] size = pageSize(pageno);
        return size[0];
    }

    /**
     * Page height in PDF points, as displayed (crop box, rotation applied); 0 if not open.
     */
    public float GetPageHeight(int pageno) {
        float[] size = pageSize(pageno);
        return size[1];
    }

    private float[] pageSize(int pageno) {
        if (m_doc == null || pageno < 0 || pageno >= m_doc.getNumberOfPages()) return new float[]{0, 0};
        PDPage page = m_doc.getPage(pageno);
        PDRectangle box = page.getCropBox();
        if (page.getRotation() % 180 != 0) {
            return new float[]{box.getHeight(), box.getWidth()};
        }
        return new float[]{box.getWidth(), box.getHeight()};
    }

    /**
     * The largest page width and height over all pages, in PDF points.
     */
    public float[] GetPagesMaxSize() {
        float[] max = new float[]{0, 0};
        int count = GetPageCount();
        for (int i = 0; i < count; i++) {
            float[] size = pageSize(i);
            if (size[0] > max[0]) max[0] = size[0];
            if (size[1] > max[1]) max[1] = size[1];
        }
        return max;
    }

    public void Close() {
        if (m_doc != null) {
            try {
                m_doc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_doc = null;
        }
        if (m_cache != null) {
            m_cache.delete();
            m_cache = null;
        }
    }
}
