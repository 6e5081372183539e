package de.obvenix.epaper.Models;

/**
 * The articles of one page of an issue: the page number and the section that holds the page's
 * elements.
 */
public class PageNoSectionsModel {
    public int pageno;
    public SectionModel section;

    /**
     * section stays null until an element of the page is found: the readers keep only the pages
     * whose section is set.
     */
    public PageNoSectionsModel() {
        pageno = 0;
        section = null;
    }
}
