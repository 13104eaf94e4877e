package unnamed;

// Two-choice prompt; each choice opens its own screen.
public final class ExitDialog extends HelpScreen
{
	/**
	 * The first choice always opens screen 20.
	 */
	private int yesScreen = 20;
	private int noScreen;

	/**
	 * Creates the prompt; the second choice opens the given screen.
	 */
	public ExitDialog(String title, String body, int width, int height, int noScreen) {
		super(title, body, 0, 0, width, height, 0);
		this.noScreen = noScreen;
	}

	// offer the two choices
	public final void load(){
		MetroCanvas.setSoftKeys(234010, 234011);
	}

	// Open the screen that matches the chosen key.
	public final void unload() {
		// Any other key opens nothing, but the scroll state is still updated.
		switch(MetroCanvas.getCurrentKey())
		{
		case 234010:
			MetroCanvas.setScreen(this.yesScreen);
			break;
		case 234011:
			MetroCanvas.setScreen(this.noScreen);
			break;
		}
		updateScroll();
	}
}
