/*
 * Type 12: asks content with the answers options; script.branch(answer) is the script that the
 * answer runs.
 */
class SpecialCommand extends Figure {
	String content;
	String[] options;
	ScriptContext script;

	SpecialCommand(String content, String[] options, String[] branches, BattleScreen screen) {
		super(12);
		this.content = content;
		this.options = options;
		this.script = new ScriptContext(screen, options, branches);
	}
}
