/*
 * Holds the program's shared UI resources in static state: it maps numeric color ids to theme
 * properties, loads images lazily from the app data store, caches them, and supplies drawing
 * helpers. applyDisplaySize picks icon and layout metrics from the display size and sets
 * topbarSizeMode from the height, while initFonts builds the fonts and may raise topbarSizeMode.
 * The icon, topbar and compass loaders choose their S, M or L folder from these modes, so those
 * two calls should run before images are fetched. resetCache and applyDisplaySize clear the
 * size-dependent caches so later calls load images at the new size.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one set of caches, fonts and metrics is shared by all callers.
 */
public final class UiResources {
  /**
   * Built on first use by getPlaceholderImage and returned for every icon that cannot be found or
   * has a null name.
   */
  private static Image placeholderImage;
  /**
   * Keyed by icon name, or name plus "_gray" for grayscale variants; the folder is not part of the
   * key, so entries keep the size they were loaded at until resetCache clears them.
   */
  private static Hashtable iconCache;
  /**
   * Filled in one pass by loadTargetIcons while it is empty; its keys also serve as the list of
   * target icon names. resetCache does not clear it.
   */
  private static Hashtable targetIconCache;
  /**
   * Keyed by image name; cleared on every applyDisplaySize and by resetCache.
   */
  private static Hashtable topbarCache;
  /**
   * Keyed by image name only; neither resetCache nor applyDisplaySize clears it.
   */
  private static Hashtable compassCache;
  /**
   * One of 40, 56 or 80, selecting the icons/S, icons/M or icons/L folder; set by
   * applyDisplaySize.
   */
  private static int iconSizeMode;
  /**
   * One of 16, 26 or 36, selecting the S, M or L folder for topbar and compass images; set by
   * applyDisplaySize from the height and raised by initFonts from the font height.
   */
  private static int topbarSizeMode;
  /**
   * Size passed to the previous applyDisplaySize; zero until the first call, which makes that call
   * size itself from its own arguments.
   */
  private static int displayAreaWidth;
  private static int displayAreaHeight;
  /**
   * The single-image fields below are loaded or built on first use and then reused; only blank,
   * gradient and alert body images are dropped by resetCache and applyDisplaySize.
   */
  private static Image cancelImage;
  private static Image gradientImage;
  private static Image alertBodyImage;
  private static Image uncheckedRadioAltImage;
  private static Image uncheckedRadioImage;
  private static Image checkedRadioAltImage;
  private static Image checkedRadioImage;
  private static Image recordImage;
  private static Image pauseImage;
  private static Image stopImage;
  private static Image transparentImage;
  private static Image mouseCursorImage;
  private static Image mapCursorImage;
  private static Image selectionShownImage;
  private static Image selectionNavImage;
  private static Image blankImage;
  /**
   * All four fonts are null until initFonts runs; the radio image methods read textFont and need
   * it set.
   */
  public static Font defaultFont;
  public static Font textFont;
  public static Font boldTextFont;
  public static Font titleFont;
  /**
   * Layout metrics, replaced as a set by applyDisplaySize according to the display size tier.
   */
  private static int paddingLarge;
  private static int paddingSmall;
  private static int marginLarge;
  private static int marginSmall;
  private static int spacing;
  private static int rowHeight;
  private static int smallTextSize;
  private static int itemSize;
  private static int separatorSize;
  
  static {
     placeholderImage = null;
     iconCache = new Hashtable(120);
     targetIconCache = new Hashtable(60);
     topbarCache = new Hashtable(15);
     compassCache = new Hashtable(5);
     // Until applyDisplaySize runs, icons come from the small folders and topbar images from
     // topbar/S.
     iconSizeMode = 40;
     topbarSizeMode = 16;
     displayAreaWidth = 0;
     displayAreaHeight = 0;
     cancelImage = null;
     gradientImage = null;
     alertBodyImage = null;
     uncheckedRadioAltImage = null;
     uncheckedRadioImage = null;
     checkedRadioAltImage = null;
     checkedRadioImage = null;
     recordImage = null;
     pauseImage = null;
     stopImage = null;
     transparentImage = null;
     mouseCursorImage = null;
     mapCursorImage = null;
     selectionShownImage = null;
     selectionNavImage = null;
     blankImage = null;
     paddingLarge = 4;
     paddingSmall = 2;
     marginLarge = 5;
     marginSmall = 2;
     spacing = 10;
     rowHeight = 12;
     smallTextSize = 12;
     itemSize = 12;
     separatorSize = 3;
  }

