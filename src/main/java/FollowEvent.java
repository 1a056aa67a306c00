/*
 * Type 6: pan the camera to leaderId/followerId (the focus x/y in px), or to the player when
 * followHero; panSpeed is the step per frame, 0 for the default.
 */
class FollowEvent extends Figure {
	int leaderId;
	int followerId;
	int panSpeed;
	boolean followHero;

	FollowEvent(int leaderId, int followerId) {
		super(6);
		this.leaderId = leaderId;
		this.followerId = followerId;
	}
}
