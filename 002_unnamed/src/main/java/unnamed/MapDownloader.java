/*
 * Downloads a metro map or checks for application updates over HTTP on a background thread, while
 * the screen shows progress or an error. The static starters set the mode, reset the error and
 * cancel flags and switch the canvas to a screen id. onShow then builds the list view and starts a
 * worker thread running run(), and tickAnimation redraws status text, dots and a percentage from
 * the shared fields. The update check sends a startup request, parses its tag-based reply into a
 * Record, may send a second statistics request, then fetches and installs the city list before
 * choosing a screen by version. A map download reads a segment table, saves each segment as a
 * record and makes the map current; failures go through showError, which sets cancelled and failed
 * so the worker stops at its next check.
 */
package unnamed;

/**
 * Static fields hold the mode, flags and parsed startup reply shared between the static starters
 * and the screen instance. Progress counters, the worker thread and the view belong to the
 * instance, so the worker updates the same instance that tickAnimation reads.
 */
public final class MapDownloader extends unnamed.Screen implements Runnable {
	/**
	 * Selects a map download for the given id. Screen 26 is chosen once a downloader screen has
	 * been shown and network access has not been refused since; otherwise 27 is chosen. active is
	 * set in onShow and cleared only on a SecurityException.
	 */
	public static void startMapDownload(int id) {
		mode = MODE_DOWNLOAD_MAP;
		mapId = id;
		errorMessage = null;
		cancelled = false;
		failed = false;
		if (active)
			unnamed.MapCanvas.setScreenId(26);
		else
			unnamed.MapCanvas.setScreenId(27);
	}

	/**
	 * Same reset as startMapDownload but for the update check. It picks screen 29 when active and
	 * 28 otherwise, the reverse of the map ids' order.
	 */
	public static void startUpdateCheck() {
		mode = MODE_UPDATE_CHECK;
		errorMessage = null;
		cancelled = false;
		failed = false;
		if (active)
			unnamed.MapCanvas.setScreenId(29);
		else
			unnamed.MapCanvas.setScreenId(28);
	}

