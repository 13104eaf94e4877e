/*
 * Exercises RouteFinder's choice of routes on the sample city and on small cities built in place.
 * city() writes stations and links straight into ResourceTable. routes() sets the finder's count,
 * origin and target and waits for its own thread to be ready. It then prints each route with its
 * minutes and transfers, stations listed from the target back to the origin.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** RouteFinder's rules: alternatives, the transfer penalty, and alternatives with back-to-back transfers dropped. */
public class RouteRulesTest {

    /**
     * Booted once for the class; each test only reloads its city.
     */
    @BeforeClass
    public static void phone() {
        Phone.boot();
    }

    @Before
    public void sampleCity() {
        // Going to -1 and back to 0 makes the sample city load again before each test, since
        // city() overwrites ResourceTable.items and cells.
        ResourceTable.setPak(-1);
        ResourceTable.setPak(0);
    }

    /** Searches with the finder's own thread; returns "stations minutes transfers" per route found. */
    private static String routes(int from, int to, int count) throws Exception {
        final RouteFinder finder = RouteFinder.getInstance();
        finder.setIncludeNeighbours(false);
        finder.setRouteCount(count);
        finder.setOrigin(from);
        finder.setTarget(to);
        // Setting the target starts the search on the finder's thread, so the results are read
        // only after isReady.
        assertTrue(MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                return finder.isReady();
            }
        }, 3000));
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < finder.countRoutes(); i++) {
            out.append(finder.getRoutes()[i]).append(' ').append(finder.getRouteCosts()[i]).append(' ')
                    .append(finder.getRouteTransfers()[i]).append(';');
        }
        return out.toString();
    }

    /** A small city of its own: lines[i] is station i's line, links are {from, to, seconds}. */
    private static void city(int[] lines, int[][] links) {
        Vector stations = new Vector();
        for (int i = 0; i < lines.length; i++) {
            StationRecord s = new StationRecord();
            s.stationCode = (short) i;
            s.lineId = (byte) lines[i];
            stations.addElement(s);
        }
        Vector edges = new Vector();
        for (int i = 0; i < links.length; i++) {
            LinkRecord link = new LinkRecord();
            link.fromStation = (short) links[i][0];
            link.toStation = (short) links[i][1];
            link.travelTime = (short) links[i][2];
            edges.addElement(link);
        }
        ResourceTable.items = stations;
        ResourceTable.cells = edges;
    }

    @Test
    public void aRouteWithATransferGetsAlternativesOneWithoutNone() throws Exception {
        // 2 to 5 changes line once, at 1-4, and has one alternative. 0 to 3 stays on one line, and
        // no alternative is listed.
        assertEquals("[5, 4, 1, 2] 5 1;[5, 6, 3, 2] 7 1;", routes(2, 5, 3));
        assertEquals("[3, 2, 1, 0] 7 0;", routes(0, 3, 3));
    }

    @Test
    public void aRouteWithFewerTransfersAndUnder14MinutesSlowerIsPreferred() throws Exception {
        // 0-1-2 on line 1 takes 10 minutes; 0-3-4-2 through line 2 takes 6 minutes with two transfers
        int[] lines = {1, 1, 1, 2, 2};
        // The slow route is 300 + 300 s = 10 minutes with no transfer. The fast one is 60 + 240 +
        // 60 s = 6 minutes with two transfers, 0 to 3 and 4 to 2. Being only 4 minutes slower, the
        // 10-minute route wins.
        city(lines, new int[][] {{0, 1, 300}, {1, 2, 300}, {0, 3, 60}, {3, 4, 240}, {4, 2, 60}});
        assertEquals("[2, 1, 0] 10 0;", routes(0, 2, 1));
        // Now 0-1-2 takes 300 + 1200 s = 25 minutes, 19 minutes slower, so the 6-minute route with
        // two transfers is chosen.
        city(lines, new int[][] {{0, 1, 300}, {1, 2, 1200}, {0, 3, 60}, {3, 4, 240}, {4, 2, 60}});
        assertEquals("[2, 4, 3, 0] 6 2;", routes(0, 2, 1));
    }

    @Test
    public void anAlternativeWithBackToBackTransfersIsDropped() throws Exception {
        // 0-1-2 changes line once; the alternative 0-3-4-2 changes at every station (lines 1, 2, 3, 2)
        int[][] links = {{0, 1, 120}, {1, 2, 60}, {0, 3, 30}, {3, 4, 60}, {4, 2, 120}};
        city(new int[] {1, 1, 2, 2, 3}, links);
        assertEquals("[2, 1, 0] 3 1;", routes(0, 2, 3));
        city(new int[] {1, 1, 2, 2, 2}, links);
        assertEquals("[2, 1, 0] 3 1;[2, 4, 3, 0] 3 1;", routes(0, 2, 3));
    }
}
