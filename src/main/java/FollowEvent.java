/*
 * Type 6: pan the camera to focusX/focusY (the focus x/y in px), or to the player when
 * followHero; panSpeed is the step per frame, 0 for the default.
 */
class FollowEvent extends Figure {
	int focusX;
	int focusY;
	int panSpeed;
	boolean followHero;

	FollowEvent(int focusX, int focusY) {
		super(6);
		this.focusX = focusX;
		this.focusY = focusY;
	}
}
