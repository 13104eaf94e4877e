package unnamed;

import ru.yandex.metro.App;

/**
 * Yes/No prompt for the update page. "Да" opens the page for this version in the browser and
 * exits; "Нет" goes on to the screen the splash would open, or back to the settings when opened
 * from there.
 */
public final class UpdateScreen extends HelpScreen {
    /**
     * Screen for "Нет", set by the opener; -1 goes on as after the splash. It is taken once.
     */
    static int returnScreen = -1;
    private int backScreen;

    public UpdateScreen(String title, String body, int width, int height) {
        super(title, body, 0, 0, width, height, 0);
        // The opener's choice is read once and cleared, so a later prompt built without setting it
        // falls back to -1.
        this.backScreen = returnScreen;
        returnScreen = -1;
    }

    public final void load() {
        MetroCanvas.setSoftKeys(234010, 234011);
    }

    public final void unload() {
        switch (MetroCanvas.getCurrentKey()) {
        case 234010:
            try {
                Formatter.runInThreadAndWait(new StringBuffer().append("http://m.metro.example/update/?ver=").append(App.version).toString());
            } catch (Exception e) {
            }
            MetroCanvas.setScreen(20);
            break;
        case 234011:
            if (this.backScreen != -1) {
                MetroCanvas.setScreen(this.backScreen);
            } else if (!App.firstRun && RouteData.getCityIndex() < 4) {
                MetroCanvas.setScreen(8);
            } else {
                MetroCanvas.setScreen(9);
            }
            break;
        }
        updateScroll();
    }
}
