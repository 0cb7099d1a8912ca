/*
 * Saves and loads game state in MIDP record stores: a block of boolean and int settings, three
 * groups of highscore names and scores, and up to four player profiles, each in its own named
 * store. Every value takes one record, and values sit in a fixed order starting at record ID 1, so
 * readers fetch record progress + 1 and writers must add records in that same order. A read
 * accepts a store only when its record count matches the expected layout and otherwise falls back
 * to defaults; a write deletes and recreates a store whose count is wrong. Settings and highscores
 * keep saved copies plus a dirty flag so writes touch only changed records, while profiles are
 * rewritten in full. Each loop reports progress to Resources scaled to 0..256, and successful
 * reads and every write call Resources.advanceStep once.
 */
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the class holds one shared copy of this state for the whole program
 * and is never instantiated.
 */
public class Setup {
   /**
    * Index constants for settingsBools (indices 0 to 13) and settingsInts (indices 0 to 12); the
    * two arrays share index numbers but hold separate values.
    */
   public static final int SETTING_SLOT_0 = 0;
   public static final int SETTING_SLOT_1 = 1;
   public static final int SETTING_SLOT_2 = 2;
   public static final int SETTING_SLOT_3 = 3;
   public static final int SETTING_SLOT_4 = 4;
   public static final int SETTING_SLOT_5 = 5;
   public static final int SETTING_SLOT_6 = 6;
   public static final int SETTING_SLOT_7 = 7;
   public static final int SETTING_SLOT_8 = 8;
   public static final int SETTING_SLOT_9 = 9;
   public static final int SETTING_SLOT_10 = 10;
   public static final int SETTING_SLOT_11 = 11;
   public static final int SETTING_SLOT_12 = 12;
   public static final int SETTING_SLOT_13 = 13;
   public static final int SETTING_SLOT_14 = 14;
   
   /**
    * Indices into recordStoreNames; profile slot s uses store RECORD_SLOT_2 + s, so profiles 0 to
    * 3 map to stores 2 to 5.
    */
   public static final int RECORD_SLOT_0 = 0; // Settings
   public static final int RECORD_SLOT_1 = 1; // Highscore
   public static final int RECORD_SLOT_2 = 2; // Profile0
   public static final int RECORD_SLOT_3 = 3; // Profile1
   public static final int RECORD_SLOT_4 = 4; // Profile2
   public static final int RECORD_SLOT_5 = 5; // Profile3
   public static final int RECORD_SLOT_6 = 6;
   public static final int RECORD_SLOT_7 = 7;
   public static final int RECORD_SLOT_8 = 8;
   public static final int RECORD_SLOT_9 = 9;
   public static final int RECORD_SLOT_10 = 10;
   public static final int RECORD_SLOT_11 = 11;
   public static final int RECORD_SLOT_12 = 12;
   public static final int RECORD_SLOT_13 = 13;
   
   /**
    * Set by resetSettings and cleared only after a writeSettings that does not throw; while true,
    * writeSettings rewrites every existing settings record instead of only those that differ from
    * the saved copies.
    */
   public static boolean settingsDirty = false;
   /**
    * Set by setDefaultHighscore and cleared only after a writeHighscore that does not throw; while
    * true, every existing highscore record is rewritten.
    */
   public static boolean highscoreDirty = false;

   /**
    * Live settings: 14 booleans and 13 ints, so a settings store holds 27 records, with booleans
    * as records 1 to 14 and then ints as records 15 to 27.
    */
   public static boolean[] settingsBools = new boolean[SETTING_SLOT_13 + 1];
   public static int[] settingsInts = new int[SETTING_SLOT_12 + 1];
   
   /**
    * Values as last read from or written to the store; writeSettings compares the live arrays
    * against these to skip unchanged records.
    */
   public static boolean[] savedSettingsBools = new boolean[SETTING_SLOT_13 + 1];
   public static int[] savedSettingsInts = new int[SETTING_SLOT_12 + 1];
   
