import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws and measures text in one MIDP font.
public class TextRenderer
{
  Font font;

  static final TextRenderer create(int face, int style, int size)
  {
    TextRenderer renderer = new TextRenderer();
    renderer.font = Font.getFont(face, style, size);
    return renderer;
  }

  final int getLineHeight()
  {
    return font.getHeight();
  }

  final int stringWidth(String s)
  {
    return font.stringWidth(s);
  }

  final void drawString(Graphics g, String s, int x, int y, int anchor)
  {
    // The font is set before each draw because the Graphics may carry another renderer's font.
    g.setFont(font);
    g.drawString(s, x, y, anchor);
  }

  // Draws length chars of s from offset on.
  final void drawClipped(Graphics g, String s, int offset, int length, int x, int y, int anchor)
  {
    g.setFont(font);
    // offset + length must not pass s.length().
    g.drawString(s.substring(offset, offset + length), x, y, anchor);
  }
}
