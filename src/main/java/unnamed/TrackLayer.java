/*
 * Singleton bar showing the current target: its icon and name on the left, and the distance to it
 * right-aligned before a split margin. The target arrives through onEnter's payload or through an
 * event of type 811, and is cleared on exit. refresh rebuilds the distance text from the current
 * position data and copies it into a fixed char buffer that paint draws from. Nothing is drawn
 * unless the bar is enabled and has a target.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackLayer extends BaseView
{
    private static TrackLayer instance;

    private Target target = null;

    private Image icon = null;

    private boolean enabled = true;

    private StringBuffer text = new StringBuffer();
    /**
     * Fixed 20-char buffer that paint draws from; refresh copies into it only when the text fits.
     */
    private char[] chars = new char[20];

    private int splitX = 0;


    private TrackLayer(Font font, int color)
    {
        super(font, color);
    }


    public static TrackLayer getInstance()
    {
        if(instance == null)
        {
            instance = new TrackLayer(UiResources.textFont, UiResources.getColor(309));
            instance.setBorderColor(UiResources.getColor(308));
            instance.setBackground(UiResources.getColor(307));
        }

        return instance;
    }


    public final void onEnter(int fromId, Object payload)
    {
        super.onEnter(fromId, payload);

        if(payload != null)
        {
            target = (Target)payload;
            icon = target.getIcon();
        }
        else
        {
            target = null;
            icon = null;
        }

        // Recomputes the distance text for the new target at once.
        refresh();
    }


    public final void onExit()
    {
        super.onExit();

        target = null;
        icon = null;
    }


    public final boolean isActive()
    {
        return enabled && target != null;
    }


    public final void setActive(boolean value)
    {
        enabled = value;
    }


    public final void paint(Graphics g)
    {
        if(isActive())
        {
            super.paint(g);

            g.setColor(borderColor);
            g.drawRect(x, y, width, height);

            // The divider sits (2*width - splitX)/3 from the left edge, so width 120 and splitX 30
            // put it 70 pixels in.
            g.drawLine(x + (2*width - splitX) / 3, y, x + (2*width - splitX) / 3, y + height);

            g.setColor(anchor);
            g.setFont(font);

            if(icon != null)
            {
                g.drawImage(icon, padding, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
                g.drawString(target.getName(), x + padding + UiResources.getMarginSmall() + icon.getWidth(), computeTextY(height), Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawString(target.getName(), x + padding, computeTextY(height), Graphics.TOP | Graphics.LEFT);
            }

            // The right edge of the distance text sits splitX pixels left of the inner right edge.
            g.drawChars(chars, 0, text.length(), x + width - padding - splitX, computeTextY(height), Graphics.TOP | Graphics.RIGHT);
        }
    }


    public final boolean handle(AppEvent event)
    {
        if(event.getType() == 811)
        {
            // Unlike onEnter, this does not call refresh, so the distance text changes only on the
            // next refresh.
            target = (Target)event.getPayload();

            if(target != null)
            {
                icon = target.getIcon();
            }
            else
            {
                icon = null;
            }

            return true;
        }

        return super.handle(event);
    }


    public final int measure(int width, int height)
    {
        int s = UiResources.getMarginSmall();
        // One text line plus a small margin above and below, capped by the width passed in.
        int h = font.getHeight() + 2 * s;
        return Math.min(h, width);
    }


    protected final synchronized void refresh()
    {
        // Emptied first, so with no target or no position data the distance is blank.
        text.setLength(0);

        if(target != null)
        {
            if(data != null && target != null)
            {
                double distance = GeoMath.distance(data.position.position, target.getPosition(), false);
                MeasureFormat.appendDistanceAuto(distance, text);
            }

            // Text longer than 20 chars is not copied, and the previous characters stay in the
            // buffer.
            if(text.length() <= chars.length)
            {
                text.getChars(0, text.length(), chars, 0);
            }
        }
    }


    public final void setSplitX(int value)
    {
        splitX = value;
    }
}
