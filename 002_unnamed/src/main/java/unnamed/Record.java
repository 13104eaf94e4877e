package unnamed;

public final class Record {
   public String title = "";
   public String subtitle = "";
   public int invalidId = -1;
   public String url = "";
   public String path = "";
   private int timestamp;
   public boolean selected;

   public Record() {
      this.timestamp = MetroUtils.getLastCell();
   }

   public final boolean isValid() {
      // A record counts only when it has a non-empty path and its timestamp differs from
      // invalidId, which defaults to -1.
      return this.path != null && this.timestamp != this.invalidId && !this.path.equals("");
   }
}
