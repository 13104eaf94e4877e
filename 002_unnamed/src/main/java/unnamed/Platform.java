/*
 * Detects the handset family once, applies a matching set of key values and letter tables, and
 * estimates a memory budget. getPlatform caches detectPlatform's result in a static field.
 * detectPlatform first matches vendor strings in the microedition.platform property, then probes
 * for vendor-only API classes. applyPlatformProfile writes key values and the active letter table
 * into T9Tables and Form statics for a profile. It then sets the widget height, icon sizes and
 * ImageCache.memoryLimit, the last from getHeapBudget(false).
 */
package unnamed;

import java.util.Vector;

public final class Platform {
   /**
    * -1 means not yet detected; detectPlatform only returns 0 to 11, so detection runs once.
    */
   private static int platform = -1;

   public static int getLayoutOffset() {
      int offset = getPlatform();
      // The offset is 11 only for profile 1 while MapDownloader.loading is set; every other case
      // gives 0.
      if(offset == 1) {
         if(MapDownloader.loading) {
            offset = 11;
         } else {
            offset = 0;
         }
      } else {
         offset = 0;
      }

      return offset;
   }

   public static int getPlatform() {
      if(platform == -1) {
         platform = detectPlatform();
      }

      return platform;
   }

   private static int detectPlatform() {
      String platformName;
      // A missing property is replaced so the string tests below don't fail on null; the class
      // probes then decide.
      if((platformName = System.getProperty("microedition.platform")) == null) {
         platformName = "";
      }

      // Tests run in order and the first match wins. A string that matches an earlier vendor test
      // and also contains "65" returns the earlier code, not 5.
      if(platformName.indexOf("Nokia") != -1 || platformName.indexOf("NOKIA") != -1) {
         return 1;
      }
      if(platformName.indexOf("Sony") != -1 || platformName.indexOf("SONY") != -1) {
         return 2;
      }
      if(platformName.startsWith("MOTOROLA") || platformName.startsWith("Motorola")) {
         return 3;
      }
      if(platformName.startsWith("BENQ") || platformName.startsWith("Benq")) {
         return 4;
      }
      // model numbers 65, 55 or 75 (but not K75) in the platform string
      if(platformName.indexOf("65") != -1 || platformName.indexOf("55") != -1
            || (platformName.indexOf("75") != -1 && platformName.indexOf("K75") == -1)) {
         return 5;
      }
      if(platformName.indexOf("SAGEM") != -1 || platformName.indexOf("sagem") != -1) {
         return 8;
      }
      if(platformName.indexOf("intent JTE") != -1) {
         return 9;
      }
      if(platformName.indexOf("Jbed-FastDAC") != -1) {
         return 10;
      }
      if(platformName.startsWith("RIM")) {
         return 11;
      }

      // fall back to probing vendor-specific API classes
      try {
         // Class.forName throws when the class is absent. Catching Throwable also covers linkage
         // errors, so each failed probe just moves on to the next.
         Class.forName("com.nokia.mid.ui.DirectUtils");
         return 1;
      } catch (Throwable e) {
      }
      try {
         Class.forName("com.motorola.multimedia.Vibrator");
         return 3;
      } catch (Throwable e) {
      }
      try {
         Class.forName("com.motorola.phonebook.PhoneBookRecord");
         return 3;
      } catch (Throwable e) {
      }
      try {
         Class.forName("com.motorola.graphics.j3d.Effect3D");
         return 3;
      } catch (Throwable e) {
      }
      try {
         Class.forName("com.motorola.multimedia.Lighting");
         return 3;
      } catch (Throwable e) {
      }
      try {
         Class.forName("com.motorola.multimedia.FunLight");
         return 3;
      } catch (Throwable e) {
      }
      try {
         Class.forName("com.siemens.mp.game.Light");
         return 5;
      } catch (Throwable e) {
      }
      try {
         Class.forName("com.siemens.mp.io.File");
         return 5;
      } catch (Throwable e) {
      }
      try {
         Class.forName("com.samsung.util.AudioClip");
         return 6;
      } catch (Throwable e) {
      }
      try {
         Class.forName("com.samsung.util.Vibration");
         return 6;
      } catch (Throwable e) {
      }
      try {
         Class.forName("mmpp.media.MediaPlayer");
         return 7;
      } catch (Throwable e) {
      }
      try {
         Class.forName("mmpp.phone.Phone");
         return 7;
      } catch (Throwable e) {
      }
      try {
         Class.forName("mmpp.lang.MathFP");
         return 7;
      } catch (Throwable e) {
      }
      try {
         Class.forName("mmpp.media.BackLight");
         return 7;
      } catch (Throwable e) {
      }

      // 0 is returned when no name or class matches; applyPlatformProfile handles it as profile 0.
      return 0;
   }

