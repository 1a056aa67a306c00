/*
 * Type 7: sets the animation state of target to value.
 */
class RequestEvent extends Figure {
	Actor target;
	int value;

	RequestEvent(Actor target, int value) {
		super(7);
		this.target = target;
		this.value = value;
	}
}
