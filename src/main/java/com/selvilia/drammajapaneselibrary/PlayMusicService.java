/*
 * Plays a list of voice clips one after another on a single reused MediaPlayer and reports
 * progress to a DataPassListener. setArrayList copies the entries, loads the start entry through
 * readAndSetVoiceFile and posts delayedRead. delayedRead attaches finishPlaying and starts the
 * clip, and finishPlaying advances m_nNextReadIndex, tells the listener which row or table to
 * highlight, loads the next clip and posts delayedRead again. At the end of the list it either
 * wraps to entry 0 or reports completion and stops. The index, the pending-start handler and the
 * per-item volume flag are shared by all these steps, and stopAllAudioActions resets them.
 */
package com.selvilia.drammajapaneselibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.selvilia.drammajapaneselibrary.tool.DataAccess;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Clients bind through SimpleBinder and call the public methods directly, so every step runs on
 * the thread that created the Handlers.
 */
public class PlayMusicService extends Service
{
    private static final String TAG = "SONG SERVICE";
    private static final String ACTION_PLAY = "PLAY";
    /**
     * Created lazily by setVoiceFile and reset before each new clip, so one instance serves the
     * whole sequence until onDestroy releases it.
     */
    MediaPlayer		m_player = null;
    /**
     * Position in m_arrayReadIndex of the clip that is loaded or playing. A value of -1 means no
     * sequence is running, which stops finishPlaying from advancing and makes doClickReadAll start
     * rather than stop.
     */
    private int     m_nNextReadIndex = -1;
    boolean         m_bPlayLoop = false;
    /**
     * When false, the highlight and selection callbacks are skipped, but clips keep playing and
     * the end-of-list callback is still sent.
     */
    boolean         m_bParentIsActive = true;
    /**
     * Set per item by readAndSetVoiceFile when the voice ID has a ';' part, and cleared by
     * restoreVolume.
     */
    boolean         m_bAdjustVolume = false;
    /**
     * Stream volume that restoreVolume writes back. adjustVolume never saves less than 5.
     */
    int             m_iSaveVolumeLevel;
    /**
     * Each entry is a voice ID followed by optional fields, separated by "^^" if present,
     * otherwise by ";;".
     */
    ArrayList<String>   m_arrayReadIndex = new ArrayList<String>();
    public			SimpleBinder sBinder;
    boolean			m_bReadyToRead = false;
    private float 	m_fVolume = 1.0f;
    String          m_sWordIndex = "";
    /**
     * Non-null only while a delayedRead start is pending. isPlaying counts that gap between clips
     * as playing.
     */
    private Handler mDelayedReadHandler = null;
    private Handler mDelayedReadAllHandler = null;
    /**
     * Mode 0 entries carry word and table IDs for HighlighAndScrollToTable. Mode 1 entries carry
     * an integer row index for setListSelection.
     */
    private int     m_iReadAllMode;
    private DataPassListener mDataPassListener;

