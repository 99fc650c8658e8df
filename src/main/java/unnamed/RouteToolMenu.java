/*
 * Keeps one lazily created menu of six fixed commands. open returns that menu, rebinding it to the
 * latest view instead of building a new one.
 */
package unnamed;

public final class RouteToolMenu extends SmartMenu {
	private static RouteToolMenu instance = null;

	private static final int[] menuIds = { 9371, 9441, 9140, 9461, 9451, 9130 };

	private RouteToolMenu(ViewBase view) {
		super(view, menuIds, Resources.getLocalisedString("MENUHEADER_ROUTE_TOOL"));
	}

	public static BaseScreen3 open(ViewBase view) {
		if (instance == null) {
			instance = new RouteToolMenu(view);
		} else {
			instance.view = view;
		}
		return instance;
	}
}