  /**
   * Resolves an id to the color named by a theme property; ids are grouped by hundreds (100s
   * common, 200s menu, 300s bars, 400s info view, compass and map, 500s routes, tracks and
   * targets, 700s select menu, 800s buttons, splash, alerts and gauges).
   */
  public static final int getColor(int id) {
    switch (id) {

      case 100:
          return Resources.getHexProperty2("color.common.background");
      case 101:
          return Resources.getHexProperty2("color.common.outline");
      case 102:
          return Resources.getHexProperty2("color.common.text");
      case 103:
          return Resources.getHexProperty2("color.common.note.background");
      case 104:
          return Resources.getHexProperty2("color.common.note.outline");
      case 105:
          return Resources.getHexProperty2("color.common.note.text");

      case 200:
          return Resources.getHexProperty2("color.menu.outline");
      case 201:
          return Resources.getHexProperty2("color.menu.title.background");
      case 202:
          return Resources.getHexProperty2("color.menu.title.text");
      case 203:
          return Resources.getHexProperty2("color.menu.action.background");
      case 204:
          return Resources.getHexProperty2("color.menu.action.text");
      case 205:
          return Resources.getHexProperty2("color.menu.body.background");
      case 206:
          return Resources.getHexProperty2("color.menu.body.text");
      case 207:
          return Resources.getHexProperty2("color.menu.selection.background");
      case 208:
          return Resources.getHexProperty2("color.menu.selection.outline");
      case 209:
          return Resources.getHexProperty2("color.menu.selection.text");
      case 210:
          return Resources.getHexProperty2("color.menu.button.background");
      case 211:
          return Resources.getHexProperty2("color.menu.button.outline");
      case 212:
          return Resources.getHexProperty2("color.menu.buttonsel.background");
      case 213:
          return Resources.getHexProperty2("color.menu.buttonsel.outline");

      case 300:
          return Resources.getHexProperty2("color.menubar.background");
      case 301:
          return Resources.getHexProperty2("color.menubar.outline");
      case 302:
          return Resources.getHexProperty2("color.menubar.text");
      case 303:
          return Resources.getHexProperty2("color.topbar.background");
      case 304:
          return Resources.getHexProperty2("color.topbar.outline");
      case 305:
          return Resources.getHexProperty2("color.topbar.text");
      case 306:
          return Resources.getHexProperty2("color.topbar.pendingcounter");
      case 307:
          return Resources.getHexProperty2("color.bottombar.background");
      case 308:
          return Resources.getHexProperty2("color.bottombar.outline");
      case 309:
          return Resources.getHexProperty2("color.bottombar.text");
      case 310:
          return Resources.getHexProperty2("color.menubar.button.background");
      case 311:
          return Resources.getHexProperty2("color.menubar.button.outline");
      case 312:
          return Resources.getHexProperty2("color.menubar.button.text");
      case 313:
          return Resources.getHexProperty2("color.topinfobar.background");
      case 314:
          return Resources.getHexProperty2("color.topinfobar.outline");
      case 315:
          return Resources.getHexProperty2("color.topinfobar.text");
      case 316:
          return Resources.getHexProperty2("color.menubar.buttonsel.background");
      case 317:
          return Resources.getHexProperty2("color.menubar.buttonsel.outline");
      case 318:
          return Resources.getHexProperty2("color.menubar.buttonsel.text");

      case 400:
          return Resources.getHexProperty2("color.infoview.field.background");
      case 401:
          return Resources.getHexProperty2("color.infoview.field.outline");
      case 402:
          return Resources.getHexProperty2("color.infoview.field.text");

      case 430:
          return Resources.getHexProperty2("color.compass");
      case 431:
          return Resources.getHexProperty2("color.compass.text");
      case 432:
          return Resources.getHexProperty2("color.compass.arrow");
      case 433:
          return Resources.getHexProperty2("color.compass.arrow.outline");

      case 460:
          return Resources.getHexProperty2("color.map.background");
      case 461:
          return Resources.getHexProperty2("color.map.text");
      case 462:
          return Resources.getHexProperty2("color.my.position");
      case 463:
          return Resources.getHexProperty2("color.my.position.outline");
      case 464:
          return Resources.getHexProperty2("color.my.position.tip");

      case 500:
          return Resources.getHexProperty2("color.route.line");
      case 501:
          return Resources.getHexProperty2("color.route.outline");
      case 502:
          return Resources.getHexProperty2("color.route.line.visited");
      case 503:
          return Resources.getHexProperty2("color.route.line.to.next");
      case 504:
          return Resources.getHexProperty2("color.route.waypointnumbers");

      case 510:
          return Resources.getHexProperty2("color.mypos.track.line");
      case 511:
          return Resources.getHexProperty2("color.mypos.track.outline");
      case 512:
          return Resources.getHexProperty2("color.shown.track.line");
      case 513:
          return Resources.getHexProperty2("color.shown.track.outline");

      case 520:
          return Resources.getHexProperty2("color.target.base");
      case 521:
          return Resources.getHexProperty2("color.target.outline");
      case 522:
          return Resources.getHexProperty2("color.target.arrow.tip");
      case 523:
          return Resources.getHexProperty2("color.target.arrow.back");
      case 524:
          return Resources.getHexProperty2("color.target.arrow.outline");

      case 530:
          return Resources.getHexProperty2("color.target.trail.line");
      case 531:
          return Resources.getHexProperty2("color.target.trail.outline");

      case 540:
          return Resources.getHexProperty2("color.distance.line");
      case 541:
          return Resources.getHexProperty2("color.distance.outline");

      case 550:
          return Resources.getHexProperty2("color.selection.line");
      case 551:
          return Resources.getHexProperty2("color.selection.outline");

      case 601:
          return Resources.getHexProperty2("color.mappath.level");

      case 701:
          return Resources.getHexProperty2("color.select.menu.body.background");
      case 702:
          return Resources.getHexProperty2("color.select.menu.body.outline");
      case 703:
          return Resources.getHexProperty2("color.select.menu.body.text");
      case 704:
          return Resources.getHexProperty2("color.select.menu.selection.background");
      case 705:
          return Resources.getHexProperty2("color.select.menu.selection.outline");
      case 706:
          return Resources.getHexProperty2("color.select.menu.selection.text");
      case 707:
          return Resources.getHexProperty2("color.select.menu.title.background");
      case 708:
          return Resources.getHexProperty2("color.select.menu.title.outline");
      case 709:
          return Resources.getHexProperty2("color.select.menu.title.text");

      case 801:
          return Resources.getHexProperty2("color.scroll.background");
      case 802:
          return Resources.getHexProperty2("color.scroll.outline");
      case 803:
          return Resources.getHexProperty2("color.main.view.gradient.top");
      case 804:
          return Resources.getHexProperty2("color.main.view.gradient.bottom");
      case 805:
          return Resources.getHexProperty2("color.button.text");
      case 806:
          return Resources.getHexProperty2("color.select.gradient.top");
      case 807:
          return Resources.getHexProperty2("color.select.gradient.bottom");
      case 808:
          return Resources.getHexProperty2("color.scroll.gradient.left");
      case 809:
          return Resources.getHexProperty2("color.scroll.gradient.left");
      case 810:
          return Resources.getHexProperty2("color.button.gradient.top");
      case 811:
          return Resources.getHexProperty2("color.button.gradient.bottom");
      case 812:
          return Resources.getHexProperty2("color.button.border");
      case 813:
          return Resources.getHexProperty2("color.button.selected.gradient.top");
      case 814:
          return Resources.getHexProperty2("color.button.selected.gradient.bottom");
      case 815:
          return Resources.getHexProperty2("color.button.selected.border");
      case 816:
          return Resources.getHexProperty2("color.button.selected.text");
      case 817:
          return Resources.getHexProperty2("splash.bar.gradient1");
      case 818:
          return Resources.getHexProperty2("splash.bar.gradient2");
      case 819:
          return Resources.getHexProperty2("color.splash.background.gradient1");
      case 820:
          return Resources.getHexProperty2("color.splash.background.gradient2");
      case 821:
          return Resources.getHexProperty2("color.splash.progress");
      case 822:
          return Resources.getHexProperty2("color.splash.progress.background");
      case 823:
          return Resources.getHexProperty2("color.splash.progress.outline");
      case 824:
          return Resources.getHexProperty2("color.menu.action.gradient");
      case 825:
          return Resources.getHexProperty2("color.select.gradient.top.dimmed");
      case 826:
          return Resources.getHexProperty2("color.select.gradient.bottom.dimmed");
      case 827:
          return Resources.getHexProperty2("color.select.menu.body.text.dimmed");
      case 828:
          return Resources.getHexProperty2("color.select.menu.selection.text.dimmed");
      case 829:
          return Resources.getHexProperty2("color.radiobutton.outline");
      case 830:
          return Resources.getHexProperty2("color.radiobutton.background");
      case 831:
          return Resources.getHexProperty2("color.radiobutton.foreground");
      case 832:
          return Resources.getHexProperty2("color.ownpos.info");

      case 833:
          return Resources.getHexProperty2("color.alert.title.background");
      case 834:
          return Resources.getHexProperty2("color.alert.title.text");
      case 835:
          return Resources.getHexProperty2("color.alert.title.outline");
      case 836:
          return Resources.getHexProperty2("color.alert.body.text");
      case 837:
          return Resources.getHexProperty2("color.alert.body.gradient.top");
      case 838:
          return Resources.getHexProperty2("color.alert.body.gradient.bottom");
      case 839:
          return Resources.getHexProperty2("color.alert.body.outline");

      case 843:
          return Resources.getHexProperty2("color.splash.version.number");

      case 844:
          return Resources.getHexProperty2("color.select.gradient.top.pressed");
      case 845:
          return Resources.getHexProperty2("color.select.gradient.bottom.pressed");

      case 846:
          return Resources.getHexProperty2("color.gauge.color1");
      case 847:
          return Resources.getHexProperty2("color.gauge.color2");
      case 848:
          return Resources.getHexProperty2("color.gauge.color3");
      case 849:
          return Resources.getHexProperty2("color.gauge.color4");
      case 850:
          return Resources.getHexProperty2("color.gauge.color5");
      case 851:
          return Resources.getHexProperty2("color.gauge.color6");
      case 852:
          return Resources.getHexProperty2("color.gauge.color7");
    }

    // Any id without a case returns 0, which as an RGB color is black.
    return 0;
  }