	/**
	 * Worker body started from onShow. Each branch records a stage number before each step so that
	 * a single catch block can pick the message: 0 while connecting, 1 while reading, 2 while
	 * parsing or storing. A return on cancel inside a try still runs the finally that closes the
	 * stream and connection.
	 */
	public final void run() {
		// Nothing runs after network access was refused, since active stays false until the next
		// onShow.
		if (!active) return;
		loading = true;
		cancelled = false;
		failed = false;
		javax.microedition.io.HttpConnection httpserverconnection = null;
		java.io.InputStream inputstream = null;
		switch (mode) {
		case MODE_UPDATE_CHECK: {
			succeeded = false;
			statusText = "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435";
			byte[] httpresponsepacket = null;
			String s = buildStartupUrl();
			// Holds 1 when a uuid is already saved. When it is 0, the statistics request below is
			// sent after a successful check.
			int isFirstCheck = unnamed.MetroUtils.savedText != null && unnamed.MetroUtils.savedText.length() > 0 ? 1 : 0;
			int stage = 0;
			try {
				httpserverconnection = (javax.microedition.io.HttpConnection)
						javax.microedition.io.Connector.open(s);
				inputstream = httpserverconnection.openInputStream();
				// Cancel is polled between blocking steps; the flag is set by the soft key or by
				// showError.
				if (cancelled) return;
				statusText = "\u041f\u0440\u0438\u0435\u043c \u0434\u0430\u043d\u043d\u044b\u0445";
				try { Thread.sleep(10L); } catch (java.lang.Exception myexception) {}
				stage = 1;
				if (inputstream != null)
					httpresponsepacket = unnamed.MetroUtils.readAll(inputstream);
				// A missing or empty body is thrown while the stage is 1, so it gets the stage-1
				// message.
				if (httpresponsepacket == null || httpresponsepacket.length == 0)
					throw new java.lang.Exception();
				if (cancelled) return;
				stage = 2;
				// parseStartup returns null on any parse problem, so a malformed reply reaches the
				// stage-2 message.
				startupInfo = parseStartup(httpresponsepacket);
				if (startupInfo == null)
					throw new java.lang.Exception();
				succeeded = true;
			} catch (java.lang.Error myexception) {
				showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f - \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u0441\u0435\u0442\u0435\u0432\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430.");
			} catch (java.lang.Exception myexception1) {
				switch (stage) {
				case 1:
					showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f - \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u0441\u0435\u0442\u0435\u0432\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430.");
					break;
				case 2:
					showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043d\u0430\u043b\u0438\u0447\u0438\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0445 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439 \u0438\u0437-\u0437\u0430 \u043e\u0448\u0438\u0431\u043a\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0430.");
					break;
				case 0:
					// Only a SecurityException while connecting clears active. That makes later
					// run calls return at once until onShow sets it again.
					if (myexception1 instanceof SecurityException) {
						showError("\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443 \u0431\u044b\u043b \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d.");
						active = false;
					} else
						showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443.");
					break;
				}
			} finally {
				if (inputstream != null) { try { inputstream.close(); } catch (java.lang.Exception myexception2) {} }
				if (httpserverconnection != null) { try { httpserverconnection.close(); } catch (java.lang.Exception myexception3) {} }
			}
			// A failed check stops here; the error text is already on screen.
			if (!succeeded) return;
			if (succeeded && isFirstCheck == 0) {
				try {
					succeeded = false;
					statusText = "\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0430";
					// the uuid the server has just given goes with the statistics (the list install saves it)
					unnamed.MetroUtils.savedText = startupInfo.subtitle;
					// The URL is rebuilt after savedText was set, so this second request carries
					// the uuid and counters. Only its response code is read, and any failure is
					// ignored.
					httpserverconnection = (javax.microedition.io.HttpConnection)
							javax.microedition.io.Connector.open(buildStartupUrl());
					httpserverconnection.getResponseCode();
				} catch (java.lang.Exception myexception4) {
				} catch (java.lang.Error myexception5) {
				} finally {
					if (httpserverconnection != null) { try { httpserverconnection.close(); } catch (java.lang.Exception myexception7) {} }
				}
			}
			// The city list is fetched with the same stage scheme as above, using its own counter.
			String s4 = "http://mobile.metro.example/maps/list.dat";
			boolean newMapDownloaded = false;
			int stage3 = 0;
			try {
				succeeded = false;
				statusText = "\u0421\u043f\u0438\u0441\u043e\u043a \u0433\u043e\u0440\u043e\u0434\u043e\u0432";
				httpserverconnection = (javax.microedition.io.HttpConnection)
						javax.microedition.io.Connector.open(s4);
				inputstream = httpserverconnection.openInputStream();
				if (cancelled) return;
				try { Thread.sleep(10L); } catch (java.lang.Exception myexception8) {}
				stage3 = 1;
				httpresponsepacket = null;
				if (inputstream != null)
					httpresponsepacket = unnamed.MetroUtils.readAll(inputstream);
				if (httpresponsepacket == null || httpresponsepacket.length == 0)
					throw new java.lang.Exception();
				if (cancelled) return;
				stage3 = 2;
				// The boolean result of installPak is kept and copied to startupInfo.selected
				// after success.
				newMapDownloaded = unnamed.ResourceTable.installPak(httpresponsepacket);
				succeeded = true;
			} catch (java.lang.Error myexception9) {
				showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u0433\u043e\u0440\u043e\u0434\u043e\u0432 - \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u0441\u0435\u0442\u0435\u0432\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430.");
			} catch (java.lang.Exception myexception10) {
				// a message "1" from the install step is reported as a network error
				if (stage3 == 2 && "1".equals(myexception10.getMessage())) stage3 = 1;
				switch (stage3) {
				case 1:
					showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u0433\u043e\u0440\u043e\u0434\u043e\u0432 - \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u0441\u0435\u0442\u0435\u0432\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430.");
					break;
				case 2:
					showError("\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043d\u043e\u0432\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a \u0433\u043e\u0440\u043e\u0434\u043e\u0432. "
									+ "\u0423\u0431\u0435\u0434\u0438\u0442\u0435\u0441\u044c, \u0447\u0442\u043e \u0432 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u043c\u0435\u0441\u0442\u0430.");
					break;
				case 0:
					if (myexception10 instanceof SecurityException) {
						showError("\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443 \u0431\u044b\u043b \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d.");
						active = false;
					} else
						showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u0433\u043e\u0440\u043e\u0434\u043e\u0432, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443.");
					break;
				}
			} finally {
				if (inputstream != null) { try { inputstream.close(); } catch (java.lang.Exception myexception11) {} }
				if (httpserverconnection != null) { try { httpserverconnection.close(); } catch (java.lang.Exception myexception12) {} }
				// The worker reference is cleared so that a later onShow can start a new thread.
				worker = null;
			}
			if (!succeeded) return;
			succeeded = true;
			startupInfo.selected = newMapDownloaded;
			try {
				// Both versions are parsed as integers. A non-numeric value, or a null title from
				// the reply, lands in the catch and shows screen 59.
				int deviceVersion = java.lang.Integer.parseInt(unnamed.T9Tables.defaultCode);
				int releaseVersion = java.lang.Integer.parseInt(startupInfo.title);
				// The uuid is copied and persisted only if nothing is saved at this point.
				if (unnamed.MetroUtils.savedText == null || unnamed.MetroUtils.savedText.length() == 0) {
					unnamed.MetroUtils.savedText = startupInfo.subtitle;
					if (unnamed.MetroUtils.savedText != null && unnamed.MetroUtils.savedText.length() > 0)
						unnamed.MetroUtils.saveSettings(true);
				}
				// For example, device 12 and release 13 go to screen 30; an equal or higher device
				// version goes to screen 33.
				if (deviceVersion < releaseVersion) {
					unnamed.MapCanvas.setScreenId(30);
					return;
				} else {
					unnamed.MapCanvas.setScreenId(33);
					return;
				}
			} catch (java.lang.Exception myexception13) {
				unnamed.MapCanvas.setScreenId(59);
				return;
			}
		}
		case MODE_DOWNLOAD_MAP: {
			succeeded = false;
			statusText = "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435";
			int tableVersion = -1;
			String s7;
			s7 = "http://mobile.metro.example/maps/" + mapId + ".pmm";
			int pmm_stage = 0;
			try {
				httpserverconnection = (javax.microedition.io.HttpConnection)
						javax.microedition.io.Connector.open(s7);
				// Progress counters restart for each download; tickAnimation shows a percentage
				// only while totalBytes is positive.
				totalBytes = 0;
				downloadedBytes = 0;
				inputstream = httpserverconnection.openInputStream();
				if (cancelled) return;
				statusText = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430";
				try { Thread.sleep(10L); } catch (java.lang.Exception myexception14) {}
				pmm_stage = 1;
				if (inputstream != null) {
					// header: segment count, then one length per segment; each segment is stored as its own record
					byte[] countBytes = readFully(inputstream, 4);
					int numSegments = unnamed.MetroUtils.readInt2(countBytes, 0);
					// The upper bound keeps numSegments << 2 from overflowing when sizing the
					// length table read.
					if (numSegments < 0 || numSegments > (java.lang.Integer.MAX_VALUE >> 2))
						throw new java.lang.Exception();
					byte[] segTableData = readFully(inputstream, numSegments << 2);
					if (cancelled) return;
					// A short read means the stream ended or a cancel stopped readFully.
					if (segTableData.length < (numSegments << 2))
						throw new java.lang.Exception();
					int[] segLengths = new int[numSegments];
					for (int i = 0; i < numSegments; i++) {
						int segLen = unnamed.MetroUtils.readInt2(segTableData, i << 2);
						// Each length is checked against the room left below Integer.MAX_VALUE, so
						// the running total cannot overflow. Example: lengths 100, 200 and 50 from
						// a 12-byte table give totalBytes 350.
						if (segLen < 0 || segLen > java.lang.Integer.MAX_VALUE - totalBytes)
							throw new java.lang.Exception();
						segLengths[i] = segLen;
						totalBytes += segLen;
					}
					// Reset after the header so the percentage counts segment bytes only, because
					// readFully had already added the header bytes.
					downloadedBytes = 0;
					// Each segment is saved before the next is read, under the key mapId, slash,
					// index. Map 7 with three segments writes 7/0, 7/1 and 7/2.
					for (int s = 0; s < numSegments; s++) {
						byte[] segment = readFully(inputstream, segLengths[s]);
						try { Thread.sleep(20L); } catch (java.lang.Exception myexception19) {}
						if (cancelled) return;
						if (segment.length < segLengths[s])
							throw new java.lang.Exception();
						try {
							unnamed.MetroUtils.saveRecord(java.lang.Integer.toString(mapId) + "/" + s, segment);
						} catch (java.lang.Exception myexception20) {
							showError("\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u0443\u044e \u043a\u0430\u0440\u0442\u0443 \u043c\u0435\u0442\u0440\u043e. "
									+ "\u0423\u0431\u0435\u0434\u0438\u0442\u0435\u0441\u044c, \u0447\u0442\u043e \u0432 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u043c\u0435\u0441\u0442\u0430.");
							return;
						}
						if (cancelled) return;
					}
				}
				if (cancelled) return;
				pmm_stage = 2;
				succeeded = true;
				// tableVersion takes the map id only after every segment is stored.
				tableVersion = mapId;
				statusText = "\u0417\u0430\u043f\u0438\u0441\u044c";
				// The flag bit is set before setPak. If the current pak does not then match the
				// id, the bit is cleared again and the throw lands in the default branch below,
				// since the stage is 2.
				unnamed.ResourceTable.setFlagBit(tableVersion, true);
				unnamed.ResourceTable.setPak(tableVersion);
				if (unnamed.ResourceTable.getCurrentPak() != tableVersion) {
					unnamed.ResourceTable.setFlagBit(tableVersion, false);
					throw new java.lang.Exception("unts");
				}
				// Settings are saved only after the new pak is confirmed as current.
				unnamed.MetroUtils.saveSettings(false);
				unnamed.MapCanvas.setScreenId(backScreen);
				// break leaves the switch after the finally runs, ending the thread.
				break;
			} catch (java.lang.Error myexception22) {
				showError("\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u0443\u044e \u043a\u0430\u0440\u0442\u0443 \u043c\u0435\u0442\u0440\u043e. "
						+ "\u0423\u0431\u0435\u0434\u0438\u0442\u0435\u0441\u044c, \u0447\u0442\u043e \u0432 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u043c\u0435\u0441\u0442\u0430.");
			} catch (java.lang.Exception myexception23) {
				switch (pmm_stage) {
				case 0:
					if (myexception23 instanceof SecurityException) {
						showError("\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443 \u0431\u044b\u043b \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d.");
						active = false;
					} else
						showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u0430\u0440\u0442\u0443, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443.");
					break;
				case 1:
					showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u0430\u0440\u0442\u0443 - \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u0441\u0435\u0442\u0435\u0432\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430.");
					break;
				// Stage-2 failures, including the pak check above, use this branch.
				default:
					showError("\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u0443\u044e \u043a\u0430\u0440\u0442\u0443 \u043c\u0435\u0442\u0440\u043e. "
							+ "\u0423\u0431\u0435\u0434\u0438\u0442\u0435\u0441\u044c, \u0447\u0442\u043e \u0432 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u043c\u0435\u0441\u0442\u0430.");
					break;
				}
			} finally {
				worker = null;
				if (inputstream != null) { try { inputstream.close(); } catch (java.lang.Exception myexception27) {} }
				if (httpserverconnection != null) { try { httpserverconnection.close(); } catch (java.lang.Exception myexception28) {} }
			}
			return;
		}
		default:
			// Modes 4 and 5, which onShow also starts a worker for, have no branch here and just
			// return to backScreen.
			unnamed.MapCanvas.setScreenId(backScreen);
			break;
		}
	}

