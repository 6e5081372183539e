package de.obvenix.epaper.Interfaces;

/**
 * Progress and end of a file download (M31DownloadFile).
 */
public interface PDFDownloadDelegate {
    /**
     * fileCount is the count set on the download, fileName the last segment of the URL.
     */
    void didFinishDocumentDownload(Integer fileCount, String fileName);

    /**
     * progress in percent, 0 to 100.
     */
    void onDownloadProgress(double progress);
}