  /**
   * Returns the cached image if present, else loads it from the folder for the current
   * iconSizeMode, falling back to icons/S. A null name returns the placeholder without touching
   * the cache.
   */
  static Image loadIcon(String i) {
    if (i == null) {
      return getPlaceholderImage();
    }

    // Folder chosen from iconSizeMode: 56 gives icons/M, 80 gives icons/L, anything else icons/S.
    String folder = "icons/S/";
    if (iconSizeMode == 56)
      folder = "icons/M/";
    else if (iconSizeMode == 80)
      folder = "icons/L/";


    //First try to load already cached image
    if (iconCache.containsKey(i))
      return (Image) iconCache.get(i);

    // Reached only on a cache miss, so the data store is read once per icon name until the cache
    // is cleared.
    AppDataStore appFolder = EngineManager.getAppFolderEngine();

     //Then try if image exists at correct resolution
    Image icon = appFolder.loadImage(folder, i);
    // For mode 40 the small folder was already the first try, so the fallback is skipped.
    if (icon == null && iconSizeMode != 40) {
      //Then try even lower resolution
      icon = appFolder.loadImage("icons/S/", i);
    }
    // The placeholder is cached under the name too, so a missing icon is not looked up again until
    // resetCache.
    if (icon == null) {
      icon = getPlaceholderImage();
    }

    //Save icon
    iconCache.put(i, icon);

    return icon;
  }

  /**
   * Same lookup as loadIcon, but with gray set the image is turned grayscale and cached under name
   * plus "_gray", so plain and gray copies coexist in iconCache. With gray false it shares the
   * plain-name entry with loadIcon.
   */
  static Image loadIconVariant(String i, boolean gray) {
    if (i == null) {
      return getPlaceholderImage();
    }

    String folder = "icons/S/";
    if (iconSizeMode == 56)
      folder = "icons/M/";
    else if (iconSizeMode == 80)
      folder = "icons/L/";

    // Only the cache key gets the suffix; the file is still loaded under the plain name.
    String iim = i;
    if (gray) {
      iim += "_gray";
    }

    //First try to load already cached image
    if (iconCache.containsKey(iim))
      return (Image) iconCache.get(iim);

    AppDataStore appFolder = EngineManager.getAppFolderEngine();

     //Then try if image exists at correct resolution
    Image icon = appFolder.loadImage(folder, i);
    if (icon == null && iconSizeMode != 40) {
      //Then try even lower resolution
      icon = appFolder.loadImage("icons/S/", i);
    }

    // The placeholder is cached as it is, without grayscale conversion.
    if (icon == null) {
      icon = getPlaceholderImage();
    } else {
      if (gray)
        icon = toGrayscale(icon);
    }

    //Save icon
    iconCache.put(iim, icon);

    return icon;
  }

  /**
   * Loads the whole target icon set on the first call; returns null for a null name or a name not
   * in the set.
   */
  public static final Image getTargetIcon(String i) {
    if (i != null) {
      loadTargetIcons();
      return (Image) targetIconCache.get(i);
    } else {
      return null;
    }
  }

  /**
   * Builds a new Vector from the cache keys each call; the order is whatever the Hashtable
   * enumeration gives, so callers wanting order must sort it, for example with sortStrings.
   */
  public static final Vector getTargetIconNames() {
    loadTargetIcons();

    Vector ret = new Vector();
    Enumeration iconEnum = targetIconCache.keys();

    while (iconEnum.hasMoreElements()) {
      ret.addElement(iconEnum.nextElement());
    }

    return ret;
  }

  /**
   * Loaded once; if loading throws or returns null the field stays null and the next call tries
   * again.
   */
  public static final Image getRecordImage() {
    if (recordImage == null) {
      try {
        AppDataStore appFolder = EngineManager.getAppFolderEngine();
        recordImage = appFolder.loadImage("bg/", "record");
      } catch (Exception e) {
      }
    }

    return recordImage;
  }

  /**
   * Lazily loaded like getRecordImage, retried while the field is null.
   */
  public static final Image getPauseImage() {
    if (pauseImage == null) {
      try {
        AppDataStore appFolder = EngineManager.getAppFolderEngine();
        pauseImage = appFolder.loadImage("bg/", "pause");
      } catch (Exception e) {
      }
    }

    return pauseImage;
  }

  /**
   * Lazily loaded like getRecordImage, retried while the field is null.
   */
  public static final Image getStopImage() {
    if (stopImage == null) {
      try {
        AppDataStore appFolder = EngineManager.getAppFolderEngine();
        stopImage = appFolder.loadImage("bg/", "stop");
      } catch (Exception e) {
      }
    }

    return stopImage;
  }

  /**
   * Builds an 8x8 ARGB image whose pixels all have alpha zero, so drawing it leaves the target
   * unchanged.
   */
  public static final Image getTransparentImage() {
    if (transparentImage == null) {
      try {
        int[] pixels = new int[64];

        for (int i = 0; i < pixels.length; i++) {
          pixels[i] = 0x00000000;
        }

        transparentImage = Image.createRGBImage(pixels, 8, 8, true);
      } catch (Exception e) {
      }
    }

    return transparentImage;
  }

