/*
 * A command that shows text: a talk with the actor's portrait (0), a message box (5), scrolling
 * text (56), a floating text with image imagePath at speed id (69), and the like.
 */
class MessageEvent extends Figure {
	String text;
	Actor actor;
	String imagePath;
	int id;
	// facesPlayer turns the speaking actor to the player first; blankBackground blacks out the map
	// behind the talk.
	boolean facesPlayer;
	boolean blankBackground;

	MessageEvent(int type, String text, Actor actor) {
		super(type);
		this.text = text;
		this.actor = actor;
	}
}
