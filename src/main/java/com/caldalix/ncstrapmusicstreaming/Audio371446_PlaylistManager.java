/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, keeps the result in the static currentPlaylist and reports each outcome as a local
 * broadcast. A LOAD sets currentPlaylist, an EXPAND reads it and replaces it with the expanded
 * copy, and a SAVE writes it out, so EXPAND and SAVE need an earlier LOAD, EXPAND or
 * setCurrentPlaylist. Each step records a PlaylistStatus both in a field and in private
 * preferences, which the static is... helpers read. Cancels arrive through onStartCommand on the
 * main thread and are checked once a load or expansion returns.
 */
package com.caldalix.ncstrapmusicstreaming;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371446_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent changes it on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand and read by the LOAD and EXPAND branches;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and outlives the service; LOAD and EXPAND replace
	 * it on success, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load and each save; onStartCommand and onDestroy reach it from the main
	 * thread to set its cancelMode.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** Sets the playlist shared with the service.
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio371446_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio371446_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * The string passed to super names the worker thread; UNKNOWN here is only the in-memory
	 * status, and the preference keeps its last committed value until setStatus runs.
	 */
	public Audio371446_PlaylistManager()
	{
		super("Audio371446_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get the instance of LocalBroadcastManager.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader still running or pending is told to cancel unless the status is SAVING, so a
		// save in progress is not cancelled when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistLoader != null
				&& (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
			this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		
		// The expander is cancelled whatever the status is.
		if (this.playlistExpander != null
				&& (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
			this.playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while onHandleIntent may still be busy with earlier work.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				
				if (this.playlistLoader != null)
					this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				
				// Stop the service by a request from the client.
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still passed to super and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent sends 0, which
				// loadPlaylist treats as no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// then carries no filename for null and the empty string otherwise.
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					playlist = this.loadPlaylist(filename, maxAge);
					
					// A cancel outranks a result: even when loadPlaylist returned a playlist, any
					// raised cancel flag turns the outcome into CANCELLED_LOADING and the playlist
					// is dropped.
					if (this.cancelled 
							|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
			        	if (playlist != null)
			        	{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The shared currentPlaylist changes only after a load that finished,
							// was fresh and was not cancelled.
							Audio371446_PlaylistManager.currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(i);
			        	}
					}
					else
					{
						// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, this.status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Whatever the last LOAD, EXPAND or setCurrentPlaylist left here; a null ends the
				// request with ERROR_EXPANDING.
				final Playlist playlist = Audio371446_PlaylistManager.currentPlaylist;
				
				if (playlist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				final String playlistId = playlist.id;
				
				// Retrieve extras.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each id must name a string-array resource; a missing extra reads as 0.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the extra set and a filename; an empty filename
				// turns it off, while a null filename still passes here and savePlaylist then ends
				// with ERROR_SAVING.
				final boolean savePlaylist = 
						("".equals(filename)
								? false
										: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;
				
				// Expand the playlist.
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources resources = this.getResources();
					
					if (resources != null)
					{
						// The expander is built from the old id and source and then given the old
						// playlist's baseUrl, description, creator and tag before expand runs.
						this.playlistExpander 
							= new Playlist.PlaylistExpander(
									playlist.id, playlist.source);
						
						if (this.playlistExpander != null)
						{
							final String[] files 
								= resources.getStringArray(filesResId);
							final String[] titles 
								= resources.getStringArray(titlesResId);
							final String[] descriptions 
								= resources.getStringArray(descriptionsResId);
							final String[] trackTypes 
								= resources.getStringArray(trackTypesResId);
											
							// Copy necessary properties from the old Playlist.
							this.playlistExpander.baseUrl = playlist.baseUrl;
							this.playlistExpander.description = playlist.description;
							this.playlistExpander.creator = playlist.creator;
							this.playlistExpander.tag = playlist.tag;
											
							// Now expand playlist.
							expandedPlaylist 
								= this.playlistExpander.expand(
										files, 
										titles, 
										descriptions, 
										trackTypes)
									.build();
						}
					}
				}
				
				// Checked after expansion, so a cancel that arrived during expand reports
				// CANCELLED_EXPANDING even when expandedPlaylist was built, and nothing is
				// published.
				if (this.playlistExpander != null 
						&& this.playlistExpander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						// AudioService receives the expanded playlist before the broadcast goes
						// out and before currentPlaylist is replaced.
						this.setStatus(PlaylistStatus.EXPANDED);
			    		
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
			    		
			    		// Send an Intent to notify that the playlist is expanded.
			    		if (expandedPlaylist != null)
			    		{
			    			final Intent i = new Intent();
			    			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							Audio371446_PlaylistManager.currentPlaylist = expandedPlaylist;
			    			i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    			this.broadcaster.sendBroadcast(i);
			    		}
						
			    		// The save runs on the same worker thread right away, moving the status
			    		// through SAVING to SAVED or ERROR_SAVING with its own broadcast.
			    		if (savePlaylist)
			    		{
			    			// The caller requested that the playlist be saved
			    			// automatically after expansion.
			    			this.savePlaylist(expandedPlaylist, filename);
			    		}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = Audio371446_PlaylistManager.currentPlaylist;
				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the load finished without cancel or failure and is fresh; every
	 * other path returns null, leaving STALE, ERROR_LOADING, NOT_FOUND, or, for a plain cancel,
	 * LOADING unchanged for the caller to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        
        if (this.playlistLoader != null)
        {
        	try
        	{
        		// Taken before the load, so the time spent loading does not count toward the
        		// file's age.
        		final long currentTime = System.currentTimeMillis();
        		this.playlistLoader.load(this, filename);
        		
        		if (!this.playlistLoader.isCancelled() 
        				&& !this.playlistLoader.isFailed())
        		{
        			final long age = currentTime - this.playlistLoader.lastModified;
        			// With maxAge one day (86,400,000 ms), a file last modified 25 hours before
        			// the start gives age 90,000,000 and is STALE; a negative age, lastModified
        			// after the start, is STALE too; a maxAge of 0 or less disables the check.
        			final boolean tooOld = (maxAge > 0 && (age < 0 || age > maxAge));
	        		
        			if (tooOld)
        				this.setStatus(PlaylistStatus.STALE);
        			else
        			{
        				playlist
                			= this.playlistLoader.toPlaylist(this);
               			this.setStatus(PlaylistStatus.FRESH);
               			// AudioService gets the playlist here, before the caller broadcasts it and
               			// stores it in currentPlaylist.
               			AudioService.onPlaylistLoaded(playlist);
        			}
        		}
        		else if (this.playlistLoader.isFailed())
        			this.setStatus(PlaylistStatus.ERROR_LOADING);
        	} catch (FileNotFoundException e)
        	{
        		this.setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e)
        	{
        		e.printStackTrace();
        		this.setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }	
        
        return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader that replaces playlistLoader, so onDestroy's SAVING check
	 * covers this save; every failure, whether a null playlist, a null or empty filename or an
	 * IOException, falls through to ERROR_SAVING, and only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (this.playlistLoader == null)
				return;
			
			try
			{
				playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
					
				// Send Intent.
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(i);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Stores the status in the field and, with a blocking commit on the calling thread, in private
	 * preferences, where the static helpers read it.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPrefs
			= this.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor editor
				= sharedPrefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREFS_STATUS,
						status.name());		
				editor.commit();
			}
		}
	}
	
	/**
	 * UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored string
	 * names no PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs
			= context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(
							PREFS_STATUS, 
							PlaylistStatus.UNKNOWN.name()
					));
		
		return status;
	}
	
	/**
	 * These report the last committed status, not whether the service is actually running.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 disables the staleness check, so any saved playlist that loads without error
	 * is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent i
			= new Intent(ACTION_LOAD,
					null, context, Audio371446_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed and why.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    this.broadcaster.sendBroadcast(i);
	}
	
    /**
     * The action to load a playlist.
     */
    public static final String ACTION_LOAD 
    	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.action.LOAD";
    
    /**
     * The action to expand a playlist.
     */
    public static final String ACTION_EXPAND
    	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.action.EXPAND";
    
    /**
     * The action to save a playlist.
     */
    public static final String ACTION_SAVE
    	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.action.SAVE";
	
    /**
     * The action to cancel the current work.
     */
    public static final String ACTION_CANCEL
    	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.action.CANCEL";
    
    /** The name of the playlist file. */
    private static final String EXTRA_FILENAME
    	= "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME";
    
    /** The maximum allowed age for the playlist before it is considered stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS
    	= "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** The playlist id. */
    private static final String EXTRA_PLAYLIST_ID
    	= "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.PLAYLIST_ID";
    
    /** The playlist status. */
    private static final String EXTRA_STATUS
    	= "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.STATUS";
    
    /** Indicates whether the playlist should be saved after being expanded. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
    	= "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Extra used to store the playlist source's files res id.
     */
    public static final String EXTRA_FILES_RES_ID
    	= "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Extra used to store the playlist source's titles res id.
     */
    public static final String EXTRA_TITLES_RES_ID
    	= "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra used to store the playlist source's  descriptions res id.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID
    	= "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Extra used to store the playlist source's track types res id.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID
    	= "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
    /** Broadcast sent when the playlist is loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED
    	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /** Broadcast sent when the playlist is not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
    	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /** Broadcast sent when the playlist is expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED
    	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
    /** Broadcast sent when an error occurs. */
    public static final String BROADCAST_ERROR
    	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.broadcast.ERROR";
    
    /** Broadcast sent when the playlist is saved. */
    public static final String BROADCAST_PLAYLIST_SAVED
	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /** Preferences where we can keep the current status of the playlist. */
    private static final String PREFS_ID
    	= "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager";
    
    /** The preference indicating the current status of the playlist. */
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Returns the prefix for actions and broadcasts sent by this
     * service.
     * @return
     */
    public static String getActionPrefix()
    {
    	// Matches the start of every ACTION_ and BROADCAST_ constant but not the EXTRA_ keys,
    	// which lack the Audio371446 part.
    	return "com.caldalix.ncstrapmusicstreaming.Audio371446.PlaylistManager.";
    }
}