   /**
    * Defaults that resetSettings copies, index for index, into both the live and the saved boolean
    * arrays.
    */
   public static final boolean[] defaultSettingBools = new boolean[] {
      /*0*/ true,
      /*1*/ true,
      /*2*/ true,
      /*3*/ false,
      /*4*/ false,
      /*5*/ false,
      /*6*/ false,
      /*7*/ true,
      /*8*/ false,
      /*9*/ false,
      /*10*/ false,
      /*11*/ false,
      /*12*/ true,
      /*13*/ true
   };
   
   /**
    * resetSettings copies only the first settingsInts.length (13) entries of this table.
    */
   public static final int[] defaultSettingInts = new int[] {
      /*0*/ 0,
      /*1*/ 256,
      /*2*/ 1,
      /*3*/ 0,
      /*4*/ 1,
      /*5*/ 4,
      /*6*/ 15,
      /*7*/ 16,
      /*8*/ 3,
      /*9*/ 3,
      /*10*/-1,
      /*11*/-1,
      /*12*/2,
      /*13*/0
   };
   
   /**
    * Store names indexed by the RECORD_SLOT constants; only six exist, so hasRecordStore reports
    * false for any slot from 6 up.
    */
   public static String[] recordStoreNames = {
         "roSettings"
       , "roHighscore"
       , "roProfile0"
       , "roProfile1"
       , "roProfile2"
       , "roProfile3"
   };
   
   /**
    * Checks by exact name whether the store for a RECORD_SLOT index exists, without opening or
    * creating it. An out-of-range slot returns false, and so does a null result from
    * RecordStore.listRecordStores, which means the suite has no stores yet.
    */
   public static boolean hasRecordStore(int slot) {
      if(slot < 0 || slot >= recordStoreNames.length)
         return false;
      
      String [] rs = RecordStore.listRecordStores();
      if(rs != null) {
         for(int i = 0; i < rs.length; i++) {
            if(rs[i].equals(recordStoreNames[slot])) {
               return true;
            }
         }
      }
      
      return false;
   }
   
   /**
    * Restores every setting to its default in both the live and the saved arrays. Because the
    * saved copies then equal the live values, only settingsDirty makes the next writeSettings
    * overwrite stored records with these defaults.
    */
   public static void resetSettings() {
      settingsDirty = true;
      
      for(int i = 0; i < settingsBools.length; i++) {
         settingsBools[i] = defaultSettingBools[i];
         savedSettingsBools[i] = defaultSettingBools[i];
      }
      
      for(int i = 0; i < settingsInts.length; i++) {
         settingsInts[i] = defaultSettingInts[i];
         savedSettingsInts[i] = defaultSettingInts[i];
      }
   }
   
   /**
    * Loads settings and returns true only when a store with exactly 27 records was read. A missing
    * store or a wrong record count leads to resetSettings and false. An exception is logged and
    * also returns false, leaving any values already read in place without calling resetSettings.
    */
   public static boolean readSettings() {
      try {
         // auto-initialize (resetSettings)
         if(hasRecordStore(RECORD_SLOT_0)) {
            RecordStore rs = RecordStore.openRecordStore(recordStoreNames[RECORD_SLOT_0], false);
            // Values are read by position, so a store built for different array sizes would assign
            // values to the wrong settings; such a store is rejected here.
            if(rs.getNumRecords() == settingsBools.length + settingsInts.length) {
               int progress = 0;
               // progress is reported scaled to 0..256
               for(int i = 0; i < settingsBools.length; i++) {
                  // Booleans are one-byte records, and any nonzero first byte reads as true.
                  settingsBools[i] = rs.getRecord(progress + 1)[0] != 0;
                  savedSettingsBools[i] = settingsBools[i];
                  progress++;
                  // Example: after the first of 27 records, (1 << 8) / 27 = 9; after the last, (27
                  // << 8) / 27 = 256.
                  Resources.setProgress((progress << 8) / (settingsBools.length + settingsInts.length), true);
               }
               for(int i = 0; i < settingsInts.length; i++) {
                  // Ints start at record 15 because progress already counts the 14 boolean
                  // records.
                  settingsInts[i] = GameUtil.readIntLE(rs.getRecord(progress + 1));
                  savedSettingsInts[i] = settingsInts[i];
                  progress++;
                  Resources.setProgress((progress << 8) / (settingsBools.length + settingsInts.length), true);
               }
               // Called only on this successful path; the default path returns without advancing a
               // step.
               Resources.advanceStep();
               
               rs.closeRecordStore();
               return true;
            }
            // A store with the wrong count is closed and left as it is; writeSettings rebuilds it
            // on the next save.
            rs.closeRecordStore();
         }
         resetSettings();
      } catch(Exception e) {
         Main.log("Setup.readSettings: " + e.toString());
      }
      
      return false;
   }
   
