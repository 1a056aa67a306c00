import java.util.Vector;

/*
 * One script command. BattleScreen.runCommand runs it by type; while active is true the step that
 * holds it is not finished.
 *
 * Script text format (read by readScripts; UTF-8, every line ends in CRLF, the last one too):
 *
 *   @script|@sid=1001|@auto=0|@sight=0|@icon=0
 *   @step
 *   @cmd|@type=11|@value=1001
 *   @cmd|@type=1
 *   @step
 *   @cmd|@type=0|@actor=5|@text=...
 *   @end
 *
 * - @script opens a script: @sid is its id (global; "done" is kept as *sid& in doneScripts),
 *   @auto=1 runs it on contact, @sight=1 makes its NPC spot the player, @icon is the prompt icon.
 *   Missing @auto/@sight/@icon count as 0.
 * - @step opens a step; its @cmd lines start together, the next step starts when none is running.
 * - @cmd is one command. @type is the command id of BattleScreen.runCommand; the other fields, all
 *   optional, fill the command's fields:
 *     @value=n      Actor2.value (the argument)         @a= @b= @c= @d=  Actor2.codeA..codeD
 *     @first=n      Actor2.firstValue                   @second=n        Actor2.secondValue
 *     @ids=1,2      Actor2.ids                          @counts=1,1      Actor2.counts
 *     @x=n @y=n     Actor2.x/y, MoveEvent.targetX/Y, MapEvent.x/y, FollowEvent.focusX/focusY
 *     @units=id&level,...  Actor2.units, the enemies (Combatants; level -1 = party max + 0..4)
 *     @unit=id&level       Actor2.unit, the Combatant that joins (type 36)
 *     @option=1     Actor2.option                       @actor=id        the actor (man id; 1 = player)
 *     @target=s     Actor2.target (a file name, e.g. the animation of type 89)
 *     @text=s       MessageEvent.text, SpecialCommand.content
 *     @subtitle=s   MessageEvent.imagePath              @id=n            MessageEvent.id
 *     @close=1      MessageEvent.facesPlayer            @flag=1          MessageEvent.blankBackground
 *     @toward=1     MoveEvent.towardPlayer              @map=n           MapEvent.mapId
 *     @dir=s        MapEvent.direction: left, up, right, down (or -1, 0, 1, 2)
 *     @speed=n      FollowEvent.panSpeed, MoveEvent.speed (the walking speed)   @hero=1  FollowEvent.followHero
 *     @options=a,b  SpecialCommand.options              @branch=sid,sid  the script run for each option
 *   Types 0, 5, 16, 56, 65, 67, 68, 69 build a MessageEvent, 3 a MoveEvent, 4 a MapEvent, 6 a
 *   FollowEvent, 7 a RequestEvent, 12 a SpecialCommand, every other type an Actor2.
 *   Fields each type reads (sid = a script id; px = map pixels):
 *     0 talk: actor (needed), text, close, flag (black backdrop)     1/2 letterbox in/out
 *     3 walk: actor, x/y or toward, speed
 *     4 map: map, x/y px (-99 centre, -1 keep), dir                    5 message box: text
 *     6 camera pan: x/y or hero, speed       7 actor state: actor, value
 *     8/9 shake on/off     10 flash 15 frames     11 mark done: value = sid
 *     12 choice: text, options, branch (a choice ends its script: put it in the last step)
 *     (a goto, a branch test or a battle replaces the running script: give it a step of its own)
 *     13 actor action and face the player: actor, value     14 actor facing: actor, value
 *     15 actor action: actor, value          16 notice line: text     19 world map: value
 *     20 gain item: value     21 accept task: value     22 place actor (and party if player): actor, value = facing, x/y
 *     24 world map after the command        25 lose one item: value     26 complete task: value
 *     28 open the shop (EquipmentMenu 74)     30 lose every such item: value     31 gold +value
 *     33/34 ending, back to the title         35 battle: units, x = win sid, y = lose sid, option
 *     36 join: unit    37 goto: value = sid     38 end the script in screen state value
 *     39 reload map, then goto value (-1: back to the map)      40 heal the party
 *     41 paid prompt to win the coming battle: a = sid if paid, b = sid if not (fight it)
 *     43 leave team: value (-1 random)
 *     44 mark task effect used: value        45 drop task: value
 *     branches, to a if true, else b: 42 hero value in party, 46 party max level >= value,
 *       47/53 gold >= value, 52 collection % >= value, 57 party size >= value,
 *       75 party level sum >= value, 76 has item value, 79 has items ids x counts;
 *       54 has item a, count b: to c, else d
 *     48 gold -value   49 clear party   50 clear collection   51 clear items   55 lose item: value
 *     56 scrolling text: text                57 see branches          58 reset story state
 *     59 actor command: actor, value        60 actor layer flag: actor, value 1/0
 *     61 sword flash    62 wipe: value 0..3    63 weather: value 0/1    64 weather off
 *     65 banner: text = .ani file           66 NPC sprite: actor, value    67 NPC portrait: actor, text = image
 *     68 report: id, text (a&b,...)         69 floating text: text, subtitle = image, id = speed
 *     70/71 hide/show NPC: value            72 flying: value 1/0
 *     73 party -> reserve, 74 reserve -> party: value = unit id
 *     77/78 hide/show NPC on a map: first, second           80 remove items: ids, counts
 *     82 reputation +value   84/85 advisor join/leave: value   86 reserve exp +value
 *     87/88 follower add/remove: value      89 effect: target = .ani, value = action, a/b = x/y px (-1 centre)
 *     90 overlay: value 0 on, else off       91 autosave   92 unlock scene: value   93 creature info: value
 * - @end closes the script. Lines outside @script..@end (npc, marker, ...) are skipped.
 *
 * Parser, for the per-map loader:
 *   static Vector readScripts(String text, int start, int end, BattleScreen screen)
 * returns a Vector of scripts, one for each @script record between start and end, in the layout
 * [0] sid String, [1] "1"/"0" contact, [2] "1"/"0" sight, [3] icon String, [4..] steps, each step
 * a Vector of Figures. @actor ids are looked up when the script is read, in screen.actors, then
 * screen.player (the player, id 1); so put every actor of the map into screen.actors before
 * reading its scripts. @units builds the enemies with screen.createUnit(id, level, null, -1).
 * A choice's @branch ids are looked up when the choice is made, among every script of the map,
 * like a goto (BattleScreen.findScript).
 *
 * A command handed to a BattleUnit (moveTo, runCommand, startAction) is finished by
 * screen.clearCallback(figure) and then screen.advance(), like every other command.
 */
