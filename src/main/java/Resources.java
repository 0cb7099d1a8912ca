/*
 * Holds asset name tables and loading-screen state, plus helpers to open, read and close resource
 * streams. beginLoading saves MainCanvas.state and switches to a message screen. setProgress and
 * advanceStep update the public progress counters, and endLoading restores the saved state, so
 * beginLoading must come before endLoading. loadTextures combines the stream helpers: it reads an
 * 8-byte header for each requested name from one packed file and decodes the textures in sequence.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class Resources {
	
	/**
	 * Single-entry default used by loadTextures when no names are given, so one texture slot is
	 * still read.
	 */
	public final static String[] noNames = {""};
	
	// loading
	public static boolean isLoading = false;
	/**
	 * savedMode keeps the canvas state to restore, loadCount counts finished steps, progressBase
	 * is the expected step total, and progress runs from 0 to 255 within the current step.
	 */
	public static int savedMode, loadCount, progressBase, progress = 0;
	public static int[] previewData = null;
	public static int previewY = 0;
	
	// ============================================================================
	// Splash
	// ============================================================================
	
	public final static String[] splashNames = {
		"splash_InFusio",
		"splash_Kiloo",
		"splash_ManiacsOfNoise",
		"splash_Loader"
	};
	
	public final static String[] backgroundFiles = {
		"back01.dat",
		"back02.dat",
		"back03.dat",
		"back04.dat"
	};
	
	// ============================================================================
	// HUD NAMES
	// ============================================================================
	
	public final static String[] iconNames = {
		"iconBlank",
		"iconRocket",
		"iconNitro",
		"iconGranade",
		"iconGranade2",
		"iconAutoPilot",
		"iconShield",
		"idIconTurnLeft",
		"idIconTurnRight",
		"iconPlayerInSightOff",
		"iconPlayerInSightOn",
		"iconIncommingMissleOff",
		"iconIncommingMissleOn",
		"arrowGreenBackwards",
		"arrowGreenForwards",
		"arrowRedBackwards",
		"arrowRedForwards",
		"iconExit",
		"arrowDown",
		"arrowUp"
	};
	
	public final static String[] itemNames = {
		"backgr",
		"item1",
		"item2",
		"item3"
	};
	
	/**
	 * Each constant is the position of the matching entry in iconNames, so the two must change
	 * together.
	 */
	public static int iconBlankIndex = 0;
	public static int iconRocketIndex = 1;
	public static int iconNitroIndex = 2;
	public static int iconGranadeIndex = 3;
	public static int iconGranade2Index = 4;
	public static int iconAutoPilotIndex = 5;
	public static int iconShieldIndex = 6;
	public static int iconTurnLeftIndex = 7;
	public static int iconTurnRightIndex = 8;
	public static int iconPlayerInSightOffIndex = 9;
	public static int iconPlayerInSightOnIndex = 10;
	public static int iconIncommingMissleOffIndex = 11;
	public static int iconIncommingMissleOnIndex = 12;
	public static int arrowGreenBackwardsIndex = 13;
	public static int arrowGreenForwardsIndex = 14;
	public static int arrowRedBackwardsIndex = 15;
	public static int arrowRedForwardsIndex = 16;
	public static int iconExitIndex = 17;
	public static int arrowDownIndex = 18;
	public static int arrowUpIndex = 19;
	
	// ============================================================================
	// FONT NAMES
	// ============================================================================
		
	public final static String[] fontNames = {
		"bigfont",
		"font",
		"font_yellow"
	};
	
	// ============================================================================
	// MENU NAMES
	// ============================================================================
	
	public final static String[] menuNames = {
		"menuBarT",
		"menuBarB",
		"menuBarTL",
		"menuBarTR",
		"menuBarBL",
		"menuBarBR",
		"menuLogo",
		"menuBarBlackT",
		"menuBarBlackB",
		"menuBarBlackTL",
		"menuBarBlackTR",
		"menuBarBlackBL",
		"menuBarBlackBR",
		"menuBarGraT",
		"menuBarGraB",
		"menuBarGraTL",
		"menuBarGraTR",
		"menuBarGraBL",
		"menuBarGraBR",
		"cursorBarTop",
		"cursorBarBottom",
		"iconBack",
		"iconSelect",
		"iconExit",
		"arrowLeft",
		"arrowRight"
	};
	
	/**
	 * Each constant is the position of the matching entry in menuNames. iconExitMenuIndex refers
	 * to that array's iconExit entry.
	 */
	public static int menuBarTIndex = 0;
	public static int menuBarBIndex = 1;
	public static int menuBarTLIndex = 2;
	public static int menuBarTRIndex = 3;
	public static int menuBarBLIndex = 4;
	public static int menuBarBRIndex = 5;
	public static int menuLogoIndex = 6;
	public static int menuBarBlackTIndex = 7;
	public static int menuBarBlackBIndex = 8;
	public static int menuBarBlackTLIndex = 9;
	public static int menuBarBlackTRIndex = 10;
	public static int menuBarBlackBLIndex = 11;
	public static int menuBarBlackBRIndex = 12;
	public static int menuBarGraTIndex = 13;
	public static int menuBarGraBIndex = 14;
	public static int menuBarGraTLIndex = 15;
	public static int menuBarGraTRIndex = 16;
	public static int menuBarGraBLIndex = 17;
	public static int menuBarGraBRIndex = 18;
	public static int cursorBarTopIndex = 19;
	public static int cursorBarBottomIndex = 20;
	public static int iconBackIndex = 21;
	public static int iconSelectIndex = 22;
	public static int iconExitMenuIndex = 23;
	public static int arrowLeftIndex = 24;
	public static int arrowRightIndex = 25;
	
	// ============================================================================
	// EXPLOSION NAMES
	// ============================================================================
	
	public final static String[] explosionNames = {
		"explosion"
	};
	
	// ------------------------------ METHODS -------------------------------------
	
	/*
	 * open Readable Resource
	 */
	public static DataInputStream openResource(String file) {
		
		try {
			// The path is resolved from the resource root under /res/, and any exception is logged
			// and turned into a null return.
			InputStream is = "".getClass().getResourceAsStream("/res/"+ file);
			DataInputStream di = new DataInputStream(is);
			
			return di;
		}
		catch(Exception e)
		{
			Main.log("Res.openResource(String) error: " + e.toString());
		}
	
		return null;
	}
	
	public static DataInputStream openResourceBytes(byte[] rawData)
	{
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(rawData);
			DataInputStream di = new DataInputStream(is);
			return di;
		}
		catch(Exception e)
		{
			Main.log("Res.openResource(byte[]) error: " + e.toString());
		}
	
		return null;
	}	
	
	public static boolean closeResource(DataInputStream is) 
	{
		try
		{
			is.close();
			is = null;
			return true;
		}
		catch (Exception e)
		{
			Main.log("Res.closeResource(): " + e.toString());
		}
		return false;
	}
	
	/**
	 * read may return fewer bytes than requested, so the loop keeps filling from the current
	 * position until the buffer is full or end of stream. Only an exception yields false.
	 */
	public static boolean readResource(DataInputStream is, byte[] data)
	{
        int position = 0;

        try 
        {
        	int read;
        	do
        	{
        		read = is.read(data, position, data.length - position);
        		position += read;
        	}
        	while (read != -1 && position < data.length);
        } 
        catch (Exception e)
        {
        	Main.log("Res.readResource error: " + e.toString());
        	return false;
        }
        
		return true;
	}
	
	/*
	 * show loading screen, setup variables
	 */
	public static void beginLoading(int loadSteps, boolean drawProgress, boolean isText, String text)
	{
		isLoading = true;
		savedMode = MainCanvas.state;
		MainCanvas.state = MainCanvas.STATE_MESSAGE;
		MainCanvas.showProgress = drawProgress;
		MainCanvas.messageDirty = isText;
		MainCanvas.message = text;
		loadCount = 0;
		progressBase = loadSteps;
		previewData = null;
		// Vertical placement of the preview, centred on the screen height minus a 20-pixel margin
		// and 16 pixels per step. For example, height 320 and 5 steps give (320-20-80)>>1 = 110.
		previewY = (MainCanvas.screenHeight - 20 - (loadSteps * 16)) >> 1;
	}
	
	public static void addProgress(int addSteps)
	{
		// Lets a loader extend the expected step total after beginLoading.
		progressBase += addSteps;
	}
	
	public static void loadPreview(String text) {
		previewData = GameUtil.encodeText(text, 0);
	}
	
	/*
	 * restore previous mode and do base reset
	 */
	public static void endLoading()
	{
		// Progress is reset while isLoading is still true, because setProgress ignores calls once
		// loading has ended.
		setProgress(0, true);
		isLoading = false;
		MainCanvas.showProgress = false;
		MainCanvas.state = savedMode;
	}	

	/*
	 * set progress to a value between 0 (0%) and 255 (100%)
	 */
	public static void setProgress(int value, boolean showFrame)
	{
		// Outside a loading phase this does nothing. A frame is flushed only when requested and
		// the canvas is showing progress.
		if (isLoading)
		{
			progress = value;
			
			if (showFrame && MainCanvas.showProgress)
				MainCanvas.flushFrame();
			
		}
	}

	/*
	 * advance progress by adding a loading step
	 */
	public static void advanceStep()
	{
		loadCount += 1;
	}

	/*
	 * load the textures of a texture pack
	 */
	public static Texture[] loadTextures(String fileName, String[] modelNames)
	{
		DataInputStream stream = null;
		Texture[] textures = null;
		
		// With a null name list, count is 1 from noNames, so one header and texture are still read
		// when fileName is given.
		if (modelNames == null) modelNames = noNames;
		int i, count = modelNames.length;

		if (count > 0 && fileName != null)
		{
			setProgress(0, false);
			stream = openResource(fileName);
			textures = new Texture[count];
			
			// The same 8-byte header buffer is reused for every entry. Byte 3 selects whether a
			// texture follows and byte 2 is passed to Texture.read, both read as unsigned.
			byte[] header = {0,0,0,0,0,0,0,0};

			for (i = 0; i < count; i++)
			{
				readResource(stream, header);

				// Entries whose header byte does not match are left null, and no texture body is
				// read for them.
				if ((header[3] & 0xFF) == 17)
					textures[i] = Texture.read(stream, header[2] & 0xFF);
				
				setProgress((256*(i+1)) / count, true);
			}
			closeResource(stream);
	
			advanceStep();
		}
		
		return textures;
	}
	
	/**
	 * Releases each texture and clears its slot, keeping the array itself, and skips entries that
	 * are already null.
	 */
	public static void unloadTextures(Texture[] textures)
	{
		if (textures != null)
		{
			for (int i = 0; i < textures.length; i++)
			{
				if (textures[i] != null) textures[i].release();
				textures[i] = null;
			}
		}
	}
}
