/*
 * Full-screen singleton canvas that paints the current view, then either a modal dialog or an
 * overlay list, then a timed message box, drawing into an off-screen image when the platform does
 * not double-buffer. Key and pointer events go to the topmost of dialog, overlay and screen, and a
 * repaint is requested only when that target reports a change. Held keys and presses are tracked
 * by helper threads, which reach back through the static accessor methods. Two timers run: one
 * takes the message-box task five seconds out, the other takes a hint task two seconds after each
 * input.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

    private static GameCanvas instance = null;

    /**
     * While backBuffer is null, paint draws straight onto the Graphics it receives.
     */
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;

    private ViewBase screen;
    private SelectionListScreen overlay = null;
    private MessageAlert dialog = null;

    private WrappedText messageBox;
    private RepaintTask messageTimeout;
    /**
     * Static, but only created in the constructor, so both timers exist only after getInstance has
     * run once.
     */
    private static Timer animTimer;

    private static Timer delayTimer;
    private static RefreshTask hintTask;

    private PollerThread keyRepeater;
    private RefreshThread pointerDrag;

    /**
     * Counts repeats since the last key press; values 5 and 25 mark a medium and a long hold.
     * pointerCount counts advancePress calls since the last pointer press.
     */
    private int keyRepeatCount = 0;
    private int pointerCount = 0;

    private GameCanvas() {
        setFullScreenMode(true);
        // Builds a back buffer only when the canvas does not double-buffer by itself.
        ensureBackBuffer(getWidth(), getHeight());

        UiResources.getColor(105);

        messageBox = new WrappedText();
        messageBox.setBackground(UiResources.getColor(103));
        messageBox.setAlignment(Graphics.HCENTER);
        messageBox.setPadding(10);
        messageBox.setBorderSides(15);
        messageBox.setBorderColor(UiResources.getColor(104));

        animTimer = new Timer();
        delayTimer = new Timer();
    }

    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    /**
     * With no buffer yet, one is made only if the canvas is not double-buffered; with a buffer, it
     * is remade whenever the size differs, e.g. a 240x320 buffer after a resize to 320x240.
     */
    private final void ensureBackBuffer(final int w, final int h) {
        if ((backBuffer == null)
            ? (!this.isDoubleBuffered())
            : ((backBuffer.getWidth() != w) || (backBuffer.getHeight() != h))
        ) {
            backBuffer = Image.createImage(w, h);
            backGraphics = backBuffer.getGraphics();
        }
    }

    /**
     * Relays out and pauses the new view before storing it. It must be stored before
     * resetHintTimer, which reads the title of the current screen.
     */
    final void setScreen(final ViewBase screen) {
        DisplayQueue.dismissInfo();
        UiResources.applyDisplaySize(getWidth(), getHeight());
        getWidth();
        screen.relayout(getHeight());
        screen.pause();
        this.screen = screen;
        repaint();
        resetHintTimer();
    }

    public final ViewBase getScreen() {
        return screen;
    }

    public final void paint(final Graphics g) {
        final Graphics gc = (backBuffer == null) ? g : backGraphics;

        if (screen != null) {
            // The view is told whether a dialog or overlay will cover it.
            if (dialog == null && overlay == null) {
                screen.setBufferOverlay(false);
            } else {
                screen.setBufferOverlay(true);
            }
            screen.paint(gc);
            // The dialog takes priority: when both are set, only the dialog is painted.
            if (dialog != null) {
                dialog.paint(gc);
            } else if (overlay != null) {
                overlay.paint(gc);
            }
            // Painted last, so the message sits above the dialog or overlay.
            if (messageBox.getText2() != null) {
                messageBox.paint(gc);
            }
        }

        if (backBuffer != null) {
            // Copies the finished frame to the display in one step.
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void sizeChanged(final int w, final int h) {
        Log2.log("sizeChanged (" + w + "," + h + ")");
        ensureBackBuffer(w, h);
        UiResources.applyDisplaySize(getWidth(), getHeight());

        // Each layer is relaid out after the sizes are refreshed; these layouts must match the
        // ones in setDialog and setOverlay.
        if (screen != null) screen.relayout(h);

        if (dialog != null) {
            // Setting 33 values 1 and 2 give a centred panel inset by the spacing on each side;
            // any other value gives a full-width panel on the lower half. The row height is font
            // height plus two large margins: with font 18 and margin 6 it is 30, so at height 320
            // the centred dialog starts at 160 - 80 + 15 = 95.
            switch (Settings.getInt(33)) {
                case 1:
                case 2:
                    dialog.layoutItems(
                        UiResources.getSpacing(),
                        getHeight() / 2 - getHeight() / 4
                            + (UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)) / 2,
                        getWidth() - 2 * UiResources.getSpacing(),
                        getHeight() / 2,
                        UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)
                    );
                    break;
                default:
                    dialog.layoutItems(
                        0,
                        getHeight() / 2,
                        getWidth(),
                        getHeight() / 2,
                        UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)
                    );
                    break;
            }
        }
        if (overlay != null) {
            switch (Settings.getInt(33)) {
                case 1:
                case 2:
                    overlay.layout(
                        UiResources.getSpacing(),
                        getHeight() / 2 - getHeight() / 4,
                        getWidth() - 2 * UiResources.getSpacing(),
                        getHeight() / 2,
                        UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)
                    );
                    break;
                default:
                    // The default overlay starts one row above the middle and is one row taller
                    // than half: at height 320 with rows of 30 it spans y 130 to 320.
                    overlay.layout(
                        0,
                        getHeight() / 2 - (UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)),
                        getWidth(),
                        getHeight() / 2 + (UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)),
                        UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)
                    );
                    break;
            }
        }
    }

    /* Maps a device key code to the UI's action code, or -1. */
    private final int keyToAction(final int keyCode) {
        // Digit keys map to 20 through 29, e.g. KEY_NUM7 (code 55) gives 27.
        if ((keyCode >= Canvas.KEY_NUM0)
            && (keyCode <= Canvas.KEY_NUM9)
        ) {
            return
                20
                + (keyCode - Canvas.KEY_NUM0);
        }

        // The listed raw codes, '*' and '#' among them, are matched before game actions, so
        // getGameAction is asked only about the other keys.
        switch (keyCode) {
            case -50:
                return 12;
            case -10:
                return 8;
            case -8:
                return 9;
            case -7:
                return 7;
            case -6:
                return 6;

            case 42 /*'*'*/:
                return 10;
            case 35/*'#'*/:
                return 11;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 5;
        }

        // Unmapped keys yield -1, which is still passed on to the handlers.
        return -1;
    }

    protected final void keyPressed(final int keyCode) {
        resetHintTimer();
        keyRepeatCount = 0;
        // Any key press dismisses a showing message at once.
        if (messageTimeout != null) clearMessage();

        if (dialog != null) {
            if (dialog.handleKey(keyToAction(keyCode))) {
                repaint();
            }
        } else if (overlay != null) {
            if (overlay.handleKey(keyToAction(keyCode))) {
                repaint();
            }
        } else if ((screen != null)
            && screen.handleKey(keyToAction(keyCode))
        ) {
            repaint();
        }
        // At most one poller runs; it carries the action of the key that started it and is stopped
        // in keyReleased and hideNotify.
        if (!hasRepeatEvents() && (keyRepeater == null)) {
            /* Emulate key repeat when the device reports no repeat events */
            keyRepeater = new PollerThread(this, keyToAction(keyCode));
            keyRepeater.start();
        }
    }

    protected final void keyRepeated(final int keyCode) {
        resetHintTimer();
        repeatKey(keyToAction(keyCode));
    }

    /**
     * Called from keyRepeated and, through repeatKeyOf, from outside the class. The two flags are
     * true only on the 5th and 25th repeat, so each fires once per hold.
     */
    private final void repeatKey(final int actionCode) {
        keyRepeatCount++;
        if (dialog != null) {
            if (dialog.pressKey(
                actionCode,
                keyRepeatCount == 5,
                keyRepeatCount == 25
            )) {
                repaint();
            }
        } else if (overlay != null) {
            if (overlay.pressKey(
                actionCode,
                keyRepeatCount == 5,
                keyRepeatCount == 25
            )) {
                repaint();
            }
        } else if ((screen != null)
            && screen.pressKey(
                actionCode,
                keyRepeatCount == 5,
                keyRepeatCount == 25
            )) {
            repaint();
        }
    }

    /**
     * Here the flags use >=, so any release at or past a threshold reports it: after 12 repeats
     * the target gets true and false.
     */
    protected final void keyReleased(final int keyCode) {
        resetHintTimer();
        if (keyRepeater != null) {
            keyRepeater.stopPolling();
            keyRepeater = null;
        }
        if (dialog != null) {
            if (dialog.releaseKey(
                keyToAction(keyCode),
                keyRepeatCount >= 5,
                keyRepeatCount >= 25
            )) {
                repaint();
            }
        } else if (overlay != null) {
            if (overlay.releaseKey(
                keyToAction(keyCode),
                keyRepeatCount >= 5,
                keyRepeatCount >= 25
            )) {
                repaint();
            }
        } else if ((screen != null)
            && screen.releaseKey(
                keyToAction(keyCode),
                keyRepeatCount >= 5,
                keyRepeatCount >= 25
            )) {
            repaint();
        }
    }

    protected final void showNotify() {
        UiResources.applyDisplaySize(getWidth(), getHeight());
    }

    /**
     * Stops both helper threads while the canvas is hidden.
     */
    protected final void hideNotify() {
        if (keyRepeater != null) {
            keyRepeater.stopPolling();
            keyRepeater = null;
        }
        if (pointerDrag != null) {
            pointerDrag.stopped = true;
            pointerDrag = null;
        }
    }

    protected final void pointerPressed(final int x, final int y) {
        resetHintTimer();
        if (messageTimeout != null) {
            clearMessage();
        }
        // Restarts the press count that advancePress uses.
        pointerCount = 0;

        if (dialog != null) {
            if (dialog.pointerPressed(x, y)) {
                repaint();
            }
        } else if (overlay != null) {
            if (overlay.pointerPressed(x, y)) {
                repaint();
            }
        } else if ((screen != null)
            && screen.pointerPressed(x, y)
        ) {
            repaint();
        }
        // One press thread runs per gesture; pointerDragged updates its coordinates and
        // pointerReleased stops it.
        if (pointerDrag == null) {
            pointerDrag = new RefreshThread(this, x, y);
            pointerDrag.start();

        }
    }

    protected final void pointerDragged(final int x, final int y) {
        resetHintTimer();
        if (pointerDrag != null) {
            pointerDrag.xPos = x;
            pointerDrag.yPos = y;
        }
        if (dialog != null) {
            if (dialog.pointerReleased(x, y)) {
                repaint();
            }
        } else if (overlay != null) {
            if (overlay.pointerReleased(x, y)) {
                repaint();
            }
        } else if ((screen != null)
            && screen.pointerReleased(x, y)
        ) {
            repaint();
        }
    }

    protected final void pointerReleased(final int x, final int y) {
        resetHintTimer();
        if (pointerDrag != null) {
            // Stops the thread started in pointerPressed before the event is passed on.
            pointerDrag.stopped = true;
            pointerDrag = null;
        }
        // The views take the pointer-up in pointerDragged and a move in pointerReleased.
        if (dialog != null) {
            if (dialog.pointerDragged(x, y)) {
                repaint();
            }
        } else if (overlay != null) {
            if (overlay.pointerDragged(x, y)) {
                repaint();
            }
        } else if ((screen != null)
            && screen.pointerDragged(x, y)
        ) {
            repaint();
        }
    }

    /**
     * The wrap width leaves the large padding and the box padding on both sides: width 240, large
     * padding 5, box padding 10 gives 240 - 10 - 20 = 210. The box is centred horizontally with
     * its top at a quarter of the display height.
     */
    public final void showMessage(final String message) {
        if (messageTimeout != null) {
            clearMessage();
        }
        final int displayHeight =
            ViewManager.getCurrentDisplayable().getHeight();
        final int displayWidth =
            ViewManager.getCurrentDisplayable().getWidth();

        messageBox.setFont(UiResources.textFont);
        messageBox.setPadding(10);
        messageBox.setAnchor(UiResources.getColor(105));
        messageBox.setWrapWidth(
            displayWidth
                - 2 * UiResources.getPaddingLarge()
                - 2 * messageBox.getPadding()
        );
        messageBox.setText(message);
        final int msgWidth = messageBox.getPreferredWidth(
            displayWidth - 2 * UiResources.getPaddingLarge()
        );
        final int msgHeight = messageBox.measure(displayHeight, displayWidth);
        messageBox.setBounds(
            (displayWidth - msgWidth) / 2,
            displayHeight / 4,
            msgWidth,
            msgHeight
        );
        // A fresh task each time, as the previous one was cancelled through clearMessage above.
        messageTimeout = new RepaintTask(this);
        // With no timer, the message stays until the next key or pointer press clears it.
        if (animTimer != null) {
            animTimer.schedule(messageTimeout, 5000);
        }
        repaint();
    }

    /**
     * Same layout as showMessage but set in the title font.
     */
    public final void showAlert(final String message) {
        if (messageTimeout != null) {
            clearMessage();
        }
        final int displayHeight =
            ViewManager.getCurrentDisplayable().getHeight();
        final int displayWidth =
            ViewManager.getCurrentDisplayable().getWidth();

        messageBox.setFont(UiResources.titleFont);
        messageBox.setPadding(10);
        messageBox.setAnchor(UiResources.getColor(105));
        messageBox.setWrapWidth(
            displayWidth
                - 2 * UiResources.getPaddingLarge()
                - 2 * messageBox.getPadding()
        );
        messageBox.setText(message);
        final int msgWidth = messageBox.getPreferredWidth(
            displayWidth - 2 * UiResources.getPaddingLarge()
        );
        final int msgHeight = messageBox.measure(displayHeight, displayWidth);
        messageBox.setBounds(
            (displayWidth - msgWidth) / 2,
            displayHeight / 4,
            msgWidth,
            msgHeight
        );
        messageTimeout = new RepaintTask(this);
        if (animTimer != null) {
            animTimer.schedule(messageTimeout, 5000);
        }
        repaint();
    }

    /**
     * Needs messageTimeout to be set; keyPressed, pointerPressed, showMessage and showAlert check
     * that before calling. It also cancels any pending hint task.
     */
    private void clearMessage() {
        if (hintTask != null) {
            hintTask.cancel();
            hintTask = null;
        }
        messageBox.setText((String) null);
        messageTimeout.cancel();
        messageTimeout = null;
    }

    public final void setOverlay(final SelectionListScreen l) {
        DisplayQueue.dismissInfo();
        // null hides the current overlay and calls its onHide; otherwise the new list is laid out
        // like in sizeChanged and refreshed.
        if (l == null) {
            if (overlay != null) {
                overlay.onHide();
                overlay = null;
            }
        } else {
            overlay = l;

            switch (Settings.getInt(33)) {
                case 1:
                case 2:
                    overlay.layout(
                        UiResources.getSpacing(),
                        getHeight() / 2 - getHeight() / 4,
                        getWidth() - 2 * UiResources.getSpacing(),
                        getHeight() / 2,
                        UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)
                    );
                    break;
                default:
                    overlay.layout(
                        0,
                        getHeight() / 2 - (UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)),
                        getWidth(),
                        getHeight() / 2 + (UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)),
                        UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)
                    );
                    break;
            }

            overlay.update();
        }
        repaint();
    }

    public final void setDialog(final MessageAlert a) {
        DisplayQueue.dismissInfo();
        // null clears the contents of the old dialog before it is dropped.
        if (a == null) {
            if (dialog != null) {
                dialog.clearContents();
            }
            dialog = null;
        } else {
            // Layout here must stay the same as the dialog layout in sizeChanged.
            dialog = a;

            switch (Settings.getInt(33)) {
                case 1:
                case 2:
                    dialog.layoutItems(
                        UiResources.getSpacing(),
                        getHeight() / 2 - getHeight() / 4
                            + (UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)) / 2,
                        getWidth() - 2 * UiResources.getSpacing(),
                        getHeight() / 2,
                        UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)
                    );
                    break;
                default:
                    dialog.layoutItems(
                        0,
                        getHeight() / 2,
                        getWidth(),
                        getHeight() / 2,
                        UiResources.textFont.getHeight() + (UiResources.getMarginLarge() << 1)
                    );
                    break;
            }

            dialog.prepareShow();
        }
        repaint();

    }

    /**
     * Paints the same layers into a new image, whether or not a back buffer exists, and saves an
     * immutable copy; nothing is saved when no screen is set.
     */
    public final synchronized void snapshot() {
        final Image image = Image.createImage(getWidth(), getHeight());
        final Graphics g = image.getGraphics();

        if (screen != null) {
            if (dialog == null && overlay == null) {
                screen.setBufferOverlay(false);
            } else {
                screen.setBufferOverlay(true);
            }
            screen.paint(g);
            if (dialog != null) {
                dialog.paint(g);
            } else if (overlay != null) {
                overlay.paint(g);
            }
            if (messageBox.getText2() != null) {
                messageBox.paint(g);
            }

            ViewBase.saveScreenshot(Image.createImage(image));
        }
    }

    /**
     * Each input restarts the two-second hint delay. A new hint task is set up only when the
     * current screen has a title, so screen must be set before this runs.
     */
    public final void resetHintTimer() {
        if (hintTask != null) {
            hintTask.cancel();
            hintTask = null;
        }
        if (delayTimer != null && screen.getTitle() != null) {
            hintTask = new RefreshTask(this);
            delayTimer.schedule(hintTask, 2000);
        }
    }

    /**
     * Static entry points let helper threads and tasks reach private state and methods.
     */
    static void clearMessageOf(final GameCanvas _this) {
        _this.clearMessage();
    }

    static void repeatKeyOf(
        final GameCanvas _this, final int actionCode
    ) {
        _this.repeatKey(actionCode);
    }

    /**
     * Each call counts one step of a held press. On the plain screen, handleDismiss gets true only
     * on the 5th call; a dialog or overlay only gets a repaint.
     */
    static void advancePress(
        final GameCanvas gameCanvas, final int x, final int y
    ) {
        gameCanvas.pointerCount++;
        if (gameCanvas.dialog != null) {
            gameCanvas.repaint();
        } else if (gameCanvas.overlay != null) {
            gameCanvas.repaint();
        } else if (gameCanvas.screen != null) {
            gameCanvas.screen.handleDismiss(
                x, y, gameCanvas.pointerCount == 5
            );
            gameCanvas.repaint();
        }
    }

    static MessageAlert getDialogOf(final GameCanvas MIDlet) {
        return MIDlet.dialog;
    }

    static SelectionListScreen getOverlayOf(final GameCanvas MIDlet) {
        return MIDlet.overlay;
    }

    static ViewBase getScreenOf(final GameCanvas MIDlet) {
        return MIDlet.screen;
    }
}
