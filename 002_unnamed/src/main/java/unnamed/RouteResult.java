/*
 * Holds one route search result: the path vector, transfer count, time and search cost, exactly as
 * passed in.
 */
package unnamed;

import java.util.Vector;

public final class RouteResult {

    public int time;
    public int cost;
    public int transfers;
    public Vector route;

    RouteResult(Vector path, int transferCount, int minutes, int searchCost) {
        route = path;
        transfers = transferCount;
        time = minutes;
        cost = searchCost;
    }
}
