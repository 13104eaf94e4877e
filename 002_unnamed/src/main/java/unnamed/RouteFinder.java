/*
 * Finds routes between an origin and a target station on a background thread. It publishes up to
 * routeCount alternatives, with their travel times and transfer counts, in parallel arrays.
 * setOrigin and setTarget change the pair under the shared lock, clear ready and wake the worker.
 * The worker then rebuilds the station graph from ResourceTable.cells, runs Dijkstra searches,
 * fills routes, routeCosts and routeTransfers, and sets ready again. The arrays are reallocated at
 * the start of every search, so results should be read only while isReady is true. While
 * alternatives are derived, the graph in links is edited in place.
 */
package unnamed;

import java.util.Vector;

import ru.yandex.metro.App;

public final class RouteFinder implements Runnable{
    /**
     * Per-station Dijkstra state, recreated for every source station. tracePath reads prev, so a
     * path must be traced before the next source's search overwrites it.
     */
    private int[] dist;
    private int[] prev;
    private boolean[] visited;
    private int unvisited;
    private int origin;
    private int target;
    /**
     * The origin and target of the last finished search. run compares them with origin and target
     * to decide whether a new search is needed.
     */
    private int lastOrigin;
    private int lastTarget;
    private int selectedRoute;
    private int routeCount;
    private int maxRoutes;
    /**
     * The ResourceTable pak index that the last results were computed for.
     */
    private int lastVersion;

    /**
     * Adjacency lists indexed by station index. Each Link holds a neighbour station and the weight
     * of the edge.
     */
    private Link[][] links;
    private Vector[] routes;
    private int[] routeTransfers;
    private int[] routeCosts;
    /**
     * Volatile, so other threads polling isReady or countRoutes see the worker's writes.
     */
    private volatile boolean ready;
    private final Object lock = new Object();
    private boolean skipSearchStat = false;
    private boolean includeNeighbours = false;

    private RouteFinder() {
        routeCount = 1;
        maxRoutes = 3;
        reset();
        lastVersion = ResourceTable.getCurrentPak();
    }

    private static RouteFinder instance;
    private static final Object instanceLock = new Object();