	/**
	 * Returns the Record last stored by the update check, which is null after a failed parse.
	 */
	public static unnamed.Record getStartupInfo() { return startupInfo; }

	/**
	 * Builds the startup request from the base, the app code, the platform parameter and a fixed
	 * platform token. When a uuid is saved, it also appends the uuid and the two counters, calling
	 * flushStats just before the counters are read.
	 */
	private static java.lang.String buildStartupUrl() {
		java.lang.StringBuffer stringbuffer = new java.lang.StringBuffer();
		stringbuffer.append(startupUrlBase).append(unnamed.T9Tables.defaultCode).append(platformParam).append("midp2hs");
		if (unnamed.MetroUtils.savedText != null && unnamed.MetroUtils.savedText.length() > 0) {
			stringbuffer.append("&uuid=");
			stringbuffer.append(unnamed.MetroUtils.savedText);
			unnamed.MetroUtils.flushStats();
			stringbuffer.append("&runs=");
			stringbuffer.append(unnamed.MetroUtils.openCount);
			stringbuffer.append("&tracks=");
			stringbuffer.append(unnamed.MetroUtils.searchCount);
		}
		return stringbuffer.toString();
	}

	/**
	 * Reads the reply as tags and uses only children of a startup tag. app gives title from
	 * cur_app_version, uuid gives subtitle, and news gives newsId, url and newsText; changelog
	 * text is read and dropped. Any exception, such as a non-numeric news id, returns null rather
	 * than a partial Record.
	 */
	private static unnamed.Record parseStartup(byte[] httpResponse) {
		if (httpResponse == null) return null;
		unnamed.HtmlParser parser = null;
		try {
			parser = createParser(httpResponse);
			if (parser == null) return null;
			unnamed.Record info = new unnamed.Record();
			java.lang.String tag = nextTagName(parser);
			// Several startup tags may appear; each fills the same Record, so later values win.
			while (tag != null) {
				if (tag.compareTo("startup") == 0) {
					java.lang.String subTag = nextChildName(tag, parser);
					while (subTag != null) {
						if (subTag.compareTo("app") == 0) {
							int i = parser.attrCount;
							for (int j = 0; j < i; j++) {
								if (parser.getAttrName(j).compareTo("cur_app_version") == 0) {
									info.title = parser.getAttrValue(j);
								} else if (parser.getAttrName(j).compareTo("min_app_version") == 0) {
								}
							}
							// The element's text is consumed so that the next child search starts
							// after it.
							readText(parser);
						} else if (subTag.compareTo("changelog") == 0) {
							readText(parser);
						} else if (subTag.compareTo("uuid") == 0) {
							info.subtitle = readText(parser);
						} else if (subTag.compareTo("news") == 0) {
							int i = parser.attrCount;
							for (int j = 0; j < i; j++) {
								if (parser.getAttrName(j).compareTo("id") == 0) {
									java.lang.String valStr = parser.getAttrValue(j);
									info.newsId = java.lang.Integer.parseInt(valStr);
								} else if (parser.getAttrName(j).compareTo("url") == 0) {
									info.url = parser.getAttrValue(j);
								}
							}
							java.lang.String text = readText(parser);
							info.newsText = text;
						}
						subTag = nextChildName(tag, parser);
					}
				}
				tag = nextTagName(parser);
			}
			return info;
		} catch (java.lang.Exception myexception) {
			return null;
		}
	}