   /**
    * Returns a memory budget in bytes. Two vendor system properties each cap the runtime's total
    * memory, at 2 MB and 1.5 MB. A third property is parsed as a byte count. If none applies and
    * probe is false, the total memory is used, or 262144 if reading it fails. With probe, a heap
    * under 2 MB is grown by allocating blocks.
    */
   public static int getHeapBudget(boolean probe) {
      int budget = 0;
      int peak = 0;
      Object unused = null;

      try {
         if(System.getProperty("com.sonyericsson.java.platform") != null) {
            budget = (int)Math.min(2097152L, Runtime.getRuntime().totalMemory());
         }
      } catch (Exception e) {
         ;
      }

      try {
         if(budget == 0 && System.getProperty("com.sonyericsson.imei") != null) {
            budget = (int)Math.min(1572864L, Runtime.getRuntime().totalMemory());
         }
      } catch (Exception e) {
         ;
      }

      try {
         String freeRam;
         if(budget == 0 && (freeRam = System.getProperty("com.nokia.memoryramfree")) != null) {
            // A non-numeric value throws and is swallowed, which leaves budget at 0 for the later
            // steps.
            budget = Integer.parseInt(freeRam);
         }
      } catch (Exception e) {
         ;
      }

      if(!probe) {
         try {
            if(budget == 0) {
               budget = (int)Runtime.getRuntime().totalMemory();
            }
         } catch (Exception e) {
            budget = 262144;
         } catch (Error e) {
            budget = 262144;
         }
      } else if(budget == 0) {
         int total = (int)Runtime.getRuntime().totalMemory();
         // Example: a total of 3 MB skips allocation and gives 2 MB, while 8 MB gives 4 MB, half
         // the total.
         if(total < 2097152) {
            // allocate blocks until the reported heap reaches 2 MB or memory runs out
            try {
               Vector blocks = new Vector();

               // Adds 8 KB blocks until the observed total reaches 2 MB, or until an
               // OutOfMemoryError escapes to the outer catch. The block list is only referenced
               // inside this try.
               while(true) {
                  byte[] block = new byte[8192];

                  try {
                     blocks.addElement(block);
                     peak = Math.max(peak, (int)Runtime.getRuntime().totalMemory());
                     if(peak >= 2097152) {
                        break;
                     }
                  } catch (Exception e) {
                     ;
                  }
               }
            } catch (Error e) {
               ;
            } catch (Exception e) {
               ;
            }

            try {
               Thread.sleep(300L);
            } catch (Exception e) {
               ;
            }

            // Takes the largest of the starting total, the peak seen and the current total, capped
            // at 2 MB. For example, a 1 MB start with a 1.9 MB peak gives 1.9 MB.
            budget = Math.min(2097152, Math.max(total, Math.max(peak, (int)Runtime.getRuntime().totalMemory())));
            // The probe blocks are unreachable by now, so collection is requested twice before the
            // 300 ms pause and the return.
            System.gc();
            System.gc();

            try {
               Thread.sleep(300L);
            } catch (Exception e) {
               ;
            }
         } else if(total < 4194304) {
            budget = 2097152;
         } else {
            budget = total / 2;
         }
      }

      return budget;
   }

