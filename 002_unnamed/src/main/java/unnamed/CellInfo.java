/*
 * Holds one radio cell's country, network, area and cell numbers, with a raw payload and text
 * fields; toString joins the numbers around a line-break tag.
 */
package unnamed;

public final class CellInfo {
   public int networkCode;
   public int countryCode;
   public int areaCode;
   public int cellId;
   public byte[] payload;
   String areaText;
   String cellIdText;
   String networkText;
   String countryText;
   
   public final String toString() {
      return "Operator: " + this.countryCode + " " + this.networkCode
    + "<br/>LAC: " + this.areaCode
    + " Cell-ID: " + this.cellId;
   }
}
