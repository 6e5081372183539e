package de.obvenix.epaper.Interfaces;

/**
 * Progress of an issue package download: download, delete of the old data, unzip, import.
 * error may be called from a background thread.
 */
public interface AusgabeDownloadDelegate {
    /**
     * percent of the package downloaded, 0 to 100.
     */
    void downloadProgressChanged(double percent);

    void allTaskFinished();

    void error(Exception e);

    void startDelete();

    void endDelete();

    void unzipStart();
}
