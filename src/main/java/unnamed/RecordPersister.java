/*
 * Persists settings, map zoom levels and messages in three RMS record stores from a background
 * thread. Callers queue prioritized tasks (save a setting or zoom level, store a message, load
 * messages or levels), and run() dispatches them by code, reporting results through events. Each
 * record begins with its own record ID and a store-type key, written by serialize and read back by
 * deserialize to pick the item class. loadSettings fills a 49-entry cache and a table from setting
 * type to record ID that later saves use to overwrite records directly; setRunning(true) waits on
 * saveLock until queued zoom-level saves drain before shutting down.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordPersister extends BackgroundService implements Runnable
{
// Member Constants
	private static final String[] STORE_NAMES = { "MyWayOutSettings" ,"MyWayOutMapLevels" ,"MyWayOutMessages" };
// Member Variables
	private int[] recordIds = null;
	/**
	 * Setting values indexed by setting type, sized to 49 in loadSettings; while it is null,
	 * getSetting reads the store instead.
	 */
	private Vector settingsCache = null;
	/**
	 * Monitor that setRunning waits on and notifyIfIdle signals once pendingMapLevels falls below
	 * one.
	 */
	private Object saveLock = new Object();
	/**
	 * Zoom-level saves queued but not yet handled: queueMapLevelSave adds one and the 1007 task
	 * subtracts one, never going below zero.
	 */
	private int pendingMapLevels = 0;
	/**
	 * Progress value read by getState: 2 while loadMapLevels walks the levels, 3 while one is
	 * converted or rebuilt from files, 1 otherwise.
	 */
	private int state = 1;

	public RecordPersister( MessageHandler owner , int primary ) {
		super( owner , 1 );
	}
	
	/**
	 * Linear search of the names RecordStore.listRecordStores returns; a null list, meaning the
	 * suite owns no stores, gives false.
	 */
	private final static boolean storeExists( String storeName )
	{
		String[] rmsList;
		if ( (rmsList = RecordStore.listRecordStores()) != null ) {
			for ( int i = 0; i < rmsList.length; i++ ) {
				if ( rmsList[i].equals(storeName) ) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Tries every store even after a failure, so one store that cannot be deleted makes the result
	 * false while the others are still removed.
	 */
	public final static synchronized boolean deleteAllStores()
	{
		boolean erased = true;
		for ( int i = 0; i < STORE_NAMES.length; i++ ) {
			try {
				RecordStore.deleteRecordStore( STORE_NAMES[i] );
			} catch ( Exception e1 ) {
				erased = false;
			}
		}
		return erased;
	}

	/**
	 * Opens without creating, so a missing store throws, is logged and yields false; the store is
	 * closed in finally whatever happens.
	 */
	private synchronized boolean deleteRecord( String storeName , int recordIndex )
	{
		boolean deleted = false;
		RecordStore store = null; 
		try {
			if ( (store = RecordStore.openRecordStore( storeName , false , RecordStore.AUTHMODE_PRIVATE , false )) != null ) {
				store.deleteRecord( recordIndex );
				deleted = true;
			}
		} catch ( Exception e1 ) {
			deleted = false;
			log( e1.toString() );
		} finally {
			try {
				if ( store != null ) {
					store.closeRecordStore();
				}			
			} catch ( Exception e1 ) {
				log( e1.toString() );
			}
		}
		return deleted;
	}

	/**
	 * Overwrites a record in place at a known record ID, rejecting a null item or an ID of zero or
	 * less before opening. The item's key and slot are stamped first so the serialized header
	 * matches where it is stored; setRecord throws for an ID absent from the store, and any
	 * exception just yields false.
	 */
	private synchronized boolean writeRecord( String storeName , int recordIndex , StoredItem item )
	{
		boolean written = false;
		byte[] data;
		RecordStore store = null; 
		try {
			if ( item == null || recordIndex <= 0 ) {
				written = false;
			} else if ( (store = RecordStore.openRecordStore( storeName , true , RecordStore.AUTHMODE_PRIVATE , false )) != null ) {
				item.setKey( getStoreType( storeName ) );
				item.setSlot( recordIndex );
				if ( (data = serialize( (StoredItem)item )) != null ) {
					if ( item.getSlot() != -1 ) {
						store.setRecord( recordIndex , data, 0, data.length );
						written = true;
					} else {
						written = false;
					}
				} else {
					written = false;
				}
			}
		} catch ( Exception e1 ) {
			written = false;
		} finally {
			try {
				if ( store != null ) {
					store.closeRecordStore();
				}			
			} catch ( Exception e1 ) {
			}
		}
		return written;
	}

	/**
	 * Scans every record for one whose item matches the given one. With overwrite true and a
	 * match, that record is replaced at its existing ID; otherwise the item is appended. Returns
	 * false if serialization fails or anything throws.
	 */
	private synchronized boolean upsertRecord( String storeName , StoredItem item , boolean overwrite )
	{
		boolean saved = false;
		byte[] data;
		RecordStore store = null; 
		RecordEnumeration enumerator = null;
		int slot = -1;
		try {
			if ( item != null ) {
				if ( (store = RecordStore.openRecordStore( storeName , true , RecordStore.AUTHMODE_PRIVATE , false )) != null ) {
					enumerator = store.enumerateRecords( null , null , false);
					StoredItem dummy = null;
					if ( enumerator != null ) {
						while ( enumerator.hasNextElement() ) {
							if ( (dummy = deserialize( enumerator.nextRecord() )) != null ) {
								if ( dummy.matches( item ) ) {
									slot = dummy.getSlot();
									break;
								}
							}
						}
					}
					// This first serialize only tests that the item can be written; it is redone
					// below after slot and key change.
					if ( (data = serialize( (StoredItem)item )) != null ) {
						if ( slot != -1 && overwrite == true ) {
							item.setSlot( slot );
							item.setKey( getStoreType( storeName ) );
							data = serialize( (StoredItem)item );
							store.setRecord( slot , data , 0 , data.length );
						} else {
							// getNextRecordID gives the ID addRecord is about to assign, so the
							// header's slot equals the record's ID; if the last record added was
							// 7, the item is stored as record 8 with slot 8.
							item.setSlot( store.getNextRecordID() );
							item.setKey( getStoreType( storeName ) );
							data = serialize( (StoredItem)item );
							store.addRecord( data , 0 , data.length );
						}
						saved = true;
					}
				}
			}
		} catch ( Exception e1 ) {
			saved = false;
		} finally {
			try {
				if ( enumerator != null ) {
					enumerator.destroy();
				}
			} catch ( Exception e1 ) {
				log( e1.toString() );
			}
			try {
				if ( store != null ) {
					store.closeRecordStore();
				}			
			} catch ( Exception e1 ) {
			}
		}
		return saved;
	}

	/**
	 * Worker loop that takes tasks via nextTask and dispatches by code until shutdown is set. The
	 * inner loop sits inside the try so a Throwable from one task is logged and the loop resumes
	 * instead of ending the thread; after shutdown, event 3 is fired.
	 */
	public final void run()
	{
		PrioritizedItem nextTask;
		while ( ! shutdown ) {
			try {
				while ( ! shutdown ) {
					if ( (nextTask = nextTask()) != null ) {
						switch ( nextTask.getCode() ) {
							case 1001: {
								loadIncomingMessages();
								break;
							}
							case 1005: {
								VariantValue savedItem = (VariantValue)nextTask.getValue();
								// A known record ID for this setting type means a direct
								// overwrite; otherwise upsertRecord searches and appends. Either
								// failure is reported as event 1005 carrying the value.
								if ( recordIds != null && recordIds[ savedItem.getType() ] != 0 ) {
									boolean saved = writeRecord( "MyWayOutSettings" , recordIds[ savedItem.getType() ] , savedItem );
									if ( saved == false ) {
										sendEvent( new AppEvent( 1005 , savedItem ) );
									}
								} else {
									boolean saved = upsertRecord( "MyWayOutSettings" , savedItem , true );
									if ( saved == false ) {
										sendEvent( new AppEvent( 1005 , savedItem ) );
									}
								}
								break;
							}
							case 1007: {
								ZoomLevel newLevel = (ZoomLevel)nextTask.getValue();
								// Counted as handled before the save, so notifyIfIdle below can
								// wake setRunning's waiter once no levels remain.
								if ( pendingMapLevels > 0 ) {
									pendingMapLevels -= 1;								
								}
								if ( upsertRecord( "MyWayOutMapLevels" , newLevel , true ) ) {
									sendEvent( new AppEvent( 1007, null ) );
								} else {
									// A failed level save reuses the failed-setting code 1005, but
									// carries no value.
									sendEvent( new AppEvent( 1005 , null ) );
								}
								notifyIfIdle();
								break;
							}
							case 1003: {
								Message2 message = (Message2)nextTask.getValue();
								if ( message != null ) {
									// With overwrite false, every message is appended even when a
									// matching record already exists.
									upsertRecord( "MyWayOutMessages" , message , false );
								}
								break;
							}
							case 1009: {
								loadMapLevels();
								break;
							}
						}
					}
				}
			} catch ( Throwable defect1 ) {
				log( "run() ex:" + defect1.toString() );
			}
		}    		
		fireEvent( new AppEvent( 3 , null ) );
	}

	/**
	 * Both true and false end in shutdown; true first blocks on saveLock until every queued
	 * zoom-level save is handled, so those levels reach the store before the worker stops. An
	 * interrupt ends the wait early.
	 */
	public final void setRunning( boolean newState )
	{
		if ( newState == true ) {
			synchronized ( saveLock ) {
				try {
					while ( pendingMapLevels > 0 ) {
						saveLock.wait();
					}
				} catch ( InterruptedException e ) {
				}
			}
		}
		shutdown();
	}

	public final void setSuspended( boolean newState )
	{
	}

	/**
	 * The worker thread starts before settings load, so queued tasks can run while loadSettings
	 * fills the cache on the caller's thread.
	 */
	public final int initialize()
	{
		startThread( this );
		loadSettings();
		return 1;
	}

	/**
	 * Record layout is the slot int, the key int, then the item's own state, so a setting in slot
	 * 5 begins 00 00 00 05 00 00 00 01. Returns null after logging if writing fails; close errors
	 * are only logged.
	 */
	private synchronized byte[] serialize( StoredItem item )
	{
		byte[] data = null;
	    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	    DataOutputStream out = null;
		try {
		    out = new DataOutputStream( byteStream );
		    out.writeInt( item.getSlot() );
		    out.writeInt( item.getKey() );
		    item.writeState( out );
		    out.flush();
			data = byteStream.toByteArray();
		} catch ( IOException ex ) {
			log( ex.toString() );
		} finally {
			try {
				if ( out != null ) {
					out.close();
				}
				byteStream.close();
			} catch ( IOException ex ) {
				log( ex.toString() );
			}
	    }
		return data;
	}

	/**
	 * Direct fetch by record ID; a missing store or ID throws inside, which is logged and gives
	 * null.
	 */
	private synchronized StoredItem readRecord( String storeName , int recordIndex )
	{
		StoredItem item = null;
		RecordStore store = null; 
		try {
			if ( (store = RecordStore.openRecordStore( storeName , false , RecordStore.AUTHMODE_PRIVATE , false )) != null ) {
				item = deserialize( store.getRecord( recordIndex ) );
			}
		} catch ( Exception ex ) {
			log( ex.toString() );
			item = null;
		} finally {
			try {
				if ( store != null ) {
					store.closeRecordStore();
				}			
			} catch ( Exception ex ) {
				log( ex.toString() );
			}
		}
		return item;
	}

	/**
	 * Linear scan returning the first record whose item accepts the given ID; null when none do or
	 * the store is missing.
	 */
	private synchronized StoredItem findRecordById( String storeName , int valueId )
	{
		StoredItem item = null;
		RecordStore store = null;
		RecordEnumeration enumerator = null;
		try {
			if ( (store = RecordStore.openRecordStore( storeName , false , RecordStore.AUTHMODE_PRIVATE , false )) != null ) {
				enumerator = store.enumerateRecords( null , null , false);
				StoredItem dummy = null;
				if ( enumerator != null ) {
					while ( enumerator.hasNextElement() ) {
						if ( (dummy = deserialize( enumerator.nextRecord() )) != null ) {
							if ( dummy.accepts( valueId ) ) {
								item = dummy;
								break;
							}
						}
					}				
				}
			}
		} catch ( Exception ex ) {
			log( ex.toString() );
			item = null;
		} finally {
			try {
				if ( enumerator != null ) {
					enumerator.destroy();
				}
			} catch ( Exception ex ) {
				log( ex.toString() );
			}
			try {
				if ( store != null ) {
					store.closeRecordStore();
				}			
			} catch ( Exception ex ) {
				log( ex.toString() );
			}
		}
		return item;
	}

	/**
	 * Linear scan for the first record matching dummy. A zoom level that deserialize locked
	 * because its state could not be read is deleted from the map-level store and skipped rather
	 * than returned.
	 */
	private synchronized StoredItem findMatchingRecord( String storeName , StoredItem dummy )
	{
		StoredItem item = null;
		RecordStore store = null;
		RecordEnumeration enumerator = null;
		try {
			if ( (store = RecordStore.openRecordStore( storeName , false , RecordStore.AUTHMODE_PRIVATE , false )) != null ) {
				enumerator = store.enumerateRecords( null , null , false);
				StoredItem dummy2 = null;
				if ( enumerator != null ) {
					while ( enumerator.hasNextElement() ) {
						dummy2 = deserialize( enumerator.nextRecord() );
						// Key 2 is the zoom-level key from getStoreType, which lets the record be
						// treated as a ZoomLevel.
						if ( dummy2.getKey() == 2 ) {
							ZoomLevel zoomLevel;
							if ( (zoomLevel = (ZoomLevel)dummy2) != null ) {
								if ( zoomLevel.isLocked() ) {
									// We got a bad deserialization
									deleteRecord( "MyWayOutMapLevels" , zoomLevel.getSlot() );
									dummy2 = null;
									log( "GET_ZOOMLEVEL FAILED  - ZoomLevel " + zoomLevel.getName() + "  " + zoomLevel.getSlot() + " was corrupted and has been removed" );
								}
							}
						}
						if ( dummy2 != null ) {
							if ( dummy2.matches( dummy ) ) {
								item = dummy2;
								break;
							}
						}
					}				
				}
			}
		} catch ( Exception ex ) {
			log( "getRecord() exception type=" + dummy.getKey() + " id=" + dummy.getSlot() + " errorStr=" + ex.toString() );
			item = null;
		} finally {
			try {
				if ( enumerator != null ) {
					enumerator.destroy();
				}
			} catch ( Exception ex ) {
				log( ex.toString() );
			}
			try {
				if ( store != null ) {
					store.closeRecordStore();
				}			
			} catch ( Exception ex ) {
				log( ex.toString() );
			}
		}
		return item;
	}

	/**
	 * Reads the slot and key serialize wrote, builds an empty item of the class the key names (1
	 * setting, 2 zoom level, 3 message) and lets it read its own state; an unknown key gives null.
	 * On a read error a setting's string is cleared and a zoom level is locked so callers can
	 * detect it, while messages and other keys become null.
	 */
	private synchronized StoredItem deserialize( byte[] data )
	{
		int id = -1;
		StoredItem item = null;
	    ByteArrayInputStream byteStream = new ByteArrayInputStream( data );
	    DataInputStream in = null;
	    int megaId = -1;
		try {
		    in = new DataInputStream( byteStream );
		    id = in.readInt();
		    // A header of slot 12 and key 2, for example, yields new ZoomLevel(12) before its
		    // state is read.
		    switch ( megaId = in.readInt() ) {
		    	case 1: {
		    		item = new VariantValue( id );
		    		break;
		    	}
		    	case 2: {
		    		item = new ZoomLevel( id );
		    		break;
		    	}
		    	case 3 : {
		    		item = new Message2( id );
		    		break;
		    	}
		    	default: {
		    		item = null;
		    	}
		    }
		    if ( item != null ) {
		    	item.readState( in );
		    }
		} catch ( IOException ex ) {
			// Something went wrong set the level to lock and return
			switch ( megaId ) {
		    	case 1: {
		    		VariantValue dummy = (VariantValue)item;
		    		dummy.setString( (String)null );
		    		item = (StoredItem)dummy;
		    		break;
		    	}
		    	case 2: {
		    		ZoomLevel dummy;
		    		if ( (dummy = (ZoomLevel)item) != null ) {
		    			dummy.lock();
		    		}
		    		item = (StoredItem)dummy;
		    		break;
		    	}
		    	default: {
		    		item = null;
		    	}
			}
			log( ex.toString() );
		} finally {
			try {
				if ( in != null ) {
					in.close();
				}
				byteStream.close();
			} catch ( IOException ex ) {
				log( ex.toString() );
			}
	    }
		return item;
	}

	/**
	 * Serves from the cache once loadSettings has built it, so id must then lie in 0 to 48 and a
	 * type never loaded gives null. Before that, it reads the record by known ID or scans the
	 * store.
	 */
	public final synchronized VariantValue getSetting( int id )
	{
		VariantValue settingValue2 = null;
		if ( settingsCache != null ) {
			settingValue2 = (VariantValue)settingsCache.elementAt( id );
		} else if ( recordIds == null || recordIds[id] == 0 ) {
			settingValue2 = (VariantValue)findRecordById( "MyWayOutSettings" , id );
		} else {
			settingValue2 = (VariantValue)readRecord( "MyWayOutSettings" , recordIds[id] );
		}
		return settingValue2;
	}

	/**
	 * A positive type updates the cache at once and emits event 1003 with the value, which needs
	 * the cache loadSettings builds; every change, type 0 included, is queued as a priority-1
	 * save.
	 */
	public final void saveSetting( VariantValue change )
	{
		if ( change.getType() > 0 ) {
			settingsCache.setElementAt( change , change.getType() );
			sendEvent( new AppEvent( 1003 , change ) );
		}
		addTask( new PrioritizedItem( 1005 , 1 , change ) );
	}

	/**
	 * Level loading runs later on the worker thread as a priority-0 task.
	 */
	public final void requestMapLevelLoad()
	{
		addTask( new PrioritizedItem( 1009 , 0 , null ) );
	}

	public final void requestMessageLoad()
	{
		addTask( new PrioritizedItem( 1001 , 0 , null ) );
	}

	public final void queueMessage( Message2 command )
	{
		addTask( new PrioritizedItem( 1003 , 0 , command ) );
	}
 
	/**
	 * Hands each stored message to the SMS engine. Event 1001 is sent from finally, so listeners
	 * hear it even when the store is missing or reading fails.
	 */
	private void loadIncomingMessages()
	{
		RecordStore store = null; 
		RecordEnumeration enumerator = null;
		try {
	    	if ( (store = RecordStore.openRecordStore( "MyWayOutMessages" , false , RecordStore.AUTHMODE_PRIVATE , false )) != null ) {
	    		if ( (enumerator = store.enumerateRecords( null , null , false)) != null ) {
	    			while ( enumerator.hasNextElement() ) {
	    				Message2 message = null;
	    				if ( (message = (Message2)deserialize( enumerator.nextRecord() )) != null ) {
	    					EngineManager.getSmsEngine().storeMessage( message );
	    				}
	    			}
	    		}
	    	}
		} catch ( Exception ex ) {
			log( "taskLoadIncomingMessages() " + ex.toString() );
		} finally {
			try {
				if ( enumerator != null ) {
					enumerator.destroy();
				}
			} catch ( Exception ex ) {
				log( ex.toString() );
			}
			try {
				if ( store != null ) {
					store.closeRecordStore();
				}			
			} catch ( Exception ex ) {
				log( "taskLoadIncomingMessages() " + ex.toString() );
			}
			sendEvent( new AppEvent( 1001 , null ) );
		}
	}
    
	/**
	 * Key written into each record header; a name outside the three stores gives -1.
	 */
	private synchronized int getStoreType( String storeName )
	{
		if ( 	storeName.equals( "MyWayOutSettings" )  ) {
			return 1;
		} else if (	storeName.equals( "MyWayOutMapLevels" )  ) {
			return 2;
		} else if (	storeName.equals( "MyWayOutMessages" )  ) {
			return 3;
		} else {
			return -1;
		}
	}

	/**
	 * Rebuilds the cache as 49 null entries, then files each stored setting under its type in both
	 * the cache and recordIds, so later saves of that type overwrite its record directly. If the
	 * store is missing, opening throws before recordIds is created, and saves then go through
	 * upsertRecord. Settings are enabled and event 1015 sent whether or not loading succeeded.
	 */
	private synchronized void loadSettings()
	{
		settingsCache = new Vector();
		settingsCache.setSize( 49 );
		RecordStore rs = null;
    	RecordEnumeration re = null;
		try {
	    	if ( (rs = RecordStore.openRecordStore( "MyWayOutSettings" , false , RecordStore.AUTHMODE_PRIVATE , false )) != null ) {
	    		recordIds = new int[49];
	    		if ( (re = rs.enumerateRecords( null , null , false )) != null ) {
	    			VariantValue change2 = null;
	    			while ( re.hasNextElement() ) {
	    				if ( (change2 = (VariantValue)deserialize( re.nextRecord() )) != null ) {
	    					// A setting of type 4 stored as record 9 sets recordIds[4] to 9 and
	    					// cache entry 4 to that value.
	    					recordIds[change2.getType()] = change2.getSlot();
		    				settingsCache.setElementAt( change2 , change2.getType() );
		    				log( " loadSettings() id = " + change2.getType() + " value = " + change2.asString() );
	    				}
	    			}				
	    		}
	    	}
		} catch ( Exception ex ) {
			log( ex.toString() );
		} finally {
			try {
				if ( re != null ) {
					re.destroy();
				}
			} catch ( Exception ex ) {
				log( ex.toString() );
			}
			try {
				if ( rs != null ) {
					rs.closeRecordStore();
				}			
			} catch ( Exception ex ) {
				log( ex.toString() );
			}
		}
	    Settings.enable();
		sendEvent( new AppEvent( 1015 , null ) );
	}

	/**
	 * The level counts as pending before it is queued, so a setRunning(true) arriving meanwhile
	 * waits for it.
	 */
	public final void queueMapLevelSave( ZoomLevel level )
	{
		pendingMapLevels += 1;
		addTask( new PrioritizedItem( 1007 , 1 , level ) );
	}

	/**
	 * For each known zoom level: if layers.xml exists in its remote folder, layers are read from
	 * that XML, each layer's directory renamed, the file renamed to oldLayers.xml so the
	 * conversion runs once, and the level saved. Otherwise layers are copied from its stored
	 * record, and if there is no record or it has no layers they are rebuilt from a recursive file
	 * listing and saved. Each level then gets ensureLayers; finally the map engine is told and
	 * event 1011 sent.
	 */
	private synchronized void loadMapLevels()
	{
		state = 2;
		Enumeration list;
		ZoomLevel zoomLevel;
		if ( (list = ZoomLevel.getLevels()) != null ) {
			while ( list.hasMoreElements() ) {
				if ( (zoomLevel = (ZoomLevel)list.nextElement()) != null ) {
					String layersFile = zoomLevel.getRemotePath() + "layers.xml";
					if ( layersFile != null && FileUtil.exists( AppDataStore.resolveDevicePath( layersFile ) ) ) {
						state = 3;
						// Event 1017 with text starts a progress message; the same code with null
						// ends it.
						fireEvent( new ObjectEvent( 1017 , "Converting map layers..." ) );
						XmlDocumentParser layersDoc = null;
						if ( ( layersDoc = EngineManager.getAppFolderEngine().loadXmlDocument( layersFile, true ) ) != null ) {
							zoomLevel.readMapLayers( layersDoc.getRootElement() );
						}
						Enumeration layers = null;
						MapLayer layer;
						if ( (layers = zoomLevel.getLayers()) != null ) {
							layer = null;
							while ( layers.hasMoreElements() ) {
								if ( (layer = (MapLayer)layers.nextElement()) != null && layer.renameDir2() ) {
									Log.log( new StringBuffer( "loadLevel1() renameDir() returned false " ).append( layer.getAltDirPath() ).toString() );
								}
							}
						}
						// Rename the converted layers.xml
						if ( ! FileUtil.renameFile( AppDataStore.resolveDevicePath( zoomLevel.getRemotePath() ) , "layers.xml" , "oldLayers.xml" , false ) ) {
							Log.log( new StringBuffer( "loadLevel1() unable to rename file: " ).append( AppDataStore.resolveDevicePath( layersFile ) ).toString() );
						}
						// Now save the new layers
						zoomLevel.setDirty( true );
						zoomLevel.save();
						log( new StringBuffer( "loadLevel1(): Loading level (layers.xml)" ).append( zoomLevel.getName() ).toString() );
						fireEvent( new ObjectEvent( 1017 , null ) );
						state = 2;
					} else {
						// Try to load the level from the record store
						state = 2;
						RecordPersister rmsEngine = EngineManager.getRmsEngine();
						ZoomLevel loadedLevel = null;
						// Checking first avoids a logged open failure when no level has been
						// stored yet.
						if ( storeExists( "MyWayOutMapLevels" ) ) {
							loadedLevel = (ZoomLevel)rmsEngine.findMatchingRecord( "MyWayOutMapLevels" , zoomLevel );
						}
						if ( loadedLevel != null ) {
							zoomLevel.copyLayersFrom(  loadedLevel );
							// Marked clean because its layers came straight from the store.
							zoomLevel.setDirty( false );
						}
						if ( loadedLevel == null || zoomLevel.hasMapLayers() == false ) {
							state = 3;
							Enumeration dirEnum;
							if ( (dirEnum = EngineManager.getAppFolderEngine().listFiles( zoomLevel.getRemotePath() , "*", true )) != null ) {
								zoomLevel.loadMapLayers( dirEnum );
							}
							// Now save the new levels
							zoomLevel.setDirty( true );
							// The level was marked dirty just before, so save writes the rebuilt
							// layers.
							zoomLevel.save();	
						}
					}
					// Now enable the level
					zoomLevel.ensureLayers();
				}
			}
		}
		EngineManager.getMapEngine().onLevelsLoaded();
		state = 1;
		sendEvent( new AppEvent( 1011 , null ) );
	}

	/**
	 * Wakes one waiter on saveLock and returns true when no zoom-level saves remain; otherwise
	 * logs the remaining count and returns false.
	 */
	private boolean notifyIfIdle()
	{
		if ( pendingMapLevels < 1 ) {
			synchronized ( saveLock ) {
				saveLock.notify();
			}
			return true;
		} else {
			Log.log( new StringBuffer( "mapLevelsToSave = " ).append( pendingMapLevels ).toString() );
			return false;
		}
	}

	public final int getState()
	{
		return state;
	}
}
