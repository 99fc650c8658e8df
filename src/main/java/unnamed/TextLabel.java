/*
 * Draws a single line of text on a MIDP Graphics surface. paint clips to the widget, paintText
 * picks x from the alignment bits and y from computeTextY, and UiResources draws the string
 * truncated to fit. measure reports the preferred height, taken from maxHeight when set and
 * otherwise from the font height, capped at the limit.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends BaseWidget {
    protected String text = null;
    protected Font font;
    private int baselineOffset = 0;
    protected int padding;
    private int alignment;
    private int anchor2;
    private int textStyle;
    private int maxHeight;

    public TextLabel(Font font, int anchor) {
        this.padding = UiResources.getMarginLarge();
        this.alignment = 4;
        this.anchor2 = -1;
        this.textStyle = 0;
        this.maxHeight = -1;
        this.font = font;
        // Half the gap between the font height and its baseline, added to y when the text is not
        // vertically centred.
        this.baselineOffset = (font.getHeight() - font.getBaselinePosition()) / 2;
        this.setAnchor(anchor);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (this.text != null) {
            this.clipTo(g);
            this.paintText(g);
            this.restoreClip(g);
        }

    }

    protected void paintText(Graphics g) {
        Font font = this.font;
        int anchor = this.anchor;
        String text = this.text;
        TextLabel label = this;
        // Alignment uses Graphics anchor bits. HCENTER (1) centres on the width, RIGHT (8) anchors
        // at the right edge minus padding, and anything else starts at x plus padding. The default
        // 4 is LEFT, and TOP (0x10) is always added when drawing.
        int textX = (label.alignment & 1) != 0 ? label.x + label.width / 2 : ((label.alignment & 8) != 0 ? label.x + label.width - label.padding : label.x + label.padding);
        UiResources.drawTruncatedString(g, font, anchor, text, textX, this.computeTextY(this.height), this.alignment | 0x10, this.textStyle);
    }

    protected final int computeTextY(int frameHeight) {
        // anchor2 defaults to -1, whose VCENTER bit (2) is set, so text is centred unless
        // setAnchor2 clears that bit. For example, y 10, frameHeight 30 and font height 12 give 10
        // + 15 - 6 = 19.
        return (this.anchor2 & 2) != 0 ? this.y + frameHeight / 2 - this.font.getHeight() / 2 : this.y + this.baselineOffset + (frameHeight - this.height) / 2;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setPadding(int padding) {
        this.padding = padding;
    }

    public final void setAlignment(int alignment) {
        // Stores the requested alignment.
        this.alignment = alignment;
    }

    public final void setAnchor2(int anchor2) {
        this.anchor2 = anchor2;
    }

    public final void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public final void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * A maxHeight of -1 means unset; with no font either, the preferred height is 0.
     */
    public int measure(int limit, int hint) {
        int preferred = 0;
        if (this.maxHeight != -1) {
            preferred = this.maxHeight;
        } else if (this.font != null) {
            preferred = this.font.getHeight();
        }

        return Math.min(preferred, limit);
    }
}
