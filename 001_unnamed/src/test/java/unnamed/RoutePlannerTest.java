/*
 * Feeds RoutePlanner small hand-built graphs through plan, which writes stations and links
 * straight into RouteData and then sets From and To. plan waits until the planner reports an
 * answer on its own thread. Routes list stations from the destination back to the start. Times are
 * whole minutes, and 330 s comes out as 5, so the seconds are rounded down. A slot with no route
 * holds null and time 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AppJobsTest.route;

import java.util.Vector;

import org.junit.Test;

/** RoutePlanner's rules on small graphs: detours, the drop rules and the fewest-transfer route. */
public class RoutePlannerTest {
    /** The sample city: Центральная 0-3, Заречная 4-6, transfers 1-4 and 3-6 (seconds). */
    private static final int[] SAMPLE_LINES = {1, 1, 1, 1, 2, 2, 2};
    /**
     * Each entry is {from, to, seconds}, and the last two entries are the transfers.
     */
    private static final int[][] SAMPLE = {{0, 1, 150}, {1, 2, 120}, {2, 3, 180}, {4, 5, 150}, {5, 6, 150},
        {1, 4, 60}, {3, 6, 90}};

    /** Plans with the given route slots; lines[i] is station i's line, each link is {from, to, seconds}. */
    private static RoutePlanner plan(int slots, int from, int to, int[] lines, int[]... links) throws Exception {
        // Only id and line are filled in, because the planner reads nothing else here.
        Vector<Station> stations = new Vector<Station>();
        for (int i = 0; i < lines.length; i++) {
            Station s = new Station();
            s.id = (short) i;
            s.line = (byte) lines[i];
            stations.addElement(s);
        }
        Vector<Link> graph = new Vector<Link>();
        for (int[] l : links) {
            Link link = new Link();
            link.from = (short) l[0];
            link.to = (short) l[1];
            link.time = (short) l[2];
            graph.addElement(link);
        }
        // The singleton is reused by every plan call in this class, and each call replaces its
        // slots, data and pair.
        final RoutePlanner p = RoutePlanner.getInstance();
        // The slot count is set before the pair, so planning runs with it.
        p.setRouteSlots(slots);
        RouteData.itemList = stations;
        RouteData.linkList = graph;
        p.setFromStation(from);
        p.setToStation(to);
        assertTrue(MidpHarness.waitFor(() -> p.isDirty(), 5000));
        return p;
    }

    @Test
    public void detoursAreSoughtOnlyAroundARouteWithATransfer() throws Exception {
        RoutePlanner p = plan(3, 2, 5, SAMPLE_LINES, SAMPLE);
        // 120 + 60 + 150 = 330 s with one transfer, and the detour is 180 + 90 + 150 = 420 s.
        assertEquals(route(5, 4, 1, 2), p.getRoutes()[0]);
        assertEquals(route(5, 6, 3, 2), p.getRoutes()[1]);
        assertArrayEquals(new int[] {5, 7, 0}, p.getRouteTimes());      // 330 s and 420 s
        assertNull(p.getRoutes()[2]);
        // From 0 to 3 the route stays on one line, so no second route is offered even though
        // 0-1-4-5-6-3 exists.
        p = plan(3, 0, 3, SAMPLE_LINES, SAMPLE);                        // along one line: no detour offered
        assertEquals(route(3, 2, 1, 0), p.getRoutes()[0]);
        assertNull(p.getRoutes()[1]);
    }

