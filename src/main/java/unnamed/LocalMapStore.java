/*
 * Serves map tile requests from map files on the device through one lazily created instance built
 * on MapRequestWorker. open creates that instance only when the device maps folder resolves and
 * exists, and loads zoom levels first. dispatchResult saves changed levels, stops the worker and
 * clears the instance, so a later open builds a new one. handleRequest picks a zoom level,
 * collects its candidate layers and hands the first tile found at the position to the AppDataStore
 * load queue. A static ring of nine recent tiles drops the icon of the oldest tile as each new one
 * arrives.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class LocalMapStore extends MapRequestWorker {
   public static int cacheLimit = 100;
   private static LocalMapStore instance = null;
   /**
    * Ring of the nine most recently cached tiles; tileIndex holds the slot written last.
    */
   private static RouteEntry[] recentTiles = new RouteEntry[9];
   private static int tileIndex = 0;
   private AppDataStore storage = null;
   private Vector tileList = null;

   private LocalMapStore(AppDataStore storage, MapEngine engine) {
      super(engine, "MAPLocal");
      this.storage = storage;
      // The listener is attached only when a store is supplied.
      if (this.storage != null) {
         this.storage.setListener(engine);
      }

      this.tileList = new Vector();
   }

   /**
    * Returns any existing instance unchanged. Otherwise it returns null when the maps path does
    * not resolve or does not exist, so callers must handle null.
    */
   public static LocalMapStore open(AppDataStore store, MapEngine engine) throws IOException {
      if (instance == null) {
         if (AppDataStore.resolveDevicePath("maps/") == null) {
            instance = null;
         } else if (!FileUtil.exists(AppDataStore.resolveDevicePath("maps/"))) {
            instance = null;
         } else {
            // Levels are loaded before construction so that ZoomLevel.findLevel in handleRequest
            // has data to search.
            ZoomLevel.loadLevels();
            instance = new LocalMapStore(store, engine);
         }
      }

      return instance;
   }

   /**
    * Same as open with the app folder store, except that an IOException becomes null.
    */
   static LocalMapStore reopen(MapEngine engine) {
      try {
         return open(EngineManager.getAppFolderEngine(), engine);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Result codes: 12 when a tile was found and queued for loading, -100 when no layer holds a
    * tile at the position, and -300 when no zoom level matches.
    */
   public final void handleRequest(Request request, ActivationResponse response) {
      response.errCode = -100;
      if (request.filter == null) {
         // With no level given, one is chosen from maxX and the integer mean of minX and minY; for
         // example, minX 10 and minY 21 give 15.
         request.filter = ZoomLevel.findLevel(request.maxX, (request.minX + request.minY) / 2);
      }

      if (request.filter != null) {
         // The list is reused across requests and emptied before fillMapLayers refills it.
         if (this.tileList == null) {
            this.tileList = new Vector();
         } else {
            this.tileList.removeAllElements();
         }

         request.filter.fillMapLayers(request.position, this.tileList);
         MapLayer foundLayer = null;
         RouteEntry foundTile = null;

         // The first non-null layer that has a tile at the position wins, in the order
         // fillMapLayers added them.
         for(int index = 0; index < this.tileList.size(); ++index) {
            MapLayer layer;
            if ((layer = (MapLayer)this.tileList.elementAt(index)) != null && (foundTile = layer.tileAt(request.position)) != null) {
               foundLayer = layer;
               break;
            }
         }

         if (foundTile != null) {
            // The tile and its layer travel with the request into the storage load queue.
            request.preferences = foundTile;
            request.projection = foundLayer;
            this.storage.enqueueTileLoad(request);
            response.errCode = 12;
         } else {
            response.errCode = -100;
         }

      } else {
         response.errCode = -300;
      }
   }

   /**
    * Does nothing when no instance exists; changed zoom levels are saved before the worker stops.
    */
   public static final void dispatchResult() {
      if (instance != null) {
         ZoomLevel.saveChanged();
         instance.stop();
         instance = null;
      }

   }

   public static String getBasePath() {
      return AppDataStore.resolveDevicePath("maps/");
   }

   public static String getMapsDirectory() {
      return "maps/";
   }

   public final void releaseTile(Request request) {
      this.storage.enqueueTileStore(request);
   }

   /**
    * Drops each slot's icon before emptying the slot. Resetting tileIndex to 0 makes the next
    * cacheTile write slot 1.
    */
   public static final void clearTileCache() {
      for(int index = 0; index < 9; ++index) {
         if (recentTiles[index] != null) {
            recentTiles[index].icon = null;
         }

         recentTiles[index] = null;
      }

      tileIndex = 0;
   }

   /**
    * Finds or creates the level's layer under a key built from themeId's digit and letter plus
    * layerId. A new layer is registered with the given ids and scale, so repeated calls with the
    * same level and ids return the same object. Returns null only when no level is given or found.
    */
   public static MapLayer getTile(ZoomLevel level, int layerId, int themeId, int scale) {
      if (level == null) {
         level = ZoomLevel.findLevel(themeId, scale);
      }

      if (level == null) {
         return null;
      } else {
         String key = String.valueOf(CodeMapper.digitForCode(themeId)) + CodeMapper.letterForCode(themeId) + String.valueOf(layerId);
         MapLayer layer;
         if ((layer = level.getMapLayer(key)) != null) {
            return layer;
         } else {
            layer = new MapLayer();
            layer.layerId = layerId;
            layer.themeId = themeId;
            layer.scale = scale;
            level.addMapLayer(key, layer);
            return layer;
         }
      }
   }

   /**
    * Writes the slot after the one written last and wraps after nine: with tileIndex 8 the slot is
    * 0. The tile being replaced loses its icon, and a garbage collection is requested each time
    * slot 0 is written.
    */
   public static final void cacheTile(RouteEntry tile) {
      int slot = (tileIndex + 1) % 9;
      if (recentTiles[slot] != null) {
         recentTiles[slot].icon = null;
      }

      recentTiles[slot] = tile;
      tileIndex = slot;
      if (slot == 0) {
         System.gc();
      }

   }
}
