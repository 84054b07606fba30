/*
 * Plays a list of word audio clips in a bound Android service, repeating each clip and the whole
 * list a set number of times and reporting progress to a listener. A client binds, gets the
 * service through SimpleBinder, and calls setArrayList with entries that each name a clip plus
 * optional table, word or row identifiers. Each clip is fetched through DataAccess under one fixed
 * file name, loaded into the single shared MediaPlayer by setVoiceFile, and started later by the
 * delayedRead runnable posted on a Handler. When a clip ends, finishPlaying uses the counters to
 * replay it, move to the next entry, restart the list or stop, then prepares and posts the next
 * start the same way. Stream volume is scaled before a start and restored on completion or stop,
 * and playback speed is set after preparing when the read speed is not normal.
 */
package com.selvilia.talkengbravelibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.talkengbravelibrary.tool.DataAccess;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reading state lives in plain fields shared by the public methods, the posted runnables and the
 * MediaPlayer callbacks, with no locking.
 */
public class PlayMusicService extends Service {
    private static final String TAG = "SONG SERVICE";
    private static final String ACTION_PLAY = "PLAY";
    MediaPlayer m_player = null;

    /**
     * Index of the entry being read; -1 means no run is active, and finishPlaying ignores
     * completions while it is -1. During a run it can reach the list size once the last entry has
     * finished.
     */
    private int m_nNextReadIndex = -1;
    int m_iWordSentReadingTimes = 0;  // how many times of the current word has been sent to play
    /**
     * Counts finished passes over the whole list; in mode 0 without looping, the list restarts
     * until this reaches Utilities.m_iUnitReadingTimes.
     */
    int m_iUnitReadintTimes = 0;  // how many times of this unit's each word has been sent to play
    long m_timeDelayToSetRate = 0;
    /**
     * When true, reaching the end of the list restarts at entry 0 every time, whatever the pass
     * count.
     */
    boolean m_bPlayLoop = false;
    /**
     * When false, highlight and row-selection callbacks are skipped, but the final completion
     * notice is still sent.
     */
    boolean m_bParentIsActive = true;
    /**
     * Set by readAndSetVoiceFile when OtekStringSplit returns more than one piece for the clip
     * name split on ';'. adjustVolume and restoreVolume act only while it is true, and
     * restoreVolume clears it so the level is restored once.
     */
    boolean m_bAdjustVolume = false;
    /**
     * Set by stopAudio and consumed by the next finishPlaying call; delayedRead clears it before
     * every start so a flag left from an earlier stop cannot swallow the completion of the next
     * clip.
     */
    boolean m_bAudioFinishedByManualStop = false; // used to identify if the audio completion is due to manual stop
    /**
     * Private copy of the caller's entries; setArrayList replaces it, and leaves it null when
     * given a null or empty list.
     */
    ArrayList<String> m_arrayReadIndex = new ArrayList<String>();
    private DataPassListener mDataPassListener;
    boolean m_bReadyToRead = false;
    /**
     * Besides choosing the callback, mode 0 alone lets the list repeat up to
     * Utilities.m_iUnitReadingTimes passes without looping.
     */
    private int m_iReadAllMode; //0 - readAll, 1-readAllWords
    private float m_fVolume = 1.0f;
    /**
     * Music-stream level read by adjustVolume, never below 5 once it has run; restoreVolume writes
     * it back.
     */
    int m_iSaveVolumeLevel;
    String m_sWordIndex = "";

