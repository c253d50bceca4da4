/*
 * Plays background music on channel 0 and sound effects on channels 1 and 2 through MMAPI Player
 * objects. Public calls only queue players or raise stop flags in the static arrays. Each call to
 * update() does the real stopping, swapping and starting, and retries a stop until tryStop
 * succeeds. A channel's starts flag stays true after its player starts, so a finished effect is
 * not replayed until a new one is queued. Disabling stops everything and keeps new effects and
 * non-looping music from being queued.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 必要な音関連処理を変数にポインタを保持して、サウンド再生制御する
 * BGM / SE 共通で利用可
 */
public final class SoundManager {

  /**
   * Counts Throwables raised while starting BGM in update(); failures on the effect channels are
   * not counted.
   */
  public static int errorCount = 0;
	
  /** シングルトンインスタンス */
  protected final static SoundManager instance = new SoundManager();
  /* ========================== static member ========================*/

  protected static Player channels[];
  protected static Player nextBgmPlayers[];
  protected static Player queuedPlayers[];
  protected static boolean starts[];
  protected static boolean stops[];
  protected static boolean disabled = false;
  protected static boolean pends[];

  /** true = loop */
  protected boolean loop;

  protected static boolean fails[];

  /**
   * インスタンス取得メソッド
   * 
   * @return シングルトンインスタンス
   */
  public static synchronized SoundManager getInstance() {
	// instance is built in a static initializer, so its constructor has allocated the static
	// arrays before any static method such as playChannel can run.
	return instance;
  }
	
  /**
   * 外部から直接インスタンス化させない
   */
  protected SoundManager() {
    channels = new Player[3];
    nextBgmPlayers = new Player[2];
    queuedPlayers = new Player[3];
    pends = new boolean[3];
    fails = new boolean[3];
    starts = new boolean[3];
    stops = new boolean[3];
  }

  /**
   * BGM再生（ループ再生）
   * @param player
   */
  public final void play(Player player) {
    startBgm(player, null, true);
  }

  /**
   * BGM再生
   * @param player
   * @param loop
   */
  public final void playLoop(Player player, boolean loop) {
	startBgm(player, null, loop);
  }

  /**
   * BGM再生を行う
   * @param player1
   * @param player2
   * @param loop
   */
  private void startBgm(Player player1, Player player2, boolean loop) {
    stopBgm();
    // The condition reduces to !disabled || loop. While disabled, only a looping track is queued,
    // and update() still will not start it until sound is enabled.
    if (!SoundManager.disabled || (SoundManager.disabled && loop)) {
      nextBgmPlayers[0] = player1;
      nextBgmPlayers[1] = player2;
      if (player2 == null) {
    	  // A loop count of -1 repeats indefinitely. With a second player, the first plays once
    	  // and the second carries the loop setting.
    	  nextBgmPlayers[0].setLoopCount(loop ? -1 : 1);
      } else {
    	  nextBgmPlayers[0].setLoopCount(1);
    	  nextBgmPlayers[1].setLoopCount(loop ? -1 : 1);
      }
    }
    this.loop = loop;
  }

  /**
   * BGM停止
   */
  private static void stopBgm() {
    // stops[0] stays set if tryStop fails now, so update() retries the stop on later calls before
    // it takes the next track.
    stops[0] = true;
    for (int i = 0; i < 2; i++) {
      nextBgmPlayers[i] = null;
    }
    pends[0] = false;
    clearChannel(0);
  }

  /**
   * 指定チャンネルで再生する
   * @param type
   * @param player
   */
  public static void playChannel(int type, Player player) {
    // type selects effect slot 0 or 1, which update() moves into channels[type + 1]; the player
    // already on that channel is stopped first.
    stopChannel(type);
    if (!SoundManager.disabled) {
      queuedPlayers[type] = player;
    }
  }

  /**
   * 指定チャンネルの再生を停止
   * @param type
   */
  static private void stopChannel(int type) {
    stops[type + 1] = true;
    queuedPlayers[type] = null;
    clearChannel(type + 1);
  }

  /**
   * すべての再生停止
   */
  static public void stopAll() {
	  try {
	      stopBgm();
	      for (int i = 0; i < 2; i++) {
	        stopChannel(i);
	      }
	  } catch (Exception e) {}
  }
  
  /**
   * 指定チャンネルのプレイヤーを停止する
   * @param type
   * @return 停止できた場合 true
   */
  private static boolean tryStop(int type) {
	  // Returns true only when the channel is empty or its player is back in REALIZED or
	  // UNREALIZED. A PREFETCHED player is deallocated first. A MediaException from stop() sets
	  // fails, so later retries skip stop() once the player has left STARTED.
	  try {
		  if (channels[type] == null) {
		      fails[type] = false;
		      starts[type] = false;
		      return true;
		    }
		    if (!fails[type] || channels[type].getState() == Player.STARTED) {
		      try {
		        channels[type].stop();
		      } catch (MediaException e) {
		        fails[type] = true;
		      } catch (Throwable e) {
		        return false;
		      }
		    }
		    if (channels[type] == null) {
		      return false;
		    }
		  
		    int state;
		    if ((state = channels[type].getState()) != Player.PREFETCHED) {
		      if (state == Player.REALIZED || state == Player.UNREALIZED) {
		        fails[type] = false;
		        starts[type] = false;
		        return true;
		      }
		      return false;
		    }
		    // PREFETCHED
		    try {
		      channels[type].deallocate();
		      if ((state = channels[type].getState()) != Player.REALIZED
		            && state != Player.UNREALIZED) {
		        return false;
		      }
		      fails[type] = false;
		      starts[type] = false;
	
		      return true;
		    } catch (Throwable e) {
		      return false;
		    }
	  } catch (Exception e) {
		  return false;
	  }
  }
  
