/*
 * Takes a login helper and a flag, but neither the constructor nor start runs any code.
 */
package de.obvenix.epaper.EvivaLoginUtils;

public class SessionHelperLEGACY {

    public SessionHelperLEGACY(EvivaLoginHelperLEGACY loginHelperLEGACY, boolean asdf) {

    }

    public void start(){

    }
}
