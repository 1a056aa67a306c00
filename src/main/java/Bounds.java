/**
 * A collision rectangle relative to the point an actor stands on (its feet), as made by
 * Animation.boundsOf from the frame's collision box.
 */
class Bounds {
	int x;
	int y;
	int width;
	int height;
}