  /**
   * @param type
   */
  private static void clearChannel(int type) {
    if (tryStop(type)) {
      channels[type] = null;
      stops[type] = false;
    }
  }

  private static void finishDeallocate(int type) {
    if (tryStop(type)) {
      pends[type] = false;
    }
  }

  /**
   * @param disabled
   */
  public final void setDisabled(boolean disabled) {
    SoundManager.disabled = disabled;
    if (SoundManager.disabled) {
      for (int i = 0; i < 2; i++) {
        stopChannel(i);
      }
      stopBgm();
    } else {
      for (int i = 0; i < 2 - 1; i++) {
        pends[i] = false;
      }
      // Setting starts[0] makes the next update() treat the stopped BGM as finished. A looping
      // track then has its looping restored and is restarted; otherwise update() moves on to
      // nextBgmPlayers[1].
      starts[0] = true;
    }
  }
  
  /**
   * 再生状態の更新
   */
  public final synchronized void update() {
    if (stops[0]) {
      clearChannel(0);
    } else if (pends[0]) {
      finishDeallocate(0);
    }

    // The queued track replaces channels[0] only after the old one has been cleared and no
    // deallocation is pending.
    if (!stops[0] && !pends[0]) {
      if (nextBgmPlayers[0] != null) {
        channels[0] = nextBgmPlayers[0];
        nextBgmPlayers[0] = null;
      }
      
      int state;
      if (channels[0] != null
            && ((state = channels[0].getState()) == Player.UNREALIZED
                  || state == Player.REALIZED || state == Player.PREFETCHED)) {
			try {
				// If starts[0] is set while the player is not STARTED, the track already ran or
				// sound was re-enabled. A looping track gets its loop count back and is restarted
				// below. Otherwise channel 0 is handed to nextBgmPlayers[1], which is null for
				// play and playLoop, leaving the channel empty.
				if (starts[0]) {
					if (nextBgmPlayers[1] == null && loop) {
						channels[0].setLoopCount(-1);
						starts[0] = false;
					} else {
						if (tryStop(0)) {
							channels[0] = nextBgmPlayers[1];
							nextBgmPlayers[1] = null;
						}
					}
				}
				
				if (channels[0] != null && !starts[0] && !disabled) {
					channels[0].realize();
					channels[0].prefetch();
					// Rewinding to 0 makes a restarted track begin from its start rather than
					// where it stopped.
					channels[0].setMediaTime(0);
					channels[0].start();
					starts[0] = true;
				}
			} catch (Throwable e) {
				errorCount++;
			}
		}
    }

    // Effect channels 1 and 2 take their players from queuedPlayers[0] and queuedPlayers[1].
    for (int i = 1; i < 3; i++) {
      if (stops[i]) {
        clearChannel(i);
      }
      if (!stops[i]) {
        if (queuedPlayers[i - 1] != null) {
          channels[i] = queuedPlayers[i - 1];
          queuedPlayers[i - 1] = null;
        }
        // starts[i] remains true after playback ends, so an effect is replayed only when
        // playChannel is called again, which clears the channel and resets the flag.
        if (channels[i] != null && !starts[i]) {
  
          try {
            if (!disabled) {          
              channels[i].realize();
              channels[i].prefetch();
              channels[i].setMediaTime(0);
              channels[i].start();
              starts[i] = true;
            }
          } catch (Throwable e) {
          }
        }
      }
    }
  }
  
  /**
   * @param data
   * @param offset
   * @param length
   * @param type
   * @return 生成したプレイヤー（失敗時は null）
   */
  private static Player createPlayerFromRange(byte[] data, int offset, int length,
	        String type) {
	  InputStream stream = null;
	  Player player = null;
	  
	  try {
		  	stream = new ByteArrayInputStream(data, offset, length);
	        player = Manager.createPlayer(stream, type);
	    } catch (Throwable e) {
	      player = null;
	    } finally {
	      // The player is created from the stream before the stream is closed; if closing throws,
	      // null is returned instead.
	      if (stream != null) {
		try {
		  stream.close();
		} catch (Throwable e) {
		  player = null;
		}
	      }
	    }
	  	return player;
  }

  /**
   * @param data
   * @param type
   * @return 生成したプレイヤー（失敗時は null）
   */
  public final Player createPlayer(byte[] data, String type) {
    return createPlayerFromRange(data, 0, data.length, type);
  }
  
  /**
   * @return BGM再生中の場合 true
   */
  public final boolean isPlaying() {
	  return isStarted(0);
  }
  
  /**
   * Returns true only when the channel holds a player in the STARTED state; any Throwable reports
   * false.
   */
  private static boolean isStarted(int type) {
	  try {
		  if (channels[type] == null) {
			  return false;
		  }
	
		  if (channels[type].getState() != Player.STARTED) {
			  return false;
		  }
		  return true;
	  } catch (Throwable e) {
		  return false;
	  }
  }
}