    // Binder given to clients
    public SimpleBinder sBinder;

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder created in onCreate.
        return sBinder;
    }

    @Override
    public void onCreate() {
        sBinder = new SimpleBinder();
    }

    @Override
    public void onDestroy() {
        // Service Class를 이용하여 음악을 서비스를 다 끝냈으면 메모리 해제를 시켜주어야 합니다.
        // 그래야 다음에 다시 음악을 서비스를 할 수 있기 때문입니다.
        // Service Class는 Audio의 소리가 끝났다고 메모리 해제를 시키지 않기 때문에 따로 해제해주어야 됩니다.
        restoreVolume();
        // restoreVolume runs first so the stream level comes back even without a player; the
        // restoreVolume call inside stopAudio then does nothing because the flag is already
        // cleared.
        if(m_player != null) {
            stopAudio();
            // Released and nulled so a later setVoiceFile builds a new player if the service is
            // used again.
            m_player.release();
            m_player = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    // Service Class가 통제되고 있는 경우에 호출되는 함수
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 필요에 따라서 Service Class가 죽더라도 다시 실행시킬 수 있습니다.
        return super.START_STICKY;
    }

    // Activity Class와 Binder를 이용하여 서로의 메소드를 공유할 수 있습니다.
    public class SimpleBinder extends Binder {
        /**
         * Returns the running service object itself, so the client calls its public methods
         * directly on this instance.
         */
        public PlayMusicService getService() {
            return PlayMusicService.this;
        }
    }

    // 정지
    public void stopAudio() {
        // Restores volume first, then marks the stop as manual so finishPlaying swallows one
        // completion instead of advancing. Counters and pending posts are left alone;
        // stopAllAudioActions handles those.
        if(m_player != null) {
            restoreVolume();
            m_bAudioFinishedByManualStop = true;
            m_player.stop();
        }
    }

    // 일시 정지
    public void pauseAudio() {
        if(m_player != null) {
            // Pauses only; counters, flags and any posted delayedRead are untouched.
            m_player.pause();
        }
    }

    // 정지
    private void stopPlaying() {
        if(m_player != null && m_player.isPlaying()) {
            m_player.stop();
        }
    }

    public void setAudioVolume(int volumeLevel) {
        // Example: 1 gives 1.0f, full player volume, and 0 gives 0.0f, silence; it is applied to
        // both channels only if a player exists.
        m_fVolume = (float)volumeLevel; //1.0 - normal volume; 0.0 - mute;
        if(m_player != null) {
            m_player.setVolume(m_fVolume, m_fVolume);
        }
    }

    public boolean setVoiceFile(Context context, String mediafile, boolean isAudioPlay, long timeDelay) {
        // One MediaPlayer is reused: the first call creates it, later calls stop it if playing and
        // reset it so a new data source can be set.
        if(m_player == null) {
            m_player = new MediaPlayer();
        } else {
            if(m_player.isPlaying())
                m_player.stop();
            m_player.reset();
        }
        // A missing file skips loading and returns false, leaving the player reset with no source.
        String sAudioPath = Utilities.FILE_PATH + mediafile;
        if(FileLib.isFileExsist(sAudioPath)) {
            m_bReadyToRead = false;
            m_timeDelayToSetRate = 0;
            try {
                // Set the data source to the local audio file
                m_player.setDataSource(sAudioPath);

                // A speed change is scheduled only for playback calls when the global read speed
                // is not 1; a non-positive delay becomes 1 ms so the posted rate change still
                // runs. Example: delay 500 with speed 2 gives 500 ms, delay 0 gives 1 ms.
                if(isAudioPlay && Utilities.m_iReadSpeed != 1) {
                    if(timeDelay>0) {
                        m_timeDelayToSetRate = timeDelay;
                    } else {
                        m_timeDelayToSetRate = 1;
                    }
                    // The listener is chosen on every call so a clip loaded at normal speed does
                    // not keep the rate-changing listener from an earlier clip.
                    m_player.setOnPreparedListener(preparedListener);
                } else {
                    m_player.setOnPreparedListener(nullPreparedListener);
                }
                // prepare() is synchronous, so a true result means the player is ready for
                // start(); any caught exception is printed and the method returns false.
                m_player.prepare();
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        // Posts delayedSetRate on a Handler tied to the current thread's Looper, with the delay
        // from the latest setVoiceFile call.
        public void onPrepared(final MediaPlayer mp) {
            // Adjust the playback speed after m_timeDelayToSetRate ms.
            new Handler().postDelayed(delayedSetRate, m_timeDelayToSetRate);
        }
    };

    private MediaPlayer.OnPreparedListener nullPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(final MediaPlayer mp) {
            // do nothing
        }
    };

    // delayed to call m_player.setPlaybackParams for speed adjusting
    private Runnable delayedSetRate = new Runnable() {
        public void run() {
            // Converts the global read speed to a rate through Utilities.getReadSpeedFactor and
            // applies it to whatever clip the player holds when this runs.
            Utilities utilitiesLib = new Utilities();
            float fRate = utilitiesLib.getReadSpeedFactor(Utilities.m_iReadSpeed);
            setRate(fRate);
        }
    };

    // for speed adjustment function call
    public void setRate(float newRate) {
        try {
            // Playback parameters exist only from Android N (API 24); on older versions the speed
            // stays normal. Any exception is swallowed so a failed speed change does not stop
            // reading.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (m_player != null) {
                    m_player.setPlaybackParams(m_player.getPlaybackParams().setSpeed(newRate));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the full path of the fixed target file whatever setVoiceFile reports.
     */
    private String readAndSetVoiceFile(String sReadIndex, long timeDelay) {
        // Only piece 0 names the clip; a further piece turns on volume scaling for this clip.
        String[] sIndex = OtekLib.OtekStringSplit(sReadIndex, ";");
        String mediaFile = sIndex[0];
        if (sIndex.length > 1) {
            m_bAdjustVolume = true;
        } else {
            m_bAdjustVolume = false;
        }
        DataAccess dm = new DataAccess(m_context);
        // Every clip is loaded from this one file name under Utilities.FILE_PATH, after
        // DataAccess.getVoiceData is asked for the clip's data under that name.
        String TargetFile = "word_audio_file.mp3";
        dm.getVoiceData(mediaFile, TargetFile);

        // Passes true so a non-normal read speed gets a rate change timeDelay ms after
        // preparation.
        setVoiceFile(m_context, TargetFile, true, timeDelay);
        return Utilities.FILE_PATH + TargetFile;
    }

    /**
     * Starts a new run: resets counters, copies the list, prepares the entry at iStartIndex and
     * posts its start 500 ms later. iStartIndex must be a valid index of sWordList; a null or
     * empty list clears the run and nothing plays. No highlight callback is sent for this first
     * entry; finishPlaying sends them for later ones.
     */
    public void setArrayList(ArrayList<String> sWordList, int iReadAllMode, int iStartIndex, boolean isPlayLoop, DataPassListener dataPassListener) {
        m_bPlayLoop = isPlayLoop;
        m_iReadAllMode = iReadAllMode;
        mDataPassListener = dataPassListener;

        m_iWordSentReadingTimes = 0;  // how many times of the current word has been sent to play
        m_iUnitReadintTimes = 0;  // how many times of this unit's each word has been sent to play

        m_nNextReadIndex = -1;
        if(m_arrayReadIndex != null) {
            m_arrayReadIndex.clear();
            m_arrayReadIndex = null;
        }
        if(sWordList != null && sWordList.size() > 0) {
            m_arrayReadIndex = new ArrayList<>(sWordList);
            m_nNextReadIndex = iStartIndex;
            String sReadIndex = m_arrayReadIndex.get(iStartIndex);
            String[] sIndex;
            // Entries carrying '^^' are split on that marker, all others on ';;'; only piece 0,
            // the clip name, is used here.
            if(sReadIndex.indexOf("^^") >= 0) {
                sIndex = OtekLib.OtekStringSplit(sReadIndex, "^^");
            } else {
                sIndex = OtekLib.OtekStringSplit(sReadIndex, ";;");
            }
            String mediaFile = sIndex[0];

            readAndSetVoiceFile(mediaFile, 500);

            // Any earlier pending start is cancelled first so two delayedRead posts cannot both
            // start the player.
            if(mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            mDelayedReadHandler = new Handler();
            // mDelayedReadHandler stays non-null until delayedRead runs, which isPlaying reports
            // as playing.
            mDelayedReadHandler.postDelayed(delayedRead, 500);
        }
    }

    public void setPlayLoop(boolean isLoop) {m_bPlayLoop = isLoop;}

    public void setParentActive(boolean isActive) {m_bParentIsActive = isActive;}

    public boolean isPlaying() {
        // Also true while a delayed start is pending, so the gap between clips or repeats counts
        // as playing.
        return (m_player != null && (m_player.isPlaying() || mDelayedReadHandler != null));
    }

    public void setAudioCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        // Does nothing before the first setVoiceFile call creates the player.
        if (m_player != null) {
            m_player.setOnCompletionListener(completionListener);
        }
    }

    // delayed to start playing the prepared audio
    private Runnable delayedRead = new Runnable() {
        public void run() {
            // Drops the handler reference first so isPlaying no longer counts this start as
            // pending.
            if(mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            if (m_player != null) {
                // Cleared before starting so only a stopAudio issued after this point suppresses
                // the completion.
                m_bAudioFinishedByManualStop = false;
                adjustVolume();
                // Set on each start, so every clip's end goes to finishPlaying.
                setAudioCompletionListener(finishPlaying);
                m_player.start();
            }
        }
    };

    // handler for processing delayed readAll.
    private Handler mDelayedReadHandler = null;
    private Handler mDelayedReadAllHandler = null;

    // delayed to call doClickReadAll()
    private Runnable delayedReadAll = new Runnable() {
        public void run() {
            doClickReadAll();
        }
    };

    /**
     * Acts as a toggle: while a run is active (index 0 or more) it only stops everything;
     * otherwise it stops, then reads the list from entry 0, which must exist. Example:
     * m_iReadSpeed 1 waits 500 ms before starting, any other speed 700 ms.
     */
    private void doClickReadAll() {
        if(m_nNextReadIndex >= 0) {
            stopAllAudioActions();
        } else {
            stopAllAudioActions();
            m_nNextReadIndex = 0;
            String sReadIndex = m_arrayReadIndex.get(0);
            String[] sIndex = null;
            // Splits only on ';;' here, while setArrayList and finishPlaying also accept '^^'.
            sIndex = OtekLib.OtekStringSplit(sReadIndex, ";;");
            String mediaFile = sIndex[0];
            String sTableID = "";
            long timeDelay = 500;

            readAndSetVoiceFile(mediaFile, timeDelay);

            // highlight current reading table
            if(sIndex.length > 1) {
                sTableID = sIndex[1];
            }
            if(mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            // start reading after certain delay, the delay time should be slightly longer than audio length
            timeDelay = 500;
            if(Utilities.m_iReadSpeed != 1) {
                timeDelay = 700;
            }

            mDelayedReadHandler = new Handler();

            mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

        }
    }

    /**
     * Cancels both pending posts, stops the player as a manual stop, and resets index and
     * counters; index -1 makes finishPlaying ignore later completions until a new run starts.
     */
    public void stopAllAudioActions() {
        if(mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        if(mDelayedReadAllHandler != null) {
            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
            mDelayedReadAllHandler = null;
        }
        stopAudio();
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;
        m_iUnitReadintTimes = 0;
    }

    // listen for audio completion
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener()
    {
        // Decides what follows the end of a clip. Volume is restored first and a completion marked
        // manual is swallowed once. Otherwise, while a run is active, the word count rises and is
        // compared with Utilities.m_iWordSentReadingTimes: below it the clip replays, at it the
        // index moves on. Example with the setting 2 and three entries: entry 0 plays twice, then
        // entry 1 twice, then entry 2 twice, and the index reaches 3, ending one pass.
        public void onCompletion(MediaPlayer mp){
            restoreVolume();
            Boolean isStopReading = true;
            if(m_bAudioFinishedByManualStop) {
                m_bAudioFinishedByManualStop = false;
                return;
            }
            if(m_nNextReadIndex != -1) {
                m_iWordSentReadingTimes++;
                if(m_iWordSentReadingTimes>= Utilities.m_iWordSentReadingTimes) {
                    m_iWordSentReadingTimes = 0;
                    m_nNextReadIndex++;
                    // Index equal to the list size means the last entry finished its repeats; the
                    // pass count rises before deciding whether to restart.
                    if (m_nNextReadIndex >= m_arrayReadIndex.size()) {
                        //readAll is done.
                        m_iUnitReadintTimes++;
                        // Looping restarts at entry 0 with 500 ms more than the usual gap, used
                        // both for the rate-change delay and the start, and ignores the pass
                        // count.
                        if (m_bPlayLoop) {
                            //click ReadAll again.
                            m_nNextReadIndex = 0;
                            String sIndex = m_arrayReadIndex.get(0);
                            String sWordID = "";
                            String sTable = "";
                            String[] sTableWordIndex;
                            String mediaFile = "";

                            if(sIndex.indexOf("^^") >= 0) {
                                sTableWordIndex = OtekLib.OtekStringSplit(sIndex, "^^");
                            } else {
                                sTableWordIndex = OtekLib.OtekStringSplit(sIndex, ";;");
                            }
                            mediaFile = sTableWordIndex[0];
                            readAndSetVoiceFile(mediaFile, (Utilities.m_readAllTimeDelay + 500));

                            // Mode 0 reports the table and optional word to highlight: three
                            // pieces give word then table, two give table only with an empty word.
                            if(m_iReadAllMode == 0) {
                                if(sTableWordIndex.length > 1) {
                                    if(sTableWordIndex.length == 3) {
                                        sWordID = sTableWordIndex[1];
                                        sTable = sTableWordIndex[2];
                                    } else {
                                        sTable = sTableWordIndex[1];
                                    }
                                    if(m_bParentIsActive && mDataPassListener != null) {
                                        Bundle params = new Bundle();
                                        params.putString("TableID", sTable);
                                        params.putString("WordID", sWordID);
                                        params.putInt("ReadIndex", 0);

                                        mDataPassListener.passData(this.getClass().getName(), "", "HighlighAndScrollToTable", "", params);
                                    }
                                }
                            } else if(m_iReadAllMode == 1) {
                                if(sTableWordIndex.length > 1) {
                                    // Mode 1 expects piece 1 to be a row number; Integer.parseInt
                                    // throws NumberFormatException for anything else.
                                    int nRowIndex = Integer.parseInt(sTableWordIndex[1]);
                                    if(m_bParentIsActive && mDataPassListener != null) {
                                        Bundle params = new Bundle();
                                        params.putInt("RowIndex", nRowIndex);
                                        mDataPassListener.passData(this.getClass().getName(), "", "setListSelection", "", params);
                                    }
                                }
                            }
                            // start reading after certain delay, the delay time should be slightly longer than audio length
                            if (mDelayedReadHandler != null) {
                                mDelayedReadHandler.removeCallbacks(delayedRead);
                                mDelayedReadHandler = null;
                            }
                            long timeDelay = Utilities.m_readAllTimeDelay + 500;
                            mDelayedReadHandler = new Handler();
                            mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                            isStopReading = false;
                        } else if(m_iReadAllMode == 0 && m_iUnitReadintTimes < Utilities.m_iUnitReadingTimes) {
                            // ReadAll should not loop, but the current unit's each word reading times can continue
                            m_iWordSentReadingTimes = 0;
                            // Without looping, mode 0 restarts the list while fewer than
                            // Utilities.m_iUnitReadingTimes passes are done. Example with the
                            // setting 2: after the first pass the count is 1 and the list
                            // restarts; after the second it is 2 and reading stops.
                            m_nNextReadIndex = 0;
                            String sIndex = m_arrayReadIndex.get(m_nNextReadIndex);
                            String sWordID = "";
                            String sTable = "";
                            String[] sTableWordIndex;
                            String mediaFile = "";

                            if(sIndex.indexOf("^^") >= 0) {
                                sTableWordIndex = OtekLib.OtekStringSplit(sIndex, "^^");
                            } else {
                                sTableWordIndex = OtekLib.OtekStringSplit(sIndex, ";;");
                            }
                            mediaFile = sTableWordIndex[0];
                            readAndSetVoiceFile(mediaFile, (Utilities.m_readAllTimeDelay + 500));

                            if(sTableWordIndex.length > 1) {
                                if(sTableWordIndex.length == 3) {
                                    sWordID = sTableWordIndex[1];
                                    sTable = sTableWordIndex[2];
                                } else {
                                    sTable = sTableWordIndex[1];
                                }
                                if(m_bParentIsActive && mDataPassListener != null) {
                                    Bundle params = new Bundle();
                                    params.putString("TableID", sTable);
                                    params.putString("WordID", sWordID);
                                    params.putInt("ReadIndex", 0);

                                    mDataPassListener.passData(this.getClass().getName(), "", "HighlighAndScrollToTable", "", params);
                                }
                            }
                            // start reading after certain delay, the delay time should be slightly longer than audio length
                            if (mDelayedReadHandler != null) {
                                mDelayedReadHandler.removeCallbacks(delayedRead);
                                mDelayedReadHandler = null;
                            }
                            long timeDelay = Utilities.m_readAllTimeDelay + 500;
                            mDelayedReadHandler = new Handler();
                            mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                            isStopReading = false;
                        }
                        // Reached only when neither restart branch ran: the listener hears that
                        // reading is done, with currentTrack equal to the list size, and this
                        // notice ignores m_bParentIsActive.
                        if (isStopReading && mDataPassListener != null) {
                            Bundle params = new Bundle();
                            params.putInt("currentTrack", m_nNextReadIndex);
                            mDataPassListener.passData(this.getClass().getName(), "", "OnCompletionListener", "", params);
                        }
                    } else {
                        // More entries remain: the next one is highlighted, then prepared, and its
                        // start posted.
                        isStopReading = false;
                        //read next item
                        String sIndex = m_arrayReadIndex.get(m_nNextReadIndex);
                        String sWordID = "";
                        String sTable = "";
                        String[] sTableWordIndex;
                        String mediaFile = "";

                        if(sIndex.indexOf("^^") >= 0) {
                            sTableWordIndex = OtekLib.OtekStringSplit(sIndex, "^^");
                        } else {
                            sTableWordIndex = OtekLib.OtekStringSplit(sIndex, ";;");
                        }
                        mediaFile = sTableWordIndex[0];
                        if(m_iReadAllMode == 0) {
                            if(sTableWordIndex.length > 1) {
                                if(sTableWordIndex.length == 3) {
                                    sWordID = sTableWordIndex[1];
                                    sTable = sTableWordIndex[2];
                                } else {
                                    sTable = sTableWordIndex[1];
                                }
                                if(m_bParentIsActive && mDataPassListener != null) {
                                    Bundle params = new Bundle();
                                    params.putString("TableID", sTable);
                                    params.putString("WordID", sWordID);
                                    params.putInt("ReadIndex", m_nNextReadIndex);

                                    mDataPassListener.passData(this.getClass().getName(), "", "HighlighAndScrollToTable", "", params);
                                }
                            }
                        } else if(m_iReadAllMode == 1) {
                            if(sTableWordIndex.length > 1) {
                                int nRowIndex = Integer.parseInt(sTableWordIndex[1]);
                                if(m_bParentIsActive && mDataPassListener != null) {
                                    Bundle params = new Bundle();
                                    params.putInt("RowIndex", nRowIndex);
                                    mDataPassListener.passData(this.getClass().getName(), "", "setListSelection", "", params);
                                }
                            }
                        }
                        // The same Utilities.m_readAllTimeDelay serves as both the rate-change
                        // delay and the gap before the next start.
                        long timeDelay = Utilities.m_readAllTimeDelay;
                        readAndSetVoiceFile(mediaFile, timeDelay);

                        // start reading after certain delay, the delay time should be slightly longer than audio length
                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                    }
                } else {
                    // The clip has not repeated enough yet; it is still loaded, so start() in
                    // delayedRead replays it from the beginning after m_readAllTimeDelay.
                    isStopReading = false;
                    //read current item again
                    long timeDelay = Utilities.m_readAllTimeDelay;

                    // start reading after certain delay, the delay time should be slightly longer than audio length
                    if(mDelayedReadHandler != null) {
                        mDelayedReadHandler.removeCallbacks(delayedRead);
                        mDelayedReadHandler = null;
                    }
                    mDelayedReadHandler = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                }
                // Set only after the list ended without a restart. If looping is on by now the
                // finished clip is started again after 500 ms; otherwise the run is torn down and
                // the index goes back to -1.
                if (isStopReading) {
                    if (m_bPlayLoop) {
                        // looping is on: start reading again after a short delay
                        if(mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, 500);
                    } else {
                        stopAllAudioActions();
                    }
                }
            }
        }
    };

    /**
     * Saves the music-stream level, raised to at least 5, and sets the stream to that level times
     * Utilities.m_adjustVolumeFactor, truncated to an int. Example: a level of 3 is saved as 5,
     * and with a factor of 1.5 the stream becomes 7. Flag 0 asks for no volume UI.
     */
    private void adjustVolume() {
        if(m_bAdjustVolume == true) {
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            m_iSaveVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(m_iSaveVolumeLevel <=5) {
                m_iSaveVolumeLevel =5;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(m_iSaveVolumeLevel * Utilities.m_adjustVolumeFactor), 0);
        }
    }

    /**
     * Writes the saved level back and clears the flag, so further calls after one adjustVolume do
     * nothing; a level saved below 5 comes back as 5.
     */
    private void restoreVolume() {
        if(m_bAdjustVolume == true) {
            if(m_iSaveVolumeLevel < 5) {
                m_iSaveVolumeLevel = 5;
            }
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iSaveVolumeLevel, 0);
            m_bAdjustVolume = false;
        }
    }

    /**
     * The service itself is the Context handed to DataAccess; the field is set when the object is
     * built, before any lifecycle method runs.
     */
    Context m_context = this;

}
