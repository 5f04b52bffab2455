/*
 * Plays short sounds by path through one shared SoundPool wrapper that caches sample ids per path
 * and records the stream ids each path has started, so they can be stopped, revolumed or unloaded
 * together. A path starting with "/" is read as a file and any other path as an asset. play starts
 * a sample that has finished loading at once; otherwise it starts the load, queues the request and
 * waits up to one second on a semaphore that the load listener releases after playing the queued
 * sound, passing the stream id back through a shared field. All caches are guarded by one lock
 * object, and the constructor must run before any static method, since it assigns the shared pool.
 */
package com.example.util;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

import com.example.sgf.MainActivity;
import com.example.sgf.ShellUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class YWPSoundHelper {
    private static final String TAG = "YWPSoundHelper";
    private static final boolean DEBUG = false;
	private static SoundPoolWrapper pool;

	/**
	 * Each construction replaces the static pool, so streams and caches of an earlier instance are
	 * no longer reachable through the static methods.
	 */
	public YWPSoundHelper() {
		pool = new SoundPoolWrapper();
	}

    public static void _setHWVolumeMode(){
        // Mode is 1 when any of the three helpers reports its volume on and 0 otherwise; the first
        // true result skips the remaining checks.
        int mode = YWPBluetoothHelper.isVolumeOn()
                          || YWPHeadsetHelper.isVolumeOn()
                          || YWPRingerHelper.isVolumeOn() ? 1 : 0;
        setHWVolumeMode(mode);
    }
	

	public static float getVolume() {
		 return pool.getVolume();
	}

	public static boolean isExistSoundTrack(String command1, String command2) {
		return ShellUtils.runCommandHasOutput(command1, command2);
	}
    
    public static int load(String path) {
		return pool.loadSoundId(path);	
	}
	
	public static int play(String path, float volume, boolean loop) {
		return pool.play(path, volume, loop);
	}
	
	public static void resume() {
        pool.resumeAll();
	}


    public static void resume(int ssid) {
        pool.resume(ssid);
	}
	
	public static void setLocalVolume(float volume, int ssid) {
		pool.setLocalVolume(volume, ssid);
	}

	public static void setVolume(float volume) {
		pool.setVolume(volume);
	}

    public static native void setHWVolumeMode(int mode);
	
	public static void stop(int ssid) {
		pool.stop(ssid);
	}

	public static void stopAll() {
		pool.stopAll();
	}

	public static void suspend() {
        pool.pauseAll();
	}

    public static void suspend(int ssid) {
        pool.pause(ssid);
	}

	
	public static void unload(String path) {
		pool.unload(path);
	}
	
	public class SoundPoolWrapper {
		private static final float DEFAULT_VOLUME = 1.0F;
		private static final int HIGH_PRIORITY = 5;
		private static final int LOW_PRIORITY = 1;
		private static final int LOOP_FOREVER = -1;
		/**
		 * Passed to the builder as the most streams that may sound at once.
		 */
		private static final int MAX_STREAMS = 14;
		/**
		 * Doubles as the failure value for both sample ids and stream ids.
		 */
		private static final int NO_STREAM = -1;
		
		// Plays a sound queued by play once its sample has finished loading, then wakes the waiting caller
		public class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {	
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				synchronized(lock) {
					if (status == 0)
						loadedIds.add(sampleId);
					else
						// A failed sample is forgotten, so the next load of its path retries it.
						soundIdsByPath.values().remove(sampleId);
					for(PendingPlay pp : pendingPlays) {
						if (sampleId == pp.soundId) {
							// playResult is written under the lock before the permit is released,
							// so the waiting caller reads this value after it acquires.
							playResult = status == 0 ? playLoaded(pp.path, pp.soundId, pp.volume, pp.loop) : NO_STREAM;
							pendingPlays.remove(pp);
							// A permit is released only for the sample a play caller waits for, so
							// loads started by load() or finishing after a timeout leave no stray permits.
							if (pendingCount > 0) {
								pendingCount--;
								loadSignal.release();
							}
							// Leaving the loop right after removing from the list keeps the
							// for-each iterator from being used again.
							break;
						}
					}
				}
			}
		}
		
		/**
		 * The listener reads only the four fields set by this constructor.
		 */
		public class PendingPlay {
			public float leftVolume;
			public boolean loop;
			public String path;
			public float rate;
			public float rightVolume;
			public int soundId;
			public float volume;		
			
			public PendingPlay(String path, int soundId, float volume, boolean loop) {
				this.path = path;
				this.soundId = soundId;
				this.loop = loop;
				this.volume = volume;
			}
		}
		
	    private int loadSound(String path) {
	    	boolean isAsset = true;
	    	int sid = NO_STREAM;	    		
	        try {
        		if (path.startsWith("/")) {
        			isAsset = false;
        		}
        		
        		if (isAsset)  {
        			AssetManager am = MainActivity.getInstance().getAssets();
        			AssetFileDescriptor afd = am.openFd(path);
        			// The third branch case: asset paths are opened through the activity's
        			// AssetManager, with priority 0 for the load.
        			sid = soundPool.load(afd, 0);
        			afd.close();
        		}
        		else {
        			sid = soundPool.load(path, 0);
        		}
	        } catch (Exception e) {
	        }
	        // A load result of 0 is mapped to NO_STREAM so callers test a single failure value; an
	        // exception above also leaves NO_STREAM.
	        if (sid == 0) sid = NO_STREAM;
	        
	        return sid;
	    }
		
	    private int playLoaded(String path, int id, float volume, boolean loop) {
	    	// Looping sounds get priority 2 and loop count -1 (forever); one-shot sounds get
	    	// priority 1 and loop count 0, both at rate 1.0 with equal left and right volume.
	    	int ssid = soundPool.play(id, volume, volume, 
	    		(loop ? 2 : 1), (loop ? LOOP_FOREVER : 0), 1.0F);

			// The new stream id is recorded under its path so stop, stopAll, setVolume and unload
			// can reach it later.
			synchronized(lock) {
				ArrayList<Integer> streamIds = streamIdsByPath.get(path);
				if (streamIds == null) {
					streamIds = new ArrayList<Integer>();
					streamIdsByPath.put(path, streamIds);
				}
				streamIds.add(ssid);
			}
	    	return ssid;
	    }

	    private SoundPool createSoundPool(int streamNum) {
	    	SoundPool pool = null;
        	// Above Android 10 the pool is tagged as game audio, otherwise as media; both use
        	// music content and the given stream limit.
        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                pool = new SoundPool.Builder()
                        .setAudioAttributes(aa)
                        .setMaxStreams(streamNum)
                        .build();
            }
        	else {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                pool = new SoundPool.Builder()
                        .setAudioAttributes(aa)
                        .setMaxStreams(streamNum)
                        .build();
            }
	    	return pool;
	    }
	    
		private final ArrayList<PendingPlay> pendingPlays = new ArrayList<PendingPlay>();
		private final HashMap<String, ArrayList<Integer>> streamIdsByPath = new HashMap<String, ArrayList<Integer>>();
		private final SoundPool soundPool;
		/**
		 * Sample id per path; holds ids still loading as well as loaded ones.
		 */
		private final HashMap<String, Integer> soundIdsByPath = new HashMap<String, Integer>();
		/**
		 * Sample ids whose load completed with status 0; play starts only these at once.
		 */
		private final HashSet<Integer> loadedIds = new HashSet<Integer>();
	    private Semaphore loadSignal = null;
	    /**
	     * Number of play callers currently waiting for a load; the listener releases permits only
	     * while it is positive.
	     */
	    private int pendingCount = 0;
		private final Object lock = new Object();
		private float volume = 0.5F;
	    private int playResult;
		
	    public SoundPoolWrapper() {
	    	soundPool = createSoundPool(MAX_STREAMS);
			soundPool.setOnLoadCompleteListener(new LoadCompleteListener());
			// Starting volume is 0.5, returned by getVolume until setVolume changes it.
			volume = 0.5F;
	    	// Starts with no permits, so play blocks until the load listener releases one.
	    	loadSignal = new Semaphore(0, true);
			pendingCount = 0;
		}
	    
	    public float getVolume() {
	    	return this.volume;
	    }
		
	    public int loadSoundId(String path) {
			int id = NO_STREAM;
			// The lock is reentrant, so play can call this while already holding it.
			synchronized(lock) {
				Integer cachedId = soundIdsByPath.get(path);
				if (cachedId != null) {
					id = cachedId.intValue();
					return id;
				}
				// A failed load is not cached, so a later call for the same path tries again.
				id = loadSound(path);
				if (id != NO_STREAM) {
					soundIdsByPath.put(path, id);
				}
			}			
			return id;
		}

		public int play(String path, float volume, boolean loop) {
			int id = NO_STREAM;
			Integer cachedId;
			PendingPlay pending;
			synchronized(lock) {
				cachedId = soundIdsByPath.get(path);
				// A sample that is still loading is queued below like one not loaded yet.
				if (cachedId != null && !loadedIds.contains(cachedId)) cachedId = null;
			}
			if (cachedId != null) {
				return playLoaded(path, cachedId.intValue(), volume, loop);
			}
			// Holding the pool's monitor across the wait lets only one caller wait at a time,
			// which is why a single playResult field is enough.
			synchronized(soundPool) {
			synchronized(lock) {
				// Counted before the load starts so the listener, which needs this lock, sees a
				// waiting caller as soon as it can run.
				pendingCount++;
				id = loadSoundId(path);
				if (id == NO_STREAM) {
					pendingCount--;
					return NO_STREAM;
				}
				// The load may have completed between the first check and here, in which case
				// nothing will be queued for the listener.
				if (loadedIds.contains(id)) {
					pendingCount--;
					return playLoaded(path, id, volume, loop);
				}
				pending = new PendingPlay(path, id, volume, loop);
				pendingPlays.add(pending);
			}
			try {
				// wait for the load listener to play the queued sound
				if (loadSignal.tryAcquire(1, TimeUnit.SECONDS))
				{
					synchronized(lock)
					{
						id = playResult;
						return id;
					}
				}
				else throw new InterruptedException();
			} catch (Exception e) {					
				synchronized(lock) {
					if (pendingCount > 0)
						pendingCount--;
					// A sound that loads after the caller gave up is not played later.
					pendingPlays.remove(pending);
			    	return NO_STREAM;
				}
			}
			}
		}
		
		public void resumeAll() {
	        soundPool.autoResume();
		}
		
		public void resume(int ssid) {
	        soundPool.resume(ssid);
		}
		
		/**
		 * Clamps to 0..1 (for example 1.5 becomes 1.0) and changes only that stream; the stored
		 * volume is untouched.
		 */
		public void setLocalVolume(float volume, int ssid) { // 0 - 1.0f
			if (volume < 0.0f) volume = 0.0f;
			if (volume > 1.0f) volume = 1.0f; 
			soundPool.setVolume(ssid, volume, volume);
		}
		
		public void setVolume(float volume) { // 0 - 1.0f
			if (volume < 0.0f) volume = 0.0f;
			if (volume > 1.0f) volume = 1.0f;
			// Stored for getVolume; later plays use their own volume argument, not this value.
			this.volume = volume;
			synchronized(lock) {
				if (!streamIdsByPath.isEmpty()) {
					for (Map.Entry<String, ArrayList<Integer>> e : streamIdsByPath.entrySet()) {
						for (int ssid : e.getValue()) {
							// Every stream still tracked under any path is set to the new volume.
							soundPool.setVolume(ssid, this.volume, this.volume); 
						}
					}
				}
			}
		}
		
		public void stop(int ssid) {
			soundPool.stop(ssid);
			
			synchronized(lock) {
				for (String path : streamIdsByPath.keySet()) {					
					if (streamIdsByPath.get(path).contains(ssid)) {
						// Boxing the id makes this remove the element equal to ssid rather than
						// the element at index ssid.
						streamIdsByPath.get(path).remove(Integer.valueOf(ssid));
						break;
					}
				}
			}
		}

		public void stopAll() {
			synchronized(lock) {
				if (!streamIdsByPath.isEmpty()) {
					for (Map.Entry<String, ArrayList<Integer>> e : streamIdsByPath.entrySet()) {
						for (int ssid : e.getValue()) {
							soundPool.stop(ssid);
						}						
					}
				}
				// Clearing the map means later volume changes no longer reach the stopped streams.
				streamIdsByPath.clear();
			}	
						
		}
		
		public void pauseAll() {
	        // Pauses every active stream in the pool; resumeAll undoes it with autoResume.
	        soundPool.autoPause();
		}

        public void pause(int ssid) {
	        soundPool.pause(ssid);
		}
		
		public void unload(String path) {
			synchronized(lock) {
				ArrayList<Integer> list = streamIdsByPath.get(path);
				if (list != null) {
					for (int ssid : list) {
						soundPool.stop(ssid);
					}	
				}				
				// The stream list is dropped even if the path had no sample cached.
				streamIdsByPath.remove(path);
				
				Integer id = soundIdsByPath.get(path);
				if (id != null) {
					soundPool.unload(id.intValue());
					// Forgetting the id makes the next load or play of this path load the sample
					// anew.
					soundIdsByPath.remove(path);
				}				
			}	
		}
		
	}

	
}
