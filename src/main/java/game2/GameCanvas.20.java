/*
 * Keeps a game's state in static fields and moves it between memory, the device record store and a
 * 680-byte settings buffer. It also builds the table that says which entries meet in each round.
 * persistState sizes recordBuf; packState writes the fields into it byte by byte, and unpackState
 * reads them back in the same order, using 32 or 58 entries depending on mode3. buildBoardA and
 * buildBoardB fill the round table. The locate methods find the next round's pairs, the count
 * methods add the current round's results to cardStates, and the sort methods rank the entries.
 * writeState and readState copy settings to and from frameBufA, while saveLockBits keeps a
 * nine-bit lock mask in its own store, which isLocked reads.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
  {
  
	private static Graphics screenGraphics;
	
	
	private static Image iconBack;
	
	
	/**
	 * writeState rewrites the leading block of frameBufA only while this is not 120, and the
	 * starting value of 101 takes that path.
	 */
	private static int fontSize = 101;
	
	
	public static String statusText=null;
	
	private static int lastVolume = 1;
	
	
	private static int lifeStep = 1;
	
	
	/**
	 * Slot 0 is the focused entry, loaded from the saved focus; slot 1 is the entry it meets next,
	 * set by the locate methods.
	 */
	private static int[] activeSides=new int[2];
	
	
	private static int lastValue = 0;
	
	private static int boardSize = 2;
	
	
	public static int boardRows = 5;
	
	
	public static int boardCols = 5;
	
	
	public static boolean closeOnExit=false;
	
	
	
	static int hitBoxW = 3;
	
	
	static int SND_MOVE = 2;
	
	
	static int SND_CAPTURE = 3;
	
	
	static int SND_WIN = 4;
	
	
	public static boolean sfxEnabled=true;
	
	
	private static boolean isEnabled=true;
	
	
	private static boolean flashOn=true;

	
    public static int fontX;
    
    public static int fontY;
    
    public static int fontW;
    
    public static int fontH;
    
    public static int fontGap;
    
    public static int cardsLeft;
    
    public static int bonusLevel;
    
    public static int bottomX;
    
    public static int bottomY;
    
    public static int bottomWidth;
    
    public static int blinkFrame;
    
    public static int fontIndex=0; 
	
    public static int barLeft=8;
    
    public static int barHeight=183;
    
    public static int barLength;
    
    public static long[] longTable=new long[22];
    
    public static int difficulty2;
    
    public static int difficultyCopy=1;
    
    private static byte[] timeTable;
    
    /**
     * Held in milliseconds and starts at five minutes; unpackState replaces it with
     * timeTable[lastVolume] minutes, so timeTable must be set before a load.
     */
    private static int matchDurationMs=5*60*1000;
    
    /**
     * One 8-byte row per entry: the count methods add points to byte 1 and result tallies to bytes
     * 2 to 4, and the sort methods read a short at byte 5 as the tie-break key.
     */
    private static byte[][] cardStates=new byte[58][8];
    
    
    
    private static short[] flagsA=new short[32];
    
    private static short[] flagsB=new short[16];
    
    /**
     * Holds one value per entry, and the value for the paired entry is passed to loadForm;
     * resetValues sets the first size entries to -1.
     */
    private static short[] board2=new short[58];
    
    
    private static byte[] levels=new byte[10];
    
    
    /**
     * Only the first 16 of the 21 entries are saved and restored, as with altPrices, whereas all
     * 11 bonusPrices are kept.
     */
    private static short[] prices=new short[21];
    
    private static short[] altPrices=new short[21];
    
    private static short[] bonusPrices=new short[11];
    
    private static int level=0;
    
    private static int focus=0;
    
    /**
     * Each pair found takes four slots, with the row entry at 4k and the column entry at 4k+1.
     */
    private static short[] moves=new short[112];
    
    
    private static int moveCount=0;
    
    private static byte centerWeight=0;
    
    private static boolean confirmPending2=false;
    
    private static int size=0;
    
    private static int mode2=0;
    
    private static int extraSlots=0;
    
    
    private static int mode3;
    
    private static boolean flagAm;
    
    public static int bonusA;
    
    public static int bonusB;
  
    /**
     * Bit i locks cell 77+i, and 0x01FF sets all nine bits, so every such cell starts locked until
     * saveLockBits loads a stored mask.
     */
    private static int flagMask=0x01FF;
    
    /**
     * Side of the round table when mode3 is 5, chosen by extraSlots; a side of 20 gives first-pass
     * rounds 1 to 19 and mirrored rounds 20 to 38.
     */
    private static final int[] blockSizes={20,20,20,20,18};
    
    public static boolean playerTurn=true;
    
    static RecordStore recordStore=null;
    
    /**
     * Exists only while persistState runs: it is sized there, filled or read by packState or
     * unpackState, and then set back to null.
     */
    private static byte[] recordBuf;
    
    private static boolean confirmFlag=false;
    
    
    /**
     * Square round table where cell (r,c) holds the round in which entries r and c meet, with 0 on
     * the diagonal.
     */
    private static byte[][] board = null;
    
    
    
    /**
     * Holds entry indices in rank order after a sort, and finalIndex records where activeSides[0]
     * ended up.
     */
    private static byte[] moveTable;
    
    private static int finalIndex=0;
    
    
    public static int deathCount=0;
    
    /**
     * Layout of the 680 bytes: 0-623 copied from frameBufB, 624 counter, 625-654 aux, 655
     * deathCount, 656-658 three switches, 659-665 seven settings, 666-679 bestChoices.
     */
    private static byte[] frameBufA=new byte[680];
    
    private static byte[] frameBufB=new byte[680];
    
    private static int counter=0;
    
    private static byte[] aux=new byte[30];
    
    private static int[] bestChoices=new int[14];
	
    
    
    
    /**
     * Stores flagMask as nine bytes of 1 or 0 in record 1 of "lockinfo"; a load from an empty
     * store writes the current mask as the first record, so later saves can overwrite record 1.
     */
    private static void saveLockBits(boolean save)
    {
    	recordStore=null;
    	try
    	{
    		byte[] record=new byte[9];
    		recordStore=RecordStore.openRecordStore("lockinfo", true);
    		if(save)
    		{
    		   for(int i=0;i<9;i++)
    		   {
    			   // Byte i mirrors bit i, so a mask of 0x0005 is written as 1,0,1,0,0,0,0,0,0.
    			   if((flagMask&(1<<i))!=0)
    			   {
    			       record[i]=1;
    			   }
    			   else
    			   {
    				   record[i]=0;
    			   }
    		   }
    		   recordStore.setRecord(1, record, 0, record.length);
    		}
    		else
    		{
                if(recordStore.getNumRecords()>0)
                {
                	recordStore.getRecord(1, record, 0);
                	// The mask is rebuilt from zero, so only bytes equal to 1 set bits and any
                	// other stored value leaves its bit clear.
                	flagMask=0;
            		for(int i=0;i<9;i++)
            		{
            			if(record[i]==1)
            			{
            				flagMask|=(1<<i);
            			}
            		}
                }
                else
                {
                   for(int i=0;i<9;i++)
                   {
             		  if((flagMask&(1<<i))!=0)
             		  {
             			   record[i]=1;
             		  }
             	      else
             	      {
               	         record[i]=0;
             	      }	    			     
                   }
                   recordStore.addRecord(record, 0, record.length);
                }    		    
    		}  
    		recordStore.closeRecordStore();
    	}
    	catch(Exception e)
    	{
    		// Errors are swallowed apart from closing the store if it was opened.
    		if(recordStore!=null)
    		{
    			try{recordStore.closeRecordStore();}catch(Exception ex){}
    		}
    		
    	}
    }  
	
    
    /**
     * Maps cells 77 to 85 onto bits 0 to 8, so cell 80 tests bit 3, and any other cell reports
     * unlocked.
     */
    private static boolean isLocked(int cell)
    {
    	if(cell >= 77 && cell<86)
    	{
    	   if((flagMask&(1<<(cell - 77)))!=0)
    	   {
    		    return true;
    	   } 
    	}
    	return false;
    }
    
    /**
     * Shorts are written low byte first. With count 32 the layout ends at exactly 490 bytes; with
     * count 58 it reaches 750, or 766 when the 16 flagsB bytes are added for mode3 above 5.
     */
    private static void packState()
    {
    	// This count must match the buffer size chosen in persistState and the count used in
    	// unpackState.
    	int count=mode3>=5?58:32;
    	recordBuf[0]=(byte)level;
    	recordBuf[1]=(byte)focus;
    	recordBuf[2]=(byte)size;
    	for(int k=0;k<count;k++)
    	{
    		System.arraycopy(cardStates[k], 0, recordBuf, (3+k*8), 8);
    	}
    	int pos=3+count*8;
    	
    	for(int k=0;k<32;k++)
    	{
    		// For example, 0x0123 is stored as 0x23 followed by 0x01.
    		recordBuf[pos+k*2]=(byte)(flagsA[k]&0x00FF);		
    		recordBuf[pos+k*2+1]=(byte)((flagsA[k]&0xFF00)>>8);
    	}
    	pos+=(32<<1);
    	
    	recordBuf[pos++]=(byte)lastVolume;
    	recordBuf[pos++]=(byte)difficulty2;
    	for(int k=0;k<count;k++)
    	{
    		recordBuf[pos+k*2]=(byte)(board2[k]&0x00FF);
    		recordBuf[pos+k*2+1]=(byte)((board2[k]&0xFF00)>>8);
    	}
    	int q=pos+(count<<1);
    	recordBuf[q++]=(byte)(confirmPending2?1:0);
    	recordBuf[q++]=centerWeight;
    	recordBuf[q++]=(byte)(flagAm?1:0);
    	recordBuf[q++]=(byte) bonusA;
        recordBuf[q++]=(byte) bonusB;
        
        for(int k=0;k<10;k++)
        {
            recordBuf[q+k]=levels[k];
        }
        q+=10;
        for(int k=0;k<16;k++)
        {
        	recordBuf[q+2*k]=(byte)(prices[k]&0xff);
        	recordBuf[q+2*k+1]=(byte)((prices[k]&0xff00)>>8);
        }
        q+=32;
        for(int k=0;k<16;k++)
        {
        	recordBuf[q+2*k]=(byte)(altPrices[k]&0x00FF);
        	recordBuf[q+2*k+1]=(byte)((altPrices[k]&0xFF00)>>8);
        }
        q+=32;
        for(int k=0;k<11;k++)
        {
        	recordBuf[q+2*k]=(byte)(bonusPrices[k]&0x00FF);
        	recordBuf[q+2*k+1]=(byte)((bonusPrices[k]&0xFF00)>>8);
        }		
        
        q+=22;
        // Only the low byte of each flagsB value is kept.
        if(mode3>5)
        {
        	for(int k=0;k<16;k++)
        	{
        		recordBuf[q+k]=(byte)flagsB[k];
        	}
        }
    }//packState
    
    /**
     * Reads fields in exactly the order packState writes them, so any change to one layout must
     * also be made in the other; single-byte fields come back signed, so values above 127 return
     * negative.
     */
    private static void unpackState()
    {
    	level=recordBuf[0];
    	activeSides[0]=focus=recordBuf[1];
    	size=recordBuf[2];
    	int count=mode3>=5?58:32;
    	for(int k=0;k<count;k++)
    	{
    		System.arraycopy(recordBuf, 3+k*8, cardStates[k], 0, 8);
    	}
    	int pos=3+(count<<3);
    	for(int k=0;k<32;k++)
    	{
    		flagsA[k]=(short)(recordBuf[pos+(k<<1)]&0x00ff);
    		// Masking the low byte with 0xff stops sign extension from filling the high bits, so
    		// bytes 0x80 and 0x01 give 0x0180.
    		flagsA[k]|=(short)((recordBuf[pos+k*2+1]<<8)&0xff00);
    	}//for
    	
    	
        pos+=(32<<1);
        lastVolume=recordBuf[pos++];
        // timeTable entries are minutes, so an entry of 5 gives 300000 ms.
        matchDurationMs=timeTable[lastVolume]*60*1000;
        
        difficulty2=recordBuf[pos++];
            	
        for(int k=0;k<count;k++)
        {
        	board2[k]=(short)(recordBuf[pos+(k<<1)]&0x00ff);
        	board2[k]|=(short)((recordBuf[pos+(k<<1)+1]<<8)&0xff00);
        }//for
        int q=pos+(count<<1);
        confirmPending2=recordBuf[q++]==1;
        centerWeight=recordBuf[q++];
        flagAm=recordBuf[q++]==1;
        bonusA=recordBuf[q++];
        bonusB=recordBuf[q++];
        for(int k=0;k<10;k++)
        {
        	levels[k]=recordBuf[q+k];
        }
        
        q+=10;
        for(int k=0;k<16;k++)
        {
        	prices[k]=(short)(recordBuf[q+2*k]&0xff);
        	prices[k]|=(short)((recordBuf[q+2*k+1]<<8)&0xff00);
        }
        
        q+=32;
        for(int k=0;k<16;k++)
        {
        	altPrices[k]=(short)(recordBuf[q+2*k]&0xff);		
        	altPrices[k]|=(short)((recordBuf[q+2*k+1]<<8)&0xff00);
        }  
        
        q+=32;
        for(int k=0;k<11;k++)
        {
        	bonusPrices[k]=(short)(recordBuf[q+2*k]&0xff);		
        	bonusPrices[k]|=(short)((recordBuf[q+2*k+1]<<8)&0xff00);
        } 
        
        q+=(11<<1);
        if(mode3>5)
        {
        	for(int k=0;k<16;k++)
        	{
        		flagsB[k]=(short)recordBuf[q+k];
        	}
        }
        // The round table is rebuilt rather than stored, from the size just loaded and the current
        // mode2 or extraSlots, so these must match the values in force when the state was saved.
        if(mode3>3)        
        {
        	allocBoards();
        	if(mode3==5)
        	{
        		buildBoardB();
        	}
        	else
        	{
        		buildBoardA();
        	}
        }//if
        
         boardRows=5;
         boardCols=5;
         boardSize=2;          
    }//unpackState
    
	private static void persistState(boolean save,String name)
	{
		recordStore=null;
		try
		{
			// record size matches the layout written by packState for 32 or 58 entries
			if(mode3<=3)
			{			
			   recordBuf=new byte[490];	
			}
			else
			{
			   if(mode3<5)
			   {
				   recordBuf=new byte[490];	
			   }
			   else
			   {
			       recordBuf=new byte[766];
			   }
			}
			recordStore=RecordStore.openRecordStore(name, true);
			if(save)
			{
			   // setRecord needs record 1 to exist, so the first save adds it instead.
			   if(recordStore.getNumRecords()>0)
			   { 
			       packState();
			       recordStore.setRecord(1, recordBuf, 0, recordBuf.length);
			   }
			   else
			   {
			       packState();
			       recordStore.addRecord(recordBuf, 0, recordBuf.length);
			   }					
			}
			else
			{
			if(recordStore.getNumRecords()>0)
				{
				  // State changes only when a record exists; a load from an empty store leaves
				  // every field as it was and confirmFlag unset.
				  recordStore.getRecord(1, recordBuf, 0);
				  unpackState();
				  confirmFlag=true;
				} 
			}
			recordStore.closeRecordStore();
			// Releasing the buffer here means packState and unpackState can only run inside this
			// method.
			recordBuf=null;		
		}
		catch(Exception e)
		{
			// Errors are printed and otherwise ignored, so a failed load leaves confirmFlag
			// unchanged.
			e.printStackTrace();
			if(recordStore!=null)
			{
				try{recordStore.closeRecordStore();}catch(Exception ex){}
			}
		}
	}//persistState
	
	/**
	 * mode3 of 5 uses the blockSizes side, mode3 of 6 or more a fixed 8, and lower modes half of
	 * size, so size 32 gives a 16x16 table.
	 */
	private static void allocBoards()
	{
		if(mode3==5)
		{
	       board = new byte [blockSizes[extraSlots]][blockSizes[extraSlots]];
		}
		else
		{
		   board= new byte[mode3>=6?8:(size>>1)][mode3>=6?8:(size>>1)];		   
		}
	    moveTable= new byte[size];
	}//allocBoards
	
	/**
	 * Resets the round counter and zeroes the first size rows; this must run before counting,
	 * because the count methods only add.
	 */
	private static void clearCells()
	{
		level=0;
		for(int i=0;i < size; i++)
		{
			for(int k=0;k<8;k++)
			{
				cardStates[i][k]=0;
			}
		}		
	}//clearCells
	
	private static void resetValues()
	{
		for(int i=0;i<size;i++)
		{
			board2[i]=-1;
		}//for
	}//resetValues
	
	/**
	 * Row 0 pairs entry 0 with entry i in round i, and each later cell (i,j) takes one round past
	 * the cell above it, wrapping past n-1 to 1 and stepping on while that round already appears
	 * above it in column i. For n=4 this gives round 1: (0,1),(2,3); round 2: (0,2),(1,3); round
	 * 3: (0,3),(1,2).
	 */
	private static void buildBoardA()
	{
	    // With mode2 of 4 the table uses 8 entries and mirrors each pair below the diagonal as
	    // round v+(n-1), adding rounds n to 2n-2; otherwise the lower half stays 0.
	    int n=mode2==4?(8):(size>>1);
	    for(int r=0;r<n;r++)
	    {
	    	for(int c=0;c<n;c++)
	    	{
	    		board[r][c]=0;
	    	}
	    }
	    for(byte i=1;i<n;i++)
	    {
	    	board[0][i]=i;
	    	if(mode2==4)board[i][0]=(byte)(i+(n-1));
	    }
	    for(byte i=1;i<n-1;i++)
	    {
	    	for(int j=i+1;j<n;j++)
	    	{
	    		byte v=(byte)(board[i-1][j]+1);
	    		int done=0;
	    		while(done==0)
	    		{
	    			// Subtracting n-1 wraps the round, so with n=4 a value of 4 becomes 1.
	    			if(v>n-1)v-=(n-1);
	    			int found=0;
	    			for(int k=0;k<i;k++)
	    			{
	    				if(board[k][i]==v)
	    				{
	    					found=1;
	    					v++;
	    					break;
	    				}
	    			}
	    			if(found==0)done=1;
	    		}
	    		board[i][j]=v;
	    		if(mode2==4)
	    		{
	    			board[j][i]=(byte)(v+(n-1));
	    		}
	    	}
	    }	    
	}//buildBoardA
	
	/**
	 * Same construction as buildBoardA, with side blockSizes[extraSlots] and the mirrored second
	 * pass always added.
	 */
	private static void buildBoardB()
	{
		int n=blockSizes[extraSlots];
	    for(int r=0;r<n;r++)
	    {
	    	for(int c=0;c<n;c++)
	    	{
	    		board[r][c]=0;
	    	}
	    }
	    for(byte i=1;i<n;i++)
	    {
	    	board[0][i]=i;
	    	board[i][0]=(byte)(i+(n-1));
	    }
	    for(byte i=1;i<n-1;i++)
	    {
	    	for(int j=i+1;j<n;j++)
	    	{
	    		byte v=(byte)(board[i-1][j]+1);
	    		int done=0;
	    		while(done==0)
	    		{
	    			if(v>n-1)v-=(n-1);
	    			int found=0;
	    			for(int k=0;k<i;k++)
	    			{
	    				if(board[k][i]==v)
	    				{
	    					found=1;
	    					v++;
	    					break;
	    				}
	    			}
	    			if(found==0)done=1;
	    		}
	    		board[i][j]=v;
	    		board[j][i]=(byte)(v+(n-1));
	    	}
	    }  	
	}//buildBoardB
	
	/**
	 * Finds the pairs set for round level+1 in the size/2 table, once with indices as they are and
	 * once offset by 16. When the focused entry is in a pair, activeSides[1] becomes the other
	 * entry, and playerTurn is true if the focused entry is the row and false if it is the column.
	 */
	private static void locateCells()
	{
		for(int i=0;i<(size<<1);i++)
		{
			moves[i]=-1;
		}//for
		int found=0;
		for(int half=0;half<2;half++)
		{
			for(int r=0;r<size>>1;r++)
			{
				for(int c=0;c<size>>1;c++)
				{
					if(board[r][c]==level+1)
					{
						// Both passes read the same table, so entries from 16 upward follow the
						// same schedule as those from 0.
						moves[4*found]=(short)(half==0?r:r+16);
						moves[4*found+1]=(short)(half==0?c:c+16);
						if(moves[(found*4)]==activeSides[0])
						{
							activeSides[1]=moves[(found*4)+1];
							playerTurn=true;
						}
						else if(moves[(found*4)+1]==activeSides[0])
						{
							activeSides[1]=moves[(found*4)];
							playerTurn=false;
						}
						found++;
					}
				}
			}
		}//for
		// If no pair holds the focused entry, activeSides[1] keeps its previous value here.
		loadForm(1,board2[activeSides[1]],0);
	}//locateCells
	
	private static void locateAllCells()
	{
		for(int k=0;k<moves.length;k++)
		{
			moves[k]=-1;
		}
		int found=0;
		// -1 means no partner was found, in which case loadForm is skipped.
		activeSides[1]=-1;
		for(int r=0;r<blockSizes[extraSlots];r++)
		{
			for(int c=0;c<blockSizes[extraSlots];c++)
			{
				if(board[r][c]==level+1)
				{
					moves[(found<<2)]=(short)r;
					moves[(found<<2)+1]=(short)c;
					if(moves[(found*4)]==activeSides[0])
					{
						activeSides[1]=moves[(found*4)+1];
						playerTurn=true;
					}
					else if(moves[(found*4)+1]==activeSides[0])
					{
						activeSides[1]=moves[(found*4)];
						playerTurn=false;
					}
					found++;					
				}
			}
		}
		if(activeSides[1]>-1)loadForm(1,board2[activeSides[1]],0);		
	}//locateAllCells
	
	
	/**
	 * Adds the results of round level to cardStates using evaluateMove. A score of 3 gives the row
	 * entry byte 2 plus 3 points and the column entry byte 4. A score of 2 gives both entries byte
	 * 3 and 1 point. A score of 1 gives the column entry byte 2 plus 3 points and the row entry
	 * byte 4.
	 */
	private static void countMarks()
	{
		moveCount=0;
		int half=size>>1;
		for(int h=0;h<2;h++)
		{
			int offset=h==0?0:16;
			for(int r=0;r<half;r++)
			{			   				   				   
				for(int c=0;c<half;c++)
				{
					if(board[r][c]==level)
					{
						// Indices are absolute entry numbers, including the +16 offset for the
						// second group.
						byte score=evaluateMove(r+offset,c+offset);
						cardStates[r+offset][5-score]++;
						cardStates[c+offset][1+(score)]++;
						if(score==3)
						{
							cardStates[r+offset][1]+=3;
						}
						else if(score==2)
						{
							cardStates[r+offset][1]++;
							cardStates[c+offset][1]++;
						}
						else
						{
							cardStates[c+offset][1]+=3;
						}
					}//if board value
				}//for col
			}//for row
		}//for h
	}/*countMarks*/
	/**
	 * Same tally as countMarks, over the single blockSizes table with no offset.
	 */
	private static void countAllMarks()
	{
		moveCount=0;
		int n=blockSizes[extraSlots];
		int offset=0;
		for(int r=0;r<n;r++)
		{
			for(int c=0;c<n;c++)
			{
				if(board[r][c]==level)
				{
					byte score=evaluateMove(r+offset,c+offset);
					cardStates[r+offset][5-score]++;
					cardStates[c+offset][1+(score)]++;
					if(score==3)
					{
						cardStates[r+offset][1]+=3;
					}
					else if(score==2)
					{
						cardStates[r+offset][1]++;
						cardStates[c+offset][1]++;
					}
					else
					{
						cardStates[c+offset][1]+=3;
					}					
				}//if
			}
		}
	}//countAllMarks
	
	/**
	 * Ranks entries by points in byte 1, highest first, breaking ties by the short at byte 5, and
	 * permutes moveTable alongside. Each position a is compared with every later b and swapped
	 * when b ranks higher, so a ends up with the best remaining entry; for example, points 3,6,6
	 * with keys 0,2,5 give the order 2,1,0.
	 */
	private static void sortCells()
	{
		int half=size>>1;
		byte[] counts=new byte[size];
		short[] keys=new short[size];
		
		for(int i=0;i<size;i++)
		{
			moveTable[i]=(byte)i;
			counts[i]=cardStates[i][1];
			keys[i]=readShort(cardStates[i],5);			
		}
		for(int h=0;h<2;h++)
		{
			// The second group is sorted only within positions 16 onward, so no entry moves across
			// groups.
			for(int a=h==0?0:16;a<half+(h==0?0:16);a++)
			{
				for(int b=a+1;b<half+(h==0?0:16);b++)
				{
					if(counts[a]<counts[b] || (counts[a]==counts[b] && keys[a]< keys[b]))
					{
						byte tmpCount=counts[a];
						counts[a]=counts[b];
						counts[b]=(byte)(tmpCount);
						byte tmpMove=moveTable[a];
						moveTable[a]=moveTable[b];
						moveTable[b]=(byte)tmpMove;
						short tmpKey=keys[a];
						keys[a]=keys[b];
						keys[b]=(short)tmpKey;
											
					}
				}//for b
			}//for a
			
		}//for h
		// If the focused entry is not found, finalIndex keeps its old value.
		for(int i=0;i<size;i++)
		{
			if(moveTable[i]==activeSides[0])
			{
				finalIndex=i;
			}
		}
	}//sortCells
	
	/**
	 * Same ranking as sortCells over positions 0 to n-1, while positions n to size-1 keep their
	 * own index.
	 */
	private static void sortCellsSmall()
	{
		int n=blockSizes[extraSlots];
		byte[] counts=new byte[size];
		short[] keys=new short[size];
		for(int i=0;i<size;i++)
		{
			moveTable[i]=(byte)i;
			counts[i]=cardStates[i][1];
			keys[i]=readShort(cardStates[i],5);
		}
		for(int a=0;a<n;a++)
		{
			for(int b=a+1;b<n;b++)
			{
				if(counts[a]<counts[b] || (counts[a]==counts[b] && keys[a]< keys[b]))
				{
					byte tmpCount=counts[a];
					counts[a]=counts[b];
					counts[b]=(byte)(tmpCount);
					byte tmpMove=moveTable[a];
					moveTable[a]=moveTable[b];
					moveTable[b]=(byte)tmpMove;
					short tmpKey=keys[a];
					keys[a]=keys[b];
					keys[b]=(short)tmpKey;
										
				}
			}//for b
		}//for a
		for(int i=0;i<size;i++)
		{
			if(moveTable[i]==activeSides[0])
			{
				finalIndex=i;
			}
		}
	}//sortCellsSmall
	
	/**
	 * The image, counter, aux and deathCount are written only when fontSize is not 120, and
	 * closeOnExit stops the method after the three switches. idx is pre-incremented, so the first
	 * switch lands at 625+30+1=656, one byte past deathCount.
	 */
	private static void writeState()
	{
		int zero=0;
		int headerLen=30;
		if(fontSize!=120)
		{
		   for(int k=0;k<624;k++)
		   {
			   frameBufA[k]=frameBufB[k];
		   }
		   frameBufA[624]=(byte)counter;
		   System.arraycopy(aux, 0, frameBufA, 625, headerLen);
		   frameBufA[625+headerLen]=(byte)deathCount;
		}
		int idx=0;
		frameBufA[625+headerLen+(++idx)]=(byte)(sfxEnabled?1:0);
		frameBufA[625+headerLen+(++idx)]=(byte)(isEnabled?1:0);
		frameBufA[625+headerLen+(++idx)]=(byte)(flashOn?1:0);
		if(closeOnExit)return;
		
		frameBufA[625+headerLen+(++idx)]=(byte)difficulty2;
		frameBufA[625+headerLen+(++idx)]=(byte)lastVolume;
		frameBufA[625+headerLen+(++idx)]=(byte)SND_CAPTURE;
		frameBufA[625+headerLen+(++idx)]=(byte)hitBoxW;
		frameBufA[625+headerLen+(++idx)]=(byte)SND_MOVE;
		frameBufA[625+headerLen+(++idx)]=(byte)SND_WIN;
		frameBufA[625+headerLen+(++idx)]=(byte)lastValue;
		// After seven more fields idx is 10, so end is 666 and the 14 bestChoices fill bytes 666
		// to 679, the last of the 680.
		int end=625+headerLen+(idx)+1;
		for(int k=0;k<14;k++)
		{
			frameBufA[end+k]=(byte)bestChoices[k];
		}
	}//writeState
	/**
	 * Reverses writeState over the same offsets, except that the first 624 bytes are always copied
	 * back to frameBufB; bytes are read signed, so a stored 200 returns as -56.
	 */
	private static void readState()
	{
		int zero=0;
		for(int k=0;k<624;k++)
		{
			frameBufB[k]=frameBufA[k];
		}//for k
		int headerLen=30;
		counter=(int)frameBufA[624];
		System.arraycopy(frameBufA, 625, aux, 0, headerLen);
		deathCount=(int)frameBufA[625+headerLen];
		int idx=0;
		sfxEnabled=(frameBufA[625+headerLen+(++idx)]==1);
		isEnabled=(frameBufA[625+headerLen+(++idx)]==1);
		flashOn=(frameBufA[625+headerLen+(++idx)]==1);
		if(closeOnExit)return;
		
		
		difficulty2=(int)frameBufA[625+headerLen+(++idx)];
		lastVolume=(int)frameBufA[625+headerLen+(++idx)];
		SND_CAPTURE=(int)frameBufA[625+headerLen+(++idx)];
		hitBoxW=(int)frameBufA[625+headerLen+(++idx)];
		SND_MOVE=(int)frameBufA[625+headerLen+(++idx)];
		SND_WIN=(int)frameBufA[625+headerLen+(++idx)];
		lastValue=(int)frameBufA[625+headerLen+(++idx)];
		int end=625+headerLen+(idx)+1;
		for(int k=0;k<14;k++)
		{
			bestChoices[k]=(int)frameBufA[end+k];
		}
		// These copies are refreshed only when the full set was read, so with closeOnExit they
		// keep their old values.
		difficultyCopy=difficulty2;
		lifeStep=lastVolume;
	}//readState
		
}//class GameCanvas
