package unnamed;

import java.util.Vector;

/**
 * The distance tool of the map (9190): points are added at the map cursor, and the length of the
 * line through them, or the distance from the cursor to the own position or to the navigation target,
 * is shown as a note.
 */
public final class AlertScreen extends SmartMenu {
	private static AlertScreen instance = null;
	private static final int[] menuIds = new int[] {
		10551,
		10561,
		10571,
		10581,
		10591,
	};
	/** The points added at the cursor (GeoPoint). */
	private final Vector points = new Vector();

	private AlertScreen(ViewBase view) { super(view, menuIds, Resources.getLocalisedText(9190)); }

	/** Gets the single instance of the tool for the given (map) view. */
	public static BaseScreen3 getInstance(ViewBase view) {
		// Only one tool exists; later calls just rebind the view, so the added points are kept
		// between openings.
		if (instance == null)
			instance = new AlertScreen(view);
		else
			instance.view = view;
		return instance;
	}

	public final boolean isCommandEnabled(int command) {
		// The view must be a MapScreen. The cursor is read once, so every command measures from
		// the same position.
		GeoPoint cursor = ((MapScreen) view).currentPosition();
		switch (command) {
			case 10551:
				// The new point is added first, so the length shown already includes it.
				points.addElement(cursor);
				showDistance(10551, lineLength());
				return true;
			case 10561:
				showDistance(10561, lineLength());
				return true;
			case 10571:
				points.removeAllElements();
				return true;
			case 10581: {
				GpsState gps = EngineManager.getGpsEngine().getCurrentGpsData();
				// With no GPS data or no valid fix, nothing is shown but the command still counts
				// as handled.
				if (gps != null && gps.position.position.isValid()) {
					showDistance(10581, GeoMath.distance(cursor, gps.position.position, false));
				}
				return true;
			}
			case 10591: {
				Target target = TargetManager.getNavTarget();
				if (target != null && target.hasPosition()) {
					showDistance(10591, GeoMath.distance(cursor, target.getPosition(), false));
				}
				return true;
			}
			default:
				return false;
		}
	}

	/** Length of the line through the added points, in metres. */
	private double lineLength() {
		double length = 0.0;
		// Starts at 1 because each step joins point i-1 to point i; with fewer than two points the
		// length is 0.
		for (int i = 1; i < points.size(); i++) {
			length += GeoMath.distance((GeoPoint) points.elementAt(i - 1), (GeoPoint) points.elementAt(i), false);
		}
		return length;
	}

	private static void showDistance(int labelId, double metres) {
		StringBuffer distance = new StringBuffer();
		MeasureFormat.appendDistanceAuto(metres, distance);
		DisplayQueue.showNotice(Resources.getLocalisedText(labelId) + ": " + distance);
	}
}