	/**
	 * Decodes the bytes as windows-1251 and hands the reader to parse before any events are
	 * stepped through. Returns null if the parser cannot be built, the reader cannot be made or
	 * parse throws.
	 */
	private static unnamed.HtmlParser createParser(byte[] aData) {
		unnamed.HtmlParser myhtmlparser = null;
		try {
			myhtmlparser = new unnamed.HtmlParser();
		} catch (java.lang.Exception myexception) {
			return null;
		}
		java.io.Reader reader = null;
		try {
			reader = new java.io.InputStreamReader(new java.io.ByteArrayInputStream(aData), "windows-1251");
		} catch (java.io.UnsupportedEncodingException myexception2) {
			// no windows-1251 charset on the device: decode by hand and feed UTF-8
			try {
				java.lang.String data = decodeCp1251(aData);
				reader = new java.io.InputStreamReader(
						new java.io.ByteArrayInputStream(data.getBytes("UTF-8")), "UTF-8");
			} catch (java.lang.Exception myexception4) {
				return null;
			}
		} catch (java.lang.Exception _ex) {
			return null;
		}
		try {
			myhtmlparser.parse(reader);
		} catch (java.lang.Exception myexception3) {
			return null;
		}
		return myhtmlparser;
	}

	// event codes: 1 end of document, 2 start tag, 3 end tag, 4 text
	private static java.lang.String nextTagName(unnamed.HtmlParser aParser) {
		// Skips events until a start tag and returns its name, or null at the end of the document.
		int n = nextEvent(aParser);
		while (n != 1) {
			if (n == 2)
				return aParser.name;
			n = nextEvent(aParser);
		}
		return null;
	}

