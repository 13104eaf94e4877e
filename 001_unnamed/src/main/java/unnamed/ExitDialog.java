package unnamed;

// Two-choice prompt; each choice opens its own screen.
public final class ExitDialog extends HelpScreen
{
	/**
	 * The first choice always opens screen 20.
	 */
	private int primaryCode = 20;
	private int secondaryCode;

	/**
	 * Creates the prompt; the second choice opens the given screen.
	 */
	public ExitDialog(String head_text, String body_text, int parentScreen, int windowHeight, int secondaryCode) {
		super(head_text, body_text, 0, 0, parentScreen, windowHeight, 0);
		this.secondaryCode = secondaryCode;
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
			MetroCanvas.setScreen(this.primaryCode);
			break;
		case 234011:
			MetroCanvas.setScreen(this.secondaryCode);
			break;
		}
		updateScroll();
	}
}