  /**
   * The folder follows iconSizeMode at the first successful load; resetCache does not clear this
   * field, so the image keeps that size afterwards.
   */
  public static final Image getCancelImage() {
    if (cancelImage == null) {
      try {
        //Load image with appropriate size
        String folder = "icons/S/";

        if (iconSizeMode == 56) {
          folder = "icons/M/";
        } else if (iconSizeMode == 80) {
          folder = "icons/L/";
        }

        AppDataStore appFolder = EngineManager.getAppFolderEngine();
        cancelImage = appFolder.loadImage(folder, "cancel");
      } catch (Exception e) {
      }
    }

    return cancelImage;
  }

  /**
   * Keeps one image and rebuilds it whenever the requested size differs, so alternating between
   * two sizes rebuilds each time. All w*h pixels get the same ARGB value with alpha processing on.
   * If building throws, for example for a zero or negative size, the previous image (possibly of
   * another size) or null is returned.
   */
  public static final Image getBlankImage(int w, int h) {
    if (blankImage == null ||
        (blankImage.getWidth() != w || blankImage.getHeight() != h)) {
      try {
        int[] pixels = new int[w * h];


        for (int i = 0; i < pixels.length; i++) {
          pixels[i] = 0xbe000000;
        }

        blankImage = Image.createRGBImage(pixels, w, h, true);
      } catch (Exception e) {
      }
    }

    return blankImage;
  }

  /**
   * Not cached: every call loads the image again, and null is returned if loading throws.
   */
  public static final Image getAboutImage() {
    Image aboutImage = null;

    try {
      AppDataStore appFolder = EngineManager.getAppFolderEngine();
      aboutImage = appFolder.loadImage("bg/", "about");
    } catch (Exception e) {
    }

    return aboutImage;
  }

  /**
   * Loaded once from map/ and retried while null.
   */
  public static final Image getMapCursorImage() {
    if (mapCursorImage == null) {
      try {
        AppDataStore appFolder = EngineManager.getAppFolderEngine();
        mapCursorImage = appFolder.loadImage("map/", "cursor_map");
      } catch (Exception e) {
      }
    }

    return mapCursorImage;
  }

  /**
   * Loaded once from map/ and retried while null.
   */
  public static final Image getMouseCursorImage() {
    if (mouseCursorImage == null) {
      try {
        AppDataStore appFolder = EngineManager.getAppFolderEngine();
        mouseCursorImage = appFolder.loadImage("map/", "cursor_mouse");
      } catch (Exception e) {
      }
    }

    return mouseCursorImage;
  }

  /**
   * Loaded once from map/ and retried while null.
   */
  public static final Image getSelectionNavImage() {
    if (selectionNavImage == null) {
      try {
        AppDataStore appFolder = EngineManager.getAppFolderEngine();
        selectionNavImage = appFolder.loadImage("map/", "selection_nav");
      } catch (Exception e) {
      }
    }

    return selectionNavImage;
  }

  /**
   * Loaded once from map/ and retried while null.
   */
  public static final Image getSelectionShownImage() {
    if (selectionShownImage == null) {
      try {
        AppDataStore appFolder = EngineManager.getAppFolderEngine();
        selectionShownImage = appFolder.loadImage("map/", "selection_shown");
      } catch (Exception e) {
      }
    }

    return selectionShownImage;
  }

  /**
   * Caches by name; the folder comes from topbarSizeMode (26 gives M, 36 gives L, else S). Entries
   * last until applyDisplaySize or resetCache clears the cache. Unlike the other loaders, nothing
   * here catches exceptions.
   */
  public static final Image getTopbarImage(String i) {
    if (!topbarCache.containsKey(i)) {
      String folder = "topbar/S/";

      if (topbarSizeMode == 26) {
        folder = "topbar/M/";
      } else if (topbarSizeMode == 36) {
        folder = "topbar/L/";
      }

      AppDataStore appFolder = EngineManager.getAppFolderEngine();
      topbarCache.put(i, appFolder.loadImage(folder, i));
    }

    return (Image) topbarCache.get(i);
  }

  /**
   * Folder follows topbarSizeMode like getTopbarImage. If loading or storing throws, nothing is
   * cached and null is returned, so the next call tries again.
   */
  public static final Image getCompassImage(String i) {
    String folder = "compass/S/";

    if (topbarSizeMode == 26) {
      folder = "compass/M/";
    } else if (topbarSizeMode == 36) {
      folder = "compass/L/";
    }

    Image compassImage = null;

    if (compassCache.containsKey(i)) {
      compassImage = (Image) compassCache.get(i);
    } else {
      try {
        AppDataStore appFolder = EngineManager.getAppFolderEngine();
        compassImage = appFolder.loadImage(folder, i);
        compassCache.put(i, compassImage);
      } catch (Exception e) {
      }
    }

    return compassImage;
  }

  /**
   * Creates a 20x20 mutable image filled black once and returns that same instance afterwards.
   */
  private static Image getPlaceholderImage() {
    if (placeholderImage == null) {
      placeholderImage = Image.createImage(20, 20);

      Graphics gr = placeholderImage.getGraphics();

      gr.setColor(0x000000);

      gr.fillRect(0, 0, 20, 20);
    }

    return placeholderImage;
  }

  /**
   * Loads every image under targeticons/ into the cache at once, only while it is empty; if
   * nothing gets added, the load repeats on each call.
   */
  private static void loadTargetIcons() {
    if (targetIconCache.isEmpty()) {
      AppDataStore appFolder = EngineManager.getAppFolderEngine();
      appFolder.loadImages("targeticons/", targetIconCache);
    }
  }

  /**
   * Drops the size-dependent images: icons, topbar images and the blank, gradient and alert body
   * images. Target icons, compass images, radio images, cursors and the cancel image are kept.
   * System.gc is only a request to the VM.
   */
  public static final void resetCache() {
    gradientImage = null;
    alertBodyImage = null;
    blankImage = null;

    iconCache.clear();
    topbarCache.clear();

    System.gc();
  }

