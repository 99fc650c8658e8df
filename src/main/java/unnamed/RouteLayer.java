package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bar at the top of the map view for the selected target (event 810): its icon, name and the
 * distance from the own position. TrackLayer is the same bar for the navigation target.
 */
public final class RouteLayer extends BaseView
{
    private static RouteLayer instance;

    private Target target = null;

    private Image icon = null;

    private boolean enabled = true;

    private StringBuffer text = new StringBuffer();
    /**
     * A fixed buffer of 20 chars that paint draws from. refresh copies the text in only when it
     * fits.
     */
    private char[] chars = new char[20];


    private RouteLayer(Font font, int color)
    {
        super(font, color);
    }


    /**
     * Colours are taken once, at the first call. Later colour changes do not reach the bar.
     */
    public static RouteLayer getInstance()
    {
        if(instance == null)
        {
            instance = new RouteLayer(UiResources.textFont, UiResources.getColor(309));
            instance.setBorderColor(UiResources.getColor(308));
            instance.setBackground(UiResources.getColor(307));
        }

        return instance;
    }


    /**
     * Shows the given target; null hides the bar.
     */
    public final void setTarget(int fromId, Target target)
    {
        // The base view gets the target before the distance is recomputed.
        super.onEnter(fromId, target);

        this.target = target;
        icon = (target != null) ? target.getIcon() : null;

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
        // setActive(false) hides the bar but keeps the target.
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

            g.setColor(anchor);
            g.setFont(font);

            if(icon != null)
            {
                g.drawImage(icon, x + padding, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
                g.drawString(target.getName(), x + padding + UiResources.getMarginSmall() + icon.getWidth(), computeTextY(height), Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawString(target.getName(), x + padding, computeTextY(height), Graphics.TOP | Graphics.LEFT);
            }

            // The distance is right-aligned at the inner right edge.
            g.drawChars(chars, 0, text.length(), x + width - padding, computeTextY(height), Graphics.TOP | Graphics.RIGHT);
        }
    }


    public final int measure(int width, int height)
    {
        int s = UiResources.getMarginSmall();
        int h = font.getHeight() + 2 * s;
        // One text line plus a small margin above and below, never more than the width. Example:
        // font 16 and margin 2 give 20.
        return Math.min(h, width);
    }


    protected final synchronized void refresh()
    {
        // Cleared first, so without position data the bar shows no distance.
        text.setLength(0);

        if(target != null)
        {
            if(data != null && target != null)
            {
                double distance = GeoMath.distance(data.position.position, target.getPosition(), false);
                MeasureFormat.appendDistanceAuto(distance, text);
            }

            if(text.length() <= chars.length)
            {
                text.getChars(0, text.length(), chars, 0);
            }
        }
    }
}
