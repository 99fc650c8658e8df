/*
 * Abstract base for full-screen views on the shared GameCanvas. It lays out a status bar at the
 * top, subclass content, a bottom pager bar of soft-key labels, and an optional stack of modal
 * panels linked through their parents. relayout measures the bars to set contentOffset and
 * viewBottom, then calls the subclass onLayout. Key and pointer input goes to the top panel when
 * one is open, otherwise to the focus group, then to the soft keys and the keyBindings table, and
 * ends in activateCommand. Between onStart and onStop a thread requests a full repaint every 200
 * ms, and three dialog ids tie confirmations back to the alerts pushed by handle.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ViewBase extends FocusGroup implements ActionHandler, MessageHandler, Runnable {
   protected StatusBar mapView = null;
   /**
    * Shared by all views; each constructor fetches it again.
    */
   protected static PagerBar pagerBar = null;
   protected BaseScreen3 parentPanel;
   protected BaseScreen3 selectPanel;
   protected BaseScreen3 activePanel = null;
   public int leftKeyId = -1;
   public int rightKeyId = -1;
   public int fireKeyId = -1;
   /**
    * Each row holds a key code in column 0, then command ids for handleKey (column 1), releaseKey
    * (column 2) and pressKey (column 3). The first row matching the key decides, and a 0 there
    * means no command and ends the search with false.
    */
   public int[][] keyBindings;
   /**
    * When set, the pager bar is neither laid out nor painted.
    */
   private boolean drawingDisabled = false;
   /**
    * Top of the content area, just below the status bar; viewBottom is the top of the pager bar.
    */
   public int contentOffset;
   public int viewBottom;
   public int scrollLimit;
   public int scrollRange;
   /**
    * Screen-sized image that is drawn over the content when a panel is open, or over everything
    * when bufferOverlay is set.
    */
   private Image buffer;
   private boolean bufferOverlay = false;
   /**
    * -1 means no dialog of that kind is awaiting an answer.
    */
   private int updateDialogId = -1;
   public int pendingDialogId = -1;
   private int licenseDialogId = -1;
   protected boolean resumable = true;
   /**
    * The run loop continues only while this still refers to its own thread.
    */
   private volatile Thread renderThread = null;
   private volatile boolean running = true;
   /**
    * These two flags are set by the repaint methods and tell the next paint what to draw.
    */
   private boolean skipNextPaint = false;
   private boolean partialRepaint = false;

   ViewBase() {
      pagerBar = PagerBar.getInstance();
   }

   public final synchronized void relayout(int bottom) {
      this.contentOffset = 0;
      this.viewBottom = bottom;
      this.buffer = null;
      if (this.mapView != null) {
         int barHeight = this.mapView.measure(this.viewBottom - this.contentOffset, GameCanvas.getInstance().getWidth());
         this.mapView.setBounds(0, this.contentOffset, GameCanvas.getInstance().getWidth(), barHeight);
         this.contentOffset += barHeight;
      }

      int layoutMode = Settings.getInt(33);
      // Settings 33 modes 1 and 2 put the pager bar in a strip of the status bar's height at the
      // screen bottom and give the status bar a right offset equal to the pager width. Other modes
      // stack the measured pager bar directly above viewBottom.
      if (!this.drawingDisabled) {
         switch(layoutMode) {
         case 1:
         case 2:
            this.viewBottom = GameCanvas.getInstance().getHeight() - this.mapView.getHeight3();
            pagerBar.layoutBar(0, GameCanvas.getInstance().getHeight() - this.mapView.getHeight3(), GameCanvas.getInstance().getWidth(), this.mapView.getHeight3(), this.mapView.getHeight3());
            this.mapView.setRightOffset(pagerBar.getWidth2());
            break;
         default:
            int pagerHeight = pagerBar.measure(this.viewBottom - this.contentOffset, GameCanvas.getInstance().getWidth());
            this.viewBottom -= pagerHeight;
            pagerBar.layoutBar(0, this.viewBottom, GameCanvas.getInstance().getWidth(), pagerHeight, this.mapView.getHeight3());
            this.mapView.setRightOffset(0);
         }
      }

      // The buffer was cleared above, so every relayout takes a fresh screen-sized image.
      if (this.buffer == null) {
         this.buffer = UiResources.getBlankImage(GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
      }

      this.onLayout();
      if (this.activePanel != null) {
         // Panels are inset by the spacing on the left, right and top.
         this.activePanel.layout(UiResources.getSpacing(), UiResources.getSpacing(), GameCanvas.getInstance().getWidth() - 2 * UiResources.getSpacing(), GameCanvas.getInstance().getHeight() - UiResources.getSpacing());
      }

      this.requestRepaint();
   }

   public final void paint(Graphics g) {
      // A partial repaint requested while a panel is open and the buffer is not an overlay falls
      // back to a full paint.
      if (this.partialRepaint && this.activePanel != null && !this.bufferOverlay) {
         this.partialRepaint = false;
      }

      if (this.partialRepaint) {
         this.drawOverlay(g);
         this.partialRepaint = false;
      } else {
         // After repaintRegion, content and focus-group drawing are skipped once, but the buffer,
         // panel and pager bar still draw.
         if (!this.skipNextPaint) {
            this.drawContent(g);
            super.paint(g);
         } else {
            this.skipNextPaint = false;
         }

         // With a panel open, the buffer goes under the panel; with bufferOverlay it is drawn last
         // instead. The anchor 20 is Graphics TOP|LEFT.
         if (this.activePanel != null && !this.bufferOverlay && this.buffer != null) {
            g.drawImage(this.buffer, 0, 0, 20);
         }

         if (this.activePanel != null) {
            // -1 clears any highlighted pager area while a panel covers the screen.
            pagerBar.setActiveArea(-1);
            this.activePanel.paint(g);
         } else {
            // The pager labels are refreshed on each paint from the current soft-key ids.
            pagerBar.setValues(this.leftKeyId, this.rightKeyId, this.fireKeyId, this.selectPanel != null);
            if (!this.drawingDisabled) {
               pagerBar.paint(g);
            }
         }

         if (this.bufferOverlay && this.buffer != null) {
            g.drawImage(this.buffer, 0, 0, 20);
         }
      }

   }

   public abstract void drawContent(Graphics g);

   public void drawOverlay(Graphics g) {
   }

   public abstract void onLayout();

   public void initBuffer() {
      pagerBar.setActiveArea(-1);
      if (this.buffer == null) {
         this.buffer = UiResources.getBlankImage(GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
      }

   }

   /**
    * Order of handling: highlight the pager area, then the open panel, the focus group, and
    * finally column 1 of keyBindings.
    */
   public boolean handleKey(int keyCode) {
      if (pagerBar.setActiveArea(keyCode)) {
         this.requestRepaint();
      }

      if (this.activePanel != null) {
         this.activePanel.handleKey(keyCode);
         return true;
      } else if (super.handleKey(keyCode)) {
         return true;
      } else if (this.keyBindings != null && this.keyBindings.length > 0) {
         for(int index = 0; index < this.keyBindings.length; ++index) {
            if (keyCode == this.keyBindings[index][0]) {
               if (this.keyBindings[index][1] != 0) {
                  this.activateCommand(this.keyBindings[index][1]);
                  return true;
               }

               return false;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public boolean pressKey(int key, boolean down, boolean simulated) {
      if (this.activePanel != null) {
         this.activePanel.pressKey(key, down, simulated);
         return true;
      } else if (super.pressKey(key, down, simulated)) {
         return true;
      } else if (this.keyBindings != null && this.keyBindings.length > 0 && down) {
         for(int index = 0; index < this.keyBindings.length; ++index) {
            if (key == this.keyBindings[index][0]) {
               if (this.keyBindings[index][3] != 0) {
                  this.activateCommand(this.keyBindings[index][3]);
                  return true;
               }

               return false;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public boolean releaseKey(int key, boolean down, boolean simulated) {
      // Clearing the pager highlight on release undoes the highlight set by handleKey or
      // pointerPressed.
      if (pagerBar.setActiveArea(-1)) {
         this.requestRepaint();
      }

      if (this.activePanel != null) {
         return this.activePanel.releaseKey(key, down, simulated);
      } else if (super.releaseKey(key, down, simulated)) {
         return true;
      } else {
         switch(key) {
         // Keys 5, 6 and 7 run the fire, left and right soft-key commands. Fire opens selectPanel
         // instead when one is set.
         case 5:
            if (this.selectPanel != null) {
               this.setActivePanel(this.selectPanel);
            } else {
               this.activateCommand(this.fireKeyId);
            }

            return true;
         case 6:
            this.activateCommand(this.leftKeyId);
            return true;
         case 7:
            this.activateCommand(this.rightKeyId);
            return true;
         default:
            // Other keys fall back to column 2 of keyBindings, and only when down is false.
            if (this.keyBindings != null && this.keyBindings.length > 0 && !down) {
               for(int index = 0; index < this.keyBindings.length; ++index) {
                  if (key == this.keyBindings[index][0]) {
                     if (this.keyBindings[index][2] != 0) {
                        this.activateCommand(this.keyBindings[index][2]);
                        return true;
                     }

                     return false;
                  }
               }

               return false;
            }

            return false;
         }
      }
   }

   public boolean pointerPressed(int x, int y) {
      // Any touch re-enables the device adapter.
      if (!EngineManager.getDeviceAdapter().isEnabled()) {
         EngineManager.getDeviceAdapter().setEnabled(true);
      }

      int area;
      // A touch on the pager bar only highlights its area. The command runs when pointerDragged
      // passes that area id to releaseKey as a key code.
      if ((area = pagerBar.getTouchedArea(x, y, this.viewBottom, GameCanvas.getInstance().getWidth())) != -1) {
         if (pagerBar.setActiveArea(area)) {
            this.requestRepaint();
         }

         return true;
      } else {
         return this.activePanel != null ? this.activePanel.pointerPressed(x, y) : super.pointerPressed(x, y);
      }
   }

   public boolean handleDismiss(int x, int y, boolean held) {
      // A held dismiss with no panel open opens selectPanel. The event counts as handled either
      // way.
      if (this.activePanel == null && held) {
         if (this.selectPanel != null) {
            this.setActivePanel(this.selectPanel);
         }
      }

      return true;
   }

   public boolean pointerReleased(int x, int y) {
      // Moves below the content area belong to the pager bar, whose release pointerDragged
      // handles, so they are ignored here.
      if (y > this.viewBottom) {
         return false;
      } else {
         return this.activePanel != null ? this.activePanel.pointerReleased(x, y) : super.pointerReleased(x, y);
      }
   }

   public boolean pointerDragged(int x, int y) {
      pagerBar.setActiveArea(-1);
      int area;
      // Drags onto the pager bar, then above contentOffset to the status bar, then into the focus
      // group. A drag the focus group consumes also fires the fire-key command.
      if ((area = pagerBar.getTouchedArea(x, y, this.viewBottom, GameCanvas.getInstance().getWidth())) != -1) {
         this.releaseKey(area, false, false);
         return true;
      } else if (this.activePanel != null) {
         return this.activePanel.pointerDragged(x, y);
      } else if (y < this.contentOffset && this.mapView != null) {
         this.mapView.onPointerReleased(x, y);
         return true;
      } else if (super.pointerDragged(x, y)) {
         this.activateCommand(this.fireKeyId);
         return true;
      } else {
         return false;
      }
   }

   public final void activateCommand(int commandId) {
      // navigation commands act on the focused item's own command
      if (ViewManager.isNavigationCommand(commandId) && this.hasCurrent()) {
         int itemCommand;
         // Item values above 1000 are command ids and are activated in turn. Values from 0 to 1000
         // call onUpdate, and negative values do nothing.
         if ((itemCommand = this.current.getValue()) > 1000) {
            this.activateCommand(itemCommand);
         } else if (itemCommand >= 0) {
            this.onUpdate();
         }
      } else if (this.isCommandEnabled(commandId)) {
         // Commands the subclass accepts are reduced to their last digit: 1 closes all panels and
         // 2 closes the top one, so 4512 pops one panel.
         this.handleSystemKey(commandId % 10);
      } else {
         // Other commands are queued to ViewManager.
         ViewManager.enqueueCommand(commandId);
      }
   }

   public final void setActivePanel(BaseScreen3 panel) {
      DisplayQueue.dismissInfo();
      if (panel != null) {
         // A panel that is already active or is an ancestor keeps its parent link, so reopening an
         // ancestor jumps back to it without forming a cycle. A null panel only dismisses the info
         // message and resets the hint timer.
         boolean alreadyInStack = false;
         if (panel == this.activePanel) {
            alreadyInStack = true;
         } else if (this.activePanel != null) {
            BaseScreen3 current = this.activePanel;

            while(current.getParent() != null) {
               if ((current = current.getParent()) == panel) {
                  alreadyInStack = true;
                  break;
               }
            }
         }

         if (!alreadyInStack) {
            panel.setParent(this.activePanel);
         }

         this.activePanel = panel;
         // Special-mode panels are laid out before update as well as after it.
         if (this.activePanel.isSpecialMode()) {
            this.activePanel.layout(UiResources.getSpacing(), UiResources.getSpacing(), GameCanvas.getInstance().getWidth() - 2 * UiResources.getSpacing(), GameCanvas.getInstance().getHeight() - UiResources.getSpacing());
         }

         this.activePanel.update();
         this.activePanel.layout(UiResources.getSpacing(), UiResources.getSpacing(), GameCanvas.getInstance().getWidth() - 2 * UiResources.getSpacing(), GameCanvas.getInstance().getHeight() - UiResources.getSpacing());
         this.requestRepaint();
      }

      GameCanvas.getInstance().resetHintTimer();
   }

   public final void handleSystemKey(int key) {
      if (key == 1) {
         this.popAllPanels(true);
      } else if (key == 2) {
         this.popPanel();
      }

   }

   /**
    * Closes the top panel and reveals its parent. When the stack becomes empty, the buffer is
    * ensured and the pager highlight cleared instead of laying out a panel.
    */
   public final void popPanel() {
      if (this.activePanel != null) {
         this.activePanel.onClose();
         this.activePanel = this.activePanel.getParent();
      }

      if (this.activePanel != null) {
         this.activePanel.onShow();
         this.activePanel.layout(UiResources.getSpacing(), UiResources.getSpacing(), GameCanvas.getInstance().getWidth() - (UiResources.getSpacing() + UiResources.getSpacing()), GameCanvas.getInstance().getHeight() - UiResources.getSpacing());
      } else {
         this.initBuffer();
      }

      this.requestRepaint();
   }

   public final void popAllPanels(boolean reinitBuffer) {
      // Closes each panel from the top down to the root.
      while(this.activePanel != null) {
         this.activePanel.onClose();
         this.activePanel = this.activePanel.getParent();
      }

      if (reinitBuffer) {
         this.initBuffer();
      }

      this.requestRepaint();
   }

   public final void returnToParent() {
      if (this.parentPanel != null) {
         this.setActivePanel(this.parentPanel);
      }

   }

   public void onHide() {
      this.mapView.onExit();
   }

   /**
    * Applies the unit and device settings, subscribes to event 1993, runs the subclass hook and
    * clears the panel stack. It then starts a fresh repaint thread, which also ends any earlier
    * loop because that loop checks the thread's identity.
    */
   public void onStart() {
      MeasureFormat.setUnitSystem(Settings.getInt(11));
      EngineManager.applyDeviceMode(Settings.getInt(8));
      EngineManager.addListener(this, 1993);
      this.onStarted();
      this.popAllPanels(false);
      this.initBuffer();
      this.reset();
      this.running = true;
      this.renderThread = new Thread(this);
      this.renderThread.start();
   }

   public void onStop() {
      // The repaint loop sees this within one 200 ms sleep and exits.
      this.running = false;
      EngineManager.applyDeviceMode(0);
      EngineManager.removeListener(this, 1993);
      this.popAllPanels(false);
      this.onHide();
   }

   public void initialize() {
      this.mapView = StatusBar.getInstance();
      this.addItem(this.mapView);
   }

   public boolean isCommandEnabled(int commandId) {
      return false;
   }

   public void onConfirmation(int uid, boolean response, String response2) {
      // Each dialog id returns to -1 once answered, whatever the answer.
      Log2.log("confirmationAction, id: " + uid);
      if (uid == this.pendingDialogId) {
         if (response) {
            // A yes opens a GPS wait screen and then the factory screen on top of it, so the wait
            // screen becomes that screen's parent.
            this.setActivePanel(GpsWaitScreen.createWaiting(this, true));
            this.setActivePanel(ScreenFactory2.create(this));
         }

         this.pendingDialogId = -1;
      } else if (uid == this.updateDialogId) {
         if (response) {
            String url;
            // A yes opens the license engine's connection address through the platform and then
            // stops the engines. When the address is null nothing happens, and engines stop even
            // if the platform request throws.
            if ((url = EngineManager.getLicenseEngine().getConnectionInfo()) != null) {
               try {
                  ViewManager.getMidlet().platformRequest(url);
               } catch (ConnectionNotFoundException ignored) {
               }

               EngineManager.stopEngines(false);
            }
         }

         this.updateDialogId = -1;
      } else if (uid == this.licenseDialogId) {
         if (response) {
            this.setActivePanel(LicenseMenuScreen.getInstance(this));
         }

         this.licenseDialogId = -1;
      }

   }

   public void onStarted() {
   }

   /**
    * Full repaint: both flags are cleared so the next paint draws every layer.
    */
   public final void requestRepaint() {
      this.partialRepaint = false;
      this.skipNextPaint = false;
      GameCanvas.getInstance().repaint();
   }

   /**
    * The region is repainted without redrawing content, because paint skips drawContent and the
    * focus group once.
    */
   public final void repaintRegion(int x, int y, int width, int height) {
      this.skipNextPaint = true;
      this.partialRepaint = false;
      GameCanvas.getInstance().repaint(x, y, width, height);
   }

   /**
    * For this request paint calls only drawOverlay, unless a panel is open and the buffer is not
    * an overlay.
    */
   public final void repaintPartial(int x, int y, int width, int height) {
      this.partialRepaint = true;
      this.skipNextPaint = false;
      GameCanvas.getInstance().repaint(x, y, width, height);
   }

   public final void relayoutToScreen() {
      GameCanvas.getInstance().getWidth();
      // Lays out against the full canvas height.
      this.relayout(GameCanvas.getInstance().getHeight());
   }

   public static int getScreenWidth() {
      return GameCanvas.getInstance().getWidth();
   }

   public static int getScreenHeight() {
      return GameCanvas.getInstance().getHeight();
   }

   public final boolean isDrawingDisabled() {
      return this.drawingDisabled;
   }

   public final void setDrawingDisabled(boolean flag) {
      this.drawingDisabled = flag;
      // Changing the flag rebuilds the buffer and the whole layout.
      this.initBuffer();
      this.relayoutToScreen();
   }

   public final String toString() {
      String name = this.getClass().getName();
      // Strips the package prefix at the last '.' (char 46), so a.b.MapView gives MapView.
      if (name.lastIndexOf(46) > 0) {
         name = name.substring(name.lastIndexOf(46) + 1);
      }

      return name;
   }

   protected void onUpdate() {
   }

   public void pause() {
      this.resumable = false;
   }

   public boolean handle(AppEvent event) {
      // A true result marks the event as handled here.
      switch(event.getType()) {
      case 501:
      case 605:
      case 610:
      case 611:
      case 705:
         // These event types only dismiss the current alert.
         DisplayQueue.dismissAlert();
         return true;
      case 820:
         // Tracks load and a progress alert shows only when a track log engine exists.
         if (EngineManager.getTrackLogEngine() != null) {
            EngineManager.getTrackLogEngine().loadTracks();
            DisplayQueue.pushTypedAlert((ActionHandler)null, Resources.getLocalisedString("PROGRESS_LOADING_PLEASE_WAIT"), 6);
         }

         return true;
      case 940:
         // The payload is the offered version string; the stored id lets onConfirmation recognise
         // the answer.
         this.updateDialogId = DisplayQueue.pushAlert(this, Resources.getFormattedString("CONFIRM_UPDATE_APPLICATION", (String)event.getPayload()) + " " + Resources.getFormattedString("TEXT_CURRENT_APP_VERSION", ViewManager.getMidlet().getAppProperty("MIDlet-Version")), (String)null);
         return true;
      case 961:
         // A license alert is pushed only when none is already awaiting an answer.
         if (this.licenseDialogId == -1) {
            this.licenseDialogId = DisplayQueue.pushAlert(this, Resources.getLocalisedString("NOTE_MAP_LICENSE_EXPIRED") + ". " + Resources.getLocalisedString("MAP_LOADING_OFF") + ". " + Resources.getLocalisedString("NOTE_LICENSE_BUY_OR_INSERT"), (String)null);
         }

         return true;
      case 963:
         if (this.licenseDialogId == -1) {
            this.licenseDialogId = DisplayQueue.pushAlert(this, Resources.getLocalisedString("NOTE_LICENSE_EXPIRED") + ". " + Resources.getLocalisedString("MAP_LOADING_OFF") + ". " + Resources.getLocalisedString("NOTE_LICENSE_BUY_OR_INSERT"), (String)null);
         }

         return true;
      case 1003:
         VariantValue value;
         if ((value = (VariantValue)event.getPayload()) != null) {
            // Payload type 11 updates the unit system. The method returns false so that other
            // handlers still receive the event.
            switch(value.getType()) {
            case 11:
               MeasureFormat.setUnitSystem(value.asInt());
               break;
            default:
               break;
            }
         }

         return false;
      default:
         return false;
      }
   }

   public final int getReservedHeight() {
      // Height of the status bar.
      return this.mapView.getHeight3();
   }

   public void run() {
      try {
         // Each 200 ms tick requests a full repaint. An out-of-memory error or exception ends the
         // loop after logging, and out-of-memory also requests a collection first.
         while(this.running && this.renderThread == Thread.currentThread()) {
            try {
               Thread.sleep(200L);
            } catch (InterruptedException ignored) {
            }

            this.requestRepaint();
         }
      } catch (OutOfMemoryError oom) {
         System.gc();
         Log2.getInstance().error("ViewBase: run() OOM ex: " + oom.toString());
      } catch (Exception ex) {
         Log2.getInstance().error("ViewBase: run() ex: " + ex.toString());
      }

   }

   public final void setBufferOverlay(boolean bufferOverlay) {
      this.bufferOverlay = bufferOverlay;
   }

   public static void saveScreenshot(Image image) {
      if (image != null) {
         byte[] data;

         try {
            // When encoding throws, nothing is stored, but the saved notice still shows. The file
            // name is a timestamp with a .bmp suffix.
            data = BmpEncoder.toBmp(image);
         } catch (Exception ex) {
            data = null;
         }

         if (data != null) {
            EngineManager.getAppFolderEngine().storeFile(AppDataStore.resolveScreenshotsPath(MeasureFormat.formatFileStamp(Settings.now()) + ".bmp"), data, false);
         }

         DisplayQueue.showNotice(Resources.getLocalisedString("TEXT_SCREENCAPTURE_SAVED"));
      }

   }

   public final String getTitle() {
      BaseWidget item;
      // Prefers the open panel's help text, then the focused item's text, and otherwise returns
      // null.
      if (this.activePanel != null) {
         String helpText = this.activePanel.getHelpText();
         return helpText;
      } else if (this.hasCurrent() && (item = this.getItem(this.selectedIndex)) != null) {
         return item.getText();
      } else {
         return null;
      }
   }
}