  /**
   * Returns a debug string and updates iconSizeMode, the layout metrics and topbarSizeMode. The
   * tier uses the larger side of the previously recorded display area, or of the new size on the
   * first call. Example: first call 240x320 gives tempSize 320, which is above 208 and below 352,
   * so mode 56 with rowHeight 12. Since 320 is not above 320, topbarSizeMode is 16.
   */
  public static final String applyDisplaySize(int width, int height) {
    StringBuffer sbDbg = new StringBuffer();

    sbDbg.append("oldSize= " + iconSizeMode + " width= " + width + " height=" + height);

    // Saved before the tiers run so the mode change can be detected further down.
    int oldSize = iconSizeMode;

    sbDbg.append(" displayAreaWidth= " + displayAreaWidth + " displayAreaHeight= " + displayAreaHeight);

    int tempSize;
    // After the first call this branch is taken, so the tier is chosen from the size stored by the
    // previous call, not from width and height.
    if (displayAreaWidth > 0 && displayAreaHeight > 0) {
      if (displayAreaWidth > displayAreaHeight) {
        tempSize = displayAreaWidth;
      } else {
        tempSize = displayAreaHeight;
      }
    } else {
      if (width > height) {
        tempSize = width;
      } else {
        tempSize = height;
      }
    }

    // Three tiers: 352 or more gives mode 80, above 208 gives 56, else 40, each with its own
    // padding, margin, spacing, row, text, item and separator sizes.
    if (tempSize >= 352) {
      iconSizeMode = 80;
      paddingLarge = 4;
      paddingSmall = 2;
      marginLarge = 5;
      marginSmall = 2;

      spacing = 10;
      rowHeight = 20;

      smallTextSize = 17;

      itemSize = 16;

      separatorSize = 10;
    } else if (tempSize > 208) {
      iconSizeMode = 56;
      paddingLarge = 4;
      paddingSmall = 2;
      marginLarge = 5;
      marginSmall = 2;

      spacing = 10;
      rowHeight = 12;

      smallTextSize = 11;

      itemSize = 12;

      separatorSize = 4;
    } else {
      iconSizeMode = 40;
      paddingLarge = 2;
      paddingSmall = 1;
      marginLarge = 2;
      marginSmall = 1;

      spacing = 5;
      rowHeight = 10;

      smallTextSize = 9;

      itemSize = 10;

      separatorSize = 3;
    }

    sbDbg.append(" newSize=" + iconSizeMode + " tempSize=" + tempSize);

    // Uses the height alone: 480 gives 36, 340 gives 26, and 320 or less gives 16. This overrides
    // any value initFonts set.
    if (height > 360) {
      topbarSizeMode = 36;
    } else if (height > 320) {
      topbarSizeMode = 26;
    } else {
      topbarSizeMode = 16;
    }

    // The full resetCache runs only when the icon mode changed and both width and height differ
    // from the stored area. Example: going from 240x320 to 240x400 changes only the height, so
    // cached icons are kept.
    if (iconSizeMode != oldSize &&
        (displayAreaWidth != width && displayAreaHeight != height)) {
      resetCache();
      sbDbg.append(" resetIcons()");
    }

    // These caches are dropped on every call, whether or not the mode changed.
    topbarCache.clear();
    blankImage = null;
    gradientImage = null;
    alertBodyImage = null;

    // While boolean setting 34 is on, int setting 33 becomes 1 for a landscape size when the
    // device adapter does not force portrait, and 0 otherwise.
    if (Settings.getBoolean(34)) {
        if (width > height && !EngineManager.getDeviceAdapter().isPortraitForced()) {
          Settings.setInt(33, 1);
        } else {
          Settings.setInt(33, 0);
        }
    }

    // Stored last, so the tier computation of the next call sees this call's size.
    displayAreaWidth = width;
    displayAreaHeight = height;

    return sbDbg.toString();
  }

  /**
   * Returns topbarSizeMode (16, 26 or 36); iconSizeMode is returned by getIconSizeModeValue.
   */
  public static final int getIconSizeMode() {
    return topbarSizeMode;
  }

  /**
   * rad is used as the diameter: the bounding box is rad wide and centered on cx, cy. Example: rad
   * 10 at (50,50) fills the box from 45 to 55.
   */
  public static final void fillCircle(Graphics gr, int cx, int cy, int rad) {
    gr.fillArc(cx - (rad >> 1), cy - (rad >> 1), rad, rad, 0, 360);
  }

  /**
   * Same geometry as fillCircle, drawing only the outline.
   */
  public static final void drawCircle(Graphics gr, int cx, int cy, int rad) {
    gr.drawArc(cx - (rad >> 1), cy - (rad >> 1), rad, rad, 0, 360);
  }

  /**
   * Draws lineWidth one-pixel lines side by side, shifted by half the width first so they center
   * on the given line. Example: a flat line at y=10 with width 3 is drawn at y 9, 10 and 11; with
   * width 4 at 8 through 11.
   */
  public static final void drawThickLine(Graphics gr, int x1, int y1, int x2, int y2, int lineWidth) {
    // Steep lines are thickened horizontally, flat lines vertically
    boolean direction = Math.abs(y2 - y1) > Math.abs(x2 - x1);


    if (Math.abs(y2 - y1) > Math.abs(x2 - x1)) {
      x1 = x1 - (lineWidth >> 1);
      x2 = x2 - (lineWidth >> 1);
    } else {
      y1 = y1 - (lineWidth >> 1);
      y2 = y2 - (lineWidth >> 1);
    }

    for (int i = 0; i < lineWidth; i++) {
      gr.drawLine(x1, y1, x2, y2);

      if (direction) {
        x1++;
        x2++;
      } else {
        y1++;
        y2++;
      }
    }
  }

