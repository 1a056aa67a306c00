public class ThemeParser {
	BattleScreen owner;
	Animation animation = null;
	String layoutMode = "middle";
	int count = 0;
	int frame = 0;
	boolean ownMode = false;

	public ThemeParser(BattleScreen owner) {
		this.owner = owner;
	}

	public void loadFromText(String filepath) {
		String content = BattleScreen.canvas.readResourceText(filepath);
		// A missing resource comes back as "", so nothing is parsed and animation stays null.
		if ((content == null) || (content.equals(""))) {
			return;
		}
		int st = 0;
		st = content.indexOf("<init>", st);
		String configBlock = content.substring(st + 1, content.indexOf("</init>", st));
		parseConfig(configBlock);
	}

	void parseConfig(String block) {
		int st = 0;

		st = block.indexOf("@name:", 0);
		st = block.indexOf(":", st);
		// Each value runs from the colon after its key to the next "\r\n", so lines must end in
		// CRLF; "@count:12\r\n" gives count 12.
		String name = block.substring(st + 1, block.indexOf("\r\n", st));
		this.animation = new Animation(name);

		// Checked in this order, so the last tag found wins: a block with "@randomtop!" and
		// "@randomall" ends as "randomall".
		if (block.indexOf("@middle", 0) != -1) {
			layoutMode = "middle";
		}
		if (block.indexOf("@randomtop!", 0) != -1) {
			layoutMode = "randomTop";
		}
		if (block.indexOf("@randombottom!", 0) != -1) {
			layoutMode = "randomBottom";
		}
		if (block.indexOf("@randommiddle!", 0) != -1) {
			layoutMode = "randomMiddle";
		}
		if (block.indexOf("@randomtopleft!", 0) != -1) {
			layoutMode = "randomTopLeft";
		}
		if (block.indexOf("@randomall", 0) != -1) {
			layoutMode = "randomall";
		}

		if (block.indexOf("@myOwn", 0) != -1) {
			ownMode = true;
		}

		st = block.indexOf("@count", 0);
		st = block.indexOf(":", st);
		// A value that is not an integer throws NumberFormatException.
		this.count = Integer.parseInt(block.substring(st + 1, block.indexOf("\r\n", st)));
		st = block.indexOf("@frame", 0);
		st = block.indexOf(":", st);
		this.frame = Integer.parseInt(block.substring(st + 1, block.indexOf("\r\n", st)));
	}

	void releaseAnimation(){
		if(this.animation!=null)
			Animation.release(this.animation);
	}
}
