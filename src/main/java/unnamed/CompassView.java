/*
 * Draws a compass screen over the inherited map screen state. onLayout sizes the dial from the
 * content area between contentOffset and viewBottom. drawContent paints the background, the
 * distance and heading text, and a vertical status label with fix-quality indicators at the left
 * edge. It then draws the dial with cardinal letters, needle and ticks, plus bearings to the POI,
 * route and current targets. The heading follows route.position.index while the fix is good and is
 * forced to zero when locked. The lock commands and onStarted keep the select panel's open state
 * in step with the locked flag.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CompassView extends GpsMapScreen implements MessageHandler {
    // Key bindings of this view
    private static final int[][] rangeTable = {
        { 21, 0, 10010, 0 },
        { 22, 0, 9060, 0 },
        { 23, 0, 9180, 0 },
        { 24, 0, 9050, 13004 },
        { 26, 0, 9080, 13002 },
        { 27, 0, 0, 13012 },
        { 29, 0, 9090, 13000 },
        { 20, 0, 13020, 0 },
        { 12, 0, 9100, 0 },
        { 11, 0, 0, 9100 },
        { 9, 0, 13010, 0 },
        { 8, 0, 10180, 0 },
        { 10, 0, 0, 10620 }
    };

    /**
     * Distance in pixels from the centre to the needle's base corners along the east and west
     * directions.
     */
    private static final int COMPASS_INDICATOR_SIZE = 7;

    private int radius;           // compass radius in pixels
    private int centerX;
    private int centerY;
    private int heading;          // current heading in degrees, if compass locked then zero
    private int labelHeight = 0;  // Height of the status label
    private int indicatorX;       // x coordinate of the status indicators
    private int patternOffsetX;   // x coordinate of the status label
    private Font labelFont = UiResources.titleFont;
    /**
     * Reused across repaints and only replaced when a wider status text needs more room.
     */
    private Image labelBuffer;    // Buffer used for caching label gradient image
    private ImageWidget offscreen = null;

    /**
     * Read by onStarted, which passes it to the select panel as its open state.
     */
    public boolean locked = false;   // Is compass locked to north?

    public CompassView() {
        // Called before parentPanel is set, so the select panel starts with locked still false.
        onStarted();

        parentPanel = CompassMenu.getInstance( this );
        keyBindings = rangeTable;

        offscreen = new ImageWidget(UiResources.getGradientImage(getScreenWidth(), getScreenHeight()),
                                    Graphics.HCENTER | Graphics.VCENTER); // center image on screen
        offscreen.setBackground(UiResources.getColor(100));
    }

    public final void onLayout() {
        super.onLayout();

        offscreen.setBounds(0, 0, getScreenWidth(), getScreenHeight());
        labelHeight = labelFont.getHeight();
        indicatorX = getScreenWidth() / 16;
        // Moves the label's left edge half a label height left of the indicator column, so the
        // vertical label is centred on the indicators; for example width 240 and labelHeight 18
        // give indicatorX 15 and patternOffsetX 6.
        patternOffsetX = indicatorX - labelHeight / 2 ;

        int width           = getScreenWidth();
        int dialHeight      = viewBottom - contentOffset;

        // Dial gets 3/8 of available height
        radius = Math.min( dialHeight, width ) * 3 / 8;
        // But it must not be so big that it would hide the label
        radius = Math.min( radius, (width/2 - (patternOffsetX + labelHeight + 16)) );
        centerX = getScreenWidth() / 2;
        // Centres the dial vertically in the content area between contentOffset and viewBottom.
        centerY = contentOffset + dialHeight / 2;
    }

    /**
     * Event 209 zeroes the heading and is consumed. Event 818 is passed to the superclass and
     * always triggers a repaint, returning the superclass result. Every other event goes straight
     * to the superclass.
     */
    public final boolean handle(AppEvent event) {
        switch(event.getType()) {
        case 209:
            heading = 0;
            return true;
        case 818:
            boolean refreshed = super.handle(event);
            requestRepaint();
            return refreshed;
        }
        return super.handle(event);
    }

    /**
     * Commands 10460 and 10470 set or clear the north lock, close the panel, and refresh the
     * select panel through onStarted, returning true. Other commands return false and change
     * nothing.
     */
    public final boolean isCommandEnabled( int command ) {
        switch( command ) {
        case 10460: {
            // Lock to north
            locked = true;
            popPanel();
            onStarted();
            return true;
        }
        case 10470: {
            // Follow heading
            locked = false;
            popPanel();
            onStarted();
            return true;
        }
        default: {
            return false;
        }
        }
    }

    public final void onStarted() {
        selectPanel = MenuScreenSingleton.getInstance(this);
        ((MenuScreenSingleton)this.selectPanel).setOpen( locked );
    }

    public final void drawContent(Graphics g) {
        UiResources.drawGradient( g,
                                  UiResources.getColor( 803 ),
                                  UiResources.getColor( 804 ),
                                  0, 0,
                                  getScreenWidth(),
                                  getScreenHeight(),
                                  0 );

        // Follow GPS heading while moving, unless locked
        if (route.isGoodFix()) {
            // Without a good fix the last heading is kept rather than reset.
            heading = route.position.index;
        }
        // Applied after the fix update, so the lock always overrides the GPS heading for this
        // frame.
        if (locked) {
            heading = 0;
        }

        // draw field measurements...
        g.setColor( UiResources.getColor( 431 ) );
        g.setFont(UiResources.textFont);

        // Distance sits at the top left and heading at the top right, both on a baseline one text
        // line below contentOffset.
        g.drawString( MeasureFormat.formatDistanceWithUnit( route.position.distance ),
                      UiResources.getMarginLarge(),
                      contentOffset + UiResources.textFont.getHeight(),
                      Graphics.BASELINE | Graphics.LEFT );

        g.drawString( MeasureFormat.formatDegrees( heading ),
                      getScreenWidth() - UiResources.getMarginLarge(),
                      contentOffset + UiResources.textFont.getHeight(),
                      Graphics.BASELINE | Graphics.RIGHT );

        // Show GPS fix quality...
        Graphics g2 = g;
        CompassView compass = this;
        String status;
        Image indicator;

        // Locked shows gray. Map state 0 or 5 shows off. Otherwise a good fix shows green,
        // fixQuality of 2 or more shows yellow, and anything lower shows red.
        if( locked ) {
            status    = Resources.getLocalisedString("COMPASSMOVING_LOCKED_TO_NORTH");
            indicator = UiResources.getCompassImage("Moving_ind_GRAY");
        }
        else if( compass.mapModel.getState() != 0 &&
                 compass.mapModel.getState() != 5 ) {
            if( compass.route.isGoodFix() ) {
                status    = Resources.getLocalisedString("COMPASSMOVING_MOVING");
                indicator = UiResources.getCompassImage("Moving_ind_GREEN");
            }
            else {
                GpsState route = compass.route;
                if( route.fixQuality >= 2 ) {
                    status    = Resources.getLocalisedString("COMPASSMOVING_NOT_MOVING");
                    indicator = UiResources.getCompassImage("Moving_ind_YELLOW");
                }
                else {
                    status    = Resources.getLocalisedString("COMPASSMOVING_GPS_LOW");
                    indicator = UiResources.getCompassImage("Moving_ind_RED");
                }
            }
        }
        else {
            status    = Resources.getLocalisedString("COMPASSMOVING_GPS_OFF");
            indicator = UiResources.getCompassImage("Moving_ind_OFF");
        }

        final int statusWidth = compass.labelFont.stringWidth(status);

        // Grow the label buffer when the text does not fit
        if (statusWidth > 0 && compass.labelHeight > 0 && (compass.labelBuffer == null || compass.labelBuffer.getWidth() < statusWidth)) {
            compass.labelBuffer = Image.createImage( statusWidth, compass.labelHeight );
        }

        // The label's on-screen length is statusWidth, so it is centred on the content midpoint;
        // for example contentOffset 20, viewBottom 300 and width 100 give 110. A negative result
        // is clamped to 0.
        final int statusY =  compass.contentOffset + (compass.viewBottom - compass.contentOffset) / 2 - statusWidth / 2;
        int python = statusY < 0 ? 0 : statusY;  // label position, clamped to the top
        Graphics g3 = compass.labelBuffer.getGraphics();
        g3.setColor( UiResources.getColor( 100 ) );
        // Cleared to colour 100 each frame so no old text shows through where the gradient tiles
        // do not reach.
        g3.fillRect( 0, 0, compass.labelBuffer.getWidth(), compass.labelBuffer.getHeight() );
        Image shell = UiResources.getGradientImage( getScreenWidth(), getScreenHeight());
        if( shell != null ) {
            // The first tile starts at these offsets, patternOffsetX and the label top taken
            // modulo the tile size; later tiles start at source offset 0.
            int dragon = compass.patternOffsetX % shell.getWidth();
            int snake  = python % shell.getHeight();

            // Show gradient image pattern (width: label height)
            final int widthW = shell.getWidth();
            // The loop count is the number of full tiles plus two, which covers a partial first
            // tile; for example labelHeight 18 with a 240 px tile gives 2 passes.
            for( int fox = 0; fox < compass.labelHeight / widthW + 2; fox++ ) {
                int x = ( fox == 0 ) ? dragon : 0;
                // Later tiles are placed after the partial first tile; with width 240 and dragon
                // 6, the first tile covers 234 px and the second starts at 234.
                int c = ( fox == 0 ) ? 0      : shell.getWidth() - dragon + (fox - 1) * widthW;

                // And then along the label length
                final int heightH = shell.getHeight();
                for( int zebra = 0; zebra < statusWidth / heightH + 2; zebra++ ) {
                    int y = ( zebra == 0 ) ? snake  : 0;
                    int t = ( zebra == 0 ) ? 0      : shell.getHeight() - snake + (zebra - 1) * heightH;

                    // The quarter turn makes source columns run along the buffer's height and
                    // source rows along its width, measured back from the right end at statusWidth
                    // - t.
                    g3.drawRegion( shell,
                                   x,
                                   y,
                                   shell.getWidth() - x,
                                   shell.getHeight() - y,
                                   Sprite.TRANS_ROT90,
                                   statusWidth - t,
                                   c,
                                   Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        // Text goes on after the pattern so it is painted over it, in black at the buffer's
        // origin.
        g3.setColor( 0 );  // Black
        g3.setFont( compass.labelFont );
        g3.drawString(status, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Draw the label rotated along the left edge
        if( compass.labelBuffer != null ) {
            // Copies only the statusWidth-wide part, turned a quarter turn so the label stands
            // vertically at patternOffsetX, statusWidth pixels tall.
            g2.drawRegion( compass.labelBuffer, 0,
                           0,
                           statusWidth, compass.labelBuffer.getHeight(),
                           Sprite.TRANS_ROT270,
                           compass.patternOffsetX,
                           python,
                           Graphics.TOP | Graphics.LEFT );
        }

        // Status indicators above and below the label
        if( indicator != null ) {
            // One indicator sits a large margin above the label and one a large margin below it.
            g2.drawImage( indicator, compass.indicatorX, python - UiResources.getMarginLarge(),
                          Graphics.BOTTOM | Graphics.HCENTER);
            g2.drawImage( indicator, compass.indicatorX, python + statusWidth + UiResources.getMarginLarge(),
                          Graphics.TOP | Graphics.HCENTER);
        }

        // draw compass division
        g.setColor( UiResources.getColor( 430 ) );
        UiResources.drawCircle(g, centerX, centerY, radius * 2);
        g.setColor( UiResources.getColor( 431 ) );
        UiResources.drawCircle(g, centerX, centerY, radius * 2);
        UiResources.drawCircle(g, centerX, centerY, radius * 2 - 6);

        // draw N, S, W, E and S pointer...
        double theta = Math.toRadians(heading); // facing east on 0 degrees
        double pi2 = Math.toRadians(90);
        double east   = theta,
               sinEast = Math.sin(east),
               cosEast = Math.cos(east),
               north   = theta + pi2,
               sinNorth = Math.sin(north),
               cosNorth = Math.cos(north),
               west     = theta + 2 * pi2,
               sinWest  = Math.sin(west),
               cosWest  = Math.cos(west),
               south     = theta + 3 * pi2,
               sinSouth  = Math.sin(south),
               cosSouth  = Math.cos(south);

        g.setFont(UiResources.titleFont);

        final int labelBaseline = UiResources.titleFont.getBaselinePosition() / 2;

        // Letters sit at three quarters of the radius, raised by half the baseline so they are
        // roughly centred on that point.
        g.drawString("N", centerX + (int) (cosNorth * 3.0 * radius / 4), centerY
                + (int) (-sinNorth * 3.0 * radius / 4) - labelBaseline, Graphics.TOP | Graphics.HCENTER);

        g.drawString("S", centerX + (int) (cosSouth * 3.0 * radius / 4), centerY
                + (int) (-sinSouth * 3.0 * radius / 4) - labelBaseline, Graphics.TOP | Graphics.HCENTER);

        g.drawString("W", centerX + (int) (cosWest * 3.0 * radius / 4), centerY
                + (int) (-sinWest * 3.0 * radius / 4) - labelBaseline, Graphics.TOP | Graphics.HCENTER);

        g.drawString("E", centerX + (int) (cosEast * 3.0 * radius / 4), centerY
                + (int) (-sinEast * 3.0 * radius / 4) - labelBaseline, Graphics.TOP | Graphics.HCENTER);

        // Compass needle: red half points north
        g.setColor( 0xff0000 );
        // The red triangle runs from a tip half a radius toward north down to the two base
        // corners; the next triangle mirrors it toward south in colour 431, and the lines outline
        // the north half.
        g.fillTriangle(centerX + (int) (cosNorth * radius / 2),
                       centerY - (int) (sinNorth * radius / 2),
                       centerX + (int) (cosWest * COMPASS_INDICATOR_SIZE),
                       centerY - (int) (sinWest * COMPASS_INDICATOR_SIZE),
                       centerX + (int) (cosEast * COMPASS_INDICATOR_SIZE),
                       centerY - (int) (sinEast * COMPASS_INDICATOR_SIZE)
                       );
        g.setColor( UiResources.getColor( 431 ) );
        g.fillTriangle(centerX + (int) (cosSouth * radius / 2),
                       centerY - (int) (sinSouth * radius / 2),
                       centerX + (int) (cosWest * COMPASS_INDICATOR_SIZE),
                       centerY - (int) (sinWest * COMPASS_INDICATOR_SIZE),
                       centerX + (int) (cosEast * COMPASS_INDICATOR_SIZE),
                       centerY - (int) (sinEast * COMPASS_INDICATOR_SIZE)
                       );
        g.drawLine(centerX + (int) (cosNorth * radius / 2),
                   centerY - (int) (sinNorth * radius / 2),
                   centerX + (int) (cosWest * COMPASS_INDICATOR_SIZE),
                   centerY - (int) (sinWest * COMPASS_INDICATOR_SIZE)
                   );
        g.drawLine(centerX + (int) (cosNorth * radius / 2),
                   centerY - (int) (sinNorth * radius / 2),
                   centerX + (int) (cosEast * COMPASS_INDICATOR_SIZE),
                   centerY - (int) (sinEast * COMPASS_INDICATOR_SIZE)
                   );

        // draw compass ticker tape...
        double dt = Math.toRadians(10.0);
        // Ticks use +sin, unlike the letters, which mirrors the angle direction, so starting at
        // 90° minus the heading puts the long ticks on the letters. At heading 30 the first long
        // tick is at 60°, down and right, where S lands at 300° with -sin.
        double theta2 = -Math.toRadians(heading) + Math.toRadians(90);

        for (int degrees = 0; degrees < 360; degrees += 10, theta2 += dt) {
            double cosTheta2 = Math.cos(theta2);
            double sinTheta2 = Math.sin(theta2);
            // Of the 36 ticks, every 90° one is 10 px long and the rest 5 px, drawn inward from
            // the rim.
            int tapeLength = degrees % 90 == 0 ? 10 : 5;
            g.drawLine(centerX + (int) (cosTheta2 * (radius - tapeLength)), centerY
                    + (int) (sinTheta2 * (radius - tapeLength)), centerX + (int) (cosTheta2 * radius),
                            centerY + (int) (sinTheta2 * radius));
        }

        // POI target line
        if( track != null ) {
            EngineManager.getTargetEngine();
            int poiBearing;
            // A negative result means no line; otherwise the value is a bearing in degrees from
            // which the heading is subtracted.
            if( (poiBearing = getDistanceToTarget( TargetManager.getPoiTarget() )) >= 0 ) {
                int headingAngle = poiBearing - heading;
                // Converts to a screen angle; for example bearing 90 at heading 0 gives 0 radians,
                // pointing right.
                double poiTheta = Math.toRadians( GeoMath.normalizeDegrees( 90 - headingAngle ) );
                int endX = centerX + (int) (Math.cos(poiTheta) * (radius + UiResources.getIconSizeMode() / 2));
                int endY = centerY - (int) (Math.sin(poiTheta) * (radius + UiResources.getIconSizeMode() / 2));

                // A thick line and circle in colour 501, then a thin line and circle in 500 over
                // them, give an outlined line ending half an icon size beyond the rim.
                g2.setColor( UiResources.getColor( 501 ) );
                UiResources.drawThickLine(g2, centerX, centerY, endX, endY, 3);
                UiResources.drawCircle(g2, endX, endY, 6);

                g2.setColor( UiResources.getColor( 500 ) );
                UiResources.drawThickLine(g2, centerX, centerY, endX, endY, 1);
                UiResources.drawCircle(g2, endX, endY, 4);
            }
        }

        // Draw nice center
        g.setColor( UiResources.getColor( 430 ) );
        UiResources.drawCircle( g, centerX, centerY, 14 );
        g.setColor( UiResources.getColor( 431 ) );
        UiResources.drawCircle( g, centerX, centerY, 14 );
        UiResources.drawCircle( g, centerX, centerY, 10 );
        UiResources.drawCircle( g, centerX, centerY, 2 );

        // Route target arrow
        int distanceToRoute;
        if( routeTarget != null && (distanceToRoute = getDistanceToTarget( routeTarget )) >= 0 ) {
            final int startX = centerX;
            final int startY = centerY;
            // Example radius 80: tail at 13 px, tip at 66 px, and side points at 55 px. The inner
            // points are 4° either side of the arrow and the outer ones 9°.
            final int startRadius = radius / 6;
            final int endRadius   = radius * 5 / 6;

            int headingAngle = distanceToRoute - heading;

            double arrowTheta = Math.toRadians( GeoMath.normalizeDegrees(90-headingAngle) );
            double innerSpread = Math.toRadians(4.0);
            double outerSpread = Math.toRadians(9.0);
            double cosArrow = Math.cos(arrowTheta);
            double sinArrow = Math.sin(arrowTheta);

            int sideRadius = endRadius * 5 / 6;
            int tailX = startX + (int) (cosArrow * startRadius);
            int tailY = startY - (int) (sinArrow * startRadius);
            int innerLeftX = startX + (int) (Math.cos(arrowTheta + innerSpread) * sideRadius);
            int innerLeftY = startY - (int) (Math.sin(arrowTheta + innerSpread) * sideRadius);
            int innerRightX = startX + (int) (Math.cos(arrowTheta - innerSpread) * sideRadius);
            int innerRightY = startY - (int) (Math.sin(arrowTheta - innerSpread) * sideRadius);
            int tipX = startX + (int) (cosArrow * endRadius);
            int tipY = startY - (int) (sinArrow * endRadius);
            int outerLeftX = startX + (int) (Math.cos(arrowTheta + outerSpread) * sideRadius);
            int outerLeftY = startY - (int) (Math.sin(arrowTheta + outerSpread) * sideRadius);
            int outerRightX = startX + (int) (Math.cos(arrowTheta - outerSpread) * sideRadius);
            int outerRightY = startY - (int) (Math.sin(arrowTheta - outerSpread) * sideRadius);

            g.setColor(UiResources.getColor(432));
            // Two filled triangles, tail-to-inner and tip-to-outer, are outlined by the six lines
            // that follow to form one arrow shape.
            g.fillTriangle(tailX, tailY, innerLeftX, innerLeftY, innerRightX, innerRightY);
            g.fillTriangle(tipX, tipY, outerLeftX, outerLeftY, outerRightX, outerRightY);
            g.setColor(UiResources.getColor(433));
            g.drawLine(tailX, tailY, innerLeftX, innerLeftY);
            g.drawLine(tailX, tailY, innerRightX, innerRightY);
            g.drawLine(tipX, tipY, outerLeftX, outerLeftY);
            g.drawLine(tipX, tipY, outerRightX, outerRightY);
            g.drawLine(innerLeftX, innerLeftY, outerLeftX, outerLeftY);
            g.drawLine(innerRightX, innerRightY, outerRightX, outerRightY);

            drawHeadingMarker( g, routeTarget, distanceToRoute - heading );
        }

        // Current target icon
        int distance;
        if( currentTarget != null && (distance = getDistanceToTarget(currentTarget)) >= 0 ) {
            drawHeadingMarker( g, currentTarget, distance - heading );
        }
    }

    /**
     * Skips targets of type 16 and targets without an icon. Otherwise it centres the icon just
     * outside the rim, at radius plus half its width along the screen angle 90 minus headingAngle.
     */
    private void drawHeadingMarker(final Graphics g, final Target target, final int headingAngle) {
        Image image;
        if( target.getType() != 16 && (image = target.getIcon()) != null ) {
            double theta = Math.toRadians( GeoMath.normalizeDegrees( 90 - headingAngle ) );
            double cosTheta = Math.cos(theta);
            double sinTheta = Math.sin(theta);

            int imageSize = image.getWidth();
            g.drawImage(image, centerX + (int) (cosTheta * (radius + imageSize / 2)),
                        centerY - (int) (sinTheta * (radius + imageSize / 2)),
                        Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