	/**
	 * Returns -1 when next throws; -1 matches no event code, so the calling loops simply ask
	 * again.
	 */
	private static int nextEvent(unnamed.HtmlParser aParser) {
		int n = -1;
		try {
			n = aParser.next();
		} catch (java.lang.Exception _ex) {
		}
		return n;
	}

	/**
	 * Returns the name of the next start tag at any depth, or null when the parent's end tag or
	 * the end of the document comes first. parseStartup relies on the null to end its child loop.
	 */
	private static java.lang.String nextChildName(java.lang.String aParentTagName, unnamed.HtmlParser aParser) {
		int n = nextEvent(aParser);
		while (n != 1) {
			if (n == 2)
				return aParser.name;
			if (n == 3 && aParser.name.compareTo(aParentTagName) == 0)
				break;
			n = nextEvent(aParser);
		}
		return null;
	}

	/**
	 * Returns the text of the next text event, skipping tags, or null at the end of the document.
	 */
	private static java.lang.String readText(unnamed.HtmlParser aParser) {
		int n = nextEvent(aParser);
		while (n != 1) {
			if (n == 4)
				return aParser.getText();
			n = nextEvent(aParser);
		}
		return null;
	}

	/**
	 * Decoder used when the platform lacks windows-1251. Bytes 0 to 127 map to the same char. The
	 * cases -88 and -72 are handled first, bytes from -128 to -65 use the lookup string indexed by
	 * b + 128, and the rest are computed.
	 */
	private static java.lang.String decodeCp1251(byte[] aData) {
		char[] data = new char[aData.length];
		for (int i = 0; i < aData.length; i++) {
			int b = aData[i];
			if (b < 0) {
				if (b == -88)
					data[i] = '\u0401';
				else if (b == -72)
					data[i] = '\u0451';
				else if (b < -64)
					data[i] = "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\uFFFD\u2122\u0459\u203A\u045A\u045C\u045B\u045F\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457".charAt(b + 128);
				else {
					// For b from -64 to -1, b & 0x7F is 64 to 127, and minus 48 gives 16 to 79. So
					// -64 becomes 0x410 and -1 becomes 0x44F.
					data[i] = (char) (0x400 | (b & 0x7F) - 48);
				}
			} else {
				data[i] = (char) b;
			}
		}
		return new java.lang.String(data);
	}

