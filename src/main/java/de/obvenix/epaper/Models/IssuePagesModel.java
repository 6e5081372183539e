package de.obvenix.epaper.Models;

/**
 * One page of an issue. pageno is the page's number in the issue, displaypageno the number shown
 * to the reader (interstitial pages, pageType 1, not counted); the PDF view computes it.
 * pageInfo is the link of an interstitial page, editionPart its id. Strings are never null,
 * because the database binds them.
 */
public class IssuePagesModel {
    public long id;
    public String pdfFile;
    public String jpegFile;
    public String hash;
    public int pageno;
    public int displaypageno;
    public int width;
    public int height;
    public String pageSection;
    public int pageType;
    public String pageInfo;
    public String editionPart;

    public IssuePagesModel() {
        id = 0;
        pdfFile = "";
        jpegFile = "";
        hash = "";
        pageno = 0;
        displaypageno = 0;
        width = 0;
        height = 0;
        pageSection = "";
        pageType = 0;
        pageInfo = "";
        editionPart = "";
    }
}
