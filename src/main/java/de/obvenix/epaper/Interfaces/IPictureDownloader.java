package de.obvenix.epaper.Interfaces;

/**
 * Progress of a preview picture download.
 */
public interface IPictureDownloader {
    void DownloadCompleted();

    /**
     * progress of the running download.
     */
    void DownloadProgessUpdated(int progress);
}
