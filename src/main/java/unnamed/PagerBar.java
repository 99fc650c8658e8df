/*
 * Draws and hit-tests a singleton pager bar with two buttons. It is laid out either as a bottom
 * row (setting 33 equal to 0) or as a column of two buttons at the right (mode 1) or left (mode
 * 2). setValues supplies the button text ids and the highlighted page. layoutBar sizes the bar and
 * prerenders four button images, and paint draws them with the area last stored by setActiveArea
 * highlighted. getTouchedArea maps a touch to the same codes 5, 6 and 7 that setActiveArea accepts
 * and paint reads. Button sizes and images exist only after layoutBar has run.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagerBar extends TextLabel {
    private static PagerBar instance = null;

    /**
     * Localised-text id shown on the upper button; paint draws that button only when this is above
     * zero, so -1 hides it.
     */
    private int upperValue = -1;

    /**
     * Localised-text id for the lower button, drawn only when above zero.
     */
    private int lowerValue = -1;

    /**
     * Compared with upperValue and lowerValue when the active area is 5, to pick which button is
     * drawn in its active style.
     */
    private int highlightValue = -1;

    /**
     * Read only in the bottom-row layout, where it adds a triangle at the centre of the bar.
     */
    private boolean showArrow = false;

    /**
     * Width of the middle strip between the two buttons in the bottom row: a fifth of the bar
     * width, set by layoutBar.
     */
    private int centerWidth = 0;

    /**
     * Button size in pixels, -1 until layoutBar runs; all four button images are created at this
     * size.
     */
    private int buttonHeight = -1;

    private int buttonWidth = -1;

    /**
     * Last area accepted by setActiveArea: -1 for none, 5 for the middle, 6 and 7 for the upper
     * and lower buttons.
     */
    private int activeArea = -1;

    /**
     * Cached copy of setting 33 used by getTouchedArea and paint; layoutBar rereads it, so a
     * changed setting takes effect at the next layout.
     */
    private int layoutMode = -1;

    /**
     * Prerendered button backgrounds in regular and active form, with transparent corners; null
     * until layoutBar runs.
     */
    private Image upperImage = null;

    private Image upperActiveImage = null;

    private Image lowerImage = null;

    private Image lowerActiveImage = null;

    /**
     * Text colours for a button in its regular and active state.
     */
    private int textColor = -1;

    private int activeTextColor = -1;

    /**
     * Reads both button text colours and the layout mode once; font and colour go to TextLabel.
     */
    private PagerBar(Font font, int color) {
        super(font, color);
        this.textColor = UiResources.getColor(312);
        this.activeTextColor = UiResources.getColor(318);
        this.layoutMode = Settings.getInt(33);
    }

    /**
     * Creates the bar on first use with the shared text font and colour 302; later calls return
     * the same object, so all callers share one set of values and images.
     */
    public static PagerBar getInstance() {
        if (instance == null) {
            instance = new PagerBar(UiResources.textFont, UiResources.getColor(302));
        }
        return instance;
    }

    /**
     * Only stores the values; the new texts appear at the next paint.
     */
    public final void setValues(int upper, int lower, int highlightPageNr, boolean showArrow) {
        upperValue = upper;
        lowerValue = lower;
        highlightValue = highlightPageNr;
        this.showArrow = showArrow;
    }

    /**
     * For the bottom row with barWidth 240, centerWidth is 48 and each button 96 wide, with one
     * text line plus a large margin as height. Every other mode makes buttons wide enough for
     * eight capital letters plus two large margins, and controlHeight tall.
     */
    public final void layoutBar(int left, int top, int barWidth, int barHeight, int controlHeight) {
        PagerBar bar;
        Image image;
        Graphics gr;
        int bg;
        int[] buf;
        int i;
        super.setBounds(0, top, barWidth, barHeight);
        centerWidth = barWidth / 5;
        layoutMode = Settings.getInt(33);
        if (layoutMode == 0) {
            buttonWidth = (barWidth - centerWidth) / 2;
            buttonHeight = font.getHeight() + UiResources.getMarginLarge();
        } else {
            buttonWidth = font.stringWidth("AAAAAAAA") + 2 * UiResources.getMarginLarge();
            buttonHeight = controlHeight;
        }
        bar = this;
        // All four images follow one recipe: fill with a marker colour, draw a rounded frame whose
        // coordinates reach 24 pixels beyond the image on some sides so it is clipped there, then
        // make every marker-coloured pixel transparent.
        image = Image.createImage(bar.buttonWidth, bar.buttonHeight);
        gr = image.getGraphics();
        bg = UiResources.toDeviceColor(1193046);
        gr.setColor(bg);
        gr.fillRect(0, 0, image.getWidth(), image.getHeight());
        switch (bar.layoutMode) {
            case 1:
                UiResources.fillRoundedFrame(gr, 0, 0, bar.buttonWidth + 24, bar.buttonHeight + 24, 1, 24, UiResources.getColor(310), UiResources.getColor(311));
                break;
            case 2:
                UiResources.fillRoundedFrame(gr, -24, 0, bar.buttonWidth, bar.buttonHeight + 24, 1, 24, UiResources.getColor(310), UiResources.getColor(311));
                break;
            default:
                UiResources.fillRoundedFrame(gr, -24, 0, bar.buttonWidth, bar.buttonHeight + 24, 1, 24, UiResources.getColor(310), UiResources.getColor(311));
                break;
        }
        gr.drawImage(image, 0, 0, 20);
        // One buffer serves all four images, since they share the same size.
        buf = new int[image.getWidth() * image.getHeight()];
        image.getRGB(buf, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // background pixels become transparent
        for (i = 0; i < buf.length; i++) {
            if (buf[i] == bg) {
                buf[i] = 0;
            }
        }
        // With the alpha flag set, the zeroed pixels become fully transparent, leaving only the
        // frame visible.
        bar.upperImage = Image.createRGBImage(buf, image.getWidth(), image.getHeight(), true);
        image = Image.createImage(bar.buttonWidth, bar.buttonHeight);
        gr = image.getGraphics();
        gr.setColor(bg);
        gr.fillRect(0, 0, image.getWidth(), image.getHeight());
        switch (bar.layoutMode) {
            case 1:
                // The active variant uses colours 316 and 317 instead of 310 and 311; in the
                // column modes it is one pixel shorter.
                UiResources.fillRoundedFrame(gr, 0, 0, bar.buttonWidth + 24, bar.buttonHeight + 24 - 1, 1, 24, UiResources.getColor(316), UiResources.getColor(317));
                break;
            case 2:
                UiResources.fillRoundedFrame(gr, -24, 0, bar.buttonWidth, bar.buttonHeight + 24 - 1, 1, 24, UiResources.getColor(316), UiResources.getColor(317));
                break;
            default:
                UiResources.fillRoundedFrame(gr, -24, 0, bar.buttonWidth, bar.buttonHeight + 24, 1, 24, UiResources.getColor(316), UiResources.getColor(317));
                break;
        }
        gr.drawImage(image, 0, 0, 20);
        image.getRGB(buf, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (i = 0; i < buf.length; i++) {
            if (buf[i] == bg) {
                buf[i] = 0;
            }
        }
        bar.upperActiveImage = Image.createRGBImage(buf, image.getWidth(), image.getHeight(), true);
        image = Image.createImage(bar.buttonWidth, bar.buttonHeight);
        gr = image.getGraphics();
        gr.setColor(bg);
        gr.fillRect(0, 0, image.getWidth(), image.getHeight());
        // Lower buttons shift the frame 24 pixels upward in the column modes, so it is clipped at
        // the top rather than at the bottom.
        switch (bar.layoutMode) {
            case 1:
                UiResources.fillRoundedFrame(gr, 0, -24, bar.buttonWidth + 24, bar.buttonHeight - 1, 1, 24, UiResources.getColor(310), UiResources.getColor(311));
                break;
            case 2:
                UiResources.fillRoundedFrame(gr, -24, -24, bar.buttonWidth, bar.buttonHeight - 1, 1, 24, UiResources.getColor(310), UiResources.getColor(311));
                break;
            default:
                UiResources.fillRoundedFrame(gr, 0, 0, bar.buttonWidth + 24, bar.buttonHeight + 24, 1, 24, UiResources.getColor(310), UiResources.getColor(311));
                break;
        }
        gr.drawImage(image, 0, 0, 20);
        image.getRGB(buf, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (i = 0; i < buf.length; i++) {
            if (buf[i] == bg) {
                buf[i] = 0;
            }
        }
        bar.lowerImage = Image.createRGBImage(buf, image.getWidth(), image.getHeight(), true);
        image = Image.createImage(bar.buttonWidth, bar.buttonHeight);
        gr = image.getGraphics();
        gr.setColor(bg);
        gr.fillRect(0, 0, image.getWidth(), image.getHeight());
        switch (bar.layoutMode) {
            case 1:
                UiResources.fillRoundedFrame(gr, 0, -24, bar.buttonWidth + 24, bar.buttonHeight - 1, 1, 24, UiResources.getColor(316), UiResources.getColor(317));
                break;
            case 2:
                UiResources.fillRoundedFrame(gr, -24, -24, bar.buttonWidth, bar.buttonHeight - 1, 1, 24, UiResources.getColor(316), UiResources.getColor(317));
                break;
            default:
                UiResources.fillRoundedFrame(gr, 0, 0, bar.buttonWidth + 24, bar.buttonHeight + 24, 1, 24, UiResources.getColor(316), UiResources.getColor(317));
                break;
        }
        gr.drawImage(image, 0, 0, 20);
        image.getRGB(buf, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (i = 0; i < buf.length; i++) {
            if (buf[i] == bg) {
                buf[i] = 0;
            }
        }
        bar.lowerActiveImage = Image.createRGBImage(buf, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Mode 1 tests a column at the right edge of a control controlWidth wide, mode 2 one at the
     * left: a touch above buttonHeight gives 7, one below controlHeight gives 6, anything else -1.
     * In the bottom row any touch below controlHeight counts; with width 240 and centerWidth 48, x
     * under 96 gives 6, x over 144 gives 7, and 96 to 144 gives 5.
     */
    public final int getTouchedArea(int x, int y, int controlHeight, int controlWidth) {
        switch (layoutMode) {
            case 1:
                if (x > controlWidth - buttonWidth && y < buttonHeight) {
                    return 7;
                }
                if (x > controlWidth - buttonWidth && y > controlHeight) {
                    return 6;
                }
                return -1;
            case 2:
                if (x < buttonWidth && y < buttonHeight) {
                    return 7;
                }
                if (x < buttonWidth && y > controlHeight) {
                    return 6;
                }
                return -1;
            default:
                if (y > controlHeight) {
                    if (x < (width - centerWidth) / 2) {
                        return 6;
                    }
                    if (x > (width + centerWidth) / 2) {
                        return 7;
                    }
                    return 5;
                }
                return -1;
        }
    }

    /**
     * Draws the label first, then each button whose value is above zero. A button takes the active
     * image and colour when activeArea names it, or when activeArea is 5 and its value equals
     * highlightValue.
     */
    public final void paint(Graphics gr) {
        super.paint(gr);
        if (font != null) {
            gr.setFont(font);
        }
        gr.setColor(16777215);
        switch (layoutMode) {
            case 1:
                // Anchor 24 is TOP|RIGHT, putting the button's right edge on the bar's right edge.
                // Text uses BOTTOM|RIGHT (40) at half the button height plus half the font height,
                // which centres it vertically.
                if (upperValue > 0) {
                    if (activeArea == 6 || (activeArea == 5 && upperValue == highlightValue)) {
                        gr.drawImage(upperActiveImage, width, y, 24);
                        gr.setColor(activeTextColor);
                    } else {
                        gr.drawImage(upperImage, width, y, 24);
                        gr.setColor(textColor);
                    }
                    gr.drawString(Resources.getLocalisedText(upperValue), x + width - UiResources.getMarginLarge(), y + buttonHeight / 2 + font.getHeight() / 2, 40);
                }
                // The lower button is drawn at y 0, the top of the canvas, matching the area
                // getTouchedArea maps to 7 for touches above buttonHeight.
                if (lowerValue > 0) {
                    if (activeArea == 7 || (activeArea == 5 && lowerValue == highlightValue)) {
                        gr.drawImage(lowerActiveImage, width, 0, 24);
                        gr.setColor(activeTextColor);
                    } else {
                        gr.drawImage(lowerImage, width, 0, 24);
                        gr.setColor(textColor);
                    }
                    gr.drawString(Resources.getLocalisedText(lowerValue), x + width - UiResources.getMarginLarge(), buttonHeight / 2 + font.getHeight() / 2, 40);
                }
                // When the label has a background, the current time is drawn at the side opposite
                // the buttons.
                if (getBackground() != -1) {
                    gr.setColor(UiResources.getColor(302));
                    gr.drawString(MeasureFormat.formatTime(Settings.now()), UiResources.getMarginLarge(), y + buttonHeight / 2 + font.getHeight() / 2, 36);
                }
                break;
            case 2:
                // Mirror of mode 1 with TOP|LEFT (20) anchors: buttons sit at x 0 and texts are
                // left-aligned.
                if (upperValue > 0) {
                    if (activeArea == 6 || (activeArea == 5 && upperValue == highlightValue)) {
                        gr.drawImage(upperActiveImage, 0, y, 20);
                        gr.setColor(activeTextColor);
                    } else {
                        gr.drawImage(upperImage, 0, y, 20);
                        gr.setColor(textColor);
                    }
                    gr.drawString(Resources.getLocalisedText(upperValue), x + UiResources.getMarginLarge(), y + buttonHeight / 2 + font.getHeight() / 2, 36);
                }
                if (lowerValue > 0) {
                    if (activeArea == 7 || (activeArea == 5 && lowerValue == highlightValue)) {
                        gr.drawImage(lowerActiveImage, 0, 0, 20);
                        gr.setColor(activeTextColor);
                    } else {
                        gr.drawImage(lowerImage, 0, 0, 20);
                        gr.setColor(textColor);
                    }
                    gr.drawString(Resources.getLocalisedText(lowerValue), x + UiResources.getMarginLarge(), buttonHeight / 2 + font.getHeight() / 2, 36);
                }
                if (getBackground() != -1) {
                    gr.setColor(UiResources.getColor(302));
                    gr.drawString(MeasureFormat.formatTime(Settings.now()), width - UiResources.getMarginLarge(), y + buttonHeight / 2 + font.getHeight() / 2, 40);
                }
                break;
            default:
                // Bottom row: the upper button hangs from the bar's bottom-left corner (36,
                // BOTTOM|LEFT) and the lower from its bottom-right (40), matching areas 6 and 7 in
                // getTouchedArea.
                if (upperValue > 0) {
                    if (activeArea == 6 || (activeArea == 5 && upperValue == highlightValue)) {
                        gr.drawImage(upperActiveImage, 0, y + height, 36);
                        gr.setColor(activeTextColor);
                    } else {
                        gr.drawImage(upperImage, 0, y + height, 36);
                        gr.setColor(textColor);
                    }
                    gr.drawString(Resources.getLocalisedText(upperValue), x + UiResources.getMarginLarge(), y + height / 2 + font.getHeight() / 2, 36);
                }
                if (lowerValue > 0) {
                    if (activeArea == 7 || (activeArea == 5 && lowerValue == highlightValue)) {
                        gr.drawImage(lowerActiveImage, width, y + height, 40);
                        gr.setColor(activeTextColor);
                    } else {
                        gr.drawImage(lowerImage, width, y + height, 40);
                        gr.setColor(textColor);
                    }
                    gr.drawString(Resources.getLocalisedText(lowerValue), x + width - UiResources.getMarginLarge(), y + height / 2 + font.getHeight() / 2, 40);
                }
                if (showArrow) {
                    gr.setColor(UiResources.getColor(301));
                    // The triangle is 3/5 of the bar height. With height 25, size is 15, the apex
                    // lies at y+5, and the base at y+19 runs from 15 pixels left to 15 right of
                    // the centre.
                    int size = 3 * height / 5;
                    gr.fillTriangle(x + width / 2, y + (height - size) / 2, x + width / 2 - size, y + height / 2 + size / 2, x + width / 2 + size, y + height / 2 + size / 2);
                    // Filled first in colour 301, then outlined in colour 300 so the edges lie
                    // over the fill.
                    gr.setColor(UiResources.getColor(300));
                    gr.drawLine(x + width / 2, y + (height - size) / 2, x + width / 2 - size, y + height / 2 + size / 2);
                    gr.drawLine(x + width / 2, y + (height - size) / 2, x + width / 2 + size, y + height / 2 + size / 2);
                    gr.drawLine(x + width / 2 - size, y + height / 2 + size / 2, x + width / 2 + size, y + height / 2 + size / 2);
                }
                break;
        }
    }

    /**
     * Column modes ask for the inherited getHeight3; any other mode asks for one text line plus a
     * large margin, the formula layoutBar uses for the bottom-row button height. Reads setting 33
     * directly, not the cached mode.
     */
    public final int measure(int controlWidth, int remainingHeight) {
        int mode = Settings.getInt(33);
        switch (mode) {
            case 1:
            case 2:
                return getHeight3();
            default:
                return font.getHeight() + UiResources.getMarginLarge();
        }
    }

    /**
     * Returns -1 until layoutBar has run, as does getWidth2.
     */
    public final int getHeight2() {
        return buttonHeight;
    }

    public final int getWidth2() {
        return buttonWidth;
    }

    /**
     * Accepts only -1, 5, 6 and 7, and returns true only when the stored area changes; an equal or
     * unknown value leaves it untouched and returns false.
     */
    public final boolean setActiveArea(int area) {
        if (!(activeArea == area || !(area == -1 || area == 6 || area == 7 || area == 5))) {
            activeArea = area;
            return true;
        }
        return false;
    }

    /**
     * Mode 0 returns the inherited getHeight3, other modes the button height from layoutBar. Like
     * measure it reads setting 33 directly, so it can disagree with the cached layoutMode until
     * the next layout.
     */
    public final int getFullHeight() {
        int mode = Settings.getInt(33);
        if (mode == 0) {
            return getHeight3();
        }
        PagerBar bar = this;
        return bar.buttonHeight;
    }
}
