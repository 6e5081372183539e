package de.obvenix.epaper.Models;

import java.util.LinkedList;

/**
 * A section (Rubrik) of an issue with its page elements. Sections sort by their sort number.
 */
public class SectionModel implements Comparable<SectionModel> {
    public String sectionname;
    public int sort;
    public boolean active;
    public LinkedList<PageElementModel> elements;

    public SectionModel() {
        sectionname = "";
        sort = 0;
        active = true;
        elements = new LinkedList<PageElementModel>();
    }

    @Override
    public int compareTo(SectionModel other) {
        return Integer.compare(sort, other.sort);
    }
}
