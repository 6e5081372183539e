/*
 * Holds one issue from the issues feed. The JSON constructor fills publication date, id, size and
 * name, plus the optional ad, isBeilage, beilagen and paywall fields. The no-argument constructor
 * gives empty defaults, and both start with empty page and section lists. The getters turn the
 * "yyyy-MM-dd HH:mm:ss" pubdate string into a Date or a "dd.MM.yyyy" string, and cut a short name
 * out of name.
 */
package de.obvenix.epaper.Models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IssuesModel {
    public String pubdate;
    public int id;
    public int height;
    public String name;
    public int width;
    public LinkedList<IssuePagesModel> pages;
    public LinkedList<SectionModel> sections;
    public Integer sort;
    public Boolean isAD;
    public String imagepath;
    public Boolean pdfsload;
    public Boolean elementsload;
    public LinkedList<PageNoSectionsModel> elementsPageNo;
    /**
     * Three states: true or false when the JSON has a "paywall" key, null when it has none.
     */
    public Boolean paywall;
    public String valid;
    public int isBeilage;
    public String beilagen;

    public IssuesModel(){
        pubdate = "";
        id = 0;
        height = 0;
        name = "";
        width = 0;
        pages = new LinkedList<IssuePagesModel>();
        sections = new LinkedList<SectionModel>();
        isAD = false;
        imagepath = "";
        pdfsload = false;
        elementsload = false;
        elementsPageNo = new LinkedList<>();
        paywall = false;
    }
    /**
     * pubdate, id, height, name and width are required. A missing one throws, and the exception is
     * only printed. Every field assigned after it keeps its Java default (null or 0), so pages and
     * sections can be null for such an object.
     */
    public IssuesModel(JSONObject json) {
        try {
            pubdate = json.getString("pubdate");
            id = json.getInt("id");
            height = json.getInt("height");
            name = json.getString("name");
            width = json.getInt("width");
            pages = new LinkedList<IssuePagesModel>();
            sections = new LinkedList<SectionModel>();
            isAD = json.optBoolean("isAD", false);
            // optString yields an empty string when "adimage" is absent, so imagepath is never
            // null on this path.
            imagepath = json.optString("adimage");
            pdfsload = false;
            elementsload = false;
            valid = json.optString("valid");
            // -1 marks a missing isBeilage; any name containing "prisma" or "Prisma" is forced to
            // 0 whatever the JSON says.
            isBeilage = json.optInt("isBeilage",-1);
            if(name.contains("prisma") || name.contains("Prisma")){
                isBeilage = 0;
            }
            beilagen = json.optString("beilagen");
            if(json.has("paywall")){
                paywall = json.optBoolean("paywall");
            } else {
                paywall = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Falls back to the current time when pubdate is null or does not match the pattern, so
     * callers always get a Date.
     */
    public Date getPubdate(){
        if(pubdate != null){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            try {
                return sdf.parse(pubdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return new Date();
    }

    /**
     * Returns the pubdate of the Object in "dd.MM.yyyy" Format.
     * @return String "dd.MM.yyyy" date String.
     */
    public String getDEFormattedPubDate(){
        if(pubdate != null){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            SimpleDateFormat dest = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            try {
                return dest.format(sdf.parse(pubdate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Cuts the name down in two steps: the text before the first hyphen is removed together with
     * "- ", then everything from the first underscore on is dropped. For example "Ab- Cd_2" gives
     * "Cd". A name without a hyphen is only cut at the underscore. A name made only of hyphens
     * splits into an empty array and returns an empty string.
     */
    public String getRawIssueName(){
        if (name != null){
            String[] parts = name.split("-");

            if(parts.length > 0){
                String withoutPrefix = name.replace(parts[0] + "- ", "");
                parts = withoutPrefix.split("_");
                if(parts.length > 0){
                    return parts[0];
                }
            }
        }
        return "";
    }
}
