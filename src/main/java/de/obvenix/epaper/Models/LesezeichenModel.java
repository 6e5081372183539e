package de.obvenix.epaper.Models;

/**
 * A bookmark: the bookmarked page element and its issue.
 */
public class LesezeichenModel {
    public int elementid;
    public int issueid;

    public LesezeichenModel() {
        elementid = 0;
        issueid = 0;
    }
}
