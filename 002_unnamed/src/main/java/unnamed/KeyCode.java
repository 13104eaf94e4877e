package unnamed;

/**
 * A key or soft-key id with display state; iconRow is set only for three ids and is -1 for every
 * other id.
 */
public final class KeyCode {
   public int keyCode;
   public boolean enabled;
   public boolean focused;
   String label;
   int iconRow;

   public KeyCode(int keyCode) {
      this.keyCode = keyCode;
      switch(this.keyCode) {
      case 65539:
         this.iconRow = 2;
         break;
      case 65554:
         this.iconRow = 1;
         break;
      case 65558:
         this.iconRow = 0;
         break;
      default:
         this.iconRow = -1;
      }

      this.enabled = true;
      this.focused = false;
      this.label = null;
   }

   public KeyCode(int keyCode, boolean enabled) {
      this(keyCode);
      this.enabled = enabled;
   }

   public KeyCode(int keyCode, String label) {
      this(keyCode);
      this.label = label;
      // A labelled key with a null or empty label is treated as having no icon.
      if(this.label == null || this.label.length() == 0) {
         this.iconRow = -1;
      }

   }

   public final String getText(boolean longLabel) {
      // Ids are offset from 65535, so the id must be at least 65535 and within menuLabels, or this
      // throws.
      return T9Tables.menuLabels[this.keyCode - '\uffff'][longLabel?0:1];
   }

   public static KeyCode[] single(int keyCode) {
      KeyCode[] keys = new KeyCode[1];
      int index = 0;
      KeyCode key = new KeyCode(keyCode);
      keys[index] = key;
      return keys;
   }

   /**
    * Equality and hash use keyCode only; enabled, label and iconRow are ignored.
    */
   public final boolean equals(Object other) {
      return other != null && this.getClass() == other.getClass() && this.keyCode == ((KeyCode)other).keyCode;
   }

   public final int hashCode() {
      return this.keyCode;
   }
}