	public MapDownloader(int aWidth, int aHeight, int aFlags) {
		super(0, 0, aWidth, aHeight, aFlags);
	}

	/**
	 * Rebuilds the view each time the screen is shown: a title chosen by mode, a disabled scroll
	 * list, and the status item unless an error is pending, in which case the stored error is
	 * redrawn. It then starts the worker if none is running and the mode has work; otherwise it
	 * shows a mode-specific failure message.
	 */
	public final void onShow() {
		java.lang.String title = "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f";
		if (mode == MODE_DOWNLOAD_MAP)
			title = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430";
		else if (mode == unnamed.MapDownloader.MODE_SENDING)
			title = "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430";
		header = title;
		showTitle = false;
		content = new unnamed.ScrollList(x, y, width, height, false);
		view = new unnamed.TextItem("");
		view.clear();
		view.setScrolling(false);
		if (errorMessage == null) {
			content.addItem(view, 0);
		}
		content.layoutItems();
		content.enabled = false;
		content.setFocus(true);
		// The second id is the key that onKeyPressed treats as cancel.
		unnamed.MapCanvas.setSoftKeyIds(65535, 65562);
		if (errorMessage != null)
			showError(errorMessage);
		// active must be set before the worker starts, because run returns at once while it is
		// false.
		active = true;
		// A map download also needs a mapId other than -1.
		if (worker == null && (mode == MODE_DOWNLOAD_MAP && mapId != -1
				|| mode == MODE_UPDATE_CHECK
				|| mode == MODE_SENDING
				|| mode == unnamed.MapDownloader.MODE_CITY_LIST_CHECK))
		{
			totalBytes = 0;
			worker = new java.lang.Thread(this);
			worker.start();
		} else {
			java.lang.String errMsg = "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u0441\u0435\u0442\u0435\u0432\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430.";
			if (mode == MODE_DOWNLOAD_MAP)
				errMsg = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u0430\u0440\u0442\u0443 - \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u0441\u0435\u0442\u0435\u0432\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430.";
			else if (mode != unnamed.MapDownloader.MODE_SENDING)
				errMsg = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f - \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u0441\u0435\u0442\u0435\u0432\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430.";
			showError(errMsg);
		}
	}

