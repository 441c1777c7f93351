package ralrarex.android.ui;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

/**
 * The sound mixer. Channel 0 is the music (looped), channel 1 the sound effects; each plays one
 * track at a time. A track is the bytes of a sound file in any format MediaPlayer reads. Volumes
 * run 0-255. While locked (keyguard up, app in the background, volume key in a dialog) every
 * channel is paused, and what was playing resumes on unlock.
 */
public final class ScreenLock {
	private static ScreenLock instance;
	private final int[] volume = { 255, 255 };
	private final boolean[] muted = new boolean[2];
	private final MediaPlayer[] players = new MediaPlayer[2];
	/** Cache file of each track, by the track's array. */
	private final Hashtable files = new Hashtable();
	private boolean locked;
	/** Channels to start again on unlock. */
	private int paused;

	public static synchronized ScreenLock getInstance() {
		if (instance == null)
			instance = new ScreenLock();
		return instance;
	}

	/**
	 * Sets a channel's volume at once.
	 */
	public void set(int channel, int vol) {
		setVolume(channel, vol);
		apply();
	}

	/**
	 * Takes effect on apply.
	 */
	public void setVolume(int channel, int vol) {
		volume[channel] = vol;
	}

	/**
	 * Takes effect on apply.
	 */
	public void setMuted(int channel, boolean mute) {
		muted[channel] = mute;
	}

	public synchronized void apply() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				float v = muted[i] ? 0 : volume[i] / 255f;
				players[i].setVolume(v, v);
			}
		}
	}

	/**
	 * Plays a sound effect.
	 */
	public void play(byte[] track) {
		play(1, track);
	}

	/**
	 * Replaces what the channel plays; music loops. A track that cannot be played is skipped.
	 */
	public synchronized void play(int channel, byte[] track) {
		if (players[channel] != null)
			players[channel].release();
		players[channel] = null;
		paused &= ~(1 << channel);
		MediaPlayer p = new MediaPlayer();
		try {
			String path = (String) files.get(track);
			if (path == null) {
				File f = File.createTempFile("track", null, IApplication.getInstance().getCacheDir());
				FileOutputStream out = new FileOutputStream(f);
				out.write(track);
				out.close();
				path = f.getPath();
				files.put(track, path);
			}
			p.setDataSource(path);
			p.setLooping(channel == 0);
			p.prepare();
		} catch (Exception e) {
			p.release();
			return;
		}
		players[channel] = p;
		apply();
		if (locked)
			paused |= 1 << channel;
		else
			p.start();
	}

	/**
	 * Pauses every channel until onUnlocked.
	 */
	public synchronized void lock() {
		if (!locked) {
			locked = true;
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null && players[i].isPlaying()) {
					players[i].pause();
					paused |= 1 << i;
				}
			}
		}
	}

	public synchronized void onUnlocked() {
		if (locked) {
			locked = false;
			for (int i = 0; i < players.length; i++) {
				if ((paused & 1 << i) != 0)
					players[i].start();
			}
			paused = 0;
		}
	}

	/**
	 * Frees the players when the activity goes.
	 */
	synchronized void release() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null)
				players[i].release();
			players[i] = null;
		}
		paused = 0;
	}
}
