package unnamed;

/**
 * The details of one SMS message (command 9110): sender, phone number, time of reception, and the
 * reported position or the text.
 */
public final class MessageScreenFactory extends BaseMenuScreen
{
	private MessageScreenFactory(ViewBase view, Message2 message)
	{
		super(view, Resources.getLocalisedText(9110));
		// no middle soft key
		this.middleSoftKey = -1;
		// A null message leaves the screen with its title only.
		if(message == null)
			return;
		menu.appendLine(message.getSender());
		menu.appendLine(Resources.getLocalisedText(2507) + " " + message.getAddress());
		menu.appendLine(message.getTimeLabel());
		// A position report shows its fix with the fix's own local time. Any other message shows
		// its text.
		if(message.fix != null)
		{
			menu.appendLine(Resources.getLocalisedText(2501));
			menu.appendLine(message.fix.toString());
			menu.appendLine(MeasureFormat.formatDateTime(Settings.toLocalTime(message.fix.timestamp)));
		}
		else
		{
			menu.appendLine(message.getBody());
		}
	}

	public static BaseScreen3 create(ViewBase view, Message2 message)
	{
		return new MessageScreenFactory(view, message);
	}
}