  /**
   * Draws one line per stripe, side by side across the segment, stripe i using colors[i] and
   * strokeWidths[i] as its color and stroke style. An entry of -1 in either array skips that
   * stripe but keeps its slot. The caller's color and stroke style are restored at the end.
   */
  private static void drawStripedSegment(Graphics gr, int x1, int y1, int x2,
                                         int y2, int[] colors, int[] strokeWidths) {
    if (colors.length < 1 || colors.length != strokeWidths.length) {
      return;
    }

    int origColor = gr.getColor();
    int origStroke = gr.getStrokeStyle();

    int segments = colors.length;

    int[] coords = new int[]{x1, y1, x2, y2};

    int dx = coords[2] - coords[0];
    int dy = coords[3] - coords[1];

    // True for steep segments (|dy| > |dx|); those stripes are offset along x, all others along y.
    boolean isSlopeHorizontal = Math.abs(dy) > Math.abs(dx);
    boolean changeDirection = false;

    // Keep the stripe order consistent regardless of the drawing direction
    if (dx <= 0 && dy >= 0) {
      changeDirection = true;
    } else if (dx < 0 && dy <= 0) {
      if (Math.abs(dy) < Math.abs(dx)) {
        changeDirection = true;
      }
    } else if (dx >= 0 && dy > 0) {
      if (Math.abs(dy) >= Math.abs(dx)) {
        changeDirection = true;
      }
    }

    // Starts half the stripe count before the line. Example: three stripes land at offsets -1, 0
    // and +1.
    if (isSlopeHorizontal) {
      coords[0] = coords[0] - (segments / 2);
      coords[2] = coords[2] - (segments / 2);
    } else {
      coords[1] = coords[1] - (segments / 2);
      coords[3] = coords[3] - (segments / 2);
    }

    if (changeDirection) {
      for (int i = segments - 1; i >= 0; i--) {
        if (colors[i] != -1 && strokeWidths[i] != -1) {
          gr.setColor(colors[i]);
          gr.setStrokeStyle(strokeWidths[i]);
          gr.drawLine(coords[0], coords[1], coords[2], coords[3]);
        }

        if (isSlopeHorizontal) {
          coords[0]++;
          coords[2]++;
        } else {
          coords[1]++;
          coords[3]++;
        }
      }
    } else {
      for (int i = 0; i < segments; i++) {
        if (colors[i] != -1 && strokeWidths[i] != -1) {
          gr.setColor(colors[i]);
          gr.setStrokeStyle(strokeWidths[i]);
          gr.drawLine(coords[0], coords[1], coords[2], coords[3]);
        }

        if (isSlopeHorizontal) {
          coords[0]++;
          coords[2]++;
        } else {
          coords[1]++;
          coords[3]++;
        }
      }
    }

    gr.setColor(origColor);
    gr.setStrokeStyle(origStroke);
  }

  /**
   * points holds Integer values alternating x and y and needs an even count; an odd count reads
   * past the end and throws. Fewer than four values draws nothing. inc is not read. The caller's
   * color and stroke style are restored at the end.
   */
  public static final void drawStripedPolyline(Graphics gr, Vector points,
      int[] colors, int[] strokeWidths, int inc) {
    if (colors.length < 1 || colors.length != strokeWidths.length) {
      return;
    }

    int origColor = gr.getColor();
    int origStroke = gr.getStrokeStyle();

    int x1, y1, x2, y2 = 0, x3, y3, x4, y4;

    // a line must consist of at least two points
    if (points.size() == 2) {
      return;
    }

    // a length must be dividable by two
    if (points.size() < 4) {
      return;
    }

    // With a single color each segment is drawn once with drawLine in that color and stroke style.
    if (colors.length == 1) {
      int id = 0;
      x1 = ((Integer) points.elementAt(id)).intValue();
      id++;
      y1 = ((Integer) points.elementAt(id)).intValue();
      id++;

      x2 = ((Integer) points.elementAt(id)).intValue();
      id++;
      y2 = ((Integer) points.elementAt(id)).intValue();
      id++;

      gr.setColor(colors[0]);
      gr.setStrokeStyle(strokeWidths[0]);
      gr.drawLine(x1, y1, x2, y2);

      while (id < points.size()) {
        x1 = x2;
        y1 = y2;
        x2 = ((Integer) points.elementAt(id)).intValue();
        id++;
        y2 = ((Integer) points.elementAt(id)).intValue();
        id++;

        gr.setColor(colors[0]);
        gr.setStrokeStyle(strokeWidths[0]);
        gr.drawLine(x1, y1, x2, y2);
      }
    } else {
      // Integer.MIN_VALUE marks a point not read yet, so a real coordinate equal to it is treated
      // the same way.
      x1 = x2 = y1 = y2 = x3 = x4 = y3 = y4 = Integer.MIN_VALUE;

      // Each pass moves the previous point into x3/y3 and reads the new one into x4/y4. Segment
      // (x3,y3)-(x4,y4) is drawn once both exist, and the segment ending at x3/y3 is passed again
      // through x1/y1. The last segment is drawn once more after the loop.
      for (int s = 0; s < points.size(); s++) {
        x3 = x4;
        y3 = y4;

        x4 = ((Integer) points.elementAt(s)).intValue();
        s++;
        y4 = ((Integer) points.elementAt(s)).intValue();

        if (x3 != Integer.MIN_VALUE && y3 != Integer.MIN_VALUE &&
            x4 != Integer.MIN_VALUE && y4 != Integer.MIN_VALUE) {
          drawStripedSegment(gr, x3, y3, x4, y4, colors, strokeWidths);
        }

        if (x1 != Integer.MIN_VALUE && y1 != Integer.MIN_VALUE &&
            x3 != Integer.MIN_VALUE && y3 != Integer.MIN_VALUE) {
          drawStripedSegment(gr, x1, y1, x3, y3, colors, strokeWidths);
        }

        x1 = x3;
        y1 = y3;
      }

      drawStripedSegment(gr, x3, y3, x4, y4, colors, strokeWidths);
    }

    gr.setColor(origColor);

    gr.setStrokeStyle(origStroke);
  }

  /**
   * Insertion sort in place, ascending by String.compareTo, which is case-sensitive and compares
   * UTF-16 code units. Equal strings keep their order and a null element throws. Example: [b, a,
   * c] becomes [a, b, c]: a moves before b, and c is skipped by the early check.
   */
  public static final void sortStrings(Vector strings) {
    for (int i = 1; i < strings.size(); i++) {
      String key = (String) strings.elementAt(i);

      if (key.compareTo((String) strings.elementAt(i - 1)) > 0) {
        continue; //already sorted!
      }

      int j;

      for (j = i - 1; j >= 0 && key.compareTo((String) strings.elementAt(j)) < 0;
           j--) {
        strings.setElementAt(strings.elementAt(j), j + 1);
      }

      strings.setElementAt(key, j + 1);
    }
  }

  /**
   * Paints a round rectangle in outsideColor, then one inset by borderWidth on every side in
   * fillColor, so a band of outsideColor stays visible. x2 and y2 are exclusive. Example: x1=0,
   * x2=20 with border 1 gives an outer width of 20 and an inner width of 18 starting at 1.
   */
  public static final void fillRoundedFrame(Graphics gr, int x1, int y1, int x2,
                                            int y2, int borderWidth,
                                            int cornerRadius, int fillColor,
                                            int outsideColor) {
    gr.setColor(outsideColor);
    gr.fillRoundRect(x1, y1, x2 - x1, y2 - y1, cornerRadius, cornerRadius);

    gr.setColor(fillColor);
    gr.fillRoundRect(x1 + borderWidth, y1 + borderWidth, x2 - x1 -
                     (borderWidth << 1),
                     y2 - y1 - (borderWidth << 1), cornerRadius, cornerRadius);
  }

