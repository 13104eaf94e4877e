package unnamed;

/**
 * Question screen: the text with two soft keys, each opening its own screen.
 */
public final class QuestionScreen extends MessageScreen {

	private int leftScreen, rightScreen;


	public QuestionScreen(final String title, final String text, final int w, final int h, final int left, final int right) {
		// The message screen gets the title, the question text and the size.
		super(title, text, 0, 0, w, h, 0);
		leftScreen = left;
		rightScreen = right;
	}


	public final void onShow() {
		// Left and right soft key ids.
		MapCanvas.setSoftKeyIds(65546, 65547);
	}


	public final void onKeyPressed(final int key) {
		switch (key) {
			case 65546:
				MapCanvas.setScreenId(leftScreen);
				break;
			case 65547:
				MapCanvas.setScreenId(rightScreen);
				break;
		}
	}


	public final void tickAnimation() {
		final int action = MapCanvas.getKeyAction();
		// Both of these actions act like the right soft key, and the one below like the left.
		if (action == T9Tables.lastKey || action == T9Tables.prevKey) {
			onKeyPressed(65547);
		}
		else if (action == T9Tables.timeoutMillis) {
			onKeyPressed(65546);
		}

		// The base tick runs after any choice has been made.
		super.tickAnimation();
	}

}
