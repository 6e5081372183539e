package de.obvenix.epaper.Interfaces;

import de.obvenix.epaper.Models.TickerModel;

/**
 * Click on a news ticker entry.
 */
public interface ITickerDelegate {
    void clickItem(TickerModel ticker);
}
