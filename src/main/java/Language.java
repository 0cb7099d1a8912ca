/*
 * Loads a language list from a setup resource and then the string table of one chosen language,
 * both from UTF-16 little-endian text files holding one double-quoted value per line. languages
 * holds name and file pairs, so entry 2k is a name and entry 2k+1 is the resource to open for it.
 * loadLanguageList must run before selectLanguage, getLanguageCount or getLanguageName, and
 * selectLanguage before getString. Parsing shares the static token fields and buffer, so parse
 * calls must not interleave.
 */
import java.io.DataInputStream;

public class Language
{
	public final static int		CODE_0			= 0, CODE_1 = 1, CODE_2 = 2, CODE_3 = 3, CODE_4 = 4, CODE_5 = 5, CODE_6 = 6, CODE_7 = 7, CODE_8 = 8, CODE_9 = 9, CODE_10 = 10, CODE_11 = 11, CODE_12 = 12, CODE_13 = 13, CODE_14 = 14, CODE_15 = 15, CODE_16 = 16, CODE_17 = 17, CODE_18 = 18, CODE_19 = 19, CODE_20 = 20, CODE_21 = 21, CODE_22 = 22, CODE_23 = 23, CODE_24 = 24, CODE_25 = 25, CODE_26 = 26, CODE_27 = 27, CODE_28 = 28, CODE_29 = 29, CODE_30 = 30, CODE_31 = 31, CODE_32 = 32, CODE_33 = 33, CODE_34 = 34, CODE_35 = 35, CODE_36 = 36, CODE_37 = 37, CODE_38 = 38, CODE_39 = 39, CODE_40 = 40, CODE_41 = 41, CODE_42 = 42, CODE_43 = 43, CODE_44 = 44, CODE_45 = 45, CODE_46 = 46, CODE_47 = 47, CODE_48 = 48, CODE_49 = 49, CODE_50 = 50, CODE_51 = 51, CODE_52 = 52, CODE_53 = 53, CODE_54 = 54, CODE_55 = 55, CODE_56 = 56, CODE_57 = 57, CODE_58 = 58, CODE_59 = 59, CODE_60 = 60, CODE_61 = 61, CODE_62 = 62, CODE_63 = 63, CODE_64 = 64, CODE_65 = 65, CODE_66 = 66, CODE_67 = 67, CODE_68 = 68, CODE_69 = 69, CODE_70 = 70, CODE_71 = 71, CODE_72 = 72, CODE_73 = 73, CODE_74 = 74, CODE_75 = 75, CODE_76 = 76, CODE_77 = 77, CODE_78 = 78, CODE_79 = 79, CODE_80 = 80, CODE_81 = 81, CODE_82 = 82, CODE_83 = 83, CODE_84 = 84, CODE_85 = 85, CODE_86 = 86, CODE_87 = 87, CODE_88 = 88, CODE_89 = 89, CODE_90 = 90, CODE_91 = 91, CODE_92 = 92, CODE_93 = 93, CODE_94 = 94, CODE_95 = 95, CODE_96 = 96, CODE_97 = 97, CODE_98 = 98, CODE_99 = 99, CODE_100 = 100, CODE_101 = 101, CODE_102 = 102, CODE_103 = 103, CODE_104 = 104, CODE_105 = 105, CODE_106 = 106, CODE_107 = 107, CODE_108 = 108, CODE_109 = 109, CODE_110 = 110, CODE_111 = 111, CODE_112 = 112, CODE_113 = 113, CODE_114 = 114, CODE_115 = 115, CODE_116 = 116, CODE_117 = 117, CODE_118 = 118, CODE_119 = 119, CODE_120 = 120, CODE_121 = 121, CODE_122 = 122, CODE_123 = 123, CODE_124 = 124, CODE_125 = 125, CODE_126 = 126, CODE_127 = 127, CODE_128 = 128, CODE_129 = 129, CODE_130 = 130, CODE_131 = 131, CODE_132 = 132, CODE_133 = 133, CODE_134 = 134, CODE_135 = 135, CODE_136 = 136, CODE_137 = 137, CODE_138 = 138, CODE_139 = 139, CODE_140 = 140, CODE_141 = 141, CODE_142 = 142, CODE_143 = 143, CODE_144 = 144, CODE_145 = 145, CODE_146 = 146, CODE_147 = 147, CODE_148 = 148, CODE_149 = 149, CODE_150 = 150, CODE_151 = 151, CODE_152 = 152, CODE_153 = 153, CODE_154 = 154, CODE_155 = 155, CODE_156 = 156, CODE_157 = 157, CODE_158 = 158, CODE_159 = 159, CODE_160 = 160, CODE_161 = 161, CODE_162 = 162, CODE_163 = 163, CODE_164 = 164, CODE_165 = 165, CODE_166 = 166, CODE_167 = 167, CODE_168 = 168, CODE_169 = 169, CODE_170 = 170, CODE_171 = 171, CODE_172 = 172, CODE_173 = 173, CODE_174 = 174, CODE_175 = 175, CODE_176 = 176, CODE_177 = 177, CODE_178 = 178, CODE_179 = 179, CODE_180 = 180, CODE_181 = 181, CODE_182 = 182, CODE_183 = 183, CODE_184 = 184, CODE_185 = 185, CODE_186 = 186, CODE_187 = 187, CODE_188 = 188, CODE_189 = 189, CODE_190 = 190, CODE_191 = 191, CODE_192 = 192, CODE_193 = 193, CODE_194 = 194, CODE_195 = 195, CODE_196 = 196, CODE_197 = 197, CODE_198 = 198, CODE_199 = 199, CODE_200 = 200, CODE_201 = 201, CODE_202 = 202, CODE_203 = 203, CODE_204 = 204, CODE_205 = 205, CODE_206 = 206, CODE_207 = 207, CODE_208 = 208, CODE_209 = 209, CODE_210 = 210, CODE_211 = 211, CODE_212 = 212, CODE_213 = 213, CODE_214 = 214, CODE_215 = 215, CODE_216 = 216, CODE_217 = 217, CODE_218 = 218, CODE_219 = 219, CODE_220 = 220, CODE_221 = 221, CODE_222 = 222, CODE_223 = 223, CODE_224 = 224, CODE_225 = 225, CODE_226 = 226, CODE_227 = 227, CODE_228 = 228, CODE_229 = 229, CODE_230 = 230, CODE_231 = 231, CODE_232 = 232, CODE_233 = 233, CODE_234 = 234, CODE_235 = 235, CODE_236 = 236, CODE_237 = 237, CODE_238 = 238, CODE_239 = 239, CODE_240 = 240, CODE_241 = 241, CODE_242 = 242, CODE_243 = 243, CODE_244 = 244, CODE_245 = 245, CODE_246 = 246, CODE_247 = 247, CODE_248 = 248, CODE_249 = 249, CODE_250 = 250, CODE_251 = 251, CODE_252 = 252, CODE_253 = 253, CODE_254 = 254, CODE_255 = 255, CODE_256 = 256, CODE_257 = 257, CODE_258 = 258, CODE_259 = 259, CODE_260 = 260, CODE_261 = 261, CODE_262 = 262, CODE_263 = 263, CODE_264 = 264, CODE_265 = 265, CODE_266 = 266, CODE_267 = 267, CODE_268 = 268, CODE_269 = 269, CODE_270 = 270, CODE_271 = 271, CODE_272 = 272, CODE_273 = 273, CODE_274 = 274;
	public final static String	SETUP_FILE	= "langSetup.txt";
	