    @Test
    public void dropsADetourFifteenMinutesOrTwiceAsSlow() throws Exception {
        int[] lines = {1, 1, 2};                                         // A, C on one line, B on another
        // The detour is 480 + 60 = 540 s against 300, which is less than twice as slow and 4 min
        // slower, so it is kept as 9.
        assertArrayEquals(new int[] {5, 9, 0}, plan(3, 0, 2, lines, new int[] {0, 2, 300}, new int[] {0, 1, 480},
                new int[] {1, 2, 60}).getRouteTimes());
        assertNull(plan(3, 0, 2, lines, new int[] {0, 2, 300}, new int[] {0, 1, 540}, new int[] {1, 2, 60})
                .getRoutes()[1]);                                        // 10 min against 5: twice as slow
        // 1980 + 60 = 2040 s gives 34 min against 20, which is 14 min slower and is kept. With
        // 2100 the detour is 36, which is 16 min slower and is dropped.
        assertArrayEquals(new int[] {20, 34, 0}, plan(3, 0, 2, lines, new int[] {0, 2, 1200}, new int[] {0, 1, 1980},
                new int[] {1, 2, 60}).getRouteTimes());
        assertNull(plan(3, 0, 2, lines, new int[] {0, 2, 1200}, new int[] {0, 1, 2100}, new int[] {1, 2, 60})
                .getRoutes()[1]);                                        // 36 min against 20: 16 min slower
    }

    @Test
    public void dropsADetourWithTwoTransfersInARow() throws Exception {
        // 0-1-2 changes line at both links, so the 400 s detour is dropped.
        assertNull(plan(3, 0, 2, new int[] {1, 3, 2}, new int[] {0, 2, 300}, new int[] {0, 1, 200},
                new int[] {1, 2, 200}).getRoutes()[1]);
        RoutePlanner p = plan(3, 0, 3, new int[] {1, 3, 3, 2}, new int[] {0, 3, 300}, new int[] {0, 1, 100},
                new int[] {1, 2, 100}, new int[] {2, 3, 200});           // a ride between the transfers
        assertEquals(route(3, 2, 1, 0), p.getRoutes()[1]);
        assertEquals(2, p.getRouteTransfers()[1]);
    }

    @Test
    public void aPairChangedWhileItIsPlannedIsPlannedAfresh() throws Exception {
        // Replacing the list below makes the planner's own read of a station, once route 0 exists
        // and To is still 2, move To to 5. This happens once, because To is no longer 2
        // afterwards.
        final RoutePlanner p = plan(3, 0, 3, SAMPLE_LINES, SAMPLE);
        // To changes to 5 once the route to 2 is found, before it is reported
        RouteData.itemList = new Vector<Object>(RouteData.itemList) {
            public synchronized Object elementAt(int i) {
                if (p.getRoutes()[0] != null && p.getToStation() == 2) {
                    p.setToStation(5);
                }
                return super.elementAt(i);
            }
        };
        p.setToStation(2);
        assertTrue(MidpHarness.waitFor(() -> p.isDirty(), 5000));
        // The answer must be the 0 to 5 route, 0-1-4-5, so the pair that changed is planned again
        // and not reported stale.
        assertEquals(route(5, 4, 1, 0), p.getRoutes()[0]);
    }

    @Test
    public void offersTheFewestTransferRouteWhenTheFasterOnesChangeMore() throws Exception {
        // A=0 M=1 B=6 on line 1; A-X-Y-B and A-P-Q-B are quicker, with two transfers each
        RoutePlanner p = plan(2, 0, 6, new int[] {1, 1, 2, 2, 3, 3, 1}, new int[] {0, 1, 210}, new int[] {1, 6, 210},
                new int[] {0, 2, 60}, new int[] {2, 3, 120}, new int[] {3, 6, 60},
                new int[] {0, 4, 60}, new int[] {4, 5, 150}, new int[] {5, 6, 60});
        // 60 + 120 + 60 = 240 s is the fastest, with two transfers. A-P-Q-B takes 270 s and also
        // has two, so with two slots it loses the second slot to the 420 s route that stays on one
        // line.
        assertEquals(route(6, 3, 2, 0), p.getRoutes()[0]);
        assertEquals(route(6, 1, 0), p.getRoutes()[1]);
        assertArrayEquals(new int[] {4, 7}, p.getRouteTimes());
        assertArrayEquals(new int[] {2, 0}, p.getRouteTransfers());
    }
}