	/**
	 * Only key 65562 is handled. It flags cancel for the worker and returns to backScreen at once,
	 * without waiting for the thread.
	 */
	public final void onKeyPressed(int keyCode) {
		switch (keyCode) {
		case 65562:
			cancelled = true;
			unnamed.MapCanvas.setScreenId(backScreen);
			break;
		}
	}

	/**
	 * Stores the message so onShow can redraw it, and sets cancelled and failed so the worker
	 * stops and tickAnimation shows the error state. It then replaces every list item with the
	 * message wrapped to the screen width. Any exception while laying out the text is ignored,
	 * leaving the list empty.
	 */
	private void showError(java.lang.String errorMsg) {
		errorMessage = errorMsg;
		cancelled = true;
		failed = true;
		// Items are removed from the end so that the indices of the remaining items do not shift.
		for (int i = content.items.size() - 1; i >= 0; i--)
			content.items.removeElementAt(i);
		try {
			// The wrap width leaves room for the scrollbar plus 5.
			int contentWidth = unnamed.ScrollList.getScrollbarWidth() + 5;
			java.util.Vector rows = unnamed.MetroUtils.parseHtml(errorMsg, getWidth2() - contentWidth);
			if (rows.size() > 0) {
				for (int r = 0; r < rows.size(); r++) {
					unnamed.TextItem textItem = new unnamed.TextItem(
							(java.util.Vector) rows.elementAt(r));
					content.addItem(textItem, 0);
				}
			}
			content.layoutItems();
		} catch (java.lang.Exception _ex) {
		}
	}

