package unnamed;

public final class Record {
   public String title = "";
   public String subtitle = "";
   public int newsId = -1;
   public String url = "";
   public String newsText = "";
   private int seenNewsId;
   public boolean selected;

   public Record() {
      this.seenNewsId = MetroUtils.getLastNewsId();
   }

   public final boolean isValid() {
      // True when there is unread news: a non-empty news text whose newsId differs from seenNewsId,
      // the news id the settings held when this record was made. newsId defaults to -1.
      return this.newsText != null && this.seenNewsId != this.newsId && !this.newsText.equals("");
   }
}
