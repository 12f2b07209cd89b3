/*
 * Plays sounds built from game resource bytes through the MIDP media API, using fixed pools of
 * twelve players and twelve cached input streams. Streams are cached by resource id in one ring,
 * and each new player takes the next slot in a separate ring, with its format chosen from the
 * first data byte. A playback request scans every player, reuses one that already holds the sound,
 * and stops, deallocates or closes others to keep resource use bounded. The playback, stop and
 * release methods do nothing while enabled is false, and media errors are swallowed.
 */
package BUBA;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
    /**
     * Creating the instance during class initialization runs the constructor, which allocates all
     * the static slot arrays before any other method uses them.
     */
    public static SoundManager instance = new SoundManager();
    
    /**
     * Checked by startPlayback, tryPlay, stopAll, stopPlayer and releaseSound; while false they
     * return at once.
     */
    public static boolean enabled = false;
    
    public static Player[] players;
    public static short[] playerSounds;
    public static byte[] playerTypes;
    /**
     * Holds the value passed to startPlayback for each slot's player; a started player with a
     * larger value blocks a new request.
     */
    public static byte[] playerVolumes;
    
    public static ByteArrayInputStream[] streams;
    public static short[] streamIds;
    
    public static boolean ready;
    public static byte nextPlayerSlot;
    public static byte nextStreamSlot;
    
    /**
     * Compared with the first byte of a sound's data; the matching index selects the entry at the
     * same position in mimeTypes.
     */
    public static byte[] headerBytes = { 77, 82, 35, 73 };
    public static String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mp3" };
    
    public static int typeMidi = 0;
    public static int typeWav = typeMidi + 1;
    public static int typeAmr = typeWav + 1;
    public static int typeMp3 = typeAmr + 1;
    
    public static int currentPlayer;
    public static int volume;
    
    public SoundManager()
    {
        players = new Player[12];
        playerSounds = new short[12];
        playerTypes = new byte[12];
        playerVolumes = new byte[12];
        
        streams = new ByteArrayInputStream[12];
        streamIds = new short[12];
        
        nextStreamSlot = 0;
        // -1 marks an empty stream slot, so a valid resource id does not match an unused entry.
        for(int i = 0; i < 12; ++i)
            streamIds[i] = -1;
        
        reset();
    }
    
    /**
     * Forgets which sound each player slot holds and restarts the player ring at slot zero; the
     * Player objects stay in the array and are closed when createPlayer reuses their slot.
     */
    public static void reset()
    {
        currentPlayer = -1;
        
        for(int i = 0; i < 12; ++i)
        {
            playerSounds[i] = -1;
            playerTypes[i] = -1;
        }
        
        nextPlayerSlot = 0;
        ready = true;
    }
    
    public static ByteArrayInputStream getStream(int id)
    {
        ByteArrayInputStream stream = null;
        
        // Linear search of the cache; on a miss the resource is read into the next ring slot,
        // overwriting its stream, so a thirteenth distinct id evicts the first one cached.
        for(int i = 0; i < 12; ++i)
            if(streamIds[i] == id)
            {
                stream = streams[i];
                break;
            }
        
        if(stream == null)
        {
            streams[nextStreamSlot] = new ByteArrayInputStream(GameThread.readResourceBytes(id));
            streamIds[nextStreamSlot] = (short)id;
            stream = streams[nextStreamSlot];
            
            if(++nextStreamSlot >= 12)
                nextStreamSlot = 0;
        }
        
        return stream;
    }
    
    public static int loadSound(int id)
    {
        return createPlayer(id, true);
    }
    
    public static int createPlayer(int id, boolean cached)
    {
        ByteArrayInputStream inputstream;
        if(cached)
            inputstream = getStream(id);
        else
            inputstream = new ByteArrayInputStream(GameThread.readResourceBytes(id));
        
        // The player takes the next ring slot, closing and replacing whatever player was there.
        int slot = nextPlayerSlot;
        
        // Rewinds to position zero, the default mark of a ByteArrayInputStream, because a cached
        // stream is shared and may have been read before.
        inputstream.reset();
        int bb = inputstream.read();
        int type = -1;
        
        // the first byte of the data selects the format
        for(int i = 0; i < headerBytes.length; ++i)
        {
            if(bb == headerBytes[i])
                type = i;
        }
        
        if(type != -1)
        {
            // Rewinds again so the player receives the whole data, including the format byte just
            // read.
            inputstream.reset();
            
            try
            {
                if(players[slot] != null)
                    players[slot].close();
                players[slot] = Manager.createPlayer(inputstream, mimeTypes[type]);
                setVolume(volume);
                
                playerSounds[slot] = (short)id;
                playerTypes[slot] = (byte)type;
                
                // The ring advances only after a successful create, so a failure leaves the same
                // slot for the next load.
                if(++nextPlayerSlot > 11)
                    nextPlayerSlot = 0;
            }
            catch(Exception e)
            {
                // -1 tells startPlayback that no player is available, so nothing is started.
                slot = -1;
            }
        }
        else
            slot = -1;
        
        return slot;
    }
    
    public static void playLooped(int id, int times)
    {
        play(id, times, 1);
    }
    
    public static void play(int id, int times, int volume)
    {
        startPlayback(id, times, volume);
    }
    
    public static void playOnce(int id)
    {
        tryPlay(id, 1, false);
    }
    
    public static void tryPlay(int id, int times, boolean b1)
    {
        if(!enabled)
            return;
        
        if(id < 0 || id >= GameThread.dataBuffer.length)
            return;
        
        startWithPriority(id, times);
    }
    
    public static void startWithPriority(int id, int volume)
    {
        startPlayback(id, 1, volume);
    }
    
    public static void startPlayback(int id, int times, int volume)
    {
        if(!enabled)
            return;
        
        try
        {
            // idleR and prepR start at 1, so the first two other started or prefetched players
            // keep their resources; the counter reads 2, then 3, and the third such player reaches
            // 4 and is deallocated.
            int slot = -1;
            int idleR = 1;
            int prepR = 1;
            
            for(int i = 0; i < 12; ++i)
            {
                if(players[i] != null)
                {
                    int state = players[i].getState();
                    
                    // A live player already holding this sound is reused instead of loading a new
                    // one; if it is already started, the request ends there.
                    if(playerSounds[i] == id && state != 0)
                    {
                        slot = i;
                        
                        if(state == 400)
                            return;
                    }
                    else
                    {
                        // cases fall through: a stopped player is then counted as prefetched, then as realized
                        switch(state)
                        {
                            case 0: // closed
                                break;
                            case 400: // started
                                // A started sound whose stored value is larger than the requested
                                // one cancels this request entirely; otherwise it is stopped and
                                // counted as prefetched.
                                if(playerVolumes[i] > volume)
                                    return;
                                stopPlayer(i);
                            case 300: // prefetched
                                if((++idleR) <= 3)
                                    continue;
                                players[i].deallocate();
                            case 200: // realized
                                // Every player reaching this case raises prepR, so seven are kept
                                // and the eighth and later are closed.
                                if((++prepR) <= 8)
                                    continue;
                                players[i].close();
                                break;
                            default:
                                // Unrealized players (state 100) are left untouched.
                                continue;
                        }
                        
                        // Reached for closed players and for those just closed above, emptying the
                        // slot for reuse.
                        players[i] = null;
                        playerSounds[i] = -1;
                        playerTypes[i] = -1;
                    }
                }
            }
            
            if(slot == -1)
                slot = loadSound(id);
            
            if(slot > -1)
            {
                // The loop count and stored value are set before start; SoundManager.volume is
                // only stored by setVolume.
                players[slot].setLoopCount(times);
                playerVolumes[slot] = (byte)volume;
                players[slot].start();
                setVolume(SoundManager.volume);
            }
        }
        catch(Exception e)
        {}
    }
    
    public static void stopAll()
    {
        if(!enabled)
            return;
        
        try
        {
            for(int i = 0; i < 12; ++i)
                stopPlayer(i);
        }
        catch(Exception e)
        {}
    }
    
    public static void stopPlayer(int index)
    {
        if(!enabled)
            return;
        
        try
        {
            if(players[index] != null)
            {
                int state = players[index].getState();
                
                // Unrealized and closed players cannot be stopped; a MIDI player is deallocated to
                // free its resources, while other formats are rewound to time zero so the next
                // start plays from the beginning.
                if(state != 100 && state != 0)
                {
                    players[index].stop();
                    
                    if(playerTypes[index] == typeMidi)
                        players[index].deallocate();
                    else
                        players[index].setMediaTime(0L);
                }
            }
        }
        catch(Exception e)
        {}
    }
    
    public static void releaseSound(int id)
    {
        if(!enabled)
            return;
        
        try
        {
            for(int i = 0; i < 12; ++i)
            {
                // Every slot is checked, so all cached streams and players of that sound are
                // released.
                if(streamIds[i] == id)
                {
                    streams[i].close();
                    streams[i] = null;
                    streamIds[i] = -1;
                }
                
                if(playerSounds[i] == id && players[i] != null)
                {
                    players[i].close();
                    players[i] = null;
                    playerSounds[i] = -1;
                    playerTypes[i] = -1;
                    playerVolumes[i] = -1;
                }
            }
        }
        catch(Exception e)
        {}
    }
    
    public static void setVolume(int volume)
    {
        SoundManager.volume = volume;
    }
}
