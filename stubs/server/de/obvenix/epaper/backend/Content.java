// Backend stand-in (part of the test server in stubs/server): the editorial content read from the
// data files (issues.json, articles.json): issues, pages, page elements with their boxes on the
// page, the JSON the app reads (issue list, package JSON, search) and the full-text search.
package de.obvenix.epaper.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Content {

    /** Distance (mm) of the type area from the page's top-left corner, the app's "+18". */
    static final double OFFSET = 18;
    /** Height (mm) of the masthead inside the type area. */
    static final double MASTHEAD = 24;

    final List<Issue> issues = new ArrayList<>();
    final List<String> sectionOrder = new ArrayList<>();
    private final String base;

    static final class Issue {
        int id;
        String name;
        List<String> editions = new ArrayList<>();
        String pubdate;
        String valid;
        boolean paywall;
        int isBeilage;
        List<Integer> beilagen = new ArrayList<>();
        int width;
        int height;
        List<Page> pages = new ArrayList<>();
    }

    static final class Page {
        Issue issue;
        long id;
        int pageno;
        String section;
        String editionpart;
        String pageInfo;
        int pageType;
        List<Element> elements = new ArrayList<>();
    }

    /** One page element: an article, a picture (media), an info box (child article), a link or an ad. */
    static final class Element {
        Page page;
        int peId;
        int articleID;
        String kind; // article, media, box, link, ad
        String title = "";
        String subtitle = "";
        String teaser = "";
        String editor = "";
        List<String> paragraphs = new ArrayList<>();
        String href = "";
        String caption = "";
        String color = "#888888";
        int imgW;
        int imgH;
        double x, y, w, h; // mm, relative to the type area (the app adds OFFSET)
        double weight;
        List<Element> children = new ArrayList<>();

        String rawtext() {
            return String.join(" ", paragraphs);
        }

        String imageFile() {
            return "el_" + peId + ".jpg";
        }
    }

    Content(Map<String, Object> issuesData, Map<String, Object> articles, String base) {
        this.base = base;
        for (Object s : Json.list(issuesData.get("sections"))) {
            sectionOrder.add(s.toString());
        }
        int defW = (int) Json.num(issuesData, "pageWidth", 320);
        int defH = (int) Json.num(issuesData, "pageHeight", 470);
        for (Object io : Json.list(issuesData.get("issues"))) {
            Map<String, Object> im = Json.map(io);
            Issue is = new Issue();
            is.id = (int) Json.num(im, "id", 0);
            is.name = Json.str(im, "name", "");
            for (Object e : Json.list(im.get("editions"))) {
                is.editions.add(e.toString());
            }
            is.pubdate = Json.str(im, "pubdate", "");
            is.valid = Json.str(im, "valid", "");
            is.paywall = Json.bool(im, "paywall", false);
            is.isBeilage = (int) Json.num(im, "isBeilage", 0);
            for (Object b : Json.list(im.get("beilagen"))) {
                is.beilagen.add(((Number) b).intValue());
            }
            is.width = (int) Json.num(im, "width", defW);
            is.height = (int) Json.num(im, "height", defH);
            int articleNo = 0;
            for (Object po : Json.list(im.get("pages"))) {
                Map<String, Object> pm = Json.map(po);
                Page p = new Page();
                p.issue = is;
                p.id = Json.num(pm, "id", 0);
                p.pageno = (int) Json.num(pm, "pageno", is.pages.size() + 1);
                p.section = Json.str(pm, "section", "");
                p.editionpart = Json.str(pm, "editionpart", "");
                p.pageInfo = Json.str(pm, "pageInfo", "").replace("{base}", base);
                p.pageType = (int) Json.num(pm, "pageType", 0);
                int idx = 0;
                for (Object key : Json.list(pm.get("articles"))) {
                    Map<String, Object> a = Json.map(articles.get(key.toString()));
                    if (a.isEmpty()) {
                        throw new IllegalArgumentException("issues.json: unknown article " + key);
                    }
                    idx++;
                    articleNo++;
                    p.elements.add(element(p, a, idx, is.id * 1000 + articleNo * 10));
                }
                layout(p, is.width, is.height);
                is.pages.add(p);
            }
            issues.add(is);
        }
    }

    private Element element(Page p, Map<String, Object> a, int idx, int articleID) {
        Element e = new Element();
        e.page = p;
        e.peId = (int) (p.id * 100 + idx * 10);
        e.title = Json.str(a, "title", "");
        e.weight = 100 - idx * 10;
        if (Json.bool(a, "ad", false)) {
            e.kind = "ad";
            return e;
        }
        e.href = Json.str(a, "href", "").replace("{base}", base);
        if (!e.href.isEmpty()) {
            e.kind = "link";
            return e;
        }
        e.kind = "article";
        e.articleID = articleID;
        e.subtitle = Json.str(a, "subtitle", "");
        e.teaser = Json.str(a, "teaser", "");
        e.editor = Json.str(a, "editor", "");
        for (Object par : Json.list(a.get("paragraphs"))) {
            e.paragraphs.add(par.toString());
        }
        Map<String, Object> img = Json.map(a.get("image"));
        if (!img.isEmpty()) {
            Element m = new Element();
            m.page = p;
            m.kind = "media";
            m.peId = e.peId + 1;
            m.articleID = 0;
            m.caption = Json.str(img, "caption", "");
            m.color = Json.str(img, "color", "#888888");
            m.imgW = (int) Json.num(img, "width", 1200);
            m.imgH = (int) Json.num(img, "height", 800);
            m.editor = e.editor;
            m.weight = e.weight;
            e.children.add(m);
        }
        Map<String, Object> box = Json.map(a.get("box"));
        if (!box.isEmpty()) {
            Element b = new Element();
            b.page = p;
            b.kind = "box";
            b.peId = e.peId + 2;
            b.articleID = articleID + 1;
            b.title = Json.str(box, "title", "");
            b.editor = e.editor;
            for (Object par : Json.list(box.get("paragraphs"))) {
                b.paragraphs.add(par.toString());
            }
            b.weight = e.weight;
            e.children.add(b);
        }
        return e;
    }

    /**
     * Stacks the page's elements in the type area below the masthead. An article's text takes the
     * left 58 %; its picture the upper and its info box the lower part of the right 42 %, outside the
     * article's own box (the app looks at children only where the parent's box was not hit).
     */
    private static void layout(Page p, int pageW, int pageH) {
        double areaW = pageW - 2 * OFFSET;
        double top = MASTHEAD;
        double areaH = pageH - 2 * OFFSET - MASTHEAD;
        int n = p.elements.size();
        if (n == 0) {
            return;
        }
        double gap = 6;
        double h = (areaH - gap * (n - 1)) / n;
        for (int k = 0; k < n; k++) {
            Element e = p.elements.get(k);
            e.x = 0;
            e.y = top + k * (h + gap);
            e.h = h;
            boolean side = !e.children.isEmpty();
            e.w = side ? areaW * 0.58 : areaW;
            double cx = areaW * 0.58 + 4;
            double cw = areaW - cx;
            Element media = null;
            Element box = null;
            for (Element c : e.children) {
                if ("media".equals(c.kind)) {
                    media = c;
                } else {
                    box = c;
                }
            }
            if (media != null) {
                media.x = cx;
                media.y = e.y;
                media.w = cw;
                media.h = box == null ? h : h * 0.5 - 2;
            }
            if (box != null) {
                box.x = cx;
                box.y = media == null ? e.y : e.y + h * 0.5 + 2;
                box.w = cw;
                box.h = media == null ? h : h * 0.5 - 2;
            }
        }
    }

    // ---------------------------------------------------------------- look-ups

    Issue issue(int id) {
        for (Issue i : issues) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    /** All elements of an issue including children, by pe_id. */
    Element element(Issue is, int peId) {
        for (Page p : is.pages) {
            for (Element e : p.elements) {
                if (e.peId == peId) {
                    return e;
                }
                for (Element c : e.children) {
                    if (c.peId == peId) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The issues listed for the requested edition names: an issue is listed when one of its
     * editions is asked for, newest first (pubdate, then id).
     */
    List<Issue> listed(Collection<String> wanted) {
        Set<String> w = new LinkedHashSet<>();
        for (String s : wanted) {
            w.add(s.trim().toLowerCase(Locale.ROOT));
        }
        List<Issue> out = new ArrayList<>();
        for (Issue i : issues) {
            for (String e : i.editions) {
                if (w.contains(e.toLowerCase(Locale.ROOT))) {
                    out.add(i);
                    break;
                }
            }
        }
        out.sort((a, b) -> {
            int c = b.pubdate.compareTo(a.pubdate);
            return c != 0 ? c : Integer.compare(a.id, b.id);
        });
        return out;
    }

    // ---------------------------------------------------------------- URLs

    String pdfUrl(Page p) {
        return base + "/dev_app/app/media/" + p.issue.id + "/" + p.issue.id + "_" + p.pageno + ".pdf";
    }

    String jpegUrl(Page p) {
        return base + "/dev_app/app/media/" + p.issue.id + "/page_" + p.pageno + ".jpg";
    }

    String imageUrl(Element e) {
        return base + "/dev_app/app/media/" + e.page.issue.id + "/" + e.imageFile();
    }

    // ---------------------------------------------------------------- JSON the app reads

    Map<String, Object> pageJson(Page p) {
        return Json.obj(
                "id", p.id,
                "pdfFile", pdfUrl(p),
                "jpegFile", jpegUrl(p),
                "hash", hash(p.issue.id + "/" + p.id + "/" + p.pageno + "/" + p.section + "/" + p.elements.size()),
                "height", p.issue.height,
                "width", p.issue.width,
                "pageno", p.pageno,
                "section", p.section,
                "editionpart", p.editionpart,
                "pageInfo", p.pageInfo,
                "pageType", p.pageType);
    }

    private static List<Object> beilagenJson(Issue is) {
        List<Object> l = new ArrayList<>();
        for (Integer b : is.beilagen) {
            l.add(Json.obj("id", b));
        }
        return l;
    }

    /** An issue as in getIssuesV5.php and issuePageData.json. */
    Map<String, Object> issueJson(Issue is) {
        List<Object> pages = new ArrayList<>();
        for (Page p : is.pages) {
            pages.add(pageJson(p));
        }
        return Json.obj(
                "id", is.id,
                "height", is.height,
                "name", is.name,
                "width", is.width,
                "valid", is.valid,
                "isBeilage", is.isBeilage,
                "beilagen", beilagenJson(is),
                "paywall", is.paywall,
                "pubdate", is.pubdate,
                "pages", pages);
    }

    /** One element with the keys PageElementModel and the search read, children nested. */
    Map<String, Object> elementJson(Element e) {
        Element media = null;
        for (Element c : e.children) {
            if ("media".equals(c.kind)) {
                media = c;
                break;
            }
        }
        String image = "";
        String imageSize = "";
        if ("media".equals(e.kind)) {
            image = imageUrl(e);
            imageSize = e.imgW + "x" + e.imgH;
        } else if (media != null) {
            image = imageUrl(media);
            imageSize = media.imgW + "x" + media.imgH;
        }
        StringBuilder html = new StringBuilder();
        for (String par : e.paragraphs) {
            html.append("<p>").append(escape(par)).append("</p>");
        }
        List<Object> children = new ArrayList<>();
        for (Element c : e.children) {
            children.add(elementJson(c));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pe_id", e.peId);
        m.put("articleID", e.articleID);
        m.put("articletitle", e.title);
        m.put("articlesubtitle", e.subtitle);
        m.put("articleteaser", e.teaser);
        m.put("articlelargeteaser", e.teaser);
        m.put("articletext", html.toString());
        m.put("rawtext", e.rawtext());
        m.put("editionpart", e.page.editionpart);
        m.put("editor", e.editor);
        m.put("section", e.page.section);
        m.put("pagenr", e.page.pageno);
        m.put("mmXBeg", e.x);
        m.put("mmYBeg", e.y);
        m.put("mmWidth", e.w);
        m.put("mmHeight", e.h);
        m.put("weight", e.weight);
        m.put("elementimage", image);
        m.put("elementimagesize", imageSize);
        m.put("opttext", e.caption);
        m.put("href", e.href);
        m.put("isAD", "ad".equals(e.kind));
        m.put("childelements", children);
        return m;
    }

    /** issueArticleData.json: the issue's keys plus its elements grouped by section. */
    Map<String, Object> articleDataJson(Issue is) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pubdate", is.pubdate);
        m.put("id", is.id);
        m.put("height", is.height);
        m.put("name", is.name);
        m.put("width", is.width);
        m.put("isAD", false);
        m.put("adimage", "");
        m.put("valid", is.valid);
        m.put("isBeilage", is.isBeilage);
        m.put("beilagen", beilagenJson(is));
        m.put("paywall", is.paywall);
        Map<String, Object> sections = new LinkedHashMap<>();
        for (Page p : is.pages) {
            for (Element e : p.elements) {
                @SuppressWarnings("unchecked")
                Map<String, Object> sec = (Map<String, Object>) sections.computeIfAbsent(p.section,
                        k -> Json.obj("sort", sectionOrder.indexOf(k) + 1, "elements", new ArrayList<>()));
                Json.list(sec.get("elements")).add(elementJson(e));
            }
        }
        m.put("pageelements", sections);
        return m;
    }

    // ---------------------------------------------------------------- search

    /** Top-level articles of the listed issues whose title or text holds every search word. */
    List<Element> search(String text, Collection<String> editions, String dateStart, String dateEnd) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.GERMAN).split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        List<Element> hits = new ArrayList<>();
        if (words.isEmpty()) {
            return hits;
        }
        for (Issue is : listed(editions)) {
            String day = is.pubdate.length() >= 10 ? is.pubdate.substring(0, 10) : is.pubdate;
            if (dateStart != null && !dateStart.isEmpty() && day.compareTo(dateStart) < 0) {
                continue;
            }
            if (dateEnd != null && !dateEnd.isEmpty() && day.compareTo(dateEnd) > 0) {
                continue;
            }
            for (Page p : is.pages) {
                for (Element e : p.elements) {
                    if (!"article".equals(e.kind)) {
                        continue;
                    }
                    String hay = (e.title + " " + e.subtitle + " " + e.teaser + " " + e.rawtext()).toLowerCase(Locale.GERMAN);
                    boolean all = true;
                    for (String w : words) {
                        if (!hay.contains(w)) {
                            all = false;
                            break;
                        }
                    }
                    if (all) {
                        hits.add(e);
                    }
                }
            }
        }
        return hits;
    }

    // ---------------------------------------------------------------- helpers

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
