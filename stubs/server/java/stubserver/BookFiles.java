package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds the file a book download serves, from the sample content in resources/stubserver/books/.
 * Every type is one zip that DownloadService unpacks into books/&lt;id&gt;/, where Book.guessBookViewerType
 * tells the reader from the files: viewer type 1 PDF (file &lt;id&gt;), 2 EPUB (&lt;id&gt;.epub), 3 image
 * pages, 4 micro-course (questionnaire.html); an EPUB book's zip holds its unpacked tree, and its .epub file
 * comes alone (epub), which DownloadService moves to books/&lt;id&gt;/&lt;id&gt;.epub. The key is the encoded form the download detail
 * hands out (image_key / epub_key / mc_key); the readers decode it and XOR their files with the result.
 */
public final class BookFiles {
    private static final String RESOURCES = "/stubserver/books/";
    /** Bytes XorInputStream.skipDummy skips before a page image. */
    private static final int DUMMY_BYTES = 133;
    private static final int PAGE_WIDTH = 768, PAGE_HEIGHT = 1024, PREVIEW_SCALE = 4;

    private BookFiles() {
    }

    /** The key the download detail hands out for a book (digits-only book ids). */
    public static String keyFor(String bookId) {
        return encodeKey("Page" + bookId);
    }

    /**
     * The readers' key encoding (the app's Cryptogram.decrypt_string undoes it): the text plus ten
     * '0', as hex, each half reversed, each digit d written as 'A' + i % 3 + d, then "==". Only
     * characters whose hex code has no letter can be encoded (digits, A-I, P-Y, a-i, p-y).
     */
    public static String encodeKey(String plain) {
        StringBuilder hex = new StringBuilder();
        for (char c : (plain + "0000000000").toCharArray()) {
            hex.append(Integer.toHexString(c));
        }
        int half = (hex.length() + 1) / 2;
        String mixed = reverse(hex.substring(0, half)) + reverse(hex.substring(half));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < mixed.length(); i++) {
            out.append((char) (65 + i % 3 + Integer.parseInt(String.valueOf(mixed.charAt(i)))));
        }
        return out + "==";
    }

    /** The page count of a book of this type: the download detail's page_number. */
    public static int pageCount(int viewerType) throws IOException {
        Story story = story();
        switch (viewerType) {
            case 1:
            case 3:
                return story.headings.size() + 1;
            case 2:
                return story.headings.size();
            default:
                return 1;
        }
    }

    /** courseUrl: where a micro-course page posts its answers (the server's /course/ address). */
    public static byte[] zip(String bookId, int viewerType, String key, String courseUrl) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        switch (viewerType) {
            case 1:
                pdfBook(zip, bookId);
                break;
            case 2:
                epubBook(zip, bookId, decodeKey(key));
                break;
            case 3:
                imageBook(zip, bookId, decodeKey(key));
                break;
            case 4:
                put(zip, "questionnaire.html", new String(resource("questionnaire.html"), StandardCharsets.UTF_8)
                        .replace("COURSE_URL", courseUrl).getBytes(StandardCharsets.UTF_8));
                break;
            default:
                throw new IllegalArgumentException("viewer type " + viewerType);
        }
        zip.close();
        return bytes.toByteArray();
    }

    // ---- image book: <id>_toc.txt, <id>_media_content.xml, content/<id>-n, images/<id>-n.png, html/

    private static void imageBook(ZipOutputStream zip, String bookId, String secret) throws IOException {
        Story story = story();
        put(zip, bookId + "_toc.txt", toc(story, true).getBytes(StandardCharsets.UTF_8));
        put(zip, bookId + "_media_content.xml", mediaContent().getBytes(StandardCharsets.UTF_8));
        for (int page = 1; page <= story.headings.size() + 1; page++) {
            BufferedImage image = pageImage(story, bookId, page);
            put(zip, "content/" + bookId + "-" + page, encodePage(png(image), secret, bookId.hashCode() + page));
            put(zip, "images/" + bookId + "-" + page + ".png", png(preview(image)));
        }
        put(zip, "images/rm_text.png", png(noteIcon()));
        put(zip, "html/note.html", resource("note.html"));
        put(zip, "movie/clip.mp4", encryptVideo(videoBytes(bookId), secret));
    }

    /** Lines "$GTOC"/"$TTOC" open a section; "title#page" entries. The cover counts as a "COVER-" page. */
    private static String toc(Story story, boolean coverEntry) {
        StringBuilder toc = new StringBuilder();
        if (coverEntry) {
            toc.append("$GTOC\nCOVER-Cover#1\n");
        }
        toc.append("$TTOC\n");
        for (int i = 0; i < story.headings.size(); i++) {
            toc.append(story.headings.get(i)).append('#').append(i + 2).append('\n');
        }
        return toc.toString();
    }

    /**
     * One page entry per page; on page 2 an encrypted clip and a YouTube link, both played by the
     * video player; a text note on page 3 (x, y are fractions of the page).
     */
    private static String mediaContent() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<media_content>\n"
                + "  <page page_no=\"1\" />\n  <page page_no=\"2\">\n"
                + "    <trigger type=\"touch\" mediaType=\"embedded_encrypted_video\" iconPath=\"rm_text.png\""
                + " iconAlignment=\"LU\" xy=\"0.88,0.04\" iconSize=\"1,1\" path=\"clip.mp4\" title=\"The lantern lit\" />\n"
                + "    <trigger type=\"touch\" mediaType=\"stream_video\" iconPath=\"rm_text.png\" iconAlignment=\"LU\""
                + " xy=\"0.76,0.04\" iconSize=\"1,1\" path=\"https://www.youtube.com/watch?v=lantern01\" title=\"Lanterns\" />\n"
                + "  </page>\n"
                + "  <page page_no=\"3\">\n"
                + "    <trigger type=\"touch\" mediaType=\"text\" iconPath=\"rm_text.png\" iconAlignment=\"LU\""
                + " xy=\"0.88,0.04\" iconSize=\"1,1\" path=\"note.html\" title=\"About the lantern\" />\n"
                + "  </page>\n</media_content>\n";
    }

    /** The bytes of the sample clip (the readers only pass it through the player). */
    public static byte[] videoBytes(String bookId) {
        return ("sample clip of book " + bookId).getBytes(StandardCharsets.UTF_8);
    }

    /** AES with the key the video player derives: PBKDF2WithHmacSHA1(secret, "24READER SALT", 1024, 128). */
    private static byte[] encryptVideo(byte[] video, String secret) throws IOException {
        try {
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(new javax.crypto.spec.PBEKeySpec(secret.toCharArray(),
                    "24READER SALT".getBytes(StandardCharsets.UTF_8), 1024, 128)).getEncoded();
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
            return cipher.doFinal(video);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** 133 filler bytes, then the image XORed with the decoded key, as XorInputStream reads it. */
    private static byte[] encodePage(byte[] image, String secret, long seed) {
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[DUMMY_BYTES + image.length];
        byte[] dummy = new byte[DUMMY_BYTES];
        new Random(seed).nextBytes(dummy);
        System.arraycopy(dummy, 0, out, 0, DUMMY_BYTES);
        for (int i = 0; i < image.length; i++) {
            out[DUMMY_BYTES + i] = (byte) (image[i] ^ key[i % key.length]);
        }
        return out;
    }

    private static BufferedImage pageImage(Story story, String bookId, int page) {
        BufferedImage image = new BufferedImage(PAGE_WIDTH, PAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (page == 1) {
            g.setColor(new Color(0x1d3557));
            g.fillRect(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
            g.setColor(new Color(0xf4d35e));
            g.fillOval(PAGE_WIDTH / 2 - 90, 300, 180, 180);
            g.setStroke(new BasicStroke(6));
            g.drawLine(PAGE_WIDTH / 2, 480, PAGE_WIDTH / 2, 700);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SERIF, Font.BOLD, 60));
            centre(g, story.title, 200);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
            centre(g, "Book " + bookId, 900);
        } else {
            g.setColor(new Color(0xfdfaf3));
            g.fillRect(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
            g.setColor(new Color(0x1d3557));
            g.setFont(new Font(Font.SERIF, Font.BOLD, 40));
            g.drawString(story.headings.get(page - 2), 60, 110);
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.SERIF, Font.PLAIN, 26));
            int y = 180;
            for (String paragraph : story.paragraphs.get(page - 2)) {
                for (String line : wrap(paragraph, g.getFontMetrics(), PAGE_WIDTH - 120)) {
                    g.drawString(line, 60, y);
                    y += 36;
                }
                y += 24;
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
            centre(g, String.valueOf(page - 1), PAGE_HEIGHT - 40);
        }
        g.dispose();
        return image;
    }

    private static BufferedImage preview(BufferedImage page) {
        BufferedImage small = new BufferedImage(PAGE_WIDTH / PREVIEW_SCALE, PAGE_HEIGHT / PREVIEW_SCALE,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(page, 0, 0, small.getWidth(), small.getHeight(), null);
        g.dispose();
        return small;
    }

    private static BufferedImage noteIcon() {
        BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xe63946));
        g.fillOval(2, 2, 60, 60);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SERIF, Font.BOLD, 44));
        g.drawString("i", 26, 48);
        g.dispose();
        return icon;
    }

    private static void centre(Graphics2D g, String text, int y) {
        g.drawString(text, (PAGE_WIDTH - g.getFontMetrics().stringWidth(text)) / 2, y);
    }

    private static List<String> wrap(String text, FontMetrics metrics, int width) {
        List<String> lines = new ArrayList<String>();
        String line = "";
        for (String word : text.split(" ")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (metrics.stringWidth(longer) > width && !line.isEmpty()) {
                lines.add(line);
                line = word;
            } else {
                line = longer;
            }
        }
        lines.add(line);
        return lines;
    }

    // ---- PDF book: the PDF as file <id>, plus the previews and TOC the PDF viewer shows

    private static void pdfBook(ZipOutputStream zip, String bookId) throws IOException {
        Story story = story();
        put(zip, bookId, pdf(story, bookId));
        put(zip, bookId + "_toc.txt", toc(story, false).getBytes(StandardCharsets.UTF_8));
        for (int page = 1; page <= story.headings.size() + 1; page++) {
            put(zip, "images/" + bookId + "-" + page + ".png", png(preview(pageImage(story, bookId, page))));
        }
    }

    /** A plain PDF 1.4: a cover page and one page per section, Helvetica text, no password. */
    private static byte[] pdf(Story story, String bookId) {
        List<String> pages = new ArrayList<String>();
        pages.add("BT /F2 36 Tf 72 600 Td (" + pdfText(story.title) + ") Tj ET\n"
                + "BT /F1 16 Tf 72 560 Td (" + pdfText("Book " + bookId) + ") Tj ET\n");
        for (int i = 0; i < story.headings.size(); i++) {
            StringBuilder text = new StringBuilder("BT /F2 24 Tf 72 720 Td (" + pdfText(story.headings.get(i))
                    + ") Tj ET\nBT /F1 13 Tf 18 TL 72 680 Td\n");
            for (String paragraph : story.paragraphs.get(i)) {
                for (String line : wrapChars(paragraph, 80)) {
                    text.append('(').append(pdfText(line)).append(") Tj T*\n");
                }
                text.append("T*\n");
            }
            text.append("ET\nBT /F1 11 Tf 300 40 Td (").append(i + 1).append(") Tj ET\n");
            pages.add(text.toString());
        }
        int first = 5; // objects 1 catalog, 2 page tree, 3-4 fonts, 5.. page and content pairs
        List<String> objects = new ArrayList<String>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(first + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R"
                    + " /F2 4 0 R >> >> /Contents " + (first + 2 * i + 1) + " 0 R >>");
            String content = pages.get(i);
            objects.add("<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
                    + content + "endstream");
        }
        objects.add("<< /Title (" + pdfText(story.title) + ") >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info ")
                .append(objects.size()).append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static List<String> wrapChars(String text, int width) {
        List<String> lines = new ArrayList<String>();
        String line = "";
        for (String word : text.split(" ")) {
            if (!line.isEmpty() && line.length() + 1 + word.length() > width) {
                lines.add(line);
                line = word;
            } else {
                line = line.isEmpty() ? word : line + " " + word;
            }
        }
        lines.add(line);
        return lines;
    }

    // ---- EPUB book: <id>.epub (read by epublib for spine, TOC, cover) and its unpacked tree, whose
    // chapters PageView reads from disk and XOR-decodes when they do not contain "html"

    private static void epubBook(ZipOutputStream zip, String bookId, String secret) throws IOException {
        epubEntries(zip, story(), bookId, png(pageImage(story(), bookId, 1)), secret);
    }

    /** The .epub file itself: an EPUB book's viewer type 2 fragment. */
    public static byte[] epub(String bookId) throws IOException {
        Story story = story();
        ByteArrayOutputStream epubBytes = new ByteArrayOutputStream();
        ZipOutputStream epub = new ZipOutputStream(epubBytes);
        epubEntries(epub, story, bookId, png(pageImage(story, bookId, 1)), null);
        epub.close();
        return epubBytes.toByteArray();
    }

    /** The EPUB 2 parts; chapters XORed with the secret when one is given. */
    private static void epubEntries(ZipOutputStream zip, Story story, String bookId, byte[] cover, String secret)
            throws IOException {
        ZipEntry mimetype = new ZipEntry("mimetype");
        byte[] type = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(type);
        mimetype.setMethod(ZipEntry.STORED);
        mimetype.setSize(type.length);
        mimetype.setCompressedSize(type.length);
        mimetype.setCrc(crc.getValue());
        zip.putNextEntry(mimetype);
        zip.write(type);
        zip.closeEntry();
        put(zip, "META-INF/container.xml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                + "  <rootfiles>\n    <rootfile full-path=\"OEBPS/content.opf\""
                + " media-type=\"application/oebps-package+xml\"/>\n  </rootfiles>\n</container>\n"));
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder navMap = new StringBuilder();
        for (int i = 1; i <= story.headings.size(); i++) {
            String heading = xml(story.headings.get(i - 1));
            manifest.append("    <item id=\"chapter").append(i).append("\" href=\"chapter").append(i)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>\n");
            spine.append("    <itemref idref=\"chapter").append(i).append("\"/>\n");
            navMap.append("    <navPoint id=\"nav").append(i).append("\" playOrder=\"").append(i).append("\">\n")
                    .append("      <navLabel><text>").append(heading).append("</text></navLabel>\n")
                    .append("      <content src=\"chapter").append(i).append(".xhtml\"/>\n    </navPoint>\n");
            StringBuilder body = new StringBuilder();
            for (String paragraph : story.paragraphs.get(i - 1)) {
                body.append("  <p>").append(xml(paragraph)).append("</p>\n");
            }
            byte[] chapter = utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head><title>" + heading + "</title></head>\n"
                    + "<body>\n  <h2>" + heading + "</h2>\n" + body + "</body>\n</html>\n");
            put(zip, "OEBPS/chapter" + i + ".xhtml", secret == null ? chapter : xor(chapter, secret));
        }
        String title = xml(story.title);
        put(zip, "OEBPS/content.opf", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"BookId\">\n"
                + "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n"
                + "    <dc:title>" + title + "</dc:title>\n    <dc:creator opf:role=\"aut\">Sample Author</dc:creator>\n"
                + "    <dc:language>en</dc:language>\n    <dc:identifier id=\"BookId\">urn:book:" + bookId
                + "</dc:identifier>\n    <meta name=\"cover\" content=\"cover-image\"/>\n  </metadata>\n"
                + "  <manifest>\n    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
                + "    <item id=\"cover-image\" href=\"cover.png\" media-type=\"image/png\"/>\n" + manifest
                + "  </manifest>\n  <spine toc=\"ncx\">\n" + spine + "  </spine>\n</package>\n"));
        put(zip, "OEBPS/toc.ncx", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
                + "  <head>\n    <meta name=\"dtb:uid\" content=\"urn:book:" + bookId + "\"/>\n"
                + "    <meta name=\"dtb:depth\" content=\"1\"/>\n    <meta name=\"dtb:totalPageCount\" content=\"0\"/>\n"
                + "    <meta name=\"dtb:maxPageNumber\" content=\"0\"/>\n  </head>\n"
                + "  <docTitle><text>" + title + "</text></docTitle>\n  <navMap>\n" + navMap
                + "  </navMap>\n</ncx>\n"));
        put(zip, "OEBPS/cover.png", cover);
    }

    private static byte[] xor(byte[] data, String secret) {
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- shared

    /** Undoes encodeKey, as the readers' Cryptogram.decrypt_string does. */
    private static String decodeKey(String key) {
        String letters = key.toUpperCase().substring(0, key.length() - 2);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < letters.length(); i++) {
            digits.append(letters.charAt(i) - (65 + i % 3));
        }
        int half = (digits.length() + 1) / 2;
        String hex = reverse(digits.substring(0, half)) + reverse(digits.substring(half));
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            plain.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return plain.substring(0, plain.length() - 10);
    }

    private static String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = BookFiles.class.getResourceAsStream(RESOURCES + name);
        if (in == null) {
            throw new IOException("missing resource " + RESOURCES + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** story.txt: the title line, then "# heading" lines each followed by its paragraphs. */
    private static Story story() throws IOException {
        Story story = new Story();
        for (String line : new String(resource("story.txt"), StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (story.title == null) {
                story.title = line;
            } else if (line.startsWith("# ")) {
                story.headings.add(line.substring(2));
                story.paragraphs.add(new ArrayList<String>());
            } else {
                story.paragraphs.get(story.paragraphs.size() - 1).add(line);
            }
        }
        return story;
    }

    private static final class Story {
        String title;
        final List<String> headings = new ArrayList<String>();
        final List<List<String>> paragraphs = new ArrayList<List<String>>();
    }
}
