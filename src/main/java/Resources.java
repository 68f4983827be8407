import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the game's resources, files in the jar found by name, and turns texts into lines. In a
 * text, char 13 is a line break.
 */
public class Resources {
    /**
     * The whole resource, or null when it is absent.
     */
    private byte[] read(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // At the end of the stream, read returns -1 and the loop stops. For an absent resource
            // the stream is null, so read throws and the catch returns null.
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    final int size(String name) {
        byte[] data = read(name);
        if (data == null) {
            return 0;
        }
        return data.length;
    }

    /**
     * The first count bytes, or all of them for a count of -1; null when the resource is absent.
     */
    final byte[] readBytes(String name, int count) {
        if (count < 0) {
            return read(name);
        }
        // offset + count must lie within the resource, or arraycopy throws.
        return readRange(name, 0, count);
    }

    final byte[] readRange(String name, int offset, int count) {
        byte[] data = read(name);
        if (data == null) {
            return null;
        }
        byte[] range = new byte[count];
        System.arraycopy(data, offset, range, 0, count);
        return range;
    }

    /**
     * A table: one row a line, its cells separated by '|'.
     */
    final String[][] readTable(String name) {
        // The resource must exist, since an absent one gives a null text here.
        String[] rows = wrapText(loadText(name), null, 0, false);
        String[][] table = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // Each row is split the same way, with '|' turned into a break. "a|b|" gives the cells
            // "a" and "b", because a break at the end adds no cell.
            table[i] = wrapText(rows[i].replace('|', (char) 13), null, 0, false);
        }
        return table;
    }

    /**
     * The text with each separator made a line break as well.
     */
    final String readText(String name, char separator) {
        return loadText(name).replace(separator, (char) 13);
    }

    /**
     * The UTF-8 text of the resource, each line end made char 13; null when it is absent.
     */
    final String loadText(String name) {
        try {
            // Null data and decoding errors both land in the catch and give null.
            String text = new String(read(name), "UTF-8");
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // "\r\n" and "\n" both become a single char 13, and any other char 13 is dropped.
                // "a\r\nb" becomes "a", 13, "b".
                if (c == '\n') {
                    buffer.append((char) 13);
                } else if (c != 13) {
                    buffer.append(c);
                }
            }
            return buffer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits the text at char 13 into lines. With wrap, a line wider than width is broken at its
     * last space that fits, or inside a word that does not fit alone. A break at the very end
     * gives no empty last line.
     */
    final String[] wrapText(String text, TextRenderer renderer, int width, boolean wrap) {
        Vector lines = new Vector();
        int start = 0;
        // i runs up to text.length(), so a last line without a break is still emitted.
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) != 13) {
                continue;
            }
            String line = text.substring(start, i);
            start = i + 1;
            // Only the empty line after a final break is skipped. "a\r\rb\r" gives "a", "" and
            // "b".
            if (i == text.length() && line.length() == 0) {
                break;
            }
            // The renderer is used only when wrap is set, so it may be null otherwise. A single
            // char wider than width is kept as one line.
            while (wrap && line.length() > 1 && renderer.stringWidth(line) > width) {
                int end = line.length() - 1;
                // end never drops below 1, so each pass removes at least one char and the loop
                // ends.
                while (end > 1 && renderer.stringWidth(line.substring(0, end)) > width) {
                    end--;
                }
                // The space may sit at index end, because the prefix excludes it. The space is
                // dropped, and a space at index 0 does not count, so the word is cut instead.
                int space = line.lastIndexOf(' ', end);
                if (space > 0) {
                    lines.addElement(line.substring(0, space));
                    line = line.substring(space + 1);
                } else {
                    lines.addElement(line.substring(0, end));
                    line = line.substring(end);
                }
            }
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