   /**
    * Saves settings and creates the store when absent. A fresh or rebuilt store gets every record
    * through addRecord in layout order, while an existing store with the right count gets
    * setRecord only for values that changed or when settingsDirty is set. Exceptions are logged,
    * and advanceStep runs in every case.
    */
   public static void writeSettings() {
      try {
         RecordStore rs = RecordStore.openRecordStore(recordStoreNames[RECORD_SLOT_0], true);
         byte[] data;
         int n = rs.getNumRecords();
         int progress = 0;
         // n == 0 covers a store that was just created. A nonzero count that differs from 27 means
         // positions no longer line up, so the store is rebuilt rather than patched.
         if(n != 0 && n != settingsBools.length + settingsInts.length) {
            // renew the whole record store
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(recordStoreNames[RECORD_SLOT_0]);
            rs = RecordStore.openRecordStore(recordStoreNames[RECORD_SLOT_0], true);
            // Setting n to 0 switches both loops to addRecord, so the new store receives records 1
            // to 27 in order.
            n = 0;
         }
         for(int i = 0; i < settingsBools.length; i++) {
            data = new byte[] {settingsBools[i] ? (byte)1 : 0};
            if(n != 0) {
               // Example: with settingsDirty false and only settingsBools[3] changed, record 4 is
               // the only boolean record rewritten.
               if(settingsDirty || settingsBools[i] != savedSettingsBools[i])
                  rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            // The saved copy updates even when no write was needed, keeping it equal to what the
            // store now holds.
            savedSettingsBools[i] = settingsBools[i];
            progress++;
            Resources.setProgress((progress << 8) / (settingsBools.length + settingsInts.length), true);
         }
         for(int i = 0; i < settingsInts.length; i++) {
            // Each int is encoded with GameUtil.toBytesLE, the counterpart of the readIntLE call
            // in readSettings.
            data = GameUtil.toBytesLE(settingsInts[i]);
            if(n != 0) {
               if(settingsDirty || settingsInts[i] != savedSettingsInts[i])
                  rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            savedSettingsInts[i] = settingsInts[i];
            progress++;
            Resources.setProgress((progress << 8) / (settingsBools.length + settingsInts.length), true);
         }
         rs.closeRecordStore();
         
         // Reached only when nothing above threw, so a failed save leaves the dirty flag set for
         // the next attempt.
         settingsDirty = false;
      } catch(Exception e) {
         Main.log("Setup.writeSettings: " + e.toString());
      }
      Resources.advanceStep();
   }
   
   /**
    * Group 1 has one name and one score per entry of MainCanvas.levelFiles, and groups 2 and 3
    * have four each. The saved arrays mirror the live ones for change detection in writeHighscore.
    */
   public static String[] highscoreNames1 = new String[MainCanvas.levelFiles.length];
   public static int[] highscoreScores1 = new int[MainCanvas.levelFiles.length];
   public static String[] savedHighscoreNames1 = new String[MainCanvas.levelFiles.length];
   public static int[] savedHighscoreScores1 = new int[MainCanvas.levelFiles.length];
   
   public static String[] highscoreNames2 = new String[4];
   public static int[] highscoreScores2 = new int[4];
   public static String[] savedHighscoreNames2 = new String[4];
   public static int[] savedHighscoreScores2 = new int[4];
   
   public static String[] highscoreNames3 = new String[4];
   public static int[] highscoreScores3 = new int[4];
   public static String[] savedHighscoreNames3 = new String[4];
   public static int[] savedHighscoreScores3 = new int[4];

   /**
    * Loads all highscores and returns true only when the store holds exactly (levels + 4 + 4) * 2
    * records. Each group is stored as all its names, then all its scores: group 1 names, group 1
    * scores, group 2 names, and so on. A missing store or a wrong count falls back to
    * setDefaultHighscore; exceptions are logged and return false.
    */
   public static boolean readHighscore() {
      try {
         // auto-initialize (setDefaultHighscore)
         if(hasRecordStore(RECORD_SLOT_1)) {
            RecordStore rs = RecordStore.openRecordStore(recordStoreNames[RECORD_SLOT_1], false);
            // Example: with 10 level files, total = (10 + 4 + 4) * 2 = 36 records.
            int total = (highscoreNames1.length + highscoreNames2.length + highscoreNames3.length) * 2;
            if(rs.getNumRecords() == total) {
               int progress = 0;
               for(int i = 0; i < highscoreNames1.length; i++) {
                  byte[] data2 = rs.getRecord(progress + 1);
                  
                  // getRecord returns null for a record with no data, and a placeholder name is
                  // used so that later equals and getBytes calls still have a string.
                  if(data2 != null) {
                     // Decodes with the platform default charset, matching getBytes in
                     // writeHighscore.
                     highscoreNames1[i] = new String(data2);
                  } else {
                     highscoreNames1[i] = "rms error";
                  }
                  
                  savedHighscoreNames1[i] = highscoreNames1[i];
                  progress++;
                  Resources.setProgress((progress << 8) / total, true);
               }
               for(int i = 0; i < highscoreScores1.length; i++) {
                  highscoreScores1[i] = GameUtil.readIntLE(rs.getRecord(progress + 1));
                  savedHighscoreScores1[i] = highscoreScores1[i];
                  progress++;
                  Resources.setProgress((progress << 8) / total, true);
               }
               for(int i = 0; i < highscoreNames2.length; i++) {
                  byte[] data2 = rs.getRecord(progress + 1);
                  
                  if(data2 != null) {
                     highscoreNames2[i] = new String(data2);
                  } else {
                     highscoreNames2[i] = "rms error";
                  }
                  
                  savedHighscoreNames2[i] = highscoreNames2[i];
                  progress++;
                  Resources.setProgress((progress << 8) / total, true);
               }
               for(int i = 0; i < highscoreScores2.length; i++) {
                  highscoreScores2[i] = GameUtil.readIntLE(rs.getRecord(progress + 1));
                  savedHighscoreScores2[i] = highscoreScores2[i];
                  progress++;
                  Resources.setProgress((progress << 8) / total, true);
               }
               for(int i = 0; i < highscoreNames3.length; i++) {
                  byte[] data2 = rs.getRecord(progress + 1);
                  
                  if(data2 != null) {
                     highscoreNames3[i] = new String(data2);
                  } else {
                     highscoreNames3[i] = "rms error";
                  }
                  
                  savedHighscoreNames3[i] = highscoreNames3[i];
                  progress++;
                  Resources.setProgress((progress << 8) / total, true);
               }
               for(int i = 0; i < highscoreScores3.length; i++) {
                  highscoreScores3[i] = GameUtil.readIntLE(rs.getRecord(progress + 1));
                  savedHighscoreScores3[i] = highscoreScores3[i];
                  progress++;
                  Resources.setProgress((progress << 8) / total, true);
               }
               Resources.advanceStep();
               
               rs.closeRecordStore();
               return true;
            }
            // A store with the wrong count is closed unchanged; writeHighscore rebuilds it on the
            // next save.
            rs.closeRecordStore();
         }
         setDefaultHighscore();
      } catch(Exception e) {
         Main.log("Setup.readHighscore: " + e.toString());
      }
      
      return false;
   }
   
   /**
    * Saves all highscores in the layout readHighscore expects and rebuilds the store if its record
    * count differs. Names are compared with equals and encoded with getBytes, so every live name
    * must be non-null, which setDefaultHighscore and a successful readHighscore provide.
    * Exceptions are logged, and advanceStep runs in every case.
    */
   public static void writeHighscore() {
      try {
         RecordStore rs = RecordStore.openRecordStore(recordStoreNames[RECORD_SLOT_1], true);
         byte[] data;
         int n = rs.getNumRecords();
         int total = (highscoreNames1.length + highscoreNames2.length + highscoreNames3.length) * 2;
         int progress = 0;
         if(n != 0 && n != total) {
            // renew the whole record store
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(recordStoreNames[RECORD_SLOT_1]);
            rs = RecordStore.openRecordStore(recordStoreNames[RECORD_SLOT_1], true);
            n = 0;
         }
         for(int i = 0; i < highscoreNames1.length; i++) {
            data = highscoreNames1[i].getBytes();
            if(n != 0) {
               // Unchanged names are skipped unless highscoreDirty forces a full rewrite.
               if(highscoreDirty || !highscoreNames1[i].equals(savedHighscoreNames1[i]))
                  rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            savedHighscoreNames1[i] = highscoreNames1[i];
            progress++;
            Resources.setProgress((progress << 8) / total, true);
         }
         for(int i = 0; i < highscoreScores1.length; i++) {
            data = GameUtil.toBytesLE(highscoreScores1[i]);
            if(n != 0) {
               // Scores follow the same rule as names: written only when changed or when the dirty
               // flag is set.
               if(highscoreDirty || highscoreScores1[i] != savedHighscoreScores1[i])
                  rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            savedHighscoreScores1[i] = highscoreScores1[i];
            progress++;
            Resources.setProgress((progress << 8) / total, true);
         }
         for(int i = 0; i < highscoreNames2.length; i++) {
            data = highscoreNames2[i].getBytes();
            if(n != 0) {
               if(highscoreDirty || !highscoreNames2[i].equals(savedHighscoreNames2[i]))
                  rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            savedHighscoreNames2[i] = highscoreNames2[i];
            progress++;
            Resources.setProgress((progress << 8) / total, true);
         }
         for(int i = 0; i < highscoreScores2.length; i++) {
            data = GameUtil.toBytesLE(highscoreScores2[i]);
            if(n != 0) {
               if(highscoreDirty || highscoreScores2[i] != savedHighscoreScores2[i])
                  rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            savedHighscoreScores2[i] = highscoreScores2[i];
            progress++;
            Resources.setProgress((progress << 8) / total, true);
         }
         for(int i = 0; i < highscoreNames3.length; i++) {
            data = highscoreNames3[i].getBytes();
            if(n != 0) {
               if(highscoreDirty || !highscoreNames3[i].equals(savedHighscoreNames3[i]))
                  rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            savedHighscoreNames3[i] = highscoreNames3[i];
            progress++;
            Resources.setProgress((progress << 8) / total, true);
         }
         for(int i = 0; i < highscoreScores3.length; i++) {
            data = GameUtil.toBytesLE(highscoreScores3[i]);
            if(n != 0) {
               if(highscoreDirty || highscoreScores3[i] != savedHighscoreScores3[i])
                  rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            savedHighscoreScores3[i] = highscoreScores3[i];
            progress++;
            Resources.setProgress((progress << 8) / total, true);
         }
         rs.closeRecordStore();
         
         // Left set if anything above threw, so the next call rewrites every record.
         highscoreDirty = false;
      
      } catch(Exception e) {
         Main.log("Setup.writeHighscore: " + e.toString());
      }
      Resources.advanceStep();
   }

   /**
    * Fills every highscore entry with the placeholder name; group 1 scores start at 599990, and
    * groups 2 and 3 start at 0. The saved copies get the same values, so only highscoreDirty makes
    * the next writeHighscore overwrite an existing store.
    */
   public static void setDefaultHighscore() {
      try {
         String emptyName = "_NN";
         highscoreDirty = true;
         for(int i = 0; i < highscoreNames1.length; i++) {
            highscoreNames1[i] = emptyName;
            highscoreScores1[i] = 599990;
            savedHighscoreNames1[i] = highscoreNames1[i];
            savedHighscoreScores1[i] = highscoreScores1[i];
         }
         for(int i = 0; i < highscoreNames2.length; i++) {
            highscoreNames2[i] = emptyName;
            highscoreScores2[i] = 0;
            savedHighscoreNames2[i] = highscoreNames2[i];
            savedHighscoreScores2[i] = highscoreScores2[i];
         }
         for(int i = 0; i < highscoreNames3.length; i++) {
            highscoreNames3[i] = emptyName;
            highscoreScores3[i] = 0;
            savedHighscoreNames3[i] = highscoreNames3[i];
            savedHighscoreScores3[i] = highscoreScores3[i];
         }
      } catch(Exception e) {
         Main.log("setDefaultHighscore: " + e.toString());
      }
   }
   
   /**
    * Each profile owns a name, 13 scores and 13 flags, kept in record store RECORD_SLOT_2 + slot.
    */
   public static final int PROFILE_COUNT = 4;
   public static String[] profileNames = new String[PROFILE_COUNT];
   public static int[][] profileScores = new int[PROFILE_COUNT][13];
   public static boolean[][] profileFlags = new boolean[PROFILE_COUNT][13];
   
   public static final int PROFILE_SLOT_0 = 0;
   public static final int PROFILE_SLOT_1 = 1;
   public static final int PROFILE_SLOT_2 = 2;
   public static final int PROFILE_SLOT_3 = 3;
   public static final int PROFILE_SLOT_4 = 4;
   public static final int PROFILE_SLOT_5 = 5;
   public static final int PROFILE_SLOT_6 = 6;
   public static final int PROFILE_SLOT_7 = 7;
   public static final int PROFILE_SLOT_8 = 8;
   public static final int PROFILE_SLOT_9 = 9;
   public static final int PROFILE_SLOT_10 = 10;
   public static final int PROFILE_SLOT_11 = 11;
   public static final int PROFILE_SLOT_12 = 12;
   public static final int PROFILE_SLOT_13 = 13;

   public static final int PROFILE_FLAG_0 = 0;
   public static final int PROFILE_FLAG_1 = 1;
   public static final int PROFILE_FLAG_2 = 2;
   public static final int PROFILE_FLAG_3 = 3;
   public static final int PROFILE_FLAG_4 = 4;
   public static final int PROFILE_FLAG_5 = 5;
   public static final int PROFILE_FLAG_6 = 6;
   public static final int PROFILE_FLAG_7 = 7;
   public static final int PROFILE_FLAG_8 = 8;
   public static final int PROFILE_FLAG_9 = 9;
   public static final int PROFILE_FLAG_10 = 10;
   public static final int PROFILE_FLAG_11 = 11;
   public static final int PROFILE_FLAG_12 = 12;
   public static final int PROFILE_FLAG_13 = 13;

   /**
    * Starting values for the 13 profile scores, copied index for index by setDefaultProfile.
    */
   public static final int[] defaultProfileScores = new int[] {
         0,
         0,
         11,
         3,
         13,    
         0,    
         0,    
         0,    
         0,    
         0,    
         0,    
         0,
         0,
   };
   
   /**
    * Loads one profile and returns true only when its store holds exactly 27 records: the name as
    * record 1, scores as records 2 to 14 and flags as records 15 to 27, so ints come before
    * booleans, the reverse of the settings layout. An invalid slot returns false without touching
    * data, and a missing store or a wrong count calls setDefaultProfile.
    */
   public static boolean readProfile(int slot) {
      if(slot < 0 || slot >= profileScores.length)
         return false;
      
      try {
         // auto-initialize (profileNames and data)
         if(hasRecordStore(RECORD_SLOT_2 + slot)) {
            RecordStore rs = RecordStore.openRecordStore(recordStoreNames[RECORD_SLOT_2 + slot], false);
            // 1 name + 13 scores + 13 flags = 27 records.
            int total = 1 + profileScores[slot].length + profileFlags[slot].length;
            if(rs.getNumRecords() == total) {
               int progress = 0;
               byte[] data2 = rs.getRecord(progress + 1);

               if(data2 != null) {
                  profileNames[slot] = new String(data2);
               } else {
                  profileNames[slot] = "rms error";
               }
               
               progress++;
               Resources.setProgress((progress << 8) / total, true);
               for(int i = 0; i < profileScores[slot].length; i++) {
                  profileScores[slot][i] = GameUtil.readIntLE(rs.getRecord(progress + 1));
                  progress++;
                  Resources.setProgress((progress << 8) / total, true);
               }
               for(int i = 0; i < profileFlags[slot].length; i++) {
                  // Flags are one-byte records, true when the first byte is nonzero.
                  profileFlags[slot][i] = rs.getRecord(progress + 1)[0] != 0;
                  progress++;
                  Resources.setProgress((progress << 8) / total, true);
               }
               Resources.advanceStep();
               
               rs.closeRecordStore();
               return true;
            }
            rs.closeRecordStore();
         }
         // Reached for a missing store or a wrong count; this changes only the in-memory profile,
         // not the store.
         setDefaultProfile(slot);
      } catch(Exception e) {
         Main.log("Setup.readProfile: " + e.toString());
      }
      
      return false;
   }
   
   /**
    * Saves one profile and creates or rebuilds its store as needed. Profiles keep no saved copies,
    * so an existing store has every record rewritten with setRecord. An invalid slot returns early
    * but still calls advanceStep once, as the other paths do.
    */
   public static void writeProfile(int slot) {
      if(slot < 0 || slot >= profileScores.length) {
         Resources.advanceStep();
         return;
      }
      
      try {
         RecordStore rs = RecordStore.openRecordStore(recordStoreNames[RECORD_SLOT_2 + slot], true);
         byte[] data;
         int n = rs.getNumRecords();
         int total = 1 + profileScores[slot].length + profileFlags[slot].length;
         int progress = 0;
         if(n != 0 && n != total) {
            // renew the whole record store
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(recordStoreNames[RECORD_SLOT_2 + slot]);
            rs = RecordStore.openRecordStore(recordStoreNames[RECORD_SLOT_2 + slot], true);
            n = 0;
         }
         // A null name becomes an empty string so getBytes cannot throw.
         if(profileNames[slot] == null)
            profileNames[slot] = "";
         data = profileNames[slot].getBytes();
         if(n != 0) {
            rs.setRecord(progress + 1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }
         progress++;
         Resources.setProgress((progress << 8) / total, true);
         for(int i = 0; i < profileScores[slot].length; i++) {
            data = GameUtil.toBytesLE(profileScores[slot][i]);
            if(n != 0) {
               rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            progress++;
            Resources.setProgress((progress << 8) / total, true);
         }
         for(int i = 0; i < profileFlags[slot].length; i++) {
            data = new byte[] {profileFlags[slot][i] ? (byte)1 : 0};
            if(n != 0) {
               rs.setRecord(progress + 1, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
            progress++;
            Resources.setProgress((progress << 8) / total, true);
         }
         rs.closeRecordStore();
      } catch(Exception e) {
         Main.log("Setup.writeProfile: " + e.toString());
      }
      Resources.advanceStep();
   }
   
   /**
    * Resets one profile in memory only, and nothing is stored until writeProfile runs. Slots
    * outside 0 to 3 are ignored.
    */
   public static void setDefaultProfile(int slot) {
      if(slot >= PROFILE_COUNT || slot < 0) {
         return;
      }
      for(int i = 0; i < profileScores[slot].length; i++) {
         profileScores[slot][i] = defaultProfileScores[i];
      }
      for(int i = 0; i < profileFlags[slot].length; i++) {
         profileFlags[slot][i] = false;
      }
      profileNames[slot] = "_Empty";
   }
}