	/**
	 * Runs each frame. Key actions 48 and 65539 switch to screen 19. Otherwise the status item
	 * shows the error word when failed, nothing once succeeded, or statusText followed by moving
	 * dots.
	 */
	public final void tickAnimation() {
		switch (unnamed.MapCanvas.getKeyAction()) {
		case 48:
		case 65539:
			unnamed.MapCanvas.setScreenId(19);
			return;
		default:
			view.setText(failed ? "\u041e\u0448\u0438\u0431\u043a\u0430!"
					: (succeeded ? ""
							: statusText + progressDots()));
			view.setEnabled(failed);
			// A percentage is shown only during an unfinished transfer of known size: 512 of 2048
			// bytes gives 25%.
			if (totalBytes > 0 && !succeeded && !failed)
				view.setHint((downloadedBytes * 100 / totalBytes) + "%");
			else
				view.setHint((java.lang.String) null);
			content.tickAnimation();
			return;
		}
	}

	private java.lang.String progressDots() {
		// dotCounter cycles from 0 to 12 and is read before incrementing. Values 0 to 3 give no
		// dot, 4 to 7 one, 8 to 11 two and 12 three, so the start value 12 makes the first call
		// show three dots.
		int count = dotCounter >> 2;
		dotCounter++;
		if (dotCounter > 12) dotCounter = 0;
		java.lang.StringBuffer sb = new java.lang.StringBuffer(count);
		for (int i = 0; i < count; i++) sb.append('.');
		return sb.toString();
	}

	// reads up to aLength bytes, stopping early on end of stream or cancel
	private byte[] readFully(java.io.InputStream aStream, int aLength) throws java.io.IOException {
		byte[] empty = new byte[0];
		if (aLength <= 0)
			return empty;
		// Chunks are at most 1024 bytes: a request for 2500 reads up to 1024, 1024 and 452.
		int bufSize = Math.min(aLength, 1024);
		byte[] buffer = new byte[bufSize];
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try {
			int totalRead = 0;
			// The loop starts with bytesRead at 0 and reads at the end of each pass. The -1 from
			// end of stream is therefore tested before it could be added to the counts.
			for (int bytesRead = 0; totalRead < aLength && bytesRead != -1 && !cancelled;
					bytesRead = aStream.read(buffer, 0, Math.min(bufSize, aLength - totalRead))) {
				// downloadedBytes grows with every chunk, header included, and feeds the
				// percentage in tickAnimation.
				downloadedBytes += bytesRead;
				totalRead += bytesRead;
				if (bytesRead > 0)
					out.write(buffer, 0, bytesRead);
			}
			// The result may be shorter than aLength, so callers compare its length.
			return out.toByteArray();
		} finally {
			out.close();
		}
	}

	/**
	 * Mode values; only 1 and 2 have branches in run.
	 */
	private static final int MODE_DOWNLOAD_MAP = 1;
	private static final int MODE_UPDATE_CHECK = 2;
	private static final int MODE_SENDING = 4;
	/**
	 * volatile because the worker reads it at the start of run while the UI thread sets it in
	 * onShow.
	 */
	private static volatile boolean active = false;
	private static int mode;
	private static int mapId;
	private static java.lang.String errorMessage;
	/**
	 * Set by the cancel key and by showError, and polled by the worker between steps and inside
	 * readFully.
	 */
	private static boolean cancelled;
	private static boolean failed;
	private static java.lang.String startupUrlBase = "http://mobile.metro.example/metro/startup/?app_version=";
	private static java.lang.String platformParam = "&app_platform=";
	private static unnamed.Record startupInfo;
	private static java.lang.String statusText = "";
	public static boolean loading = false;
	/**
	 * Byte counters written by the worker in readFully and read by tickAnimation for the
	 * percentage.
	 */
	private int totalBytes = 0;
	private int downloadedBytes = 0;
	private boolean succeeded;
	/**
	 * onShow starts a new thread only while this is null; run's finally blocks clear it.
	 */
	private java.lang.Thread worker;
	private int dotCounter = 12;
	private unnamed.TextItem view;

	private static final int MODE_CITY_LIST_CHECK = 5;
}