    /**
     * Installed by setVoiceFile only when speed adjustment is wanted and the speed setting is not
     * 1. It converts the setting to a rate factor and applies it through setRate.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            Utilities myUtilities = new Utilities();
            float playSpeed = myUtilities.getReadSpeedFactor(Utilities.m_iReadSpeed);
            setRate(playSpeed);
        }
    };

    /**
     * Because the player is reused, this empty listener replaces any earlier preparedListener, so
     * a normal-speed clip does not get the previous clip's rate.
     */
    private MediaPlayer.OnPreparedListener nullPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
        }
    };

    /**
     * Must run only after readAndSetVoiceFile has prepared m_player. It attaches finishPlaying
     * again before every start so the chain continues.
     */
    private Runnable delayedRead = new Runnable()
    {
        @Override
        public void run ()
        {
            if (mDelayedReadHandler != null)
            {
                // Clearing the handler marks that no start is pending any more, which isPlaying
                // and later posts rely on.
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            if (m_player != null)
            {
                // Runs before start so the raised stream volume covers the whole clip.
                // finishPlaying restores it when the clip ends.
                adjustVolume();
                setAudioCompletionListener(finishPlaying);
                m_player.start();
            }
        }
    };
    private Runnable delayedReadAll = new Runnable()
    {
        @Override
        public void run ()
        {
            // Toggles read-all: it starts from entry 0 when no sequence is running, and otherwise
            // stops everything.
            doClickReadAll();
        }
    };

    /**
     * Hands bound clients this service instance itself, so calls reach it directly in the same
     * process.
     */
    public class SimpleBinder extends Binder
    {
        public PlayMusicService getService()
        {
            return PlayMusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // sBinder is created in onCreate, which the system runs before onBind.
        return sBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }
    @Override
    public void onCreate()
    {
        sBinder = new SimpleBinder();
    }
    @Override
    public void onStart(Intent intent, int startId)
    {
    }
    @Override
    public void onDestroy()
    {
        // Volume is restored before the player goes away, so the stream is not left at an adjusted
        // level.
        restoreVolume();
        if (m_player != null)
        {
            if (m_player.isPlaying())
                m_player.stop();
            m_player.release();
            m_player = null;
        }
    }
    /**
     * After stop, the player must be prepared again through setVoiceFile before it can start.
     */
    public void stopAudio()
    {
        if (m_player != null)
        {
            restoreVolume();
            m_player.stop();
        }
    }
    public void pauseAudio()
    {
        if (m_player != null)
        {
            m_player.pause();
        }
    }
    private void stopPlaying()
    {
        if (m_player != null) {
            if (m_player.isPlaying()) {
                m_player.stop();
            }
        }
    }
    /**
     * MediaPlayer volume is a 0.0–1.0 scale per channel. The same value is sent to left and right.
     */
    public void setAudioVolume(float volume) {
        m_fVolume = volume;
        if (m_player != null)
            m_player.setVolume(m_fVolume, m_fVolume);
    }
    public boolean setVoiceFile(Context myContext, String sVoiceFile) {
        return setVoiceFile(myContext, sVoiceFile, true);
    }
    /**
     * Returns true only when the file exists and prepare() succeeded. If the file is missing, the
     * player is left reset and the method returns false.
     */
    public boolean setVoiceFile(Context myContext, String sVoiceFile, boolean bAdjustableSpeed) {
        boolean bRetCode = false;

        if (m_player == null)
            m_player = new MediaPlayer();
        else {
            if (m_player.isPlaying()) {
                m_player.stop();
            }
            // reset() returns the player to the idle state. setDataSource throws
            // IllegalStateException in any other state.
            m_player.reset();
        }

        // Before we prepare, make sure the file exist
        String sRecordFilePath = Utilities.FILE_PATH + sVoiceFile;
        if (FileLib.isFileExsist(sRecordFilePath)) {
            m_bReadyToRead = false;
            try {
                m_player.setDataSource(sRecordFilePath);
                if (bAdjustableSpeed && Utilities.m_iReadSpeed != 1) {
                    m_player.setOnPreparedListener(preparedListener);
                }
                else {
                    m_player.setOnPreparedListener(nullPreparedListener);
                }
                m_player.prepare();
                bRetCode = true;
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
        return bRetCode;
    }

    /**
     * PlaybackParams exist only from API 24 (N). On older devices, or if any exception is thrown,
     * the rate stays unchanged.
     */
    public void setRate(float speed) {

        try{

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && m_player != null) {
                PlaybackParams myPlayBackParam = m_player.getPlaybackParams();
                myPlayBackParam.setSpeed(speed);
                m_player.setPlaybackParams(myPlayBackParam);
            }
        }
        catch(Exception e){
        }
    }
    /**
     * The service itself serves as the Context for data access and file loading.
     */
    Context m_context = this;
    /**
     * Example: "A12;x" looks up "A12" with volume adjustment on, while "A12" alone turns it off.
     * The clip always goes to the same fixed file name, so each load overwrites the previous one.
     * Returns the full path of that file.
     */
    private String readAndSetVoiceFile(String sVoiceID)
    {
        // Any ';'-separated extra part in the ID turns on volume adjustment for this item. Only
        // the part before it is what the data lookup receives.
        String[] listItem = OtekLib.OtekStringSplit(sVoiceID, ";");
        String sMaterial = listItem[0];
        if (listItem.length > 1)
            m_bAdjustVolume = true;
        else
            m_bAdjustVolume = false;
        DataAccess myDataAccess = new DataAccess(m_context);
        myDataAccess.getVoiceData(sMaterial, "word_audio_file.mp3");
        setVoiceFile(m_context, "word_audio_file.mp3", true);
        return Utilities.FILE_PATH + "word_audio_file.mp3";
    }
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            String sVoiceID = "";
            boolean bJobDone = true;
            long timeDelay = 0;
            // Must run before readAndSetVoiceFile, which overwrites m_bAdjustVolume for the next
            // item. Otherwise the previous item's saved volume could never be restored.
            restoreVolume();
            if (m_nNextReadIndex != -1) { // If next Read is set, proceed to next file
                // Example with 3 entries: when index 1 finishes, it becomes 2 and entry 2 is
                // loaded. When index 2 finishes, it becomes 3, which is out of range, so the code
                // either loops or finishes.
                ++m_nNextReadIndex;
                if (m_nNextReadIndex < m_arrayReadIndex.size()) {
                    String sWordID = "";
                    String sTableID = "";
                    int iSelectedRow = 0;
                    String str = m_arrayReadIndex.get(m_nNextReadIndex);
                    String[] listItem;
                    // Example: "V1^^W7^^T3" gives voice V1, word W7, table T3. "V1;;T3" has two
                    // fields, so it gives table T3 with an empty word ID.
                    if (str.indexOf("^^") >= 0)
                        listItem = OtekLib.OtekStringSplit(str, "^^");
                    else
                        listItem = OtekLib.OtekStringSplit(str, ";;");
                    sVoiceID = listItem[0];
                    if (m_iReadAllMode == 0) {
                        if (listItem.length > 1) {
                            if (listItem.length == 3) {
                                sWordID = listItem[1];
                                sTableID = listItem[2];
                            }
                            else {
                                sTableID = listItem[1];
                            }
                            if (m_bParentIsActive == true) {
                                if (mDataPassListener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TableID", sTableID);
                                    bundle.putString("WordID", sWordID);
                                    bundle.putInt("ReadIndex", m_nNextReadIndex);
                                    mDataPassListener.passData(getClass().getName(), "", "HighlighAndScrollToTable", "", bundle);
                                }
                            }
                        }
                    }
                    else if (m_iReadAllMode == 1) {
                        if (listItem.length > 1) {
                            // The second field must be an integer here, or parseInt throws
                            // NumberFormatException.
                            iSelectedRow = Integer.parseInt(listItem[1]);
                            if (m_bParentIsActive == true) {
                                if (mDataPassListener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("RowIndex", iSelectedRow);
                                    mDataPassListener.passData(getClass().getName(), "", "setListSelection", "", bundle);
                                }
                            }
                        }
                    }
                    readAndSetVoiceFile(sVoiceID);
                    // Gap before the next clip: 500 ms at speed setting 1, and 700 ms otherwise.
                    if (Utilities.m_iReadSpeed == 1) {
                        timeDelay = 500;
                    }
                    else {
                        timeDelay = 700;
                    }

                    // The previous post is cancelled first so at most one start is ever pending.
                    if (mDelayedReadHandler != null) {
                        mDelayedReadHandler.removeCallbacks(delayedRead);
                        mDelayedReadHandler = null;
                    }
                    mDelayedReadHandler = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                    bJobDone = false;
                }
                else {
                    if (m_bPlayLoop) {
                        // Wrapping to entry 0 restarts the list with the same highlight logic,
                        // after a longer 1300 ms pause.
                        m_nNextReadIndex = 0;
                        String sWordID = "";
                        String str = m_arrayReadIndex.get(0);
                        String[] listItem;
                        if (str.indexOf("^^") >= 0)
                            listItem = OtekLib.OtekStringSplit(str, "^^");
                        else
                            listItem = OtekLib.OtekStringSplit(str, ";;");
                        sVoiceID = listItem[0];
                        readAndSetVoiceFile(sVoiceID);

                        String sTableID = "";
                        int iSelectedRow = 0;
                        if (m_iReadAllMode == 0) {
                            if (listItem.length > 1) {
                                if (listItem.length == 3) {
                                    sWordID = listItem[1];
                                    sTableID = listItem[2];
                                } else {
                                    sTableID = listItem[1];
                                }
                                if (m_bParentIsActive == true && mDataPassListener != null) {
                                    {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("TableID", sTableID);
                                        bundle.putString("WordID", sWordID);
                                        bundle.putInt("ReadIndex", 0);
                                        mDataPassListener.passData(getClass().getName(), "", "HighlighAndScrollToTable", "", bundle);
                                    }
                                }
                            }
                        } else if (m_iReadAllMode == 1) {
                            if (listItem.length > 1) {
                                iSelectedRow = Integer.parseInt(listItem[1]);
                                if (m_bParentIsActive) {
                                    if (mDataPassListener != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("RowIndex", iSelectedRow);
                                        mDataPassListener.passData(getClass().getName(), "", "setListSelection", "", bundle);
                                    }
                                }
                            }
                        }
                        timeDelay = 1300;
                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                        bJobDone = false;
                    }
                    else {
                        if (mDataPassListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("currentTrack", m_nNextReadIndex);
                            // currentTrack equals the list size here, e.g. 3 for a 3-entry list,
                            // since the index was already advanced past the end.
                            mDataPassListener.passData(getClass().getName(), "", "OnCompletionListener", "", bundle);
                        }
                        m_nNextReadIndex = -1;
                    }
                }
                // Still true only when a non-looping list has ended. stopAllAudioActions then
                // cancels posts, restores volume, stops the player and resets the index.
                if (bJobDone) {
                    if (m_bPlayLoop) {
                        timeDelay = 500;
                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
                        bJobDone = false;
                    }
                    if (bJobDone)
                        stopAllAudioActions();
                }
            }
        }
    };
    /**
     * Stores a copy, so later changes to the caller's list do not affect playback. iStartReadIndex
     * must be within the list. A null or empty list leaves m_arrayReadIndex null, the index at -1
     * and nothing scheduled.
     */
    public void setArrayList(ArrayList<String> arrayReadList, int iReadAllMode, int iStartReadIndex, boolean bPlayLoop, DataPassListener dataPassListener)
    {
        m_bPlayLoop = bPlayLoop;
        m_iReadAllMode = iReadAllMode;
        mDataPassListener = dataPassListener;
        m_nNextReadIndex = -1;
        if (m_arrayReadIndex != null){
            m_arrayReadIndex.clear();
            m_arrayReadIndex = null;
        }
        // For a non-empty list the start entry is loaded at once, and playback begins after the
        // usual 500 or 700 ms delay.
        if (arrayReadList != null && arrayReadList.size() > 0){
            m_arrayReadIndex = new ArrayList<String>(arrayReadList);
            m_nNextReadIndex = iStartReadIndex;
            String str = m_arrayReadIndex.get(iStartReadIndex);
            String[] listItem;
            if (str.indexOf("^^") >= 0)
                listItem = OtekLib.OtekStringSplit(str, "^^");
            else
                listItem = OtekLib.OtekStringSplit(str, ";;");
            String sVoiceID = listItem[0];
            readAndSetVoiceFile(sVoiceID);

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            long timeDelay;
            if (Utilities.m_iReadSpeed == 1)
                timeDelay = 500;
            else
                timeDelay = 700;
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, timeDelay);
        }
    }
    /**
     * Read at each end of the list, so a change made mid-sequence applies the next time the list
     * ends.
     */
    public void setPlayLoop(boolean bPlayLoop) {
        m_bPlayLoop = bPlayLoop;
    }

    public void setParentActive(boolean bIsActive) {
        m_bParentIsActive = bIsActive;
    }

    /**
     * False if no player was ever created. True while a clip plays or while the pause before the
     * next clip is pending.
     */
    public boolean isPlaying() {
        boolean bIsPlaying = false;
        if (m_player != null) {
            if (m_player.isPlaying() || mDelayedReadHandler != null) {
                bIsPlaying = true;
            }
        }
        return bIsPlaying;
    }

    /**
     * The listener is attached to the current player only. A player created later gets one from
     * delayedRead.
     */
    public void setAudioCompletionListener(MediaPlayer.OnCompletionListener finishPlaying) {
        if (m_player != null) {
            m_player.setOnCompletionListener(finishPlaying);
        }
    }
    private void doClickReadAll()
    {
        // The first entry is split on ";;" only, unlike setArrayList and finishPlaying, which also
        // accept "^^".
        if (m_nNextReadIndex < 0){
            // This clears any stale posts. It also sets the index to -1, which the next line
            // overwrites with 0.
            stopAllAudioActions();
            m_nNextReadIndex = 0;
            String str;
            str = m_arrayReadIndex.get(0);
            String[] listItem = OtekLib.OtekStringSplit(str, ";;");
            String sVoiceID = listItem[0];
            String sFileName = readAndSetVoiceFile(sVoiceID);
            if (listItem.length > 1){
                String sSelectedRow = listItem[1];
            }
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            long timeDelay;
            if (Utilities.m_iReadSpeed == 1)
                timeDelay = 500;
            else
                timeDelay = 700;
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, timeDelay);

        }
        else{
            stopAllAudioActions();
        }
    }
    /**
     * Pending posts are cancelled before stopping, so a queued delayedRead cannot restart a clip
     * afterwards. Setting the index to -1 keeps finishPlaying from advancing.
     */
    public void stopAllAudioActions() {
        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        if (mDelayedReadAllHandler != null) {
            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
            mDelayedReadAllHandler = null;
        }
        stopAudio();
        m_nNextReadIndex = -1;
    }
    /**
     * Example: a current level of 3 is saved as 5, and a level of 10 is saved as 10. The new level
     * is saved × m_adjustVolumeFactor, truncated by the int cast, so with a factor of 1.5 a level
     * of 10 becomes 15.
     */
    private void adjustVolume() {
        if (m_bAdjustVolume) {
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int iCurVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (iCurVolumeLevel <= 5)
                m_iSaveVolumeLevel = 5;
            else
                m_iSaveVolumeLevel = iCurVolumeLevel;
            int newVolume = (int)(m_iSaveVolumeLevel * Utilities.m_adjustVolumeFactor);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        }
    }
    /**
     * Works only once per adjustment because it clears the flag, so repeated calls from stopAudio
     * and onDestroy do nothing. A source level below 5 is written back as 5.
     */
    private void restoreVolume(){
        if (m_bAdjustVolume) {
            if (m_iSaveVolumeLevel < 5)
                m_iSaveVolumeLevel = 5;
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iSaveVolumeLevel, 0);
            m_bAdjustVolume = false;
        }
    }
}
