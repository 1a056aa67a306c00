/*
 * The branches of a choice: the script id each answer leads to. The script is looked up when the
 * answer is picked, among every script of the current map, like a goto.
 */
class ScriptContext {
	BattleScreen screen;
	String[] answers;
	String[] scriptIds;

	ScriptContext(BattleScreen screen, String[] answers, String[] scriptIds) {
		this.screen = screen;
		this.answers = answers;
		this.scriptIds = scriptIds;
	}

	// The full script (id, contact, sight, icon, steps...) for this answer; null if it has none.
	java.util.Vector branch(String answer) {
		for (int i = 0; i < answers.length && i < scriptIds.length; i++) {
			if (answers[i].equals(answer)) {
				return screen.findScript(Integer.parseInt(scriptIds[i]));
			}
		}
		return null;
	}
}
