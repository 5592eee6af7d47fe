/*
 * Part of the stand-in server of stubs/server (see StubServer): multipart parsing, the user photo
 * crop, the placeholder avatar and the ride PDF.
 */
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** Binary helpers for StubServer: multipart parsing, image scaling, placeholder avatar and ride PDFs. */
final class Media {
    private Media() {}

    /** One part of a multipart/form-data body; filename is null for plain fields. */
    static final class Part {
        String name = "", filename, type = "application/octet-stream";
        byte[] data;
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)");
    private static final Pattern PARAM = Pattern.compile(";\\s*([\\w*.-]+)\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;]*)");
    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] CRLFCRLF = {'\r', '\n', '\r', '\n'};

    /** Parses a multipart/form-data body byte by byte; the part bodies are copied untouched. */
    static List<Part> multipart(byte[] body, String contentType) {
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!m.find()) throw new IllegalArgumentException("multipart sin boundary");
        String boundary = m.group(2) != null ? m.group(2) : m.group(1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing delimiter
            int eol = indexOf(body, CRLF, pos);
            if (eol < 0) break;
            int hdrEnd = indexOf(body, CRLFCRLF, eol);
            if (hdrEnd < 0) break;
            int dataEnd = indexOf(body, next, hdrEnd + 4);
            if (dataEnd < 0) break;
            Part part = new Part();
            String headers = hdrEnd > eol ? new String(body, eol + 2, hdrEnd - eol - 2, StandardCharsets.UTF_8) : "";
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-type") && !value.isEmpty()) part.type = value;
                if (key.equals("content-disposition")) {
                    Matcher pm = PARAM.matcher(value);
                    while (pm.find()) {
                        String v = pm.group(3) != null ? pm.group(3).replaceAll("\\\\(.)", "$1") : pm.group(2).trim();
                        String k = pm.group(1).toLowerCase();
                        if (k.equals("name")) part.name = v;
                        else if (k.equals("filename")) part.filename = v.substring(Math.max(v.lastIndexOf('/'), v.lastIndexOf('\\')) + 1);
                    }
                }
            }
            part.data = java.util.Arrays.copyOfRange(body, hdrEnd + 4, dataEnd);
            parts.add(part);
            pos = dataEnd + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Centre-crops the image to the w:h aspect and scales it to w x h as JPEG; null if not an image. */
    static byte[] cropJpeg(byte[] src, int w, int h) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(src));
        if (img == null) return null;
        int sw = img.getWidth(), sh = img.getHeight(), cw = sw, ch = sh;
        double aspect = (double) w / h;
        if ((double) sw / sh > aspect) cw = Math.max(1, (int) Math.round(sh * aspect));
        else ch = Math.max(1, (int) Math.round(sw / aspect));
        int x = (sw - cw) / 2, y = (sh - ch) / 2;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(img, 0, 0, w, h, x, y, x + cw, y + ch, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bos);
        return bos.toByteArray();
    }

    /** A plain grey avatar silhouette, 64x64 PNG. */
    static byte[] placeholderPng() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xE0, 0xE0, 0xE0));
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(0x9E, 0x9E, 0x9E));
        g.fillOval(20, 10, 24, 24);
        g.fillOval(8, 38, 48, 44);
        g.setColor(new Color(0xBD, 0xBD, 0xBD));
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, 61, 61);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /** A one-page PDF 1.4 (Helvetica, WinAnsi) with the given title and lines, with a correct xref table. */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder content = new StringBuilder("BT\n/F1 18 Tf\n50 790 Td\n(").append(esc(title)).append(") Tj\n/F1 12 Tf\n18 TL\nT*\nT*\n");
        for (String line : lines) content.append('(').append(esc(line)).append(") Tj\nT*\n");
        content.append("ET\n");
        byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            null};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            if (objects[i] != null) {
                write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
            } else {
                write(out, (i + 1) + " 0 obj\n<< /Length " + stream.length + " >>\nstream\n");
                out.write(stream, 0, stream.length);
                write(out, "endstream\nendobj\n");
            }
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    /** Escapes a PDF literal string; characters outside Latin-1 become '?'. */
    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') sb.append('\\').append(c);
            else if (c < 32) sb.append(' ');
            else sb.append(c > 255 ? '?' : c);
        }
        return sb.toString();
    }
}