  /**
   * Draws the string cut to fit maxLength with "..." appended. An empty or null string, or
   * maxLength of zero or less, draws nothing.
   */
  public static final void drawTruncatedString(Graphics gr, Font font, int color,
                                             String s, int x, int y,
                                             int anchor, int maxLength) {
    if (maxLength <= 0 || s == null || s.length() <= 0) {
      return;
    }

    gr.setFont(font);
    gr.setColor(color);

    // The fit test and the full draw use the trimmed string, while the truncation below measures
    // prefixes of the untrimmed one.
    if (font.stringWidth(s.trim()) <= maxLength) {
      gr.drawString(s.trim(), x, y, anchor);
    } else {
      //Find the position where string dont fit any more
      int subEnd = 0;

      // Stops at the first prefix whose width reaches maxLength, or one character before the end.
      // Example: if prefixes of 1 to 7 characters fit and 8 does not, subEnd is 7 and the first 4
      // characters plus "..." are drawn; the result's width is not checked again.
      for (int i = 1; i < s.length() && font.stringWidth(s.substring(0, i)) < maxLength;
           i++) {
        subEnd++;
      }

      // subEnd counts how many leading characters still measure under maxLength, and three of them
      // are dropped to make room for the "...". When fewer than three characters fit, none are
      // kept and only the "..." is drawn.
      gr.drawString(s.substring(0, Math.max(0, subEnd - 3)).trim() + "...", x, y,
                    anchor);
    }
  }

  /**
   * Draws nothing when font or s is null or when x or y is zero or negative, so text anchored at
   * the screen edge 0 is skipped.
   */
  public static final void drawColoredString(Graphics gr, Font font, int color,
                                             String s, int x, int y, int anchor) {
    if (font == null || s == null || x <= 0 || y <= 0) {
      return;
    }
    
    gr.setFont(font);
    gr.setColor(color);

    gr.drawString(s, x, y, anchor);
  }  
  
  /**
   * Mode 1 uses small fonts throughout. Otherwise text is medium and the title large, but text
   * drops to small when the title would be no more than 3 pixels taller. Font heights of 26 or
   * more raise topbarSizeMode to 26 and 36 or more to 36; nothing here lowers it, and a later
   * applyDisplaySize replaces it.
   */
  public static void initFonts(int mapTextSizeMode) {
    defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    if (mapTextSizeMode == 1) {
      textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      boldTextFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

      titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

      if (defaultFont.getHeight() >= 26) {
        topbarSizeMode = 26;
      }

      if (defaultFont.getHeight() >= 36) {
        topbarSizeMode = 36;
      }
    } else {
      textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      boldTextFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

      titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

      if ((titleFont.getHeight() - textFont.getHeight()) <= 3) {
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldTextFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      }

      if (textFont.getHeight() >= 26) {
        topbarSizeMode = 26;
      }

      if (textFont.getHeight() >= 36) {
        topbarSizeMode = 36;
      }
    }
  }

  /**
   * Fills h rows, each a horizontal line from x to x+w-1, blending from topColor in the first row
   * to bottomColor in the last by an integer percentage. Example: h=3 gives 100, 50 and 0 percent
   * of topColor. style is not read.
   */
  public static void drawGradient(Graphics g, int topColor,
                            int bottomColor, int x, int y, int w, int h,
                            int style) {
    for (int i = 0; i < h; i++) {
      int gradStepPercent = 100 * (h - 1 - i) / (h - 1);

      // Each channel is mixed on its own: with a top red of 200, a bottom red of 100 and 50
      // percent, red is (200*50+100*50)/100 = 150. Only the low 24 bits are used, so any alpha is
      // dropped.
      g.setColor(((((topColor >> 16 & 255) * gradStepPercent +
                    (bottomColor >> 16 & 255) *
                    (100 - gradStepPercent)) /
                   100) << 16) |
                 ((((topColor >> 8 & 255) * gradStepPercent +
                    (bottomColor >> 8 & 255) *
                    (100 - gradStepPercent)) /
                   100) << 8) |
                 ((((topColor & 255) * gradStepPercent +
                    (bottomColor & 255) *
                    (100 - gradStepPercent)) /
                   100)));

      g.drawLine(x, y + i, x + w - 1, y + i);
    }
  }

  public static int getIconSizeModeValue() {
    return iconSizeMode;
  }

