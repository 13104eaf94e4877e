/*
 * Finds up to routeSlots routes between two stations on a background thread. getInstance creates
 * the single planner and starts its thread; the UI sets stations through setFromStation and
 * setToStation, which notify the lock, and checks isDirty before reading the result arrays. Each
 * plan rebuilds a weighted undirected graph from RouteData and runs Dijkstra twice: first with a
 * 3000 transfer penalty to get the fewest-transfer path, then with penalty 1 for the fastest route
 * in slot 0. Alternatives come from removing one edge of the previous route at a time. Slow routes
 * and routes with back-to-back transfers are then dropped, and the fewest-transfer path is added
 * when it is close in time.
 */
package unnamed;

import java.util.Vector;

import ru.yandex.metro.App;

public final class RoutePlanner implements Runnable {
    /**
     * For each station, the edges leaving it; rebuilt from RouteData on each plan and trimmed by
     * removeEdge while alternatives are searched.
     */
    private Edge[][] adjacency;
    /**
     * Cost from fromStation found by dijkstra, with 99999 meaning unreached; prev holds the
     * preceding station on that path, or -1.
     */
    private int[] dist;
    private int[] prev;
    private boolean[] visited;
    /**
     * Number of stations dijkstra has not yet finished.
     */
    private int unvisited;
    private int fromStation;
    private int toStation;
    /**
     * The last pair handed to planning. The loop plans only when the current pair differs, and
     * each setter resets its side to -1 to force a new plan.
     */
    private int lastFrom;
    private int lastTo;
    private int selectedRoute;
    /**
     * Extra cost on every edge between stations of different lines: 3000 for the fewest-transfer
     * pass and 1 otherwise. It is subtracted again when a cost is turned into minutes.
     */
    private static int transferPenalty = 1;
    /**
     * Number of result slots, 3 unless setRouteSlots changes it; slot 0 holds the fastest route.
     */
    private int routeSlots;
    /**
     * Each route is a Vector of station indexes running from toStation back to fromStation;
     * routeTimes and routeTransfers hold the matching minutes and line changes.
     */
    private Vector[] routes;
    private int[] routeTimes;
    private int[] routeTransfers;
    /**
     * True once a plan has finished for the current pair; both setters clear it.
     */
    private volatile boolean dirty;
    private int cityIndex;
    private static RoutePlanner instance;
    /**
     * Guards fromStation, toStation, lastFrom, lastTo and dirty between the UI and the planner
     * thread, and is the monitor the thread waits on.
     */
    private final Object lock;

    private RoutePlanner() {
        this.routeSlots = 3;
        this.lock = new Object();
        this.reset();
        this.cityIndex = RouteData.getCityIndex();
    }

    /**
     * The first call also starts the planner thread, which runs run.
     */
    public static RoutePlanner getInstance() {
        if (instance == null) {
            instance = new RoutePlanner();
            (new Thread(instance)).start();
        }

        return instance;
    }

    private void reset() {
        this.lastFrom = -1;
        this.fromStation = -1;
        this.lastTo = -1;
        this.toStation = -1;
        this.allocate();
    }

    /**
     * Replaces the result arrays instead of clearing them, so an array a caller fetched earlier
     * keeps its old contents.
     */
    private void allocate() {
        this.routes = new Vector[this.routeSlots];
        this.routeTimes = new int[this.routeSlots];
        this.routeTransfers = new int[this.routeSlots];
    }

    /**
     * Returns the live array, not a copy; fetch it again after isDirty turns true.
     */
    public final Vector[] getRoutes() {
        return this.routes;
    }

    public final int[] getRouteTimes() {
        return this.routeTimes;
    }

    public final int[] getRouteTransfers() {
        return this.routeTransfers;
    }