   /**
    * Profiles 0 to 11 match detectPlatform's codes. Any other value leaves T9Tables and Form
    * untouched but still runs the shared sizing at the end. isEnabled is only ever set to true
    * here, so profiles that skip it keep its earlier value.
    */
   public static void applyPlatformProfile(int profile) {
      switch(profile) {
      case 0:
         T9Tables.offset = -6;
         T9Tables.retryCount = -7;
         T9Tables.lastKey = -8;
         T9Tables.prevKey = -8;
         T9Tables.timeoutMillis = 8;
         T9Tables.isEnabled = true;
         Form.activeTable = T9Tables.cyrillicAltLetters;
         break;
      case 1:
         T9Tables.offset = -6;
         T9Tables.retryCount = -7;
         T9Tables.lastKey = -8;
         T9Tables.prevKey = 8;
         T9Tables.timeoutMillis = 10;
         Form.activeTable = T9Tables.cyrillicAltLetters;
         break;
      case 2:
         T9Tables.offset = -6;
         T9Tables.retryCount = -7;
         T9Tables.lastKey = -11;
         T9Tables.prevKey = -8;
         T9Tables.timeoutMillis = 8;
         Form.activeTable = T9Tables.cyrillicLetters;
         break;
      case 3:
         T9Tables.offset = -21;
         T9Tables.retryCount = -22;
         T9Tables.lastKey = 1234567;
         T9Tables.prevKey = 1234567;
         T9Tables.timeoutMillis = 8;
         Form.activeTable = T9Tables.cyrillicLetters2;
         break;
      case 4:
         T9Tables.offset = -6;
         T9Tables.retryCount = -7;
         T9Tables.lastKey = 1234567;
         T9Tables.prevKey = 1234567;
         T9Tables.timeoutMillis = 8;
         Form.activeTable = T9Tables.cyrillicLetters3;
         break;
      case 5:
         T9Tables.offset = -1;
         T9Tables.retryCount = -4;
         T9Tables.lastKey = 1234567;
         T9Tables.prevKey = 1234567;
         T9Tables.timeoutMillis = 8;
         Form.activeTable = T9Tables.cyrillicLetters4;
         break;
      case 6:
         T9Tables.offset = -6;
         T9Tables.retryCount = -7;
         T9Tables.lastKey = -8;
         T9Tables.prevKey = -8;
         T9Tables.timeoutMillis = 8;
         Form.activeTable = T9Tables.cyrillicAltLetters;
         break;
      case 7:
         T9Tables.offset = -6;
         T9Tables.retryCount = -7;
         T9Tables.lastKey = -16;
         T9Tables.prevKey = -16;
         T9Tables.timeoutMillis = 8;
         T9Tables.isEnabled = true;
         Form.activeTable = T9Tables.cyrillicLetters;
         break;
      case 8:
         T9Tables.offset = -7;
         T9Tables.retryCount = -6;
         T9Tables.lastKey = -8;
         T9Tables.prevKey = -8;
         T9Tables.timeoutMillis = 8;
         Form.activeTable = T9Tables.cyrillicLetters4;
         break;
      case 9:
         T9Tables.offset = 57345;
         T9Tables.retryCount = 57346;
         T9Tables.lastKey = 8;
         T9Tables.prevKey = 8;
         T9Tables.timeoutMillis = 8;
         Form.activeTable = T9Tables.cyrillicLetters;
         break;
      case 10:
         T9Tables.offset = -6;
         T9Tables.retryCount = -7;
         T9Tables.lastKey = -8;
         T9Tables.prevKey = -8;
         T9Tables.timeoutMillis = 8;
         Form.activeTable = T9Tables.cyrillicLetters;
         T9Tables.isEnabled = true;
         break;
      case 11:
         T9Tables.isEnabled = true;
      }

      // Runs for every profile. Images 6 and 7 must load here, since their heights are read
      // without a null check.
      Widget.defaultHeight = 23;
      ImageCache.memoryLimit = getHeapBudget(false);
      MenuItem.rowHeight = ImageCache.loadImage(6).getHeight();
      T9Tables.transferIconHeight = ImageCache.loadImage(7).getHeight();
      // Two thirds of the height, e.g. 24 becomes 16.
      T9Tables.transferIconWidth = T9Tables.transferIconHeight * 2 / 3;
   }
}
