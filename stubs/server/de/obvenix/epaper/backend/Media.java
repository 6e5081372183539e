// Backend stand-in (part of the test server in stubs/server): makes the files the app downloads
// from the content: one real PDF per page (PDFBox, text and boxes where the elements are), page
// pictures, element pictures, title images (optionally blurred), feed pictures, and the package
// zips (PDFCache/<id>/, IMAGECache/<id>/, JSONCache/<id>/issuePageData.json + issueArticleData.json).
package de.obvenix.epaper.backend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

final class Media {

    private static final float MM = 72f / 25.4f;

    private Media() {
    }

    // ---------------------------------------------------------------- PDF pages

    /** The page as a one-page PDF: masthead, then each element's text in its box. */
    static byte[] pagePdf(Content.Page p) throws IOException {
        Content.Issue is = p.issue;
        float pw = is.width * MM;
        float ph = is.height * MM;
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(pw, ph));
            doc.addPage(page);
            doc.getDocumentInformation().setTitle(rawName(is.name) + " " + day(is.pubdate) + " Seite " + p.pageno);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                float left = (float) Content.OFFSET * MM;
                float areaW = (float) (is.width - 2 * Content.OFFSET) * MM;
                float topY = ph - (float) Content.OFFSET * MM;
                text(cs, PDType1Font.HELVETICA_BOLD, 26, left, topY - 26, rawName(is.name));
                text(cs, PDType1Font.HELVETICA, 11, left, topY - 44,
                        day(is.pubdate) + "  |  Seite " + p.pageno + "  |  " + p.section);
                cs.setLineWidth(1.5f);
                cs.moveTo(left, topY - 52);
                cs.lineTo(left + areaW, topY - 52);
                cs.stroke();
                if (p.pageType == 1) {
                    float y = topY - (float) Content.MASTHEAD * MM - 40;
                    text(cs, PDType1Font.HELVETICA_BOLD, 40, left, y, "Anzeige");
                    y = paragraph(cs, PDType1Font.HELVETICA, 16, left, y - 40, areaW,
                            "Sonderseite " + p.editionpart + ". Mehr unter:", ph);
                    paragraph(cs, PDType1Font.HELVETICA, 12, left, y - 8, areaW, p.pageInfo, ph);
                }
                for (Content.Element e : p.elements) {
                    box(cs, e, left, topY);
                    for (Content.Element c : e.children) {
                        box(cs, c, left, topY);
                    }
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static void box(PDPageContentStream cs, Content.Element e, float left, float topY) throws IOException {
        float x = left + (float) e.x * MM;
        float yTop = topY - (float) e.y * MM;
        float w = (float) e.w * MM;
        float h = (float) e.h * MM;
        float bottom = yTop - h;
        if ("media".equals(e.kind)) {
            Color c = Color.decode(e.color);
            cs.setNonStrokingColor(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
            cs.addRect(x, bottom + 30, w, h - 30);
            cs.fill();
            cs.setNonStrokingColor(0f, 0f, 0f);
            paragraph(cs, PDType1Font.HELVETICA_OBLIQUE, 9, x, bottom + 20, w, e.caption, bottom);
            return;
        }
        if ("box".equals(e.kind) || "ad".equals(e.kind) || "link".equals(e.kind)) {
            cs.setNonStrokingColor(0.92f, 0.92f, 0.92f);
            cs.addRect(x, bottom, w, h);
            cs.fill();
            cs.setNonStrokingColor(0f, 0f, 0f);
        }
        float y = yTop - 18;
        if ("ad".equals(e.kind)) {
            text(cs, PDType1Font.HELVETICA_BOLD, 22, x + 8, yTop - 34, e.title);
            return;
        }
        float pad = "article".equals(e.kind) ? 0 : 8;
        y = paragraph(cs, PDType1Font.HELVETICA_BOLD, "article".equals(e.kind) ? 18 : 13, x + pad, y, w - 2 * pad, e.title, bottom);
        if (!e.subtitle.isEmpty()) {
            y = paragraph(cs, PDType1Font.HELVETICA_OBLIQUE, 11, x + pad, y - 2, w - 2 * pad, e.subtitle, bottom);
        }
        if ("link".equals(e.kind)) {
            paragraph(cs, PDType1Font.HELVETICA, 10, x + pad, y - 4, w - 2 * pad, e.href, bottom);
            return;
        }
        for (String par : e.paragraphs) {
            y = paragraph(cs, PDType1Font.HELVETICA, 9.5f, x + pad, y - 4, w - 2 * pad, par, bottom);
        }
        if (!e.editor.isEmpty()) {
            paragraph(cs, PDType1Font.HELVETICA_OBLIQUE, 8, x + pad, y - 4, w - 2 * pad, "Von " + e.editor, bottom);
        }
    }

    /** Writes text word-wrapped to width; returns the baseline below the last line. */
    private static float paragraph(PDPageContentStream cs, PDFont font, float size, float x, float y, float width,
                                   String text, float bottom) throws IOException {
        String safe = winAnsi(font, text);
        float lead = size * 1.25f;
        StringBuilder line = new StringBuilder();
        for (String word : safe.split(" ")) {
            String trial = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringWidth(trial) / 1000 * size > width) {
                if (y - size < bottom) {
                    return y;
                }
                text(cs, font, size, x, y - size, line.toString());
                y -= lead;
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(trial);
            }
        }
        if (line.length() > 0 && y - size >= bottom) {
            text(cs, font, size, x, y - size, line.toString());
            y -= lead;
        }
        return y;
    }

    private static void text(PDPageContentStream cs, PDFont font, float size, float x, float y, String s) throws IOException {
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(x, y);
        cs.showText(winAnsi(font, s));
        cs.endText();
    }

    /** The standard fonts encode WinAnsi only; other characters become '?'. */
    private static String winAnsi(PDFont font, String s) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '\n' || c == '\t' || c == '\u00a0') {
                b.append(' ');
                continue;
            }
            try {
                font.encode(String.valueOf(c));
                b.append(c);
            } catch (IOException | IllegalArgumentException e) {
                b.append('?');
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- pictures

    /** The page drawn as a picture (thumbnail / title image), from the same boxes as the PDF. */
    static BufferedImage pagePicture(Content.Page p, int widthPx) {
        Content.Issue is = p.issue;
        double s = widthPx / (double) is.width;
        int hPx = (int) Math.round(is.height * s);
        BufferedImage img = new BufferedImage(widthPx, hPx, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, widthPx, hPx);
        int left = (int) (Content.OFFSET * s);
        int top = (int) (Content.OFFSET * s);
        int areaW = (int) ((is.width - 2 * Content.OFFSET) * s);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, (int) (9 * s))));
        g.drawString(rawName(is.name), left, top + (int) (9 * s));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(6, (int) (4 * s))));
        g.drawString(day(is.pubdate) + "  |  Seite " + p.pageno + "  |  " + p.section, left, top + (int) (16 * s));
        g.setStroke(new BasicStroke(Math.max(1f, (float) (0.5 * s))));
        g.drawLine(left, top + (int) (19 * s), left + areaW, top + (int) (19 * s));
        if (p.pageType == 1) {
            g.setColor(new Color(0xEEEEEE));
            g.fillRect(left, top + (int) (Content.MASTHEAD * s), areaW, (int) ((is.height - 2 * Content.OFFSET - Content.MASTHEAD) * s));
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, (int) (14 * s))));
            g.drawString("Anzeige", left + (int) (6 * s), top + (int) ((Content.MASTHEAD + 20) * s));
        }
        for (Content.Element e : p.elements) {
            drawBox(g, e, s, left, top);
            for (Content.Element c : e.children) {
                drawBox(g, c, s, left, top);
            }
        }
        g.dispose();
        return img;
    }

    private static void drawBox(Graphics2D g, Content.Element e, double s, int left, int top) {
        int x = left + (int) (e.x * s);
        int y = top + (int) (e.y * s);
        int w = (int) (e.w * s);
        int h = (int) (e.h * s);
        if ("media".equals(e.kind)) {
            g.setColor(Color.decode(e.color));
            g.fillRect(x, y, w, Math.max(1, h - (int) (10 * s)));
            return;
        }
        if (!"article".equals(e.kind)) {
            g.setColor(new Color(0xEBEBEB));
            g.fillRect(x, y, w, h);
        }
        g.setColor(Color.BLACK);
        int titleSize = Math.max(6, (int) (6 * s));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, titleSize));
        int ty = y + titleSize + 2;
        for (String line : wrap(g, e.title, w)) {
            g.drawString(line, x, ty);
            ty += titleSize + 2;
        }
        g.setColor(new Color(0x777777));
        int lineH = Math.max(2, (int) (3.4 * s));
        for (int ly = ty + 2; ly < y + h - lineH && !e.paragraphs.isEmpty(); ly += lineH + Math.max(1, lineH / 2)) {
            g.fillRect(x, ly, w - 2, Math.max(1, lineH / 2));
        }
    }

    private static List<String> wrap(Graphics2D g, String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String trial = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && g.getFontMetrics().stringWidth(trial) > width) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(trial);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /** A picture in one colour with its caption on a band at the bottom. */
    static BufferedImage picture(int w, int h, String color, String caption) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Color c = Color.decode(color);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        g.fillOval(w / 6, h / 6, w / 3, h / 3);
        int band = Math.max(16, h / 8);
        g.setColor(new Color(0, 0, 0, 140));
        g.fillRect(0, h - band, w, band);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, band / 2)));
        g.drawString(caption, band / 3, h - band / 3);
        g.dispose();
        return img;
    }

    static BufferedImage blur(BufferedImage src) {
        int r = Math.max(3, src.getWidth() / 40);
        int n = 2 * r + 1;
        float[] k = new float[n];
        java.util.Arrays.fill(k, 1f / n);
        ConvolveOp horizontal = new ConvolveOp(new Kernel(n, 1, k), ConvolveOp.EDGE_NO_OP, null);
        ConvolveOp vertical = new ConvolveOp(new Kernel(1, n, k), ConvolveOp.EDGE_NO_OP, null);
        BufferedImage out = src;
        for (int pass = 0; pass < 2; pass++) {
            out = vertical.filter(horizontal.filter(out, null), null);
        }
        return out;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage rgb = img;
        if (img.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
        }
        ImageIO.write(rgb, "jpg", out);
        return out.toByteArray();
    }

    /** The picture of a media element, at a tenth of its stated pixel size at most 1200 wide. */
    static byte[] elementJpeg(Content.Element e) throws IOException {
        int w = Math.min(e.imgW, 1200);
        int h = (int) Math.round(e.imgH * (w / (double) e.imgW));
        return jpeg(picture(w, h, e.color, e.caption));
    }

    // ---------------------------------------------------------------- package zip

    /**
     * The package of an issue. Type 1 (articles) carries no PDFs; the other types carry every
     * page's PDF. Pictures are the page pictures and the element pictures, named as the last
     * segment of their URL, the name under which the app looks for them in its cache.
     */
    static byte[] packageZip(Content content, Content.Issue is, int type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String id = String.valueOf(is.id);
            if (type != 1) {
                dir(zip, "PDFCache/");
                dir(zip, "PDFCache/" + id + "/");
                for (Content.Page p : is.pages) {
                    String url = content.pdfUrl(p);
                    file(zip, "PDFCache/" + id + "/" + url.substring(url.lastIndexOf('/') + 1), pagePdf(p));
                }
            }
            dir(zip, "IMAGECache/");
            dir(zip, "IMAGECache/" + id + "/");
            for (Content.Page p : is.pages) {
                String url = content.jpegUrl(p);
                file(zip, "IMAGECache/" + id + "/" + url.substring(url.lastIndexOf('/') + 1), jpeg(pagePicture(p, 400)));
                for (Content.Element e : p.elements) {
                    for (Content.Element c : e.children) {
                        if ("media".equals(c.kind)) {
                            file(zip, "IMAGECache/" + id + "/" + c.imageFile(), elementJpeg(c));
                        }
                    }
                }
            }
            dir(zip, "JSONCache/");
            dir(zip, "JSONCache/" + id + "/");
            String pageData = Json.write(Json.obj("issues", Collections.singletonList(content.issueJson(is))));
            file(zip, "JSONCache/" + id + "/issuePageData.json", pageData.getBytes(StandardCharsets.UTF_8));
            String articleData = Json.write(content.articleDataJson(is));
            file(zip, "JSONCache/" + id + "/issueArticleData.json", articleData.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void dir(ZipOutputStream zip, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.closeEntry();
    }

    private static void file(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    // ---------------------------------------------------------------- names

    /** "090100 - Wochenendjournal_1" gives "Wochenendjournal", as the app's getRawIssueName. */
    static String rawName(String name) {
        String n = name;
        int dash = n.indexOf(" - ");
        if (dash >= 0) {
            n = n.substring(dash + 3);
        }
        int us = n.lastIndexOf('_');
        return us > 0 ? n.substring(0, us) : n;
    }

    /** "2025-12-13 05:00:00" gives "13.12.2025". */
    static String day(String pubdate) {
        if (pubdate.length() < 10) {
            return pubdate;
        }
        return pubdate.substring(8, 10) + "." + pubdate.substring(5, 7) + "." + pubdate.substring(0, 4);
    }
}
