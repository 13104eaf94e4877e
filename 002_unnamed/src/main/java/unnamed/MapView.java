/*
 * Shows a station map as a grid of cached tiles, pans it by keys or pointer, picks the station
 * under a centre cursor and sets start and finish stations for a route search. There are two
 * scales. The non-detail modes (viewMode 0 and 2) draw a fixed map with a movable frame. The
 * detail modes (1 and 3) scroll the map itself under the cursor. tickAnimation drives each frame:
 * it reads keys and drags, eases offsetX/offsetY toward targetX/targetY, refreshes the selection
 * once motion stops and polls RouteFinder through modes 3 and 4. onShow needs the tile counts set
 * by resetView, and the static mode, viewMode and route ends are shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView extends Screen {

    private static int mode = 0; //0: просмотр, 3: поиск пути, 4: маршрут найден
    /**
     * setPendingMode stores the next view mode here; resetLayout applies it once and clears the
     * flag, so a mode change takes effect only at the next layout rebuild.
     */
    private static boolean modePending = false;
    private static int pendingViewMode = 0;

    /**
     * Current pak from ResourceTable, fixed at each resetLayout; it selects the map sizes, the
     * tiles asked of ImageCache and whether a fitted map or routes exist.
     */
    private int zoneIndex;
    private int tileSize;
    /**
     * Map widths indexed by viewMode: slots 0 and 2 hold pakRects column 2 (non-detail map), slots
     * 1 and 3 hold column 0 (detail map), so mapSize[viewMode] matches the map on screen;
     * mapHeights does the same with columns 3 and 1.
     */
    private int[] mapSize;
    private int[] mapHeights;
    /**
     * True in modes 0 and 2: keys and drags move the frame over the map and only push the map when
     * the frame reaches a screen edge. False in detail modes, where the map scrolls and stations
     * can be picked.
     */
    private boolean freeScroll;
    /**
     * Tile columns and rows covering the current map, rounded up by resetView; onShow sizes the
     * overlay arrays as tilesAcross * tilesDown.
     */
    private int tilesAcross;
    private int tilesDown;
    /**
     * Hash of the single route from the first quick search, used after the wider search to
     * reselect the same route among the new results.
     */
    private static int firstRouteHash = 0;
    /**
     * Map coordinate shown at the view's left and top edge; may be negative or run past the map by
     * up to marginX/marginY, and follows targetX/targetY in tickAnimation.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Where scrolling is heading; key scrolls in detail modes and the frame pushes in free-scroll
     * change only these, and the offsets follow them frame by frame.
     */
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Top-left of the frame drawn in free-scroll modes, in view coordinates; viewWidth and
     * viewHeight give the part of the non-detail map that the detail view would cover.
     */
    private int viewX = 0;
    private int viewY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Key scroll step: in free-scroll it equals maxStep, a fifth of the smaller map side; in
     * detail modes it is 3 and grows while a direction is held, up to maxStep.
     */
    private int moveStep;
    private int maxStep;
    /**
     * Acceleration state for held keys in detail modes: repeatCount rises while the same direction
     * repeats, and lastDirection is set to -1 when the incoming step already equals maxStep, so
     * the next press starts over.
     */
    private int lastDirection;
    private int repeatCount;
    private static int viewMode = 0; //0: свободный просмотр, 1: ограниченный просмотр, 2: схематичный путь, 3: путь на карте
    /**
     * How far past each map edge the target may go; paint sets both to half the view each frame so
     * every map point can reach the centre cursor, and 30 holds only until the first paint.
     */
    private static int marginX = 30;
    private static int marginY = 30;
    /**
     * Built by onShow in route modes; a null row means no route piece touches that tile, and each
     * row goes to ImageCache.requestTileImage with its tile.
     */
    private int[][][] tileLines; //[таил][сегмент][x1,y1,x2,y2,линия1,линия2]
    private int[][][] tileMarkers; //[таил][маркер][x1,y1,x2,y2]
    /**
     * Info item for the selected station, rebuilt only when the selected station changes; painted
     * over the map and animated each tick.
     */
    private LineMarkerItem selectedBubble;
    /**
     * Pointer drag state: dragStartX/Y is the point already turned into scrolling, dragX/Y the
     * latest pointer; both -1 after resetView until the next press.
     */
    private int dragStartX;
    private int dragStartY;
    private int dragY;
    private int dragX;
    /**
     * Station code under the cursor, or -1; startId and endId are the chosen route ends, -1 when
     * unset, and finishRoute reads them statically.
     */
    private static int selectedId = -1;
    private static int startId = -1;
    private static int endId = -1;
    /**
     * Cursor position and the offsets at which the selection was last computed; updateSelection
     * recomputes only when one of these differs from the current state.
     */
    private int cursorX;
    private int cursorY;
    private int lastOffsetX;
    private int lastOffsetY;
    /**
     * True while the wider second route search runs after the first route is shown; it disables
     * the 65541 command and hides the route count command.
     */
    private static boolean pathPending = false;
    private int headerX;
    private Image headerImage;
    /**
     * Box showing the route time; created by onShow only in route modes with a route, and
     * draggable by pointer.
     */
    private ScrollList infoPopup;
    /**
     * Set from pointer press to release; while set, tickAnimation skips the selection refresh.
     */
    private boolean dragActive;
    /**
     * Time of the last nonzero scroll; paint keeps the cursor drawn for 800 ms after it even when
     * a station is selected.
     */
    private long lastMoveTime;
    /**
     * When true, scrollView copies each new target into lastOffsetX/Y, so updateSelection sees no
     * change and keeps the current pick; keys and pointer presses clear it.
     */
    private boolean offsetsReady;
    private Image cursorImage;
    /**
     * Guard set by the Start and Finish commands so the nested onKeyPressed calls they make do
     * nothing.
     */
    private boolean commandBusy;
    /**
     * Set when a press lands on infoPopup; grabX/grabY keep the pointer's offset inside the popup
     * so it does not jump while dragged.
     */
    private boolean popupDragging;
    /**
     * Whether the last press found a station; the release then marks the target as already seen.
     */
    private boolean pressedOnNode;
    private int grabX;
    private int grabY;

    public MapView() {
    }

    public MapView(int w, int h) {
        super(0, 0, w, h, 0);
        RequestQueue.configureQueue(MapCanvas.screenWidth, MapCanvas.contentBottom, ResourceTable.tileSize);
        // resetLayout runs first because it sets viewWidth and viewHeight, which the centring
        // below needs; resetView then sets offsets, steps and tile counts.
        resetLayout();
        viewX = (w - viewWidth) / 2;
        viewY = (h - viewHeight) / 2;
        resetView();
        cursorImage = ImageCache.loadImage(17);
        headerImage = ImageCache.loadImage(18);
        headerX = Platform.getLayoutOffset();
    }

    /**
     * Rebuilds map geometry for the current pak and view mode. The frame scales the view by the
     * ratio of the two map widths, e.g. a 240x300 view with widths 480 and 1600 gives a 72x90
     * frame; both sides use the width ratio, so the frame keeps the view's aspect.
     */
    private void resetLayout() {
        if (modePending) {
            modePending = false;
            viewMode = pendingViewMode;
        }
        // A wider search still pending is no longer awaited once the layout is rebuilt.
        pathPending = false;
        tileSize = ResourceTable.tileSize;
        zoneIndex = ResourceTable.getCurrentPak();
        mapSize = new int[4];
        mapHeights = new int[4];
        mapSize[0] = mapSize[2] = ResourceTable.pakRects[zoneIndex][2];
        mapSize[1] = mapSize[3] = ResourceTable.pakRects[zoneIndex][0];
        mapHeights[0] = mapHeights[2] = ResourceTable.pakRects[zoneIndex][3];
        mapHeights[1] = mapHeights[3] = ResourceTable.pakRects[zoneIndex][1];
        if (viewMode == 0 || viewMode == 2) {
            freeScroll = true;
        } else {
            freeScroll = false;
        }
        viewWidth = width * mapSize[0] / mapSize[1];
        viewHeight = height * mapSize[0] / mapSize[1];
        clearCache();
    }

    /**
     * Frees cached images and utility resources; called on layout changes, before a route search
     * is handed to another screen and before most screen switches.
     */
    private static void clearCache() {
        ImageCache.evictEntries();
        ImageCache.evictEntries();
        MetroUtils.clearResourceCache();
    }

    /**
     * Acts only in browse mode 0: hands startId and endId to RouteFinder for up to getMaxRoutes
     * routes without neighbours, then switches to screen 11 when a start is set and 10 otherwise.
     */
    public static void finishRoute() {
        if (mode == 0) {
            clearCache();
            RouteFinder routeFinder;
            if ((routeFinder = RouteFinder.getInstance()) != null) {
                routeFinder.setIncludeNeighbours(false);
                routeFinder.setRouteCount(routeFinder.getMaxRoutes());
                routeFinder.setOrigin(startId);
                routeFinder.setTarget(endId);
            }
            MapCanvas.setScreenId(startId >= 0 ? 11 : 10);
        }
    }

    /**
     * Selects a station and builds its info item unless that station's item is already shown, so
     * repeated calls while the cursor rests keep the same animated item; -1 is ignored.
     */
    private void selectNode(int stationCode) {
        if (stationCode != -1) {
            selectedId = stationCode;
            if (selectedBubble == null || selectedBubble.markerIndex != stationCode) {
                StationRecord entry = getNode(stationCode);
                selectedBubble = new LineMarkerItem(entry);
                ((Widget) selectedBubble).setY(super.y);
                // On views at least 230 wide the item starts at layout offset + 90, the right end
                // of the header band drawn by paint at headerX + 81, and drops its icon.
                if (MapCanvas.screenWidth >= 230) {
                    selectedBubble.hasIcon = false;
                    ((Widget) selectedBubble).setX(Platform.getLayoutOffset() + 9 + 81);
                }
                selectedBubble.setParent(this);
                selectedBubble.setMultiColor(true);
                selectedBubble.setBordered(false);
                selectedBubble.setFocus(true);
                selectedBubble.keepAnimating();
                LineMarkerItem bubble;
                (bubble = selectedBubble).multiColor = true;
                LineMarkerItem bubbleRef = bubble;
                // lineColors starts with the station's own colour and adds the line id of each
                // connected station, e.g. connections {12, 40} give {colorIndex, line of 12, line
                // of 40}; connections are indexes into ResourceTable.items.
                bubble.lineColors = new int[] {bubbleRef.colorIndex};
                int[] connectedStops;
                if ((connectedStops = bubbleRef.sourceStation.connections) != null) {
                    int[] updatedColors = new int[connectedStops.length + 1];
                    updatedColors[0] = bubbleRef.colorIndex;
                    for (int idx = 0; idx < connectedStops.length; idx++) {
                        updatedColors[idx + 1] = ((StationRecord) ResourceTable.items.elementAt(connectedStops[idx])).lineId;
                    }
                    bubbleRef.lineColors = updatedColors;
                }
            }
        }
    }

    /**
     * Draws a start (markerVariant 0) or end (1) marker beside a station, on a side chosen against
     * its label box: 0 when the point is left of the label, 1 when right, else 2 when below the
     * label top and 3 otherwise. Both images come from the strip in ImageCache slot 12, each shown
     * by clipping and shifting the strip.
     */
    private void drawMarker(Graphics gfx, StationRecord stationEntry, int markerVariant) {
        Image mapStrip;
        int anchorX = stationEntry.x;
        int anchorY = stationEntry.y;
        int origin;
        if (anchorX < stationEntry.labelLeft) {
            origin = 0;
        } else if (stationEntry.labelRight < anchorX) {
            origin = 1;
        } else if (anchorY > stationEntry.labelTop) {
            origin = 2;
        } else {
            origin = 3;
        }
        int offsetX2;
        int offsetY2;
        // Each side moves the 21-pixel cell off the point, e.g. side 0 spans x-25 to x-4 so it
        // ends left of the station, and sets where the 9-pixel inner cell sits inside it.
        switch (origin) {
            default:
                anchorX -= 25;
                anchorY -= 10;
                offsetX2 = 5;
                offsetY2 = 6;
                break;
            case 1:
                anchorX += 5;
                anchorY -= 10;
                offsetX2 = 7;
                offsetY2 = 6;
                break;
            case 2:
                anchorX -= 10;
                anchorY += 5;
                offsetX2 = 6;
                offsetY2 = 7;
                break;
            case 3:
                anchorX -= 10;
                anchorY -= 25;
                offsetX2 = 6;
                offsetY2 = 4;
                break;
        }
        // From map coordinates to view coordinates.
        anchorX -= offsetX;
        anchorY -= offsetY;
        if ((mapStrip = ImageCache.loadImage(12)) != null) {
            gfx.setClip(anchorX, anchorY, 21, 21);
            // The outer cell is the one 21 * origin pixels into the strip, and the inner cell the
            // one 84 + 9 * markerVariant pixels in, e.g. 93 for an end marker.
            gfx.drawImage(mapStrip, anchorX - 21 * origin, anchorY, 20);
            gfx.setClip(anchorX + offsetX2, anchorY + offsetY2, 9, 9);
            gfx.drawImage(mapStrip, anchorX + offsetX2 - 9 * markerVariant - 84, anchorY + offsetY2, 20);
            // Restores the widget clip so later drawing is not limited to the marker cell.
            gfx.setClip(super.x, super.y, width, height);
        }
    }

    /**
     * Keeps the centre of the view frame, in map coordinates, inside [0, mapSize[0]] x [0,
     * mapHeights[0]]. Returns true when a coordinate was adjusted.
     */
    private boolean clampView() {
        boolean changed = false;
        int rightEdge = super.x + viewX + viewWidth / 2 + offsetX;
        // minScrollX is the viewX that puts the frame centre at map x 0, and adding mapSize[0]
        // puts it at the right edge; x 0, offsetX -20 and viewWidth 72 give -16, so the right
        // limit is 464 for a 480-wide map.
        int minScrollX = -super.x - offsetX - viewWidth / 2;
        if (rightEdge < 0) {
            viewX = minScrollX;
            changed = true;
        }
        if (rightEdge > mapSize[0]) {
            viewX = mapSize[0] + minScrollX;
            changed = true;
        }
        int bottomEdge = super.y + viewY + viewHeight / 2 + offsetY;
        int minScrollY = -super.y - offsetY - viewHeight / 2;
        if (bottomEdge < 0) {
            viewY = minScrollY;
            changed = true;
        }
        if (bottomEdge > mapHeights[0]) {
            viewY = mapHeights[0] + minScrollY;
            changed = true;
        }
        return changed;
    }

    /**
     * Resets selection, scroll steps, offsets, tile counts and drag state for the current
     * viewMode. Detail modes start from a saved centre in ResourceTable.centerX/centerY when one
     * exists and consume it by setting it to -1; otherwise, and in free-scroll, the map is
     * centred, giving negative offsets when it is smaller than the view.
     */
    private void resetView() {
        selectedId = -1;
        maxStep = moveStep = Math.min(mapSize[viewMode], mapHeights[viewMode]) / 5;
        if (!freeScroll) {
            moveStep = 3;
            if (ResourceTable.centerX >= 0) {
                offsetX = ResourceTable.centerX - width / 2;
                offsetY = ResourceTable.centerY - height / 2;
                ResourceTable.centerY = ResourceTable.centerX = -1;
            } else {
                offsetX = (mapSize[viewMode] - width) / 2;
                offsetY = (mapHeights[viewMode] - height) / 2;
            }
        } else {
            offsetX = (mapSize[viewMode] - width) / 2;
            offsetY = (mapHeights[viewMode] - height) / 2;
        }
        offsetsReady = true;
        targetX = offsetX;
        targetY = offsetY;
        // A zero-step scroll applies only the edge rules of scrollView to the new target, and
        // copying the target back to the offsets skips the easing.
        scrollView(12, 0, false);
        offsetX = targetX;
        offsetY = targetY;
        // Tile counts round up, e.g. a 500-wide map with 128-pixel tiles gives 4 columns.
        tilesAcross = mapSize[viewMode] / tileSize;
        tilesDown = mapHeights[viewMode] / tileSize;
        if (mapSize[viewMode] % tileSize != 0) {
            tilesAcross++;
        }
        if (mapHeights[viewMode] % tileSize != 0) {
            tilesDown++;
        }
        dragX = -1;
        dragY = -1;
        dragStartY = -1;
        dragStartX = -1;
        selectedBubble = null;
        dragActive = false;
    }

    public static void setPendingMode(boolean detailMap, boolean routeView) {
        // Detail adds 1 to the mode and route view adds 2, so the flags map to 0 to 3; the value
        // waits for the next resetLayout.
        pendingViewMode = routeView ? (detailMap ? 3 : 2) : (detailMap ? 1 : 0);
        modePending = true;
    }

    @Override
    public final void onShow() {
        infoPopup = null;
        if (viewMode == 2 || viewMode == 3) {
            mode = 4;
            RouteFinder routeFinder;
            startId = (routeFinder = RouteFinder.getInstance()).getOrigin();
            endId = routeFinder.getTarget();
            int selectedIndex = routeFinder.getSelectedRoute();
            Vector routeStations;
            if ((routeStations = routeFinder.getRoutes()[selectedIndex]) != null) {
                int totalTime = routeFinder.getRouteCosts()[selectedIndex];
                ScrollList popup = new ScrollList(true);
                TextItem popupLabel;
                (popupLabel = new TextItem(new StringBuffer().append(totalTime).append(" ").append("мин.").toString())).setParent(popup);
                popupLabel.setBordered(false);
                TextItem labelRef = popupLabel;
                popup.addItem(labelRef, 0);
                // The popup is aligned to the right edge just below the header line and sized to
                // its single label.
                popup.setX((super.x + width - popupLabel.getWidth2()));
                popup.setY((super.y + defaultHeight - 1));
                popup.setWidth(popupLabel.getWidth2());
                popup.setHeight(popupLabel.getHeight());
                popup.keepSoftKeys = true;
                popup.setBordered(true);
                popup.showOverlay = true;
                popup.setParent(this);
                popup.enabled = false;
                popup.layoutItems();
                infoPopup = popup;
                // Spare rows for split pieces: getTotalLinks() once any leg has a kind 1 shape,
                // otherwise none.
                int splitRowCount = 0;
                int[][] labelRects = null;
                for (int idx = 0; idx < routeStations.size() - 1; idx++) {
                    Shape seg;
                    if ((seg = ResourceTable.getShape(((Integer) routeStations.elementAt(idx)).intValue(), ((Integer) routeStations.elementAt(idx + 1)).intValue())) != null && seg.kind == 1) {
                        splitRowCount = ResourceTable.getTotalLinks();
                        break;
                    }
                }
                // Layout: one bounding box per leg, padded by 4 pixels, plus the split pieces of
                // kind 1 shapes from splitRow on. Columns 4 and 5 hold the two line ids used
                // for colour.
                int[][] segmentRects = new int[routeStations.size() - 1 + splitRowCount][6];
                int splitRow = routeStations.size() - 1;
                for (int segIdx = 0; segIdx < routeStations.size() - 1; segIdx++) {
                    Integer currentId = (Integer) routeStations.elementAt(segIdx);
                    Integer nextId = (Integer) routeStations.elementAt(segIdx + 1);
                    StationRecord stationA = getNode(currentId.intValue());
                    StationRecord stationB = getNode(nextId.intValue());
                    segmentRects[segIdx][0] = Math.min(stationA.x, stationB.x) - 4;
                    segmentRects[segIdx][1] = Math.min(stationA.y, stationB.y) - 4;
                    segmentRects[segIdx][2] = Math.max(stationA.x, stationB.x) + 4;
                    segmentRects[segIdx][3] = Math.max(stationA.y, stationB.y) + 4;
                    segmentRects[segIdx][4] = stationA.lineId;
                    segmentRects[segIdx][5] = stationB.lineId;
                    Shape link;
                    if ((link = ResourceTable.getShape(currentId.intValue(), nextId.intValue())) != null) {
                        // A kind 0 shape adjusts the leg's box: link.first picks the column that
                        // gets link.last added.
                        if (link.kind == 0) {
                            int[] newRect = segmentRects[segIdx];
                            newRect[link.first] += link.last;
                        } else {
                            // A kind 1 shape replaces the leg's box with a zero box and appends
                            // one rectangle per four values, from splitRow on, each carrying the
                            // leg's two line ids.
                            int[] newRect = segmentRects[segIdx];
                            segmentRects[segIdx][0] = 0;
                            newRect[1] = 0;
                            newRect[2] = 0;
                            newRect[3] = 0;
                            int dividedSegCount = link.values.size() / 4;
                            for (int dividedIdx = 0; dividedIdx < dividedSegCount; dividedIdx++) {
                                segmentRects[splitRow][0] = ((Integer) link.values.elementAt(dividedIdx << 2)).intValue();
                                segmentRects[splitRow][1] = ((Integer) link.values.elementAt((dividedIdx << 2) + 1)).intValue();
                                segmentRects[splitRow][2] = ((Integer) link.values.elementAt((dividedIdx << 2) + 2)).intValue();
                                segmentRects[splitRow][3] = ((Integer) link.values.elementAt((dividedIdx << 2) + 3)).intValue();
                                segmentRects[splitRow][4] = segmentRects[segIdx][4];
                                segmentRects[splitRow][5] = segmentRects[segIdx][5];
                                splitRow++;
                            }
                        }
                    }
                }
                // In mode 2 the rectangle edges are scaled from the detail width to the non-detail
                // width, e.g. 1000 becomes 300 with widths 480 and 1600; line id columns are left
                // alone.
                if (viewMode == 2) {
                    for (int rectIdx = 0; rectIdx < segmentRects.length; rectIdx++) {
                        segmentRects[rectIdx][0] = segmentRects[rectIdx][0] * mapSize[2] / mapSize[3];
                        segmentRects[rectIdx][1] = segmentRects[rectIdx][1] * mapSize[2] / mapSize[3];
                        segmentRects[rectIdx][2] = segmentRects[rectIdx][2] * mapSize[2] / mapSize[3];
                        segmentRects[rectIdx][3] = segmentRects[rectIdx][3] * mapSize[2] / mapSize[3];
                    }
                }
                // In mode 3 each route station's label box is also collected, to be drawn on the
                // tiles it overlaps.
                if (viewMode == 3) {
                    labelRects = new int[routeStations.size()][4];
                    for (int i = 0; i < routeStations.size(); i++) {
                        Integer sid = (Integer) routeStations.elementAt(i);
                        StationRecord station = getNode(sid.intValue());
                        labelRects[i][0] = station.labelLeft;
                        labelRects[i][1] = station.labelTop;
                        labelRects[i][2] = station.labelRight;
                        labelRects[i][3] = station.labelBottom;
                    }
                }
                // Each tile's map rectangle, cut at the map edge, is intersected with every
                // rectangle; the clipped pieces are flattened into segmentData and then copied
                // into rows of 6, or null when none touch the tile.
                int tileCount = tilesAcross * tilesDown;
                tileLines = new int[tileCount][0][0];
                tileMarkers = new int[tileCount][0][0];
                for (int row = 0; row < tilesDown; row++) {
                    for (int col = 0; col < tilesAcross; col++) {
                        int tileIdx = row * tilesAcross + col;
                        int tileX = col * tileSize;
                        int tileY = row * tileSize;
                        int[] tileRect = new int[] {tileX, tileY, Math.min(mapSize[viewMode], tileX + tileSize), Math.min(mapHeights[viewMode], tileY + tileSize)};
                        Vector segmentData = new Vector();
                        for (int si = 0; si < segmentRects.length; si++) {
                            if (MetroUtils.intersects(tileRect, segmentRects[si])) {
                                int[] clip;
                                clip = MetroUtils.intersectRect(tileRect, segmentRects[si]);
                                segmentData.addElement(new Integer(clip[0]));
                                segmentData.addElement(new Integer(clip[1]));
                                segmentData.addElement(new Integer(clip[2]));
                                segmentData.addElement(new Integer(clip[3]));
                                segmentData.addElement(new Integer(segmentRects[si][4]));
                                segmentData.addElement(new Integer(segmentRects[si][5]));
                            }
                        }
                        if (segmentData.isEmpty()) {
                            tileLines[tileIdx] = null;
                        } else {
                            int[][] normalizedLines;
                            int[][] currentLine = normalizedLines = new int[segmentData.size() / 6][6];
                            for (int ei = 0; ei < segmentData.size(); ei += 6) {
                                int slot = ei / 6;
                                currentLine[slot][0] = ((Integer) segmentData.elementAt(ei)).intValue();
                                currentLine[slot][1] = ((Integer) segmentData.elementAt(ei + 1)).intValue();
                                currentLine[slot][2] = ((Integer) segmentData.elementAt(ei + 2)).intValue();
                                currentLine[slot][3] = ((Integer) segmentData.elementAt(ei + 3)).intValue();
                                currentLine[slot][4] = ((Integer) segmentData.elementAt(ei + 4)).intValue();
                                currentLine[slot][5] = ((Integer) segmentData.elementAt(ei + 5)).intValue();
                            }
                            tileLines[tileIdx] = normalizedLines;
                        }
                        // The same Vector is reused for label boxes, four values per piece.
                        segmentData.removeAllElements();
                        // Skipped in mode 2, so there the marker entries stay the empty arrays
                        // made above rather than null.
                        if (viewMode == 3) {
                            for (int ri = 0; ri < labelRects.length; ri++) {
                                if (MetroUtils.intersects(tileRect, labelRects[ri])) {
                                    int[] clip;
                                    clip = MetroUtils.intersectRect(tileRect, labelRects[ri]);
                                    segmentData.addElement(new Integer(clip[0]));
                                    segmentData.addElement(new Integer(clip[1]));
                                    segmentData.addElement(new Integer(clip[2]));
                                    segmentData.addElement(new Integer(clip[3]));
                                }
                            }
                            if (segmentData.isEmpty()) {
                                tileMarkers[tileIdx] = null;
                            } else {
                                int[][] normalizedMarkers;
                                int[][] currentMarker = normalizedMarkers = new int[segmentData.size() / 4][4];
                                for (int ei = 0; ei < segmentData.size(); ei += 4) {
                                    int slot = ei / 4;
                                    currentMarker[slot][0] = ((Integer) segmentData.elementAt(ei)).intValue();
                                    currentMarker[slot][1] = ((Integer) segmentData.elementAt(ei + 1)).intValue();
                                    currentMarker[slot][2] = ((Integer) segmentData.elementAt(ei + 2)).intValue();
                                    currentMarker[slot][3] = ((Integer) segmentData.elementAt(ei + 3)).intValue();
                                }
                                tileMarkers[tileIdx] = normalizedMarkers;
                            }
                        }
                    }
                }
            }
        } else if (viewMode == 0 || viewMode == 1) {
            // Browse modes draw no route: every tile gets null lines and markers.
            mode = 0;
            int tileCount = tilesAcross * tilesDown;
            tileLines = new int[tileCount][][];
            tileMarkers = new int[tileCount][][];
        }
        updateSelection();
        updateCommands();
    }

    @Override
    public final void onKeyPressed(int keyCode) {
        System.out.println(new StringBuffer().append("ca ").append(keyCode).toString());
        saveCenter();
        switch (keyCode) {
            case 65557: { //сбросить
                // Clears both ends and returns to the browse mode of the current scale.
                resetRoute();
                viewMode = freeScroll ? 0 : 1;
                onShow();
                break;
            }

            case 65550: {
                MapCanvas.setScreenId(1);
                break;
            }

            case 65551: {
                MapCanvas.setScreenId(3);
                break;
            }

            case 65541: {
                // Leaves the detail map for the non-detail map around the same spot: the detail
                // offset is scaled by the width ratio and shifted by padX, where the centred
                // smaller map starts; width 240, widths 200 and 1600 and offsetX 800 give 20 + 100
                // = 120.
                if (ResourceTable.hasFittedMap(zoneIndex)) {
                    if (viewMode == 1) {
                        setPendingMode(false, false);
                    } else if (viewMode == 3) {
                        setPendingMode(false, true);
                    }
                    int padX = (width - mapSize[0]) / 2;
                    int padY = (height - mapHeights[0]) / 2;
                    ResourceTable.centerX = padX + offsetX * mapSize[0] / mapSize[1];
                    ResourceTable.centerY = padY + offsetY * mapSize[0] / mapSize[1];
                    viewX = ResourceTable.centerX;
                    viewY = ResourceTable.centerY;
                    resetLayout();
                    resetView();
                    onShow();
                }
                break;
            }

            case 65552: { //старт
                // commandBusy makes the nested onKeyPressed calls below stop at this same guard,
                // so they only save the centre and clear the flag.
                if (selectedId == -1 || commandBusy) break;
                commandBusy = true;
                // If the selected station is not the end it becomes the start, and a route search
                // starts only when an end exists and the start changed. If it is the end it
                // becomes the start, the end is cleared, and in mode 3 the shown route is dropped.
                if (endId != selectedId) {
                    if (endId == -1) {
                        startId = selectedId;
                        onKeyPressed(65553);
                    } else if (startId != selectedId) {
                        startId = selectedId;
                        startRouteSelect();
                    } else {
                        onKeyPressed(65552);
                    }
                } else if (viewMode == 3) {
                    resetRoute();
                    startId = selectedId;
                    endId = -1;
                    viewMode = freeScroll ? 0 : 1;
                    onShow();
                } else {
                    startId = selectedId;
                    endId = -1;
                }
                updateCommands();
                break;
            }

            case 65553: { //финиш
                if (selectedId == -1 || commandBusy) break;
                commandBusy = true;
                // Mirror of Start: the selected station becomes the end, a search starts when a
                // start exists and the end changed, and choosing the current start swaps it to the
                // end.
                if (startId != selectedId) {
                    if (startId == -1) {
                        endId = selectedId;
                        onKeyPressed(65552);
                    } else if (endId != selectedId) {
                        endId = selectedId;
                        startRouteSelect();
                    } else {
                        onKeyPressed(65553);
                    }
                } else if (viewMode == 3) {
                    resetRoute();
                    startId = -1;
                    endId = selectedId;
                    viewMode = freeScroll ? 0 : 1;
                    onShow();
                } else {
                    startId = -1;
                    endId = selectedId;
                }
                updateCommands();
                break;
            }

            case 65540: {
                zoomIn();
                break;
            }

            case 65558: {
                clearCache();
                MapCanvas.setScreenId(23);
                break;
            }

            case 65554: {
                finishRoute();
                break;
            }

            case 65555: {
                MapCanvas.setScreenId(17);
                break;
            }

            case 65556: {
                if (!pathPending) {
                    MapCanvas.setScreenId(16);
                }
                break;
            }

            case 65565: {
                clearCache();
                MapCanvas.setScreenId(35);
                break;
            }

            case 65566: {
                clearCache();
                MapCanvas.setScreenId(48);
                break;
            }

            case 65539: {
                clearCache();
                MapCanvas.setScreenId(19);
                break;
            }

            case 65538: { //назад
                // Returns to the screen id given by getTag().
                MapCanvas.setScreenId(getTag());
                break;
            }
            
            case 65549:{
            clearCache();
            MapCanvas.setScreenId(2);
            break;
            }
        }
        commandBusy = false;
    }

    /**
     * Clears both ends and the saved centre and sets browse mode 0 with view mode 1, so the next
     * layout uses the detail map.
     */
    public static void resetRoute() {
        endId = -1;
        startId = -1;
        viewMode = 1;
        ResourceTable.centerX = -1;
        ResourceTable.centerY = -1;
        mode = 0;
        clearCache();
    }

    /**
     * Per-frame driver: reads the key action, scrolls or runs shortcuts, turns pointer drags into
     * scrolls, eases offsets, animates overlays and polls route searches. Shortcuts 35, 42, 48 and
     * the free-scroll zoom return early and skip the rest of the frame.
     */
    public final void tickAnimation() {
        int keyAction;
        // Selection is refreshed only when no key is held and no pointer is down.
        if ((keyAction = MapCanvas.getKeyAction()) == 0 && !dragActive) {
            updateSelection();
        }

        int scrollStep = moveStep;
        if (keyAction != 0) {
            offsetsReady = false;
        }

        // Actions 1, 6, 2, 5 scroll up, down, left and right as direction bits 1, 2, 4, 8; force
        // skips acceleration when the step is already maxStep, and any other action, including
        // none, resets the repeat count.
        switch (keyAction) {
            default: {
                repeatCount = 2;
                break;
            }

            case 1: {
                scrollView(1, scrollStep, scrollStep == maxStep);
                break;
            }

            case 2: {
                scrollView(4, scrollStep, scrollStep == maxStep);
                break;
            }

            case 5: {
                scrollView(8, scrollStep, scrollStep == maxStep);
                break;
            }

            case 6: {
                scrollView(2, scrollStep, scrollStep == maxStep);
                break;
            }

            case 8: {
                if (freeScroll) {
                    zoomIn();
                    return;
                }
                // In detail modes, with a station selected and routes in the zone, this forwards
                // T9Tables.retryCount to MapCanvas.pressKey.
                if (selectedId == -1 || !ResourceTable.hasRoutes(ResourceTable.getCurrentPak())) break;
                MapCanvas.pressKey(T9Tables.retryCount);
                break;
            }

            case 35: {
                if (ResourceTable.hasRoutes(ResourceTable.getCurrentPak())) {
                    onKeyPressed(65554);
                }
                return;
            }

            case 42: {
                onKeyPressed(65558);
                return;
            }

            case 48: {
                repeatCount = 2;
                saveCenter();
                clearCache();
                MapCanvas.setScreenId(19);
                return;
            }
        }

        // Applies pointer movement since the last frame. Free-scroll moves the frame with the
        // pointer, detail modes move the map with it, so the sign is reversed; when the last
        // applied point lies outside the frame, the frame is first centred on it and kept inside
        // the view.
        if (dragStartX != dragX || dragStartY != dragY) {
            int stepX = freeScroll ? dragX - dragStartX : dragStartX - dragX;
            int stepY = freeScroll ? dragY - dragStartY : dragStartY - dragY;
            if (freeScroll && dragStartX != -1 && dragStartY != -1 && !MetroUtils.isInsideRect(dragStartX, dragStartY, viewX, viewY, viewX + viewWidth, viewY + viewHeight)) {
                viewX = dragStartX - (viewWidth >> 1);
                viewY = dragStartY - (viewHeight >> 1);
                if (viewX < super.x) {
                    viewX = super.x;
                }
                if (viewX + viewWidth > width) {
                    viewX = width - viewWidth;
                }
                if (viewY < super.y) {
                    viewY = super.y;
                }
                if (viewY + viewHeight > height) {
                    viewY = height - viewHeight;
                }
            }
            if (stepX != 0) {
                scrollView(((stepX < 0) ? 4 : 8), (((stepX < 0) ? -stepX : stepX)), true);
            }
            if (stepY != 0) {
                scrollView(((stepY < 0) ? 1 : 2), (((stepY < 0) ? -stepY : stepY)), true);
            }
            dragStartX = dragX;
            dragStartY = dragY;
        }

        // Offsets move half the remaining distance each frame and snap within 1: from 0 toward 100
        // they go 50, 75, 87, 93, 96, 98, 99, 100. Free-scroll reclamps the frame centre each step
        // because the map moves under it.
        if (targetX != offsetX) {
            int deltaX;
            if (Math.abs(deltaX = targetX - offsetX) <= 1) {
                offsetX = targetX;
            } else {
                offsetX += (deltaX >> 1);
            }
            if (freeScroll) {
                clampView();
            }
        }
        if (targetY != offsetY) {
            int deltaY;
            if (Math.abs(deltaY = targetY - offsetY) <= 1) {
                offsetY = targetY;
            } else {
                offsetY += deltaY >> 1;
            }
            if (freeScroll) {
                clampView();
            }
        }
        if (infoPopup != null) {
            infoPopup.tickAnimation();
        }
        if (selectedBubble != null) {
            selectedBubble.tickAnimation();
        }
        // Two-pass search: when the one-route pass is ready, its route is remembered and shown in
        // view mode 3, then a wider search with neighbours for the maximum route count starts
        // while pathPending is set.
        if (mode == 3) {
            RouteFinder routeFinder;
            if ((routeFinder = RouteFinder.getInstance()).isReady()) {
                firstRouteHash = routeFinder.hashFirstRoute();
                viewMode = 3;
                onShow();
                mode = 4;
                pathPending = true;
                updateCommands();
                routeFinder.setIncludeNeighbours(true);
                routeFinder.setRouteCount(routeFinder.getMaxRoutes());
                routeFinder.skipNextSearchStat();
                routeFinder.setOrigin(startId);
                routeFinder.setTarget(endId);
            }
        } else if (mode == 4 && pathPending) {
            RouteFinder routeFinder;
            if ((routeFinder = RouteFinder.getInstance()).isReady()) {
                pathPending = false;
                int routeIndex;
                if ((routeIndex = routeFinder.indexOfRoute(firstRouteHash)) >= 0) {
                    routeFinder.setSelectedRoute(routeIndex);
                }
                updateCommands();
            }
        } else {
            pathPending = false;
        }
    }

    /**
     * Station codes are indexes into ResourceTable.items; out of range, including -1, gives null,
     * which callers use to skip drawing.
     */
    private static StationRecord getNode(int stationCode) {
        if (stationCode >= 0 && stationCode < ResourceTable.items.size()) {
            return (StationRecord) ResourceTable.items.elementAt(stationCode);
        }
        return null;
    }

    /**
     * Picks the station under the centre cursor only after scrolling has settled (offsets equal
     * targets) and only when the cursor or the offsets changed since the last pick, so a still
     * view keeps its selection and its item animation.
     */
    private void updateSelection() {
        int cursorX = super.x + (width >> 1);
        int cursorY = super.y + (height >> 1);
        if (this.cursorX != cursorX || this.cursorY != cursorY || lastOffsetX != offsetX || lastOffsetY != offsetY) {
            if (offsetX == targetX && offsetY == targetY) {
                this.cursorX = cursorX;
                this.cursorY = cursorY;
                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
                if ((selectedId = findNodeAt(this.cursorX, this.cursorY, false)) != -1) {
                    selectNode(selectedId);
                    updateCommands();
                } else {
                    selectedBubble = null;
                    selectedId = -1;
                    updateCommands();
                }
            }
        }
    }

    /**
     * Rebuilds both soft-key menus from mode, scale, zone and route ends. The left menu holds
     * 65541 only for a detail view of a zone with a fitted map, disabled while a search runs; the
     * right menu depends on free-scroll, route support and item count.
     */
    private void updateCommands() {
        KeyCode commandCode = new KeyCode(65541);
        // By precedence: mode 3, or mode 4 with the wider search pending.
        if (mode == 3 || mode == 4 && pathPending) {
            commandCode.enabled = false;
        }

        
        KeyCode[] leftMenu = new KeyCode[] {
                ResourceTable.hasFittedMap(zoneIndex) && !freeScroll ? commandCode : null,
                new KeyCode(65549),
                new KeyCode(65550),
                new KeyCode(65565),
                new KeyCode(65551),
        new KeyCode(65539)}; 
        KeyCode[] rightMenu;
        if (freeScroll) {
            rightMenu = KeyCode.single(65540);
        }else if (ResourceTable.hasRoutes(zoneIndex)) {
            KeyCode startCode = new KeyCode(65552, selectedId != -1);
            KeyCode endCode = new KeyCode(65553, selectedId != -1);
            // onlyStartSet is true only when a start exists and no end does; it sets which of Start
            // and Finish starts focused in the popup.
            boolean onlyStartSet = !(startId == -1 || endId != -1);
            if (startCode.enabled) {
                startCode.focused = !onlyStartSet;
            }

            if (endCode.enabled) {
                endCode.focused = onlyStartSet;
            }
            // 65554 only in browse mode, 65555 once a route is shown, 65556 labelled with the
            // route count when more than one route exists and no search is pending, 65557 when
            // either end is set; 65558 is the last entry.
            rightMenu = new KeyCode[] {
                    startCode,
                    endCode,
                    mode == 0 ? new KeyCode(65554) : null,
                    mode == 4 ? new KeyCode(65555) : null,
                    mode == 4
                            && RouteFinder.getInstance().getMaxRoutes() > 1
                            && !pathPending
                            && RouteFinder.getInstance().countRoutes() > 1
                                    ? new KeyCode(65556, new StringBuffer().append("(").append(RouteFinder.getInstance()
                                            .countRoutes()).append(")").toString())
                                 : null,
                    startId > -1 || endId > -1 ? new KeyCode(65557) : null,
                new KeyCode(65558)
            };
        } else if (ResourceTable.items.size() == 0) {
            rightMenu = null;
        } else {
            rightMenu = new KeyCode[] {
                new KeyCode(65558)
            };
        }
        MapCanvas.setSoftKeyItems(leftMenu, rightMenu);
    }

    /**
     * First, quick pass of the two-pass search: one route with neighbours, completed in
     * tickAnimation.
     */
    private static void startRouteSelect() {
        mode = 3;
        RouteFinder routeFinder;
        (routeFinder = RouteFinder.getInstance()).setIncludeNeighbours(true);
        routeFinder.setRouteCount(1);
        routeFinder.setOrigin(startId);
        routeFinder.setTarget(endId);
    }

    /**
     * Free-scroll stores the frame's top-left in view coordinates; detail modes store the map
     * point at the view centre, which resetView turns back into offsets by subtracting half the
     * view, e.g. offsetX 800 with width 240 saves 920.
     */
    private void saveCenter() {
        if (freeScroll) {
            ResourceTable.centerY = viewY;
            ResourceTable.centerX = viewX;
        } else {
            ResourceTable.centerX = offsetX + width / 2;
            ResourceTable.centerY = offsetY + height / 2;
        }
    }

    /**
     * Goes from the non-detail to the detail map around the frame centre. Its map position,
     * offsetX + viewX + viewWidth / 2, is scaled up by the width ratio: -20 + 120 + 15 = 115 with
     * widths 200 and 1600 gives 920, which resetView reads as the new centre; it is computed
     * before resetLayout rebuilds the layout.
     */
    private void zoomIn() {
        if (ResourceTable.hasFittedMap(zoneIndex)) {
            if (viewMode == 0) {
                setPendingMode(true, false);
            } else if (viewMode == 2) {
                setPendingMode(true, true);
            }

            ResourceTable.centerX = (offsetX + viewX + viewWidth / 2) * mapSize[1] / mapSize[0];
            ResourceTable.centerY = (offsetY + viewY + viewHeight / 2) * mapSize[1] / mapSize[0];
            resetLayout();
            resetView();
            onShow();
        }
    }

    /**
     * Draws background, visible tiles, then the frame or the station highlight and markers, the
     * info item, header and popup, so later ones cover earlier ones. An Exception or Error raised
     * inside is caught and the rest of that frame is not drawn.
     */
    public final void paint(Graphics graphics) {
        try {
            marginX = width >> 1;
            marginY = height >> 1;
            // Division truncates toward zero, so with offsetX -70 and 64-pixel tiles minColumn is
            // -1, originX is 6 and column 0 lands at x + 70; the loops start at 0 and stop at the
            // tile counts.
            int minColumn = offsetX / tileSize;
            int minRow = offsetY / tileSize;
            int maxColumn = Math.min(tilesAcross, (offsetX + width) / tileSize + 1);
            int maxRow = Math.min(tilesDown, (offsetY + height) / tileSize + 1);
            int originX = tileSize * minColumn - offsetX;
            int originY = tileSize * minRow - offsetY;
            graphics.setClip(super.x, super.y, width, height);
            graphics.setColor(16777215);
            graphics.fillRect(super.x, super.y, width, height);
            boolean routeMode = viewMode == 3 || viewMode == 2;
            for (int row = Math.max(minRow, 0); row < maxRow; row++) {
                for (int column = Math.max(minColumn, 0); column < maxColumn; column++) {
                    Image tileImage;
                    int tileIndex = row * tilesAcross + column;
                    int tileLeftWorld = column * tileSize;
                    int tileTopWorld = row * tileSize;
                    int tileScreenX = super.x + originX + (column - minColumn) * tileSize;
                    int tileScreenY = super.y + originY + (row - minRow) * tileSize;
                    if (tileIndex < 0) {
                        graphics.setColor(16777215);
                        graphics.fillRect(tileScreenX, tileScreenY, tileSize, tileSize);
                    } else if ((tileImage = ImageCache.requestTileImage(zoneIndex, freeScroll, tileIndex, tileLeftWorld, tileTopWorld, this.tileLines[tileIndex], this.tileMarkers[tileIndex], routeMode)) == null) {
                        graphics.setColor(15264236);
                        graphics.fillRect(tileScreenX, tileScreenY, tileSize, tileSize);
                        graphics.setColor(16053238);
                        graphics.drawRect(tileScreenX, tileScreenY, tileSize - 1, tileSize - 1);
                    } else {
                        graphics.drawImage(tileImage, tileScreenX, tileScreenY, 20);
                    }
                }
            }

            if (freeScroll) {
                graphics.setColor(167171);
                graphics.drawRect(super.x + viewX, super.y + viewY, viewWidth, viewHeight);
            }

            StationRecord hoveredStation = null;
            // In detail modes the selected station's label box gets a rendered highlight image one
            // pixel larger on each side, or an underline when no image is returned.
            if (!freeScroll && selectedBubble != null && (hoveredStation = getNode(selectedBubble.markerIndex)) != null) {
                int labelWidth;
                int labelHeight;
                labelWidth = hoveredStation.labelRight - hoveredStation.labelLeft + 2;
                labelHeight = hoveredStation.labelBottom - hoveredStation.labelTop + 2;
                Image labelImage;
                if ((labelImage = ImageCache.getRenderedImage(hoveredStation.labelColor, labelWidth, labelHeight)) != null) {
                    graphics.drawImage(labelImage, hoveredStation.labelLeft - offsetX - 1, hoveredStation.labelTop - offsetY - 1, 20);
                } else {
                    graphics.setColor(0);
                    graphics.drawLine(hoveredStation.labelLeft - offsetX, hoveredStation.labelBottom - offsetY, hoveredStation.labelRight - offsetX, hoveredStation.labelBottom - offsetY);
                }

                graphics.setColor(16711935);
            }
            if (!freeScroll) {
                StationRecord startStation;
                if ((startStation = getNode(startId)) != null) {
                    drawMarker(graphics, startStation, 0);
                }

                StationRecord endStation;
                if ((endStation = getNode(endId)) != null) {
                    drawMarker(graphics, endStation, 1);
                }

                // The centre cursor shows when no station is selected, and for 800 ms after each
                // scroll even when one is.
                if (hoveredStation == null || System.currentTimeMillis() - lastMoveTime < 800L) {
                    graphics.drawImage(cursorImage, cursorX - cursorImage.getWidth() / 2, cursorY - cursorImage.getHeight() / 2, 20);
                }
            }

            if (selectedBubble != null) {
                selectedBubble.paint(graphics);
                graphics.setClip(super.x, super.y, width, height);
            }
            // On views at least 230 wide a header band covers the top left, headerX + 81 wide and
            // defaultHeight - 1 tall, with a separator line and the header image.
            if (headerImage != null && MapCanvas.screenWidth >= 230) {
                headerX = Platform.getLayoutOffset() + 9;
                graphics.setColor(16777215);
                int headerBottom = Widget.defaultHeight - 1;
                graphics.fillRect(0, 0, headerX + 81, headerBottom);
                graphics.setColor(14935011);
                graphics.drawLine(0, headerBottom, headerX + 81 - 1, headerBottom);
                graphics.drawImage(headerImage, headerX, 4, 20);
            }

            if (infoPopup != null) {
                infoPopup.paint(graphics);
            }
        } catch (Exception ignore) {
        } catch (Error ignore) {
        }
    }

    /**
     * Applies a move in direction bits: 1 up, 2 down, 4 left, 8 right, and several may be set.
     * Free-scroll moves the frame and, where it would leave the view, pushes the target by the
     * step, or by the overshoot when step is 0. Detail modes move the target directly, with
     * acceleration unless force.
     */
    private void scrollView(int direction, int step, boolean force) {
        if (step > 0) {
            lastMoveTime = System.currentTimeMillis();
        }
        if (freeScroll) {
            if ((direction & 1) != 0) {
                viewY -= step;
            }
            if ((direction & 2) != 0) {
                viewY += step;
            }
            if ((direction & 4) != 0) {
                viewX -= step;
            }
            if ((direction & 8) != 0) {
                viewX += step;
            }
            if (viewY < super.y) {
                targetY -= (step == 0 ? super.y - viewY : step);
                viewY = super.y;
            }
            if (viewY + viewHeight > height) {
                targetY += (step == 0 ? viewY + viewHeight - height : step);
                viewY = height - viewHeight;
            }
            if (viewX < super.x) {
                targetX -= (step == 0 ? super.x - viewX : step);
                viewX = super.x;
            }
            if (viewX + viewWidth > width) {
                targetX += (step == 0 ? viewX + viewWidth - width : step);
                viewX = width - viewWidth;
            }
            clampView();
        } else {
            if (!force) {
                // A repeat of the same direction raises repeatCount and the step becomes step *
                // (repeatCount - 1), capped at maxStep, so a held key with step 3 gives 3, 6, 9
                // and so on.
                if (lastDirection == direction && repeatCount >= 2) {
                    repeatCount++;
                } else {
                    repeatCount = 2;
                }
                lastDirection = step == maxStep ? -1 : direction;
                if ((step *= repeatCount - 1) > maxStep) {
                    step = maxStep;
                }
            }
            if ((direction & 1) != 0) {
                targetY -= step;
            }
            if ((direction & 2) != 0) {
                targetY += step;
            }
            if ((direction & 4) != 0) {
                targetX -= step;
            }
            if ((direction & 8) != 0) {
                targetX += step;
            }
            // Targets stay between -margin and map size + margin - view size; with a 240 view,
            // margin 120 and a 1600 map, targetX spans -120 to 1480.
            if (targetY < -marginY) {
                targetY = -marginY;
            }
            if (targetY + height > mapHeights[viewMode] + marginY) {
                targetY = mapHeights[viewMode] + marginY - height;
            }
            if (targetX < -marginX) {
                targetX = -marginX;
            }
            if (targetX + width >= mapSize[viewMode] + marginX) {
                targetX = mapSize[viewMode] + marginX - width;
            }
            if (offsetsReady) {
                lastOffsetX = targetX;
                lastOffsetY = targetY;
            }
        }
    }

    /**
     * Free-scroll never selects. useView tests against the current offsets, as pointer taps hit
     * what is on screen; otherwise against the targets, which updateSelection uses once offsets
     * equal them.
     */
    private int findNodeAt(int x, int y, boolean useView) {
        if (freeScroll) {
            return -1;
        }
        if (useView) {
            return nodeIdAt(offsetX + x, offsetY + y);
        }
        return nodeIdAt(targetX + x, targetY + y);
    }

    /**
     * Returns the first station in item order whose label box contains the point or whose point is
     * within 4 pixels on both axes, a 9x9 square; -1 when none matches.
     */
    private static int nodeIdAt(int x, int y) {
        if (ResourceTable.items != null) {
            int count = ResourceTable.items.size();
            Vector items = ResourceTable.items;
            for (int i = 0; i < count; i++) {
                StationRecord station = (StationRecord) items.elementAt(i);
                if ((x >= station.labelLeft && y >= station.labelTop && x <= station.labelRight && y <= station.labelBottom) || Math.abs(station.x - x) <= 4 && Math.abs(station.y - y) <= 4) {
                    return station.stationCode;
                }
            }
        }
        return -1;
    }

    /**
     * A press on infoPopup only starts moving it. Otherwise it anchors a drag and, in modes 0, 3
     * and 4, selects the station under the pointer; pressing the selected station again in a zone
     * with routes forwards T9Tables.retryCount to MapCanvas.pressKey.
     */
    public final void onPointerPressed(int x, int y) {
        offsetsReady = false;
        if (infoPopup != null && infoPopup.containsPoint(x, y)) {
            popupDragging = true;
            grabX = x - infoPopup.getX();
            grabY = y - infoPopup.getY();
            return;
        }

        popupDragging = false;
        dragStartX = x;
        dragX = x;
        dragStartY = y;
        dragY = y;
        int nodeId = findNodeAt(x, y, true);
        if (nodeId != -1) {
            switch (mode) {
                case 0:
                case 3:
                case 4:
                    if (selectedId != nodeId) {
                        selectNode(nodeId);
                        updateCommands();
                    } else if (ResourceTable.hasRoutes(ResourceTable.getCurrentPak())) {
                        MapCanvas.pressKey(T9Tables.retryCount);
                    }

                    selectedId = nodeId;
                    break;
            }
        }
        pressedOnNode = nodeId != -1;
        dragActive = true;
    }

    /**
     * The release ends the popup move and the drag state; a drag that began on a station
     * records the target as seen, so the selection is not rechecked.
     */
    public final void onPointerReleased(int px, int py) {
        if (popupDragging) {
            popupDragging = false;
        } else {
            // The cursor returns to the view centre, and the next updateSelection picks from
            // there.
            cursorX = super.x + (width >> 1);
            cursorY = super.y + (height >> 1);
            if (pressedOnNode) {
                lastOffsetX = targetX;
                lastOffsetY = targetY;
                offsetsReady = true;
            }
        }
        dragActive = false;
    }

    /**
     * Dragging moves the popup to the pointer, or sets the drag point that tickAnimation turns into
     * scrolling.
     */
    public final void onPointerDragged(int px, int py) {
        if (popupDragging) {
            if (infoPopup != null) {
                infoPopup.setX(px - grabX);
                infoPopup.setY(py - grabY);
                infoPopup.layoutItems();
            }
        } else {
            dragX = px;
            dragY = py;
        }
    }

    /**
     * Returns null for every point, so no child is reported under the pointer.
     */
    public final Widget childAt(int pointerX, int pointerY) {
        return null;
    }
}
