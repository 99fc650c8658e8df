/*
 * Holds the display data for one list row: a main line, an optional second line, icons, a palette
 * and state flags. Shortened copies of both lines are built on the first usable request and
 * cached, so later calls with another width or font return the first result. adjustWidth gives the
 * text width left over once the side icons are taken out.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * List item with a text, an optional second line and icons.
 */
public final class MenuItem {

    /**
     * Both anchors stay -1 until setAnchor is called.
     */
    private int anchorX = -1;

    private int anchorY = -1;

    private Image icon = null;

    private Image leftIcon = null;

    private Image rightIcon = null;

    private int[] palette = null;

    private String text = null;

    private String subText = null;

    /**
     * Caches for the shortened lines, filled by the getTruncated methods.
     */
    private String truncatedText = null;

    private String truncatedSubText = null;

    private boolean flagged = false;

    private boolean active = true;

    private boolean expanded = false;

    /**
     * Create a <code>MenuItem</code> with the specified text.
     *
     * @param text The text; a line break separates the second line.
     */
    public MenuItem(final String text, final boolean commandAttribute, final boolean immediateAttribute) {
        // Only the first line break splits: "A\nB\nC" gives text "A" and subText "B\nC".
        final int p = text.indexOf('\n');
        if (p >= 0) {
            this.text = text.substring(0, p);
            subText = text.substring(p + 1, text.length());
            truncatedText = null;
            truncatedSubText = null;
        } else {
            this.text = text;
            subText = null;
            truncatedText = null;
            truncatedSubText = null;
        }
        flagged = false;
        active = true;
    }

    /**
     * No split here, so a line break stays in text and subText stays null.
     */
    public MenuItem(final String text) {
        this.text = text;
        truncatedText = null;
        truncatedSubText = null;
    }

    public final void setPalette(final int[] palette) {
        this.palette = palette;
    }

    public final int[] getPalette() {
        return palette;
    }

    public final void setIcon(final Image icon) {
        this.icon = icon;
    }

    public final void setLeftIcon(final Image icon) {
        this.leftIcon = icon;
    }

    public final void setRightIcon(final Image icon) {
        this.rightIcon = icon;
    }

    public final Image getIcon() {
        return icon;
    }

    public final Image getLeftIcon() {
        return leftIcon;
    }

    public final Image getRightIcon() {
        return rightIcon;
    }

    public final void markFlagged(final boolean flagged) {
        this.flagged = flagged;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final void markInactive(final boolean inactive) {
        active = !inactive;
    }

    public final boolean isActive() {
        return active;
    }

    public final String getText() {
        return text;
    }

    /**
     * Grows a prefix until it reaches maxWidth, then drops one more character, trims and adds ".".
     * If "Hello w" is the first prefix to reach the width, i is 6 and the result is "Hello.".
     */
    public final String getTruncatedText(
        final int maxWidth, final Font font
    ) {
        int i = 0;
        if (truncatedText == null) {
            // Empty text, a width of zero or less, or a null font leaves the cache null and
            // returns null, so a later call tries again.
            if (text != null && text.length() > 0 && maxWidth > 0
                && font != null) {
                // The fit test uses the trimmed width, but a fitting text is cached untrimmed.
                if (font.stringWidth(text.trim()) > maxWidth) {
                    for (; i + 1 < text.length()
                        && font.stringWidth(
                            text.substring(0, i + 1)
                        ) < maxWidth; i++) {
                    }
                    truncatedText = text.substring(0, Math.max(0, i - 1)).trim() + ".";
                } else {
                    truncatedText = text;
                }
            }
        }
        return truncatedText;
    }

    public final String getSubText() {
        return subText;
    }

    /**
     * Same shortening and caching rules as getTruncatedText, applied to the second line.
     */
    public final String getTruncatedSubText(
        final int maxWidth, final Font font
    ) {
        if (truncatedSubText == null) {
            if (subText != null && subText.length() > 0 && maxWidth > 0
                && font != null) {
                int i = 0;
                if (font.stringWidth(subText.trim()) > maxWidth) {
                    for (; i + 1 < subText.length()
                        && font.stringWidth(
                            subText.substring(0, i + 1)
                        ) < maxWidth; i++) {
                    }
                    truncatedSubText = subText.substring(0, Math.max(0, i - 1)).trim() + ".";
                } else {
                    truncatedSubText = subText;
                }
            }
        }
        return truncatedSubText;
    }

    /**
     * Rejoins the two lines with the line break the constructor split on.
     */
    public final String getFullText() {
        if (subText != null) {
            return text + "\n" + subText;
        }
        return text;
    }

    /**
     * Example: width 200 with a 16-pixel left icon and large margin 4 gives 180; a right icon of
     * the same size gives 160.
     */
    public final int adjustWidth(int width) {
        if (leftIcon != null) {
            width -= leftIcon.getWidth() + UiResources.getMarginLarge();
        }
        if (rightIcon != null) {
            width -= rightIcon.getWidth() + UiResources.getMarginLarge();
        }
        return width;
    }

    public final void setAnchor(final int x, final int y) {
        anchorX = x;
        anchorY = y;
    }

    public final int getAnchorX() {
        return anchorX;
    }

    public final int getAnchorY() {
        return anchorY;
    }

    public final void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final boolean hasSubText() {
        if (subText != null) {
            return true;
        } else {
            return false;
        }
    }

}