class Figure {
	int type;
	// Set while the command runs; the step that holds it is finished when no command is active.
	boolean active;

	Figure(int type) {
		this.type = type;
	}

	static Vector readScripts(String text, int start, int end, BattleScreen screen) {
		Vector scripts = new Vector();
		Vector script = null;
		Vector step = null;
		int pos = start;
		while (pos < end) {
			int eol = text.indexOf('\n', pos);
			if (eol == -1 || eol > end) {
				eol = end;
			}
			String line = text.substring(pos, eol);
			pos = eol + 1;
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.startsWith("@script|") || line.equals("@script")) {
				script = new Vector();
				step = null;
				script.addElement(field(line, "sid", "0"));
				script.addElement(field(line, "auto", "0"));
				script.addElement(field(line, "sight", "0"));
				script.addElement(field(line, "icon", "0"));
			} else if (script == null) {
				continue;
			} else if (line.equals("@step")) {
				step = new Vector();
				script.addElement(step);
			} else if (line.startsWith("@cmd|")) {
				if (step == null) {
					step = new Vector();
					script.addElement(step);
				}
				step.addElement(readCommand(line, screen));
			} else if (line.equals("@end")) {
				scripts.addElement(script);
				script = null;
				step = null;
			}
		}
		return scripts;
	}

	static Figure readCommand(String line, BattleScreen screen) {
		int type = Integer.parseInt(field(line, "type", "0"));
		String text = field(line, "text", "");
		Actor actor = findActor(screen, Integer.parseInt(field(line, "actor", "0")));
		int x = Integer.parseInt(field(line, "x", "0"));
		int y = Integer.parseInt(field(line, "y", "0"));
		switch (type) {
			case 0:
			case 5:
			case 16:
			case 56:
			case 65:
			case 67:
			case 68:
			case 69: {
				MessageEvent m = new MessageEvent(type, text, actor);
				m.imagePath = field(line, "subtitle", "");
				m.id = Integer.parseInt(field(line, "id", "0"));
				m.facesPlayer = field(line, "close", "0").equals("1");
				m.blankBackground = field(line, "flag", "0").equals("1");
				return m;
			}
			case 3: {
				MoveEvent m = new MoveEvent(actor, x, y, field(line, "toward", "0").equals("1"));
				m.speed = Integer.parseInt(field(line, "speed", "2"));
				return m;
			}
			case 4:
				return new MapEvent(Integer.parseInt(field(line, "map", "0")), x, y, direction(field(line, "dir", "2")));
			case 6: {
				FollowEvent f = new FollowEvent(x, y);
				f.panSpeed = Integer.parseInt(field(line, "speed", "0"));
				f.followHero = field(line, "hero", "0").equals("1");
				return f;
			}
			case 7:
				return new RequestEvent(actor, Integer.parseInt(field(line, "value", "0")));
			case 12:
				return new SpecialCommand(text, list(field(line, "options", "")), list(field(line, "branch", "")), screen);
		}
		Actor2 a = new Actor2(type, Integer.parseInt(field(line, "value", "0")));
		a.actor = actor;
		a.x = x;
		a.y = y;
		a.codeA = Integer.parseInt(field(line, "a", "0"));
		a.codeB = Integer.parseInt(field(line, "b", "0"));
		a.codeC = Integer.parseInt(field(line, "c", "0"));
		a.codeD = Integer.parseInt(field(line, "d", "0"));
		a.firstValue = Integer.parseInt(field(line, "first", "0"));
		a.secondValue = Integer.parseInt(field(line, "second", "0"));
		a.ids = numbers(field(line, "ids", ""));
		a.counts = numbers(field(line, "counts", ""));
		a.option = field(line, "option", "0").equals("1");
		String target = field(line, "target", null);
		if (target != null) {
			a.target = target;
		}
		String unit = field(line, "unit", null);
		if (unit != null) {
			int split = unit.indexOf('&');
			a.unit = screen.createUnit(Integer.parseInt(unit.substring(0, split)),
					Integer.parseInt(unit.substring(split + 1)), null, -1);
		}
		String[] units = list(field(line, "units", ""));
		a.units = new Vector();
		for (int i = 0; i < units.length; i++) {
			int split = units[i].indexOf('&');
			a.units.addElement(screen.createUnit(Integer.parseInt(units[i].substring(0, split)),
					Integer.parseInt(units[i].substring(split + 1)), null, -1));
		}
		return a;
	}

	// The value of "@key=" in a "|"-separated record, or def when the record has no such field.
	static String field(String line, String key, String def) {
		String record = "|" + line;
		int at = record.indexOf("|@" + key + "=");
		if (at == -1) {
			return def;
		}
		int from = at + key.length() + 3;
		int to = record.indexOf('|', from);
		return record.substring(from, to == -1 ? record.length() : to);
	}

	static String[] list(String value) {
		Vector parts = new Vector();
		int from = 0;
		while (value.length() > 0) {
			int cut = value.indexOf(',', from);
			if (cut == -1) {
				parts.addElement(value.substring(from));
				break;
			}
			parts.addElement(value.substring(from, cut));
			from = cut + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static int[] numbers(String value) {
		String[] parts = list(value);
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i]);
		}
		return result;
	}

	// Facing as BattleUnit keeps it: -1 left, 0 up, 1 right, 2 down.
	static int direction(String value) {
		if (value.equals("left")) {
			return -1;
		} else if (value.equals("up")) {
			return 0;
		} else if (value.equals("right")) {
			return 1;
		} else if (value.equals("down")) {
			return 2;
		}
		return Integer.parseInt(value);
	}

	static Actor findActor(BattleScreen screen, int id) {
		if (id == 0 || screen == null) {
			return null;
		}
		if (screen.actors != null) {
			for (int i = 0; i < screen.actors.length; i++) {
				if (screen.actors[i] != null && screen.actors[i].id == id) {
					return screen.actors[i];
				}
			}
		}
		if (screen.player != null && screen.player.id == id) {
			return screen.player;
		}
		return null;
	}
}