	public static String[]		strings;
	public static String[]		languages;
	
	public static boolean		inString;
	public static int			tokenStart, tokenEnd;
	/**
	 * Holds the text of one quoted value; characters past its 2048 slots are dropped.
	 */
	public static char[]		buffer			= new char[2048];
	
	public static void loadLanguageList()
	{
		try 
		{
			// Failures here, including a missing resource, are silently ignored and leave
			// languages as it was.
			DataInputStream dis = Resources.openResource(SETUP_FILE);
			if(dis != null)
			{
				languages = parseStrings(dis);													
				if(languages == null)
					System.out.println("error reading " + SETUP_FILE);
				if(dis != null)
					Resources.closeResource(dis);
			}
		} 
		catch (Exception e){}
	}
	public static void selectLanguage(int i)
	{						
		// Shifting right by one turns the entry count into the pair count, so with 6 entries only
		// indexes 0 to 2 are accepted and others do nothing.
		if(i < languages.length >> 1)
		{
			DataInputStream dis = Resources.openResource(languages[(i << 1) + 1]);			
			if(dis != null)
			{
				// The old table is dropped before parsing, so a failed parse leaves strings null
				// rather than the previous language.
				if(strings != null)
					unloadStrings();
				strings = parseStrings(dis);								
				if(strings == null)
					System.out.println("error reading " + languages[(i << 1) + 1]);
				if(dis != null)
					Resources.closeResource(dis);
			}
		}
	}
	public static int getLanguageCount() 
	{
		return languages.length >> 1;
	}
	public static String getLanguageName(int i) 
	{
		return (i < languages.length >> 1) ? languages[i << 1] : "langset error";
	}
	/**
	 * The first quoted value gives the count, and each later quoted line fills the next slot. A
	 * line with no quoted value ends reading early and leaves the remaining slots null. Returns
	 * null on a bad byte-order mark, a missing count or an exception.
	 */
	private static String[] parseStrings(DataInputStream dis)
	{
		try
		{	
			if(dis != null)									
			{							
				// The mark bytes FF FE read as a big-endian short give 65534.
				int uni = dis.readUnsignedShort();		// big endian mode		
	
				if(uni != 65534)						// expect the byte order mark of a little endian file
		        {
		            System.out.println("Not a valid unicode file");
		            return null;
		        }
				
				if(!readToken(dis))						// first token holds the string count
					return null;														
								
				// The count must itself be quoted, e.g. "3", because readToken only reports lines
				// that held a quoted value.
				int numStrings = Integer.parseInt(new String(buffer, tokenStart, tokenEnd - tokenStart));						
				String[] ret = new String[numStrings];										// create an array of size numStrings
				
				int i = 0;
				while(i < numStrings && readToken(dis))										// read (numStrings) number of strings
				{
					if(inString)
					{			
						String s = new String(buffer, tokenStart, tokenEnd - tokenStart);	// read as a string IF token is in string
						ret[i++] = s;
						inString = false;
					}
					// Progress runs on a 0 to 256 scale, e.g. 5 of 10 strings gives 128; a count
					// of 0 skips the loop and so never divides.
					Resources.setProgress((i * 256) / numStrings , true);
				}
				Resources.advanceStep();
				System.out.println("numStrings expected: " + numStrings);
				System.out.println("acutal count: " + i);
				return ret;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Reads one line up to a carriage return followed by a line feed and keeps only the text
	 * between its first pair of double quotes. Returns whether such a value was found. End of
	 * stream ends the line through the exception path, so a last line without a line break still
	 * counts.
	 */
	private static boolean readToken(DataInputStream dis)
	{
		try
		{	
			char p = ' ';		// previous
			char c = ' ';		// current
			int t = 0;			// index into temp buffer	
			boolean readStr = false;
			inString = false;
			// t only advances inside quotes and starts at 0, so tokenStart is always 0 here.
			tokenStart = tokenEnd = 0;
			do
			{
				// Each character is two bytes with the low byte first.
				c = (char)(dis.readUnsignedByte() + (dis.readUnsignedByte() << 8));	// little endian mode
				if(c == '\n' && p == '\r')
					return true;
				if(c != '\n' && c != '\r')			// ignore return, new line char's
				{
					if(readStr)
					{
						if(c == '"')
						{
							tokenEnd = t;
							readStr = false;
							inString = true;
						}
						else
						{						
							if(t < buffer.length)
							{
								// A backslash was already stored at t - 1, so a known escape
								// overwrites it in place and t does not advance; an unknown escape
								// letter is dropped and the backslash kept.
								if(p == '\\')
								{
									if(c == 'n')
										buffer[t - 1] = '\n';
									else if(c == 'b')
										buffer[t - 1] = '\b';
									else if(c == 't')
										buffer[t - 1] = '\t';
									else											
										System.out.println("encountered unrecognized escape character! :" +p+ c);
								}
								else
									buffer[t++] = c;
							}
							else
								System.out.println("KLanguage.buffer overflow!"); 
						}
					}
					else if(c == '"' && !inString)						// hopefully ensures we don't get double string start tags
					{
						tokenStart = t;									// skip '"'
						readStr = true;
					}
				}
				p = c;
			}
			while(true);
		}				
		catch (Exception e)
		{
			System.out.println("Exception: " + e.toString());
			e.printStackTrace();
		}
		return (inString);
	}
	public static void unloadLanguages()
	{
		// Strings go first since they came from a file named in languages.
		unloadStrings();
		if(languages != null)
		{
			for(int i = 0; i < languages.length; i++)
				languages[i] = null;
			languages = null;
		}
	}
	public static void unloadStrings()
	{
		if(strings != null)
		{
			for(int i = 0; i < strings.length; i++)
				strings[i] = null;
			strings = null;
		}
	}
	public static boolean isStringsLoaded() 
	{
		return (strings != null) ? true : false;
	}
	public static String getString(int i)
	{
		// Indexes at or past the table length give the fallback text instead of throwing.
		return (i < strings.length) ? strings[i] : "langfault";
	}
}
