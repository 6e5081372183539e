package de.obvenix.epaper.Interfaces;

/**
 * Clicks on start page rows that the start page itself handles.
 */
public interface IStartPageItem {
    void clickNewsTickerItem();
}
