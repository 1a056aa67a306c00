/*
 * A command that shows text: a talk with the actor's portrait (0), a message box (5), scrolling
 * text (56), a floating text in font subtitle with animation id (69), and the like.
 */
class MessageEvent extends Figure {
	String text;
	Actor actor;
	String subtitle;
	int id;
	// closesActor turns the speaking actor to the player first; flag blacks out the map behind
	// the talk (blankBackground).
	boolean closesActor;
	boolean flag;

	MessageEvent(int type, String text, Actor actor) {
		super(type);
		this.text = text;
		this.actor = actor;
	}
}
