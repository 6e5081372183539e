package de.obvenix.epaper.Interfaces;

/**
 * A screen that can fetch its issue list again (called when the app comes back to the front).
 */
public interface IIssuesReload {
    void reloadIssues();
}
