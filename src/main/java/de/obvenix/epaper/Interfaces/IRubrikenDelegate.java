package de.obvenix.epaper.Interfaces;

/**
 * Called after a section (Rubrik) was switched on or off in the section list.
 */
public interface IRubrikenDelegate {
    void onRubrikenStatusChanged();
}
