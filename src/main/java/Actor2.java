import java.util.Vector;

/*
 * The generic script command: every type without a class of its own. value is the argument;
 * codeA..codeD are branch script ids (checkItemCount uses codeA/codeB as item id and count);
 * x and y are a position or, for a battle, the win and lose script ids.
 */
class Actor2 extends Figure {
	int value;
	int codeA;
	int codeB;
	int codeC;
	int codeD;
	int firstValue;
	int secondValue;
	int[] ids;
	int[] counts;
	int x;
	int y;
	Combatant unit;
	Vector units;
	boolean option;
	Actor actor;
	String target;

	Actor2(int type, int value) {
		super(type);
		this.value = value;
	}

	Actor2(int type, int value, BattleUnit actor) {
		super(type);
		this.value = value;
		this.actor = actor;
	}
}