    public final void run() {
        while(!App.exiting) {
            try {
                // Planning runs only while RouteData.getCityIndex() is below 4.
                if (RouteData.getCityIndex() < 4) {
                    // A city change clears lastFrom and lastTo so the same pair is planned again.
                    if (RouteData.getCityIndex() != this.cityIndex) {
                        this.cityIndex = RouteData.getCityIndex();
                        this.lastFrom = -1;
                        this.lastTo = -1;
                    }

                    if (this.fromStation != -1 && this.toStation != -1 && (this.fromStation != this.lastFrom || this.toStation != this.lastTo)) {
                        RoutePlanner self = this;

                        synchronized(this.lock) {
                            // Marked done before planning, so a failing pair is not retried in a
                            // loop. A setter clears the mark of the station it changes.
                            this.lastTo = this.toStation;
                            this.lastFrom = this.fromStation;
                        }

                        try {
                            self.selectedRoute = 0;
                            self.allocate();
                            // First pass: a 3000 penalty per transfer makes any path with fewer
                            // transfers win. For example, a cost of 7800 with 2 transfers gives
                            // (7800 - 6000) / 60 = 30 minutes.
                            transferPenalty = 3000;
                            self.buildGraph();
                            self.initSearch();
                            self.dijkstra();
                            Vector basePath = self.buildPath();
                            int baseTransfers = self.countTransfers(basePath, new int[1]);
                            int baseMinutes = (self.dist[self.toStation] - baseTransfers * transferPenalty) / 60;
                            // Second pass with penalty 1 gives the fastest route for slot 0. The
                            // graph is rebuilt because edge weights include the penalty.
                            transferPenalty = 1;
                            self.buildGraph();
                            self.initSearch();
                            self.dijkstra();
                            self.routes[0] = self.buildPath();
                            self.routeTransfers[0] = self.countTransfers(self.routes[0], new int[1]);
                            self.routeTimes[0] = (self.dist[self.toStation] - self.routeTransfers[0] * transferPenalty) / 60;
                            // A route with no transfers gets no alternatives, and the other slots
                            // stay null.
                            if (self.routeTransfers[0] != 0) {
                                int r = 0;
                                while(r < self.routeSlots - 1) {
                                    int bestTime = 99999;
                                    Vector bestRoute = null;
                                    int bestFrom = -1;
                                    int bestTo = -1;

                                    // Tries removing each edge of the previous route in turn and
                                    // keeps the cheapest detour. Starting bestTime at 99999 means
                                    // an unreachable target never counts.
                                    for(int i = 0; i < self.routes[r].size() - 1; ++i) {
                                        int from = (Integer)self.routes[r].elementAt(i);
                                        int to = (Integer)self.routes[r].elementAt(i + 1);
                                        // The copies are needed because removeEdge nulls the entry
                                        // inside the existing array before replacing it; putting
                                        // the copies back undoes the removal.
                                        Edge[] savedFrom = copyEdges(self.adjacency[from]);
                                        Edge[] savedTo = copyEdges(self.adjacency[to]);
                                        self.removeEdge(from, to);
                                        self.initSearch();
                                        self.dijkstra();
                                        if (self.dist[self.toStation] < bestTime) {
                                            bestTime = self.dist[self.toStation];
                                            bestRoute = self.buildPath();
                                            bestFrom = from;
                                            bestTo = to;
                                        }

                                        self.adjacency[from] = savedFrom;
                                        self.adjacency[to] = savedTo;
                                    }

                                    if (bestRoute == null) {
                                        for(int k = r + 1; k < self.routeSlots - 1; ++k) {
                                            self.routes[k] = null;
                                        }
                                        break;
                                    }

                                    // The chosen edge stays removed, so the next alternative must
                                    // avoid it as well.
                                    self.removeEdge(bestFrom, bestTo);
                                    self.routeTransfers[r + 1] = self.countTransfers(bestRoute, new int[1]);
                                    self.routes[r + 1] = bestRoute;
                                    self.routeTimes[r + 1] = (bestTime - self.routeTransfers[r + 1] * transferPenalty) / 60;
                                    // Drops this and later alternatives when a route is more than
                                    // 15 minutes or at least twice as slow as slot 0. With slot 0
                                    // at 20, a route of 36 is dropped (16 more), 40 is dropped (40
                                    // / 20 = 2), and 34 is kept.
                                    if (self.routeTimes[r + 1] - self.routeTimes[0] > 15 || self.routeTimes[0] != 0 && self.routeTimes[r + 1] / self.routeTimes[0] >= 2) {
                                        self.routes[r + 1] = null;

                                        for(int k = r + 1; k < self.routeSlots - 1; ++k) {
                                            self.routes[k] = null;
                                        }
                                        break;
                                    }
                                    r++;
                                }

                                self.removeTransferViolators();

                                // Adds the fewest-transfer path when the fastest route changes
                                // line more often but the times are close. For example, fastest 20
                                // minutes with 2 transfers and base 26 with 0 gives 6 < 15 and 26
                                // / 20 = 1 < 2.
                                if (self.routeTransfers[0] > baseTransfers && Math.abs(self.routeTimes[0] - baseMinutes) < 15 && Math.max(self.routeTimes[0], baseMinutes) / Math.min(self.routeTimes[0], baseMinutes) < 2) {
                                    boolean exists = false;

                                    for(int i = 0; i < self.routes.length; ++i) {
                                        // The base path is skipped if any kept route already has
                                        // its transfer count or its minutes.
                                        if (self.routes[i] != null && (self.routeTransfers[i] == baseTransfers || self.routeTimes[i] == baseMinutes)) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        int lastNonNull = 0;

                                        for(int i = self.routes.length - 1; i >= 0; --i) {
                                            if (self.routes[i] != null) {
                                                lastNonNull = i;
                                                break;
                                            }
                                        }

                                        // Goes after the last filled slot, or overwrites the last
                                        // slot when all slots are full.
                                        int insertAt = lastNonNull < self.routes.length - 1 ? lastNonNull + 1 : lastNonNull;
                                        self.routes[insertAt] = basePath;
                                        self.routeTransfers[insertAt] = baseTransfers;
                                        self.routeTimes[insertAt] = baseMinutes;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // ignore route planning errors
                        }

                        // Reported even after an exception, but not when a station changed while
                        // planning: that pair is planned next.
                        synchronized(this.lock) {
                            this.dirty = this.lastFrom != -1 && this.lastTo != -1;
                        }
                    }
                }

                synchronized(this.lock) {
                    // Sleeps until a setter notifies, or 10 s pass, so city changes are
                    // noticed. A pair set while planning found no one to notify and is planned
                    // at once.
                    if (this.fromStation == -1 || this.toStation == -1 || this.fromStation == this.lastFrom && this.toStation == this.lastTo) {
                        this.lock.wait(10000L);
                    }
                }
            } catch (Exception ex) {
                // outer guard for planner thread
            }
        }

    }

    // Drops alternative routes that contain two transfers in a row.
    private void removeTransferViolators() {
        int removed = 0;

        // Slot 0 is never dropped, and only a route with two or more transfers can hold a
        // back-to-back pair.
        for(int i = 1; i < this.routes.length; ++i) {
            if (this.routes[i] != null && this.routeTransfers[i] > 1) {
                int[] backToBack = new int[1];
                this.countTransfers(this.routes[i], backToBack);
                if (backToBack[0] != 0) {
                    this.routes[i] = null;
                    ++removed;
                }
            }
        }

        // Compacts the arrays so kept routes fill the lowest slots in their order; for example,
        // [A, null, C] becomes [A, C, null].
        if (removed != 0) {
            for(int i = 0; i < this.routes.length; ++i) {
                if (this.routes[i] == null) {
                    for(int j = i + 1; j < this.routes.length; ++j) {
                        if (this.routes[j] != null) {
                            this.routes[i] = this.routes[j];
                            this.routeTimes[i] = this.routeTimes[j];
                            this.routeTransfers[i] = this.routeTransfers[j];
                            this.routes[j] = null;
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Walks prev from toStation until it reaches fromStation, so the Vector starts at the
     * destination and ends at the start; equal stations give one element.
     */
    private Vector buildPath() {
        Vector result = new Vector();
        int node = this.toStation;

        for(result.addElement(new Integer(node)); node != this.fromStation; result.addElement(new Integer(node))) {
            node = this.prev[node];
        }

        return result;
    }

    /**
     * backToBack counts transfers on consecutive edges, such as A->B and B->C where both change
     * line. It also resets selectedRoute.
     */
    private int countTransfers(Vector route, int[] backToBack) {
        this.selectedRoute = 0;
        int total = 0;
        int lastTransfer = -2;

        for(int i = 0; i < route.size() - 1; ++i) {
            int a = (Integer)route.elementAt(i);
            int b = (Integer)route.elementAt(i + 1);
            Station stA = (Station)RouteData.itemList.elementAt(a);
            Station stB = (Station)RouteData.itemList.elementAt(b);
            if (stA.line != stB.line) {
                ++total;
                if (lastTransfer == i - 1) {
                    ++backToBack[0];
                }

                lastTransfer = i;
            }
        }

        return total;
    }

    /**
     * Copies only the references, so the Edge objects are shared with the source.
     */
    private static Edge[] copyEdges(Edge[] src) {
        Edge[] copy = new Edge[src.length];

        for(int i = 0; i < src.length; ++i) {
            copy[i] = src[i];
        }

        return copy;
    }

    /**
     * Removes the first a-to-b edge from a's list and the first b-to-a edge from b's list, making
     * each list one shorter. Both edges must exist, as they do for neighbours on a path just
     * found.
     */
    private void removeEdge(int a, int b) {
        int idx = 0;

        int limit;
        int i;
        Edge[] newEdges;
        int k;
        for(limit = this.adjacency[a].length; idx < limit; ++idx) {
            if (this.adjacency[a][idx].to == b) {
                this.adjacency[a][idx] = null;
                break;
            }
        }

        if ((newEdges = new Edge[this.adjacency[a].length - 1]).length != 0) {
            k = 0;
            for(i = 0; i < this.adjacency[a].length; ++i) {
                if (this.adjacency[a][i] != null) {
                    newEdges[k++] = this.adjacency[a][i];
                }
            }
        }

        this.adjacency[a] = newEdges;
        idx = 0;

        for(limit = this.adjacency[b].length; idx < limit; ++idx) {
            if (this.adjacency[b][idx].to == a) {
                this.adjacency[b][idx] = null;
                break;
            }
        }

        if ((newEdges = new Edge[this.adjacency[b].length - 1]).length != 0) {
            k = 0;
            for(i = 0; i < this.adjacency[b].length; ++i) {
                if (this.adjacency[b][i] != null) {
                    newEdges[k++] = this.adjacency[b][i];
                }
            }
        }

        this.adjacency[b] = newEdges;
    }

    /**
     * Builds undirected adjacency. Transfer edges cost transferPenalty extra; stations without links keep
     * a null list.
     */
    private void buildGraph() {
        this.adjacency = new Edge[RouteData.itemList.size()][];

        for(int i = 0; i < RouteData.linkList.size(); ++i) {
            Link link = (Link)RouteData.linkList.elementAt(i);
            boolean transfer = false;
            Station stFrom = (Station)RouteData.itemList.elementAt(link.from);
            Station stTo = (Station)RouteData.itemList.elementAt(link.to);
            if (stFrom.line != stTo.line) {
                transfer = true;
            }

            // Both directions get the same weight: the link time, plus transferPenalty when the
            // lines differ.
            Edge edge = new Edge(link.to, link.time + (transfer ? transferPenalty : 0));
            Edge[] newArr;
            // Each link grows a station's list by one through a copy.
            if (this.adjacency[link.from] == null) {
                newArr = new Edge[1];
                newArr[0] = edge;
                this.adjacency[link.from] = newArr;
            } else {
                newArr = new Edge[this.adjacency[link.from].length + 1];
                System.arraycopy(this.adjacency[link.from], 0, newArr, 0, newArr.length - 1);
                newArr[newArr.length - 1] = edge;
                this.adjacency[link.from] = newArr;
            }

            edge = new Edge(link.from, link.time + (transfer ? transferPenalty : 0));
            if (this.adjacency[link.to] == null) {
                newArr = new Edge[1];
                newArr[0] = edge;
                this.adjacency[link.to] = newArr;
            } else {
                newArr = new Edge[this.adjacency[link.to].length + 1];
                System.arraycopy(this.adjacency[link.to], 0, newArr, 0, newArr.length - 1);
                newArr[newArr.length - 1] = edge;
                this.adjacency[link.to] = newArr;
            }
        }

    }

    /**
     * Must run after buildGraph or removeEdge and before each dijkstra, because dijkstra uses up
     * visited and unvisited.
     */
    private void initSearch() {
        this.dist = new int[this.adjacency.length];
        this.prev = new int[this.adjacency.length];
        this.visited = new boolean[this.adjacency.length];

        for(int i = 0; i < this.adjacency.length; ++i) {
            this.dist[i] = 99999;
            this.prev[i] = -1;
        }

        this.dist[this.fromStation] = 0;
        this.unvisited = this.adjacency.length;
    }

    /**
     * Picks the unvisited station with the smallest dist by a full scan and relaxes its edges. It
     * stops when every station is visited or all remaining ones are unreached at 99999.
     */
    private void dijkstra() {
        while(this.unvisited != 0) {
            int u = -1;
            int best = 99999;
            int[] ds = this.dist;
            boolean[] vis = this.visited;

            int i;
            for(i = 0; i < ds.length; ++i) {
                if (!vis[i] && ds[i] < best) {
                    u = i;
                    best = ds[i];
                }
            }

            i = u;
            if (u == -1) {
                break;
            }

            int j = 0;

            for(int max = this.adjacency[i].length; j < max; ++j) {
                Edge e = this.adjacency[i][j];
                int nd = this.dist[i] + e.weight;
                if (nd < this.dist[e.to]) {
                    this.dist[e.to] = nd;
                    this.prev[e.to] = i;
                }
            }

            this.visited[i] = true;
            --this.unvisited;
        }

    }

    public final int getFromStation() {
        return this.fromStation;
    }

    public final void setFromStation(int station) {
        synchronized(this.lock) {
            if (this.fromStation != station) {
                this.fromStation = station;
                // A change also clears lastFrom, so choosing the same station again still
                // triggers a new plan, and a plan running meanwhile is not reported.
                this.lastFrom = -1;

                this.dirty = false;
                // Wakes the planner thread if it is waiting in run.
                this.lock.notify();
            }
        }
    }

    public final int getToStation() {
        return this.toStation;
    }

    public final void setToStation(int station) {
        synchronized(this.lock) {
            if (this.toStation != station) {
                this.toStation = station;
                this.lastTo = -1;

                this.dirty = false;
                this.lock.notify();
            }

        }
    }

    public final int getSelectedRoute() {
        return this.selectedRoute;
    }

    public final void setSelectedRoute(int index) {
        this.selectedRoute = index;
    }

    public final int getRouteSlots() {
        return this.routeSlots;
    }

    public final void setRouteSlots(int slots) {
        // Reallocates the result arrays and clears both stations, under the lock, so a plan
        // running meanwhile is not reported.
        synchronized(this.lock) {
            this.routeSlots = slots;
            this.reset();
        }
    }

    public final boolean isDirty() {
        return this.dirty;
    }
}
