package de.obvenix.epaper.Models;

/**
 * One entry of the drawer menu or the tablet toolbar: title, icon (drawable id) and the menu id
 * the click handler switches on.
 */
public class MenuModel {
    public String itemtitel;
    public int itemthumb;
    public int itemid;

    public MenuModel() {
        itemtitel = "";
        itemthumb = 0;
        itemid = 0;
    }
}
