/*
 * Shows a city map as a grid of tiles in one of four modes, given to the constructor. Modes 0 and
 * 2 show the scaled-down map with a frame marking the part the full-scale view would show. Modes 1
 * and 3 scroll the full-scale map. In modes 2 and 3, load first cuts the selected route, and in
 * mode 3 the station labels too, into per-tile boxes that paint passes to Resources.queueImage.
 * unload handles keys and touch, eases the view toward its target and animates the exit slider on
 * each call. Zooming and leaving store the current position in RouteData.cursorX/cursorY before
 * switching screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMap extends Screen {
    private int levelIndex;
    private int tileSize;
    /**
     * Widths indexed by mode: indexes 0 and 2 hold the scaled width and indexes 1 and 3 the full
     * width, so sourceSize[mode] is the width of the map this screen shows. sourceOffset follows
     * the same layout for heights.
     */
    private int[] sourceSize;
    private int[] sourceOffset;
    /**
     * True in modes 0 and 2. Scrolling then moves the frame (mapX, mapY), and the view follows
     * only when the frame would leave the screen.
     */
    private boolean fitToScreen;
    private int tilesAcross;
    private int tilesDown;
    /**
     * Map pixel at the screen's left edge. When the map is narrower than the screen, it instead
     * holds the positive margin that centres the map.
     */
    private int viewX;
    private int viewY;
    /**
     * Where viewX/viewY are heading. scroll changes only these, and unload moves the view half the
     * remaining gap per call.
     */
    private int targetViewX = 0;
    private int targetViewY = 0;
    /**
     * Frame rectangle in screen pixels, drawn only in modes 0 and 2. It is the screen size scaled
     * by scaled-to-full ratio.
     */
    private int mapX = 0;
    private int mapY = 0;
    private int mapWidth = 0;
    private int mapHeight = 0;
    private int scrollStep;
    private int mode = 0;
    /**
     * Indexed by row * tilesAcross + column. Each entry lists {left, top, right, bottom, line,
     * line} route boxes clipped to that tile, or is null when none touch it.
     */
    private int[][][] tileRouteBoxes;
    /**
     * Same tile indexing as tileRouteBoxes, with {left, top, right, bottom} label boxes clipped to
     * the tile; filled only in mode 3.
     */
    private int[][][] tileLabelBoxes;
    private boolean animating;
    /**
     * Counts down from 20 on each unload call while animating. At 0 the slider heads off screen,
     * and below -10 the animation stops.
     */
    private int frameCounter;
    private int sliderTarget;
    private MenuItem exitSlider;
    private int lastTouchX;
    private int lastTouchY;
    private int touchY;
    private int touchX;
    private boolean touchChanged;

    public ScrollMap(int screenWidth, int screenHeight, int mode, int backScreen) {
        super(screenWidth, screenHeight, backScreen);
        this.mode = mode;
        this.tileSize = RouteData.tileSize;
        this.levelIndex = RouteData.getCityIndex();
        this.sourceSize = new int[4];
        this.sourceOffset = new int[4];
        this.sourceSize[0] = this.sourceSize[2] = RouteData.mapSizes[this.levelIndex][2];
        this.sourceSize[1] = this.sourceSize[3] = RouteData.mapSizes[this.levelIndex][0];
        this.sourceOffset[0] = this.sourceOffset[2] = RouteData.mapSizes[this.levelIndex][3];
        this.sourceOffset[1] = this.sourceOffset[3] = RouteData.mapSizes[this.levelIndex][1];
        if (mode == 0 || mode == 2) {
            this.fitToScreen = true;
        }

        // Example: screen 240 wide, scaled width 480, full width 1440 gives a frame 240 * 480 /
        // 1440 = 80 pixels wide, centred until the cursor is applied below.
        this.mapWidth = screenWidth * this.sourceSize[0] / this.sourceSize[1];
        this.mapHeight = screenHeight * this.sourceOffset[0] / this.sourceOffset[1];
        this.mapX = (screenWidth - this.mapWidth) / 2;
        this.mapY = (screenHeight - this.mapHeight) / 2;
        if (this.fitToScreen) {
            // The overview steps by a quarter of the frame's shorter side. A full-scale view steps
            // by a sixth of the screen's shorter side, e.g. 320 / 6 = 53 on a 240x320 screen.
            this.scrollStep = Math.min(this.mapWidth, this.mapHeight) / 4;
        } else {
            this.scrollStep = Math.min(screenWidth, screenHeight) / 6;
        }

        if (this.fitToScreen) {
            // A map narrower than the screen is centred by viewX. Otherwise viewX is still 0 here,
            // so the += below equals an assignment.
            if (this.sourceSize[mode] < screenWidth) {
                this.viewX = (screenWidth - this.sourceSize[mode]) / 2;
                this.mapX = RouteData.cursorX;
            } else {
                this.mapX = RouteData.cursorX;
                if (this.mapX + this.mapWidth > screenWidth) {
                    // If the frame placed at the cursor runs past the right edge, the overflow is
                    // moved from the frame to the view. Example: mapX 200, width 80, screen 240
                    // makes both 40, so the view shifts 40 and the frame sits flush right.
                    this.viewX += this.mapX + this.mapWidth - screenWidth;
                    this.mapX -= this.mapX + this.mapWidth - screenWidth;
                }
            }

            if (this.sourceOffset[mode] < screenHeight) {
                this.viewY = (screenHeight - this.sourceOffset[mode]) / 2;
                this.mapY = RouteData.cursorY;
            } else {
                this.mapY = RouteData.cursorY;
                if (this.mapY + this.mapHeight > screenHeight) {
                    this.viewY += this.mapY + this.mapHeight - screenHeight;
                    this.mapY -= this.mapY + this.mapHeight - screenHeight;
                }
            }
        } else {
            // Centres the view on the cursor and clamps it to [0, size - screen]. Example: cursor
            // 700, screen 240, width 1440 gives min(580, 1200) = 580. For a map smaller than the
            // screen, max makes it 0, and the scroll call at the end of load re-centres it.
            this.viewX = Math.max(0, Math.min(RouteData.cursorX - screenWidth / 2, this.sourceSize[mode] - screenWidth));
            this.viewY = Math.max(0, Math.min(RouteData.cursorY - screenHeight / 2, this.sourceOffset[mode] - screenHeight));
        }

        this.targetViewX = this.viewX;
        this.targetViewY = this.viewY;
        // Rounds up so a partial last column and row still get a tile, e.g. 1440 / 64 = 22.5
        // becomes 23 columns.
        this.tilesAcross = this.sourceSize[mode] / this.tileSize;
        this.tilesDown = this.sourceOffset[mode] / this.tileSize;
        if (this.sourceSize[mode] % this.tileSize != 0) {
            ++this.tilesAcross;
        }

        if (this.sourceOffset[mode] % this.tileSize != 0) {
            ++this.tilesDown;
        }

        this.animating = true;
        this.frameCounter = 20;
        // The slider rests one row above the bottom until frameCounter reaches 0.
        this.sliderTarget = screenHeight - Widget.rowHeight;
        this.exitSlider = new MenuItem("Выход", this.sliderTarget, screenWidth, Widget.rowHeight, 6, Config.disabledIconRect, -1, 234000, 234000);
        this.touchX = -1;
        this.touchY = -1;
        this.lastTouchY = -1;
        this.lastTouchX = -1;
        this.touchChanged = false;
    }

    public final void load() {
        if (this.fitToScreen) {
            // Zoom soft keys are offered only for cities with levelIndex below 4; others get
            // 234000, as the disabled slider does. 234002 leads back.
            MetroCanvas.setSoftKeys(this.levelIndex < 4 ? 234004 : 234000, 234002);
        } else {
            MetroCanvas.setSoftKeys(this.levelIndex < 4 ? 234005 : 234000, 234002);
        }

        if (this.mode != 2 && this.mode != 3) {
            if (this.mode == 0 || this.mode == 1) {
                int tileCount = this.tilesAcross * this.tilesDown;
                // Modes 0 and 1 draw no route, so every tile's entry stays null.
                this.tileRouteBoxes = new int[tileCount][][];
                this.tileLabelBoxes = new int[tileCount][][];
            }
        } else {
            RoutePlanner planner;
            int selected = (planner = RoutePlanner.getInstance()).getSelectedRoute();
            Vector route;
            if ((route = planner.getRoutes()[selected]) != null) {
                int[][] labels = null;
                int extraSegments = 0;
                for (int index = 0; index < route.size() - 1; ++index) {
                    int from = (Integer) route.elementAt(index);
                    int to = (Integer) route.elementAt(index + 1);
                    // These two station pairs get hand-made boxes after the regular segments. 11
                    // slots are reserved, 3 for the first pair and 8 for the second, and the scan
                    // stops at the first match.
                    if (from == 49 && to == 136 || from == 136 && to == 49) {
                        extraSegments = 11;
                        break;
                    }

                    if (from == 49 && to == 36 || from == 36 && to == 49) {
                        extraSegments = 11;
                        break;
                    }
                }

                // One row per consecutive station pair plus the extra slots. Extra slots not
                // written stay all zero.
                int[][] segments = new int[route.size() - 1 + extraSegments][6];

                for (int index = 0; index < route.size() - 1; ++index) {
                    int from = (Integer) route.elementAt(index);
                    int to = (Integer) route.elementAt(index + 1);
                    Station first = (Station) RouteData.itemList.elementAt(from);
                    Station second = (Station) RouteData.itemList.elementAt(to);
                    // Each segment is the bounding box of its two stations, padded by 4 pixels on
                    // each side, followed by both stations' line ids.
                    segments[index][0] = Math.min(first.mapX, second.mapX) - 4;
                    segments[index][1] = Math.min(first.mapY, second.mapY) - 4;
                    segments[index][2] = Math.max(first.mapX, second.mapX) + 4;
                    segments[index][3] = Math.max(first.mapY, second.mapY) + 4;
                    segments[index][4] = first.line;
                    segments[index][5] = second.line;
                    if (from == 140 && to == 70 || from == 70 && to == 140) {
                        segments[index][2] += 4;
                    }

                    // The straight box is dropped and replaced by fixed boxes appended after the route segments
                    if (from == 49 && to == 136 || from == 136 && to == 49) {
                        segments[index][0] = 0;
                        segments[index][1] = 0;
                        segments[index][2] = 0;
                        segments[index][3] = 0;
                        segments[index][4] = segments[index][4];
                        int extra = route.size() - 1;
                        // The first pair's boxes fill slots route.size() - 1 to + 2. They take the
                        // line id of the first station only; their second line id stays 0.
                        segments[extra][0] = 69;
                        segments[extra][1] = 267;
                        segments[extra][2] = 114;
                        segments[extra][3] = 318;
                        segments[extra][4] = segments[index][4];
                        ++extra;
                        segments[extra][0] = 115;
                        segments[extra][1] = 307;
                        segments[extra][2] = 127;
                        segments[extra][3] = 321;
                        segments[extra][4] = segments[index][4];
                        ++extra;
                        segments[extra][0] = 128;
                        segments[extra][1] = 316;
                        segments[extra][2] = 153;
                        segments[extra][3] = 325;
                        segments[extra][4] = segments[index][4];
                    }

                    if (from == 49 && to == 36 || from == 36 && to == 49) {
                        segments[index][0] = 0;
                        segments[index][1] = 0;
                        segments[index][2] = 0;
                        segments[index][3] = 0;
                        segments[index][4] = segments[index][4];
                        int extra = route.size() - 1;
                        // Skips the three slots used by the other pair, so this pair's eight boxes
                        // fill slots + 3 to + 10.
                        extra += 3;
                        segments[extra][0] = 115;
                        segments[extra][1] = 288;
                        segments[extra][2] = 139;
                        segments[extra][3] = 306;
                        segments[extra][4] = segments[index][4];
                        ++extra;
                        segments[extra][0] = 128;
                        segments[extra][1] = 307;
                        segments[extra][2] = 143;
                        segments[extra][3] = 315;
                        segments[extra][4] = segments[index][4];
                        ++extra;
                        segments[extra][0] = 137;
                        segments[extra][1] = 316;
                        segments[extra][2] = 143;
                        segments[extra][3] = 316;
                        segments[extra][4] = segments[index][4];
                        ++extra;
                        segments[extra][0] = 138;
                        segments[extra][1] = 317;
                        segments[extra][2] = 142;
                        segments[extra][3] = 317;
                        segments[extra][4] = segments[index][4];
                        ++extra;
                        segments[extra][0] = 139;
                        segments[extra][1] = 318;
                        segments[extra][2] = 147;
                        segments[extra][3] = 318;
                        segments[extra][4] = segments[index][4];
                        ++extra;
                        segments[extra][0] = 140;
                        segments[extra][1] = 319;
                        segments[extra][2] = 148;
                        segments[extra][3] = 319;
                        segments[extra][4] = segments[index][4];
                        ++extra;
                        segments[extra][0] = 141;
                        segments[extra][1] = 320;
                        segments[extra][2] = 148;
                        segments[extra][3] = 320;
                        segments[extra][4] = segments[index][4];
                        ++extra;
                        segments[extra][0] = 142;
                        segments[extra][1] = 321;
                        segments[extra][2] = 149;
                        segments[extra][3] = 324;
                        segments[extra][4] = segments[index][4];
                    }

                    if (from == 87 && to == 116 || from == 116 && to == 87) {
                        segments[index][1] -= 4;
                    }

                    if (this.mode == 2) {
                        // Scales full-scale station coordinates to the scaled map, e.g. x 300 with
                        // widths 480 and 1440 becomes 100. Only the row for this pair is scaled,
                        // after the tweaks above.
                        segments[index][0] = segments[index][0] * this.sourceSize[2] / this.sourceSize[3];
                        segments[index][1] = segments[index][1] * this.sourceOffset[2] / this.sourceOffset[3];
                        segments[index][2] = segments[index][2] * this.sourceSize[2] / this.sourceSize[3];
                        segments[index][3] = segments[index][3] * this.sourceOffset[2] / this.sourceOffset[3];
                    }
                }

                if (this.mode == 3) {
                    // One label box per station in the route, including the last one.
                    labels = new int[route.size()][4];

                    for (int index = 0; index < route.size(); ++index) {
                        int stationIndex = (Integer) route.elementAt(index);
                        Station station = (Station) RouteData.itemList.elementAt(stationIndex);
                        labels[index][0] = station.labelX;
                        labels[index][1] = station.labelY;
                        labels[index][2] = station.labelWidth;
                        labels[index][3] = station.labelHeight;
                    }
                }

                int tileCount = this.tilesAcross * this.tilesDown;
                this.tileRouteBoxes = new int[tileCount][0][0];
                this.tileLabelBoxes = new int[tileCount][0][0];

                for (int row = 0; row < this.tilesDown; ++row) {
                    for (int column = 0; column < this.tilesAcross; ++column) {
                        int tile = row * this.tilesAcross + column;
                        int left = column * this.tileSize;
                        int top = row * this.tileSize;
                        // Tile bounds as {left, top, right, bottom}, cut at the map edge so the
                        // last row and column may be narrower than tileSize.
                        int[] bounds = new int[]{left, top, Math.min(this.sourceSize[this.mode], left + this.tileSize), Math.min(this.sourceOffset[this.mode], top + this.tileSize)};
                        Vector parts = new Vector();

                        int[] clipped;
                        for (int segment = 0; segment < segments.length; ++segment) {
                            if (Formatter.rectsOverlap(bounds, segments[segment])) {
                                clipped = Formatter.intersectRects(bounds, segments[segment]);
                                // Each overlap adds six values: the box clipped to the tile, then
                                // both line ids. They are unpacked below into rows of six.
                                parts.addElement(new Integer(clipped[0]));
                                parts.addElement(new Integer(clipped[1]));
                                parts.addElement(new Integer(clipped[2]));
                                parts.addElement(new Integer(clipped[3]));
                                parts.addElement(new Integer(segments[segment][4]));
                                parts.addElement(new Integer(segments[segment][5]));
                            }
                        }

                        if (parts.isEmpty()) {
                            // null means no route crosses this tile.
                            this.tileRouteBoxes[tile] = null;
                        } else {
                            this.tileRouteBoxes[tile] = new int[parts.size() / 6][6];

                            for (int part = 0; part < parts.size(); part += 6) {
                                int entry = part / 6;
                                this.tileRouteBoxes[tile][entry][0] = (Integer) parts.elementAt(part);
                                this.tileRouteBoxes[tile][entry][1] = (Integer) parts.elementAt(part + 1);
                                this.tileRouteBoxes[tile][entry][2] = (Integer) parts.elementAt(part + 2);
                                this.tileRouteBoxes[tile][entry][3] = (Integer) parts.elementAt(part + 3);
                                this.tileRouteBoxes[tile][entry][4] = (Integer) parts.elementAt(part + 4);
                                this.tileRouteBoxes[tile][entry][5] = (Integer) parts.elementAt(part + 5);
                            }
                        }

                        // The same Vector is reused for the label pass, so it must be emptied
                        // first.
                        parts.removeAllElements();
                        // Labels are only cut at full scale. In mode 2, tileLabelBoxes keeps the empty
                        // arrays set above.
                        if (this.mode == 3) {
                            for (int label = 0; label < labels.length; ++label) {
                                if (Formatter.rectsOverlap(bounds, labels[label])) {
                                    clipped = Formatter.intersectRects(bounds, labels[label]);
                                    parts.addElement(new Integer(clipped[0]));
                                    parts.addElement(new Integer(clipped[1]));
                                    parts.addElement(new Integer(clipped[2]));
                                    parts.addElement(new Integer(clipped[3]));
                                }
                            }

                            if (parts.isEmpty()) {
                                this.tileLabelBoxes[tile] = null;
                            } else {
                                this.tileLabelBoxes[tile] = new int[parts.size() / 4][4];

                                for (int part = 0; part < parts.size(); part += 4) {
                                    int entry = part / 4;
                                    this.tileLabelBoxes[tile][entry][0] = (Integer) parts.elementAt(part);
                                    this.tileLabelBoxes[tile][entry][1] = (Integer) parts.elementAt(part + 1);
                                    this.tileLabelBoxes[tile][entry][2] = (Integer) parts.elementAt(part + 2);
                                    this.tileLabelBoxes[tile][entry][3] = (Integer) parts.elementAt(part + 3);
                                }
                            }
                        }
                    }
                }
            }
        }

        // A zero-length move only applies scroll's clamps and centring to the starting view.
        this.scroll(8, 0);
    }

    public final void unload() {
        // Direction bits for scroll: 1 up, 2 down, 4 left, 8 right. Codes 49, 51, 55 and 57
        // combine two of them, e.g. 5 is up and left.
        int key = MetroCanvas.getCurrentKey();
        switch (key) {
        case 1:
        case 50:
            this.scroll(1, this.scrollStep);
            break;
        case 2:
        case 52:
            this.scroll(4, this.scrollStep);
            break;
        case 5:
        case 54:
            this.scroll(8, this.scrollStep);
            break;
        case 6:
        case 56:
            this.scroll(2, this.scrollStep);
            break;
        case 8:
        case 53:
            // Toggles between scales, but only for cities with levelIndex below 4.
            if (this.levelIndex < 4) {
                if (this.fitToScreen) {
                    this.zoomIn();
                    break;
                }

                this.zoomOut();
            }
            break;
        case 48:
            if (this.fitToScreen) {
                // As in zoomIn, a panned view adds to the frame unless it holds the centring margin.
                RouteData.cursorX = this.sourceSize[this.mode] < this.width ? this.mapX : this.viewX + this.mapX;
                RouteData.cursorY = this.sourceOffset[this.mode] < this.height ? this.mapY : this.viewY + this.mapY;
            } else {
                RouteData.cursorX = this.viewX + this.width / 2;
                RouteData.cursorY = this.viewY + this.height / 2;
            }

            MetroCanvas.setScreen(19);
            return;
        case 49:
            this.scroll(5, this.scrollStep);
            break;
        case 51:
            this.scroll(9, this.scrollStep);
            break;
        case 55:
            this.scroll(6, this.scrollStep);
            break;
        case 57:
            this.scroll(10, this.scrollStep);
            break;
        case 234002:
            MetroCanvas.setScreen(this.backScreenId);
            break;
        case 234004:
            this.zoomIn();
            break;
        case 234005:
            this.zoomOut();
            break;
        default:
            break;
        }

        // Dragging moves the frame over the overview, or the map itself otherwise
        if (this.lastTouchX != this.touchX || this.lastTouchY != this.touchY || this.touchChanged) {
            // In the overview the frame follows the finger. At full scale the sign flips so the
            // map follows it, e.g. a drag from x 100 to 130 gives -30 and scroll(4, 30) lowers
            // targetViewX by 30.
            int deltaX = this.fitToScreen ? this.touchX - this.lastTouchX : this.lastTouchX - this.touchX;
            int deltaY = this.fitToScreen ? this.touchY - this.lastTouchY : this.lastTouchY - this.touchY;
            // A touch outside the frame jumps the frame to centre on the touch point, clamped to
            // the screen. The drag deltas are then applied from there.
            if (this.fitToScreen && this.lastTouchX != -1 && this.lastTouchY != -1 && !Formatter.isPointInBounds(this.lastTouchX, this.lastTouchY, this.mapX, this.mapY, this.mapX + this.mapWidth, this.mapY + this.mapHeight)) {
                this.mapX = this.lastTouchX - (this.mapWidth >> 1);
                this.mapY = this.lastTouchY - (this.mapHeight >> 1);
                if (this.mapX < 0) {
                    this.mapX = 0;
                }

                if (this.mapX + this.mapWidth > this.width) {
                    this.mapX = this.width - this.mapWidth;
                }

                if (this.mapY < 0) {
                    this.mapY = 0;
                }

                if (this.mapY + this.mapHeight > this.height) {
                    this.mapY = this.height - this.mapHeight;
                }
            }

            // touchChanged makes a fresh press run this block once even though its delta is zero.
            this.touchChanged = false;

            if (deltaX != 0) {
                this.scroll(deltaX < 0 ? 4 : 8, deltaX < 0 ? -deltaX : deltaX);
            }

            if (deltaY != 0) {
                this.scroll(deltaY < 0 ? 1 : 2, deltaY < 0 ? -deltaY : deltaY);
            }

            this.lastTouchX = this.touchX;
            this.lastTouchY = this.touchY;
        }

        if (this.targetViewX != this.viewX) {
            int step = this.targetViewX - this.viewX;
            // Moves halfway to the target, e.g. a gap of 40 gives steps of 20, 10, 5 and so on.
            this.viewX += step >> 1;
        }

        if (this.targetViewY != this.viewY) {
            int step = this.targetViewY - this.viewY;
            this.viewY += step >> 1;
        }

        if (this.animating) {
            if (this.frameCounter == 0) {
                this.sliderTarget = this.height;
            } else if (this.frameCounter < -10) {
                this.animating = false;
            }

            int top;
            if ((top = this.exitSlider.getTop()) != this.sliderTarget) {
                // Halves the distance to sliderTarget each call, so the slider eases in rather
                // than jumping.
                this.exitSlider.setTop(top - (top - this.sliderTarget) / 2);
            }

            --this.frameCounter;
        }

    }

    private void zoomIn() {
        if (this.mode == 0) {
            // Switches to the matching full-scale screen and converts the frame centre to
            // full-scale coordinates for it.
            MetroCanvas.setScreen(4);
        } else if (this.mode == 2) {
            MetroCanvas.setScreen(6);
        }

        if (this.sourceSize[this.mode] < this.width) {
            // With a narrow map, viewX is the centring margin and must be subtracted. Example:
            // mapX 100, viewX 0, mapWidth 80, widths 480 and 1440 give (100 + 40) * 3 = 420.
            RouteData.cursorX = (this.mapX - this.viewX + this.mapWidth / 2) * this.sourceSize[1] / this.sourceSize[0];
        } else {
            RouteData.cursorX = (this.viewX + this.mapX + this.mapWidth / 2) * this.sourceSize[1] / this.sourceSize[0];
        }

        if (this.sourceOffset[this.mode] < this.height) {
            RouteData.cursorY = (this.mapY - this.viewY + this.mapHeight / 2) * this.sourceOffset[1] / this.sourceOffset[0];
            return;
        }

        RouteData.cursorY = (this.viewY + this.mapY + this.mapHeight / 2) * this.sourceOffset[1] / this.sourceOffset[0];
    }

    private void zoomOut() {
        if (this.mode == 1) {
            MetroCanvas.setScreen(5);
        } else if (this.mode == 3) {
            MetroCanvas.setScreen(7);
        }

        // Centring margin the overview will need if the scaled map is smaller than the screen.
        int offsetX = 0;
        int offsetY = 0;
        if (this.sourceSize[0] < this.width) {
            offsetX = (this.width - this.sourceSize[0]) / 2;
        }

        if (this.sourceOffset[0] < this.height) {
            offsetY = (this.height - this.sourceOffset[0]) / 2;
        }

        // The cursor becomes the current view's top-left corner in scaled coordinates. Example:
        // viewX 600 with widths 480 and 1440 gives 200 plus any margin.
        RouteData.cursorX = offsetX + this.viewX * this.sourceSize[0] / this.sourceSize[1];
        RouteData.cursorY = offsetY + this.viewY * this.sourceOffset[0] / this.sourceOffset[1];
    }

    public final void paint(Graphics graphics) {
        try {
            // A map narrower than the screen is drawn from column 0, shifted by the centring
            // margin in viewX. Otherwise drawing starts at the tile holding viewX.
            int firstColumn = this.sourceSize[this.mode] < this.width ? 0 : this.viewX / this.tileSize;
            int firstRow = this.sourceOffset[this.mode] < this.height ? 0 : this.viewY / this.tileSize;
            // Exclusive end column. The +1 covers a tile only partly on screen.
            int lastColumn = Math.min(this.tilesAcross, (this.viewX + this.width) / this.tileSize + 1);
            int lastRow = Math.min(this.tilesDown, (this.viewY + this.height) / this.tileSize + 1);
            // Negative sub-tile offset for the first column. Example: viewX 100, tile 64 gives
            // column 1 drawn at 64 - 100 = -36. With overscroll viewX -30, column 0 is drawn at
            // 30.
            int originX = this.sourceSize[this.mode] < this.width ? this.viewX : this.tileSize * firstColumn - this.viewX;
            int originY = this.sourceOffset[this.mode] < this.height ? this.viewY : this.tileSize * firstRow - this.viewY;
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.width, this.height);
            boolean routeMode = this.mode == 3 || this.mode == 2;

            for (int row = firstRow; row < lastRow; ++row) {
                for (int column = firstColumn; column < lastColumn; ++column) {
                    int tile = row * this.tilesAcross + column;
                    int tileX = column * this.tileSize;
                    int tileY = row * this.tileSize;
                    int drawX = originX + (column - firstColumn) * this.tileSize;
                    int drawY = originY + (row - firstRow) * this.tileSize;
                    Image image;
                    // A tile whose image is not ready yet is drawn as a filled, outlined
                    // placeholder square.
                    if ((image = Resources.queueImage(this.levelIndex, this.fitToScreen, tile, tileX, tileY, this.tileRouteBoxes[tile], this.tileLabelBoxes[tile], routeMode)) == null) {
                        graphics.setColor(15264236);
                        graphics.fillRect(drawX, drawY, this.tileSize, this.tileSize);
                        graphics.setColor(16053238);
                        graphics.drawRect(drawX, drawY, this.tileSize - 1, this.tileSize - 1);
                    } else {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX, drawY is the tile's
                        // top-left corner.
                        graphics.drawImage(image, drawX, drawY, 20);
                    }
                }
            }

            if (this.mode == 0 || this.mode == 2) {
                graphics.setColor(167171);
                graphics.drawRect(0 + this.mapX, 0 + this.mapY, this.mapWidth, this.mapHeight);
            }

            // The exit slider is shown only on devices without a pointer.
            if (this.animating && !MetroCanvas.hasPointer) {
                this.exitSlider.paint(graphics);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * direction is a bit set (1 up, 2 down, 4 left, 8 right), and amount is in pixels.
     */
    private void scroll(int direction, int amount) {
        if (this.fitToScreen) {
            if ((direction & 1) != 0) {
                this.mapY -= amount;
            } else if ((direction & 2) != 0) {
                this.mapY += amount;
            }

            // Tests run before the clamp: a frame pushed past an edge moves the view by the full
            // amount instead, e.g. mapY 10 moved up 40 makes targetViewY drop 40 and mapY become
            // 0.
            if (this.mapY < 0) {
                this.targetViewY -= amount;
            }

            if (this.mapY + this.mapHeight > this.height) {
                this.targetViewY += amount;
            }

            if (this.mapY < 0) {
                this.mapY = 0;
            }

            if (this.mapY + this.mapHeight > this.height) {
                this.mapY = this.height - this.mapHeight;
            }

            if ((direction & 4) != 0) {
                this.mapX -= amount;
            } else if ((direction & 8) != 0) {
                this.mapX += amount;
            }

            if (this.mapX < 0) {
                this.targetViewX -= amount;
            }

            if (this.mapX + this.mapWidth > this.width) {
                this.targetViewX += amount;
            }

            if (this.mapX < 0) {
                this.mapX = 0;
            }

            if (this.mapX + this.mapWidth > this.width) {
                this.mapX = this.width - this.mapWidth;
            }
        } else {
            if ((direction & 1) != 0) {
                this.targetViewY -= amount;
            } else if ((direction & 2) != 0) {
                this.targetViewY += amount;
            }

            if ((direction & 4) != 0) {
                this.targetViewX -= amount;
            } else if ((direction & 8) != 0) {
                this.targetViewX += amount;
            }
        }

        // Allow at most 30 pixels of overscroll past the map edges
        if (this.targetViewY < -30) {
            this.targetViewY = -30;
        }

        if (this.targetViewY + this.height > this.sourceOffset[this.mode] + 30) {
            this.targetViewY = this.sourceOffset[this.mode] + 30 - this.height;
        }

        if (this.targetViewX < -30) {
            this.targetViewX = -30;
        }

        if (this.targetViewX + this.width > this.sourceSize[this.mode] + 30) {
            this.targetViewX = this.sourceSize[this.mode] + 30 - this.width;
        }

        // A dimension that fits on screen is pinned to its centring margin. This overrides the
        // overscroll clamp and sets viewY directly, without easing.
        if (this.sourceOffset[this.mode] <= this.height) {
            this.viewY = (this.height - this.sourceOffset[this.mode]) / 2;
            this.targetViewY = this.viewY;
        }

        if (this.sourceSize[this.mode] <= this.width) {
            this.viewX = (this.width - this.sourceSize[this.mode]) / 2;
            this.targetViewX = this.viewX;
        }

    }

    public final void pointerPressed(int x, int y) {
        // Setting both last and current positions makes the first delta zero, so a tap alone never
        // scrolls.
        this.lastTouchX = this.touchX = x;
        this.lastTouchY = this.touchY = y;
        this.touchChanged = true;
    }

    public final void pointerDragged(int x, int y) {
        // Only records the position; unload turns the change into scrolling.
        this.touchY = y;
        this.touchX = x;
    }

    final Widget findWidget(int x, int y) {
        // Reports no widget at any point.
        return null;
    }
}