    /**
     * Creates the single instance lazily and starts its worker thread once, on first use.
     */
    public static synchronized RouteFinder getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new RouteFinder();
                Thread thread = new Thread(instance);
                thread.start();
            }
            return instance;
        }
    }

    public final void skipNextSearchStat() { skipSearchStat = true; }

    public final int countRoutes() {
        int count = 0;
        // Returns 0 while a search is pending, even if old arrays still hold routes.
        if (ready) {
            for (int i = 0, len = routes.length; i < len; i++) {
                if (routes[i] != null) count++;
            }
        }
        return count;
    }

    public final void setIncludeNeighbours(boolean value) { includeNeighbours = value; }

    private void reset() {
        ready = false;
        origin = lastOrigin = -1;
        target = lastTarget = -1;
        allocateRoutes();
    }

    private void allocateRoutes() {
        routes = new Vector[routeCount];
        routeCosts = new int[routeCount];
        routeTransfers = new int[routeCount];
    }

    public final Vector[] getRoutes() { return routes; }
    public final int[] getRouteCosts()     { return routeCosts; }
    public final int[] getRouteTransfers() { return routeTransfers; }

    /**
     * Folds the station indexes in order, starting from a fixed seed, so a null route hashes to
     * the seed. Routes are stored destination first, so a reversed route gets a different hash.
     */
    private static int hashRoute(Vector route) {
        int hash = 0x4E67C6A7;
        if (route != null)
            for (int i = 0; i < route.size(); i++)
                hash = MetroUtils.hashStep(hash, ((Integer) route.elementAt(i)).intValue());
        return hash;
    }

    /**
     * Hash of the first non-null route. It is 0 when not ready or when there are no routes.
     */
    public final int hashFirstRoute() {
        int hash = 0;
        Vector route = null;
        if (ready && countRoutes() > 0)
            for (int i = 0, len = routes.length; i < len; i++)
                if ((route = routes[i]) != null) { hash = hashRoute(route); break; }
        return hash;
    }

    /**
     * Finds the slot whose route hashes to routeHash, so a route remembered by its hash can be
     * found again after a new search. Returns -1 if no slot matches.
     */
    public final int indexOfRoute(int routeHash) {
        Vector route = null;
        if (ready && countRoutes() > 0)
            for (int i = 0, len = routes.length; i < len; i++)
                if (routeHash == hashRoute(route = routes[i])) return i;
        return -1;
    }

    public final void run(){
        // Each pass runs under lock and ends by waiting up to 10 seconds, or until setOrigin or
        // setTarget calls notify. Exceptions and Errors are caught so that the loop keeps running
        // until App.exiting.
        while (!App.exiting) {
            try {
                synchronized (lock) {
                    if (ResourceTable.hasRoutes(ResourceTable.getCurrentPak())) {
                        // When the data pak changes, the last pair is forgotten, so the same
                        // stations are searched again on the new data.
                        if (ResourceTable.getCurrentPak() != lastVersion) {
                            lastVersion = ResourceTable.getCurrentPak();
                            lastOrigin = -1;
                            lastTarget = -1;
                        }
                        if (origin != -1 && target != -1) {
                            if (origin != lastOrigin || target != lastTarget) {
                                try {
                                    selectedRoute = 0;
                                    allocateRoutes();
                                    // one search with a heavy transfer penalty, one without
                                    RouteResult rep1 = findRoutes(3000, true);
                                    RouteResult rep0 = findRoutes(0, true);
                                    routes[0] = rep0.route;
                                    routeTransfers[0] = rep0.transfers;
                                    routeCosts[0] = rep0.time;
                                    // A route with no transfers is kept alone, and no alternatives
                                    // are searched.
                                    if (rep0.transfers != 0) {
                                        // alternatives: drop one link of the previous route and search again
                                        for (int i = 0; i < routeCount - 1;) {
                                            RouteResult bestCand = null;
                                            int bestCandLen = 99999;
                                            int bestRem0 = -1, bestRem1 = -1;
                                            for (int k = 0; k < routes[i].size() - 1; k++) {
                                                int s0 = ((Integer) routes[i].elementAt(k)).intValue();
                                                int s1 = ((Integer) routes[i].elementAt(k + 1)).intValue();
                                                // Backups are needed because removeLink replaces
                                                // both arrays. Restoring them puts the removed link
                                                // back before the next pair is tried.
                                                Link[] bak0 = copyLinks(links[s0]);
                                                Link[] bak1 = copyLinks(links[s1]);
                                                removeLink(s0, s1);
                                                RouteResult cand = findRoutes(0, false);
                                                // cand.cost holds the search cost, which the RouteResult
                                                // constructor receives as its fourth argument.
                                                if (cand.cost < bestCandLen) {
                                                    bestCandLen = cand.cost;
                                                    bestCand = cand;
                                                    bestRem0 = s0;
                                                    bestRem1 = s1;
                                                }
                                                links[s0] = bak0;
                                                links[s1] = bak1;
                                            }
                                            if (bestCand == null) {
                                                for (int k = i + 1; k < routeCount - 1; k++) routes[k] = null;
                                                break;
                                            }
                                            // The winning link stays removed, so every later
                                            // alternative must also avoid it.
                                            removeLink(bestRem0, bestRem1);
                                            // A candidate is accepted only if it is at most 14
                                            // slower and, by integer division, less than twice
                                            // rep0's time. For example, 20 and 30 pass (diff 10,
                                            // 30/20 = 1). 20 and 41 fail (diff 21).
                                            if (bestCand.time - rep0.time <= 14 && (rep0.time == 0 || bestCand.time / rep0.time < 2)) {
                                                i++;
                                                routeTransfers[i] = bestCand.transfers;
                                                routes[i] = bestCand.route;
                                                routeCosts[i] = bestCand.time;
                                            } else {
                                                for (int k = i + 1; k < routeCount - 1; k++) routes[k] = null;
                                                break;
                                            }
                                        }
                                        RouteFinder instance = this;
                                        // Alternatives with more than one transfer, where any
                                        // transfer directly follows another, are dropped.
                                        int removed = 0;
                                        // drop alternatives with back-to-back transfers, then close the gaps
                                        for (int i = 1; i < instance.routes.length; i++)
                                            if (instance.routes[i] != null && instance.routeTransfers[i] > 1) {
                                                int[] misc = new int[1];
                                                countTransfers(instance.routes[i], misc);
                                                if (misc[0] != 0) { instance.routes[i] = null; removed++; }
                                            }
                                        // Fills each empty slot with the next non-null route after
                                        // it, keeping their order, so the results are packed at
                                        // the front.
                                        if (removed != 0) {
                                            for (int i = 0; i < instance.routes.length; i++)
                                                if (instance.routes[i] == null) {
                                                    for (int k = i + 1; k < instance.routes.length; k++)
                                                        if (instance.routes[k] != null) {
                                                            instance.routes[i] = instance.routes[k];
                                                            instance.routeCosts[i] = instance.routeCosts[k];
                                                            instance.routeTransfers[i] = instance.routeTransfers[k];
                                                            instance.routes[k] = null;
                                                            break;
                                                        }
                                            }
                                        }
                                        // The penalty-weighted route is offered as well when it
                                        // needs fewer transfers and is close in time. For example,
                                        // rep0 at 24 with 2 transfers and rep1 at 30 with 1: the
                                        // difference is 6 and 30/24 = 1, so rep1 is added.
                                        if (rep0.transfers > rep1.transfers && Math.abs(rep0.time - rep1.time) < 14 && Math.max(rep0.time, rep1.time) / Math.min(rep0.time, rep1.time) < 2) {
                                            boolean alreadyExists = false;
                                            // It is a duplicate only if transfers, time and route
                                            // hash all match an existing slot.
                                            for (int i = 0; i < routes.length; i++)
                                                if (routes[i] != null && routeTransfers[i] == rep1.transfers && routeCosts[i] == rep1.time && hashRoute(routes[i]) == hashRoute(rep1.route)) {
                                                    alreadyExists = true; break; }
                                            if (!alreadyExists) {
                                                int insertAt = -1;
                                                for (int i = 0; i < routes.length; i++)
                                                    if (routes[i] == null) { insertAt = i; break; }
                                                // With no free slot, rep1 replaces the slot with the
                                                // highest cost.
                                                if (insertAt == -1) {
                                                    int maxCost = 0;
                                                    for (int i = 0; i < routes.length; i++)
                                                        if (routeCosts[i] > maxCost) { maxCost = routeCosts[i]; insertAt = i; }
                                                }
                                                routes[insertAt] = rep1.route;
                                                routeTransfers[insertAt] = rep1.transfers;
                                                routeCosts[insertAt] = rep1.time;
                                            }
                                        }
                                    }
                                } catch (Exception ex) {}
                                // Reached also when the search threw. The pair is then recorded
                                // and ready is set with whatever slots were filled, so the same
                                // pair is not searched again.
                                lastTarget = target;
                                lastOrigin = origin;
                                ready = true;
                                // skipNextSearchStat leaves exactly one search uncounted and is
                                // cleared afterwards.
                                if (!skipSearchStat) {
                                    MetroUtils.recordStat(1);
                                }
                                skipSearchStat = false;
                            }
                        }
                    }
                    lock.wait((long) 10000);
                }
            } catch (Exception ex) {
            } catch (Error er) {}
        }
    }

    /**
     * Returns the cheapest path from origin to target as route, its line changes as transfers, its
     * cost without penalties divided by 60 as time, and its weighted distance as cost. With
     * includeNeighbours, the origin's and target's connected stations also serve as start and end
     * points. buildGraph rebuilds links from scratch. Otherwise the current, possibly edited,
     * graph is used.
     */
    private RouteResult findRoutes(int transferPenalty, boolean buildGraph) {
        Vector   best       = null;
        int      bestMisc   = Integer.MAX_VALUE;
        int      bestTime   = Integer.MAX_VALUE;
        int      bestCost   = Integer.MAX_VALUE;
        int[]    originIds  = { origin };

        if (includeNeighbours) {
            StationRecord rec = (StationRecord) ResourceTable.items.elementAt(origin);
            if (rec.connections != null) {
                // The origin goes first, followed by its connected stations, and each gets its own
                // full Dijkstra run.
                int[] presets = new int[rec.connections.length + 1];
                presets[0] = origin;
                System.arraycopy(rec.connections, 0, presets, 1, rec.connections.length);
                originIds = presets;
            }
        }

        if (buildGraph) {
            RouteFinder self = this;
            {
                // adjacency lists in both directions; links between different lines carry the penalty
                self.links = new Link[ResourceTable.items.size()][];
                for (int z = 0; z < ResourceTable.cells.size(); z++) {
                    LinkRecord si = (LinkRecord) ResourceTable.cells.elementAt(z);
                    boolean lineChange = false;
                    StationRecord st0 = (StationRecord) ResourceTable.items.elementAt(si.fromStation);
                    StationRecord st1 = (StationRecord) ResourceTable.items.elementAt(si.toStation);
                    // An edge whose two stations have different lineId values counts as a line
                    // change and carries transferPenalty. countTransfers uses the same test.
                    if (st0.lineId != st1.lineId) lineChange = true;

                    // Each cell becomes two links of equal weight, one in each direction.
                    Link forward = new Link(si.toStation, si.travelTime + (lineChange ? transferPenalty : 0));
                    if (self.links[si.fromStation] == null) {
                        self.links[si.fromStation] = new Link[1];
                        self.links[si.fromStation][0] = forward;
                    } else {
                        // The list grows by one element per link, copying the old entries.
                        Link[] tmp = new Link[self.links[si.fromStation].length + 1];
                        System.arraycopy(self.links[si.fromStation], 0, tmp, 0, tmp.length - 1);
                        self.links[si.fromStation] = tmp;
                        self.links[si.fromStation][tmp.length - 1] = forward;
                    }

                    Link backward = new Link(si.fromStation, si.travelTime + (lineChange ? transferPenalty : 0));
                    if (self.links[si.toStation] == null) {
                        self.links[si.toStation] = new Link[1];
                        self.links[si.toStation][0] = backward;
                    } else {
                        Link[] tmp = new Link[self.links[si.toStation].length + 1];
                        System.arraycopy(self.links[si.toStation], 0, tmp, 0, tmp.length - 1);
                        self.links[si.toStation] = tmp;
                        self.links[si.toStation][tmp.length - 1] = backward;
                    }
                }
            }
        }

        for (int h = 0; h < originIds.length; h++) {
            int src = originIds[h];

            RouteFinder finder = this;
            {
                // Dijkstra from the current source station
                finder.dist = new int[finder.links.length];
                finder.prev = new int[finder.links.length];
                finder.visited = new boolean[finder.links.length];
                for (int k = 0; k < finder.links.length; k++) {
                    finder.dist[k] = 99999;
                    finder.prev[k] = -1;
                }
                finder.dist[src] = 0;
                finder.unvisited = finder.links.length;
                RouteFinder self = finder;
                while (self.unvisited != 0) {
                    int[] dist = self.dist;
                    boolean[] visited = self.visited;
                    int min = -1;
                    int minVal = 99999;
                    // A linear scan for the nearest unvisited station, so each search is quadratic
                    // in the number of stations.
                    for (int k = 0; k < dist.length; k++)
                        if (!visited[k] && dist[k] < minVal) { min = k; minVal = dist[k]; }
                    // Stops early once every remaining station is unreachable.
                    if (min == -1) break;
                    int v = min;
                    for (int k = 0; k < self.links[v].length; k++) {
                        Link l = self.links[v][k];
                        int tmpd = 0;
                        if ((tmpd = self.dist[v] + l.weight) < self.dist[l.station]) {
                            self.dist[l.station] = tmpd;
                            self.prev[l.station] = v;
                        }
                    }
                    self.visited[v] = true;
                    self.unvisited--;
                }

                Vector path = null;
                int tc = Integer.MAX_VALUE;
                int te = Integer.MAX_VALUE;
                // 99999 marks an unreachable target. Then path stays null and tc and te stay at
                // Integer.MAX_VALUE.
                if (this.dist[target] != 99999) {
                    path = tracePath(originIds[h], target);
                    tc = countTransfers(path, new int[1]);
                    // Removes the penalty again to get the plain time. For example, distance 4800
                    // with one transfer at penalty 3000 gives (4800 - 3000) / 60 = 30.
                    te = (this.dist[target] - tc * transferPenalty) / 60;
                }
                // The comparison uses the weighted distance. On a tie, the earlier source keeps
                // the result because the test is strict.
                if (this.dist[target] < bestCost) {
                    best = path;
                    bestMisc = tc;
                    bestTime = te;
                    bestCost = this.dist[target];
                }

                if (includeNeighbours) {
                    StationRecord endStation = (StationRecord) ResourceTable.items.elementAt(target);
                    int[] endNeighbourIds = new int[]{target};
                    if (endStation.connections != null) {
                        int[] tmp = new int[endStation.connections.length + 1];
                        tmp[0] = target;
                        System.arraycopy(endStation.connections, 0, tmp, 1, endStation.connections.length);
                        endNeighbourIds = tmp;
                    }
                    // Index 0 is the target itself, handled above. Neighbours of the target win on
                    // a lower distance, or on an equal distance with fewer transfers.
                    for (int w = 1; w < endNeighbourIds.length; w++) {
                        if (this.dist[endNeighbourIds[w]] != 99999) {
                            path = tracePath(originIds[h], endNeighbourIds[w]);
                            tc = countTransfers(path, new int[1]);
                            te = (this.dist[endNeighbourIds[w]] - tc * transferPenalty) / 60;
                            int tmpd = this.dist[endNeighbourIds[w]];
                            int a = tmpd;
                            int b = bestCost;
                            if (a < b || (a == b && tc < bestMisc)) {
                                best = path;
                                bestMisc = tc;
                                bestTime = te;
                                bestCost = a;
                            }
                        }
                    }
                }
            }
        }

        return new RouteResult(best, bestMisc, bestTime, bestCost);
    }

    /**
     * Follows prev from dest back to origin2, so the Vector runs destination first and ends at the
     * origin. dest must have been reached from origin2 in the latest search.
     */
    private Vector tracePath(int origin2, int dest) {
        Vector v = new Vector();
        v.addElement(new Integer(dest));
        int station = dest;
        while (station != origin2) {
            station = prev[station];
            v.addElement(new Integer(station));
        }
        return v;
    }

    // counts line changes; misc[0] counts transfers that directly follow another one
    private static int countTransfers(Vector vector, int[] misc) {
        StationRecord st1 = null;
        StationRecord st2 = null;
        int transfers = 0;
        // Starting at -2 stops a transfer on the first pair from counting as back-to-back. For
        // example, transfers at pairs 3 and 4 give 2 transfers with misc[0] = 1.
        int lastTrans = -2;
        for (int i = 0; i < vector.size() - 1; i++) {
            int s1 = ((Integer) vector.elementAt(i)).intValue();
            int s2 = ((Integer) vector.elementAt(i + 1)).intValue();
            st1 = (StationRecord) ResourceTable.items.elementAt(s1);
            st2 = (StationRecord) ResourceTable.items.elementAt(s2);
            if (st1.lineId != st2.lineId) {
                transfers++;
                if (lastTrans == i - 1) {
                    misc[0]++;
                }
                lastTrans = i;
            }
        }
        return transfers;
    }

    /**
     * Copies only the array, so the Link objects are shared with the original list.
     */
    private static Link[] copyLinks(Link[] links) {
        Link[] tmp = new Link[links.length];
        for (int i = 0; i < links.length; i++) tmp[i] = links[i];
        return tmp;
    }

    /**
     * Nulls the first u-to-v entry and the first v-to-u entry, then shrinks each list by one. The
     * link must be present in both lists.
     */
    private void removeLink(int u, int v) {
        for (int i = 0; i < links[u].length; i++) {
            if (links[u][i].station == v) { links[u][i] = null; break; }
        }
        Link[] newLinks = new Link[links[u].length - 1];
        if (newLinks.length != 0) {
            int k = 0;
            for (int i = 0; i < links[u].length; i++)
                if (links[u][i] != null) newLinks[k++] = links[u][i];
        }
        links[u] = newLinks;

        for (int i = 0; i < links[v].length; i++) {
            if (links[v][i].station == u) { links[v][i] = null; break; }
        }
        newLinks = new Link[links[v].length - 1];
        if (newLinks.length != 0) {
            int k = 0;
            for (int i = 0; i < links[v].length; i++)
                if (links[v][i] != null) newLinks[k++] = links[v][i];
        }
        links[v] = newLinks;
    }

    public final int getOrigin()              { return origin; }
    /**
     * Setting -1 also resets lastOrigin. A later return to the previous station then differs from
     * lastOrigin and starts a search, instead of leaving ready false. setTarget works the same
     * way.
     */
    public final void setOrigin(int value) { synchronized (lock) { if (origin != value) { ready = false; origin = value; if (origin == -1) lastOrigin = value; ready = false; lock.notify(); } } }
    public final int getTarget()              { return target; }
    public final void setTarget(int value)    { synchronized (lock) { if (target != value) { ready = false; target = value; if (target == -1) lastTarget = value; ready = false; lock.notify(); } } }
    public final int getSelectedRoute()       { return selectedRoute; }
    public final void setSelectedRoute(int value) { selectedRoute = value; }
    /**
     * Reallocates result arrays and clears origin, target and readiness under the lock, so a
     * search that is running finishes first.
     */
    public final void setRouteCount(int count) { synchronized (lock) { routeCount = count; reset(); } }
    public final int getMaxRoutes()      { return maxRoutes; }
    public final void setMaxRoutes(int value) { maxRoutes = value; }
    public final boolean isReady()            { return ready; }
}