  /**
   * Built once from colors 803 and 804 at the first size requested; later calls return that image
   * whatever w and h are, until resetCache or applyDisplaySize drops it.
   */
  public static final Image getGradientImage(int w, int h) {
    if (gradientImage == null) {
      Graphics gr = null;

      gradientImage = Image.createImage(w, h);

      if (gradientImage != null) {
        gr = gradientImage.getGraphics();

        if (gr != null) {
          drawGradient(gr, getColor(803), getColor(804), 0, 0, w, h, 0);
          gr.drawImage(gradientImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
      }
    }

    return gradientImage;
  }

  public static final Image getAlertBodyImage(int w, int h) {
    // Dialogs are built on any thread while showNotify (applyDisplaySize) may drop the cached
    // image: the image is read once and the new one stored after it is drawn.
    Image image = alertBodyImage;
    // Rebuilt whenever the requested size differs from the cached one, so only the most recent
    // size is kept.
    if (image == null ||
        (image.getWidth() != w || image.getHeight() != h)) {
      image = Image.createImage(w, h);
      Graphics gr = image.getGraphics();

      drawGradient(gr, getColor(837), getColor(838), 0, 0, w, h, 0);
      gr.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
      alertBodyImage = image;
    }

    return image;
  }

  /**
   * Weights red, green and blue by 30, 59 and 11 percent and keeps alpha. Each term rounds down on
   * its own, so white becomes 76+150+28 = 254 rather than 255.
   */
  private static Image toGrayscale(Image src) {
    int[] pixels = new int[src.getWidth() * src.getHeight()];
    src.getRGB(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

    for (int i = 0; i < pixels.length; i++) {
      int alpha = pixels[i] >>> 24;
      int red = (pixels[i] >> 16) & 0xff;
      int green = (pixels[i] >> 8) & 0xff;
      int blue = pixels[i] & 0xff;

      int gray = red * 30 / 100 + green * 59 / 100 + blue * 11 / 100;

      // The fields do not overlap, so adding them gives the same result as OR.
      pixels[i] = (alpha << 24) + (gray << 16) + (gray << 8) + gray;
    }

    return Image.createRGBImage(pixels, src.getWidth(), src.getHeight(), true);
  }


  /**
   * Stores the color in an opaque 1x1 image and reads it back, returning the value as getRGB
   * reports it on this device. buildRadioImage relies on this to compare its key color with pixels
   * read through getRGB.
   */
  public static int toDeviceColor(int color) {
    Image colorImage = Image.createRGBImage(new int[] {color}, 1, 1, false);

    int[] rgb_buf = new int[1];
    colorImage.getRGB(rgb_buf, 0, 1, 0, 0, 1, 1);

    return rgb_buf[0];
  }

  /**
   * Brightness starts at 255 and drops by 15 for each multiple of 6 in i beyond the first. The
   * first of the checks i%6, i%5, i%4, i%3, i%2 that is zero picks the channels; if none is zero
   * only blue is set. Example: i=10 has steps 1, so 255, and 10%5 is zero, giving yellow 0xFFFF00.
   * i=14 gives steps 2, so 240, and only 14%2 is zero, giving green 0x00F000.
   */
  public static int paletteColor(int i) {
    int c = 255;

    //First decide stepping of color
    int steps = i / 6;

    for (int j = 1; j < steps; j++) {
      c -= 15;
    }

    //Then define what color is left most significant
    if (i % 6 == 0) {
      //Red
      c = (c << 16);
    } else if (i % 5 == 0) {
      //Yellow
      c = (c << 16) + (c << 8);
    } else if (i % 4 == 0) {
      //Cyan
      c = (c << 8) + c;
    } else if (i % 3 == 0) {
      //Red
      c = (c << 16);
    } else if (i % 2 == 0) {
      //Green
      c = (c << 8);
    }

    // The hex round trip leaves c & 0xffffff, which clears any bits a negative c would set above
    // 24.
    String h = Integer.toHexString(c & 0xffffff);
    c = Integer.parseInt(h, 16);

    return UiResources.toDeviceColor(c);
  }

  /**
   * Size is the textFont height minus 2, so initFonts must run first. The image is rebuilt when
   * that height differs from the cached one, for example after a font change.
   */
  public static final Image getCheckedRadioImage(boolean alt) {
    int size = textFont.getHeight() - 2;

    if (alt) {
      if (checkedRadioAltImage == null ||
          checkedRadioAltImage.getHeight() != size) {
        buildRadioImage(true, alt);
      }

      return checkedRadioAltImage;
    } else {
      if (checkedRadioImage == null ||
          checkedRadioImage.getHeight() != size) {
        buildRadioImage(true, alt);
      }

      return checkedRadioImage;
    }
  }

  /**
   * Same size rule as getCheckedRadioImage, using the unchecked pair of fields.
   */
  public static final Image getUncheckedRadioImage(boolean alt) {
    int size = textFont.getHeight() - 2;

    if (alt) {
      if (uncheckedRadioAltImage == null ||
          uncheckedRadioAltImage.getHeight() != size) {
        buildRadioImage(false, alt);
      }

      return uncheckedRadioAltImage;
    } else {
      if (uncheckedRadioImage == null ||
          uncheckedRadioImage.getHeight() != size) {
        buildRadioImage(false, alt);
      }

      return uncheckedRadioImage;
    }
  }

  /**
   * Draws onto a mutable image pre-filled with a key color, then turns every pixel still equal to
   * that key transparent. The result is stored as an immutable ARGB image in one of four fields
   * chosen by checked and alt. Checked draws a circle, since the arc equals the size, outlined in
   * 829 and filled with 830; alt adds an inner disc inset by 3 in 831. Unchecked draws a square
   * with corner arc 0; alt adds an X of two 3-pixel lines in 831.
   */
  private static final void buildRadioImage(boolean checked, boolean alt) {
    int size = textFont.getHeight() - 2;

    Graphics g = null;
    Image img = Image.createImage(size, size);

    g = img.getGraphics();

    // Key color, turned transparent below
    int renderColor = toDeviceColor(0x123456);

    g.setColor(renderColor);
    g.fillRect(0, 0, img.getWidth(), img.getHeight());

    if (checked) {
      fillRoundedFrame(g, 0, 0, size, size, 1, size, getColor(830), getColor(829));

      if (alt) {
        fillRoundedFrame(g, 3, 3, size - 3, size - 3, 1, size, getColor(831), getColor(829));
      }
    }else {
      fillRoundedFrame(g, 0, 0, size, size, 1, 0, getColor(830), getColor(829));

      if (alt) {
        g.setColor(getColor(831));
        drawThickLine(g, 3, 3, size - 4, size - 4, 3);
        drawThickLine(g, 3, size - 4, size - 4, 3, 3);
      }
    }

    g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);

    // The pixels are read through getRGB, like the key computed by toDeviceColor, so both sides of
    // the comparison use the same device representation.
    int[] pixels = new int[img.getWidth() * img.getHeight()];
    img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

    for (int i = 0; i < pixels.length; i++) {
      if (pixels[i] == renderColor) {
        pixels[i] =  0x00000000;
      }
    }

    if (checked) {
      if (alt) {
        checkedRadioAltImage = Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
      } else {
        checkedRadioImage = Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
      }
    } else {
      if (alt) {
        uncheckedRadioAltImage = Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
      } else {
        uncheckedRadioImage = Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
      }
    }
  }

  /**
* @return the paddingLarge
*/
  public static final int getPaddingLarge() {
    // 4 for the two larger display tiers, 2 for the smallest.
    return paddingLarge;
  }

  /**
   * @return the paddingSmall
   */
  public static final int getPaddingSmall() {
    // 2 for the two larger display tiers, 1 for the smallest.
    return paddingSmall;
  }

  /**
   * @return the marginLarge
   */
  public static final int getMarginLarge() {
    // 5 for the two larger display tiers, 2 for the smallest.
    return marginLarge;
  }

  /**
   * @return the marginSmall
   */
  public static final int getMarginSmall() {
    // 2 for the two larger display tiers, 1 for the smallest.
    return marginSmall;
  }

  /**
   * @return the spacing
   */
  public static final int getSpacing() {
    // 10 for the two larger display tiers, 5 for the smallest.
    return spacing;
  }

  /**
   * @return the rowHeight
   */
  public static final int getRowHeight() {
    // 20, 12 or 10 from the largest tier to the smallest.
    return rowHeight;
  }

  /**
   * @return the smallTextSize
   */
  public static final int getSmallTextSize() {
    // 17, 11 or 9 from the largest tier to the smallest, with 12 before the first
    // applyDisplaySize.
    return smallTextSize;
  }

  /**
   * @return the itemSize
   */
  public static final int getItemSize() {
    // 16, 12 or 10 from the largest tier to the smallest.
    return itemSize;
  }

  /**
   * @return the separatorSize
   */
  public static final int getSeparatorSize() {
    // 10, 4 or 3 from the largest tier to the smallest.
    return separatorSize;
  }

  /**
   * An instance holds no state; every member is static.
   */
  public UiResources() {
    super();
  }
}
