/*
 * Plays voice and sound-effect files found through tStorageBeta. There is one voice player,
 * replaced on each playVoice, and one player per effect track, so a new effect on a track stops
 * the old one. Each player is released before its slot is reused. A file that cannot be found or
 * prepared gives no player and is logged.
 */
package jp.garrerix.shogunfd;

import android.media.MediaPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * ボイスと効果音の再生。データセットの voice/NAME.ogg と se/NAME.ogg を鳴らす
 */
class TMediaPlayer {
	private Avg avg;
	private MediaPlayer voice;
	private final Map<Integer, MediaPlayer> se = new HashMap<>();

	TMediaPlayer(Avg avg) {
		this.avg = avg;
	}

	boolean isPlayingVoice() {
		return voice != null && voice.isPlaying();
	}

	void playVoice(String name) {
		release(voice);
		voice = play("voice/" + name + ".ogg", 100);
	}

	void playSe(String name, int track, int volume) {
		// Removing the track first means a failed play leaves the track empty rather than holding
		// the stopped player.
		release(se.remove(track));
		MediaPlayer player = play("se/" + name + ".ogg", volume);
		if (player != null) {
			se.put(track, player);
		}
	}

	/**
	 * A file that is missing or won't play is skipped.
	 */
	private MediaPlayer play(String name, int volume) {
		File file = avg.tStorageBeta.getFile(name);
		if (file == null) {
			LogUtil.log("file not found: " + name);
			return null;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.getPath());
			player.prepare();
			// Volume runs from 0 to 100: 50 plays at 0.5 on both channels.
			player.setVolume(volume / 100f, volume / 100f);
			player.start();
			return player;
		} catch (Exception e) {
			LogUtil.log("can't play " + name + ": " + e);
			// The failed player is released here because it is never stored.
			player.release();
			return null;
		}
	}

	private static void release(MediaPlayer player) {
		if (player != null) {
			player.release();
		}
	}
}
