package de.obvenix.epaper.Interfaces;

/**
 * Opens the account (login) popup of the host.
 */
public interface DelegateLoginWindow {
    void openLoginIn();
}
