package de.obvenix.epaper.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * One element of an issue page: an article box, a picture or a link, with its article text and
 * its child elements (sub-articles and pictures). Strings are never null, because the database
 * binds them.
 *
 * Keys of the article package element (issueArticleData.json, "pageelements" -> section ->
 * "elements"), read by the JSON constructor; the names follow the search response:
 * pe_id (int, required), articleID (int), articletitle, articlesubtitle, articleteaser,
 * articlelargeteaser, articletext, rawtext, editionpart, editor, section (must equal the section
 * key), pagenr (int), mmXBeg, mmYBeg, mmWidth, mmHeight, weight (numbers), elementimage,
 * elementimagesize ("WxH"), opttext, href, isAD (boolean) and childelements (array of elements
 * with the same keys, nested at any depth). Every key but pe_id is optional.
 */
public class PageElementModel {
    public int pe_id;
    public String elementimage;
    public double mmHeight;
    public double mmWidth;
    public double mmXBeg;
    public double mmYBeg;
    public double elementimagesizeHeight;
    public double elementimagesizeWidth;
    public String section;
    public double weight;
    public int articleID;
    public int pagenr;
    public String opttext;
    public String href;
    public String editionpart;
    public String editor;
    public String artitlelargeteaser;
    public String rawtext;
    public String articlesubtitle;
    public String artitleteaser;
    public String articletext;
    public String articletitle;
    public boolean isAD;
    public String adTYPE;
    public LinkedList<PageElementModel> childElementsArtikel;
    public LinkedList<PageElementModel> childElementsMedia;
    public int issueid;
    /**
     * Publication date of the issue, "EEEE, d. MMMM yyyy" in German.
     */
    public String pubdate;
    public boolean istfavorit;

    public PageElementModel() {
        pe_id = 0;
        elementimage = "";
        mmHeight = 0;
        mmWidth = 0;
        mmXBeg = 0;
        mmYBeg = 0;
        elementimagesizeHeight = 0;
        elementimagesizeWidth = 0;
        section = "";
        weight = 0;
        articleID = 0;
        pagenr = 0;
        opttext = "";
        href = "";
        editionpart = "";
        editor = "";
        artitlelargeteaser = "";
        rawtext = "";
        articlesubtitle = "";
        artitleteaser = "";
        articletext = "";
        articletitle = "";
        isAD = false;
        adTYPE = "";
        childElementsArtikel = new LinkedList<PageElementModel>();
        childElementsMedia = new LinkedList<PageElementModel>();
        issueid = 0;
        pubdate = "";
        istfavorit = false;
    }

    /**
     * Reads an element of the article package. pubdate is the issue's date already formatted for
     * display, issueId the issue the element belongs to. All descendants in "childelements" are
     * attached to this element: those with an articleID above 0 as sub-articles, the others as
     * pictures.
     */
    public PageElementModel(JSONObject json, String pubdate, int issueId) throws JSONException {
        this();
        readElement(json);
        this.pubdate = pubdate;
        this.issueid = issueId;
        addChildren(json.optJSONArray("childelements"), pubdate, issueId);
    }

    private void readElement(JSONObject json) throws JSONException {
        pe_id = json.getInt("pe_id");
        articleID = json.optInt("articleID", 0);
        articletitle = json.optString("articletitle", "");
        articlesubtitle = json.optString("articlesubtitle", "");
        artitleteaser = json.optString("articleteaser", "");
        artitlelargeteaser = json.optString("articlelargeteaser", "");
        articletext = json.optString("articletext", "");
        rawtext = json.optString("rawtext", "");
        editionpart = json.optString("editionpart", "");
        editor = json.optString("editor", "");
        section = json.optString("section", "");
        pagenr = json.optInt("pagenr", 0);
        mmXBeg = json.optDouble("mmXBeg", 0);
        mmYBeg = json.optDouble("mmYBeg", 0);
        mmWidth = json.optDouble("mmWidth", 0);
        mmHeight = json.optDouble("mmHeight", 0);
        weight = json.optDouble("weight", 0);
        elementimage = json.optString("elementimage", "");
        opttext = json.optString("opttext", "");
        href = json.optString("href", "");
        isAD = json.optBoolean("isAD", false);

        // Format "<Breite>x<Höhe>"
        String[] size = json.optString("elementimagesize", "").split("x");
        if (size.length == 2) {
            elementimagesizeWidth = Double.parseDouble(size[0].trim());
            elementimagesizeHeight = Double.parseDouble(size[1].trim());
        }
    }

    private void addChildren(JSONArray children, String pubdate, int issueId) throws JSONException {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.length(); i++) {
            JSONObject childJson = children.getJSONObject(i);
            PageElementModel child = new PageElementModel();
            child.readElement(childJson);
            child.pubdate = pubdate;
            child.issueid = issueId;
            if (child.articleID > 0) {
                childElementsArtikel.add(child);
            } else {
                childElementsMedia.add(child);
            }
            addChildren(childJson.optJSONArray("childelements"), pubdate, issueId);
        }
    }
}
