import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Screen {
	static BattleScreen instance = null;
	static GameScreen canvas = null;
	Grid map = new Grid();
	Image effectImage = null;
	boolean letterboxVisible = false;
	static int gotoCounter = 0;
	static String currentText = null;
	static String[] currentTextLines = null;
	int messageScroll = 999;
	boolean spotlightOn = false;
	Animation shadowAnim;
	int cellSize = 16;
	static int viewColumns = 8;
	static int viewRows = 9;
	static int frameCounter = 0;
	int playerX = 10;
	int playerY = 10;
	int cameraX;
	int cameraY;
	int offsetX;
	int offsetY;
	int barHeight = 0;
	static int screenState = 0;
	String dialogText = "";
	int dialogTimer = 0;
	int typedLength;
	static String[] dialogPages = null;
	static int pageIndex = 0;
	Actor ActorOnDialog = null;
	static Image arrowImage2 = null;
	Image promptImage = null;
	Image speakerImage = null;
	static Image cursorImage2 = null;
	static Image sideArrowImage = null;
	Image hudImage = null;
	Image exitArrowImage = null;
	static Image digitSheet = null;
	String[] labels = null;
	boolean aligned = false;
	Animation beAttackAnim = null;
	static ManEntry[] manEntries = null;
	Unit targetCard = null;
	Unit targetUnit;
	int cursor = 0;
	static Vector history = new Vector();
	Actor[] actors;
	Vector markers = new Vector();
	Vector currentList = null;
	BattleUnit player = null;
	static int animFrame = 0;
	String banner = "";
	int currentPlayer = 0;
	Vector activeItems = new Vector();
	Spark currentItem = null;
	static int difficulty = 1;
	static Image bgImage = null;
	static int[][] heightMap = null;
	int targetIndex = -1;
	boolean blankBackground = false;
	static Image spellEffectImage = null;
	boolean showPrompt = false;
	int hoverIndex;
	Image portraitImage2 = null;
	int fadeTick = 0;
	boolean autoPlay = true;

	void drawSkillMenu(Graphics graphics, Unit unit, int index) {
		int savedColor = graphics.getColor();
		graphics.setColor(255, 255, 255);

		int skillCount = countSkills(unit);
		int slotHeight = 20;
		// This local barHeight hides the field of the same name, so it does not follow the
		// letterbox height.
		int barHeight = 80;
		int menuWidth = canvas.getWidth() - 10 * 2;
		int menuX = (canvas.getWidth() - menuWidth) / 2;
		int menuY = (canvas.getHeight() - barHeight) / 2;

		drawTitledPanel(graphics, menuX, menuY - slotHeight, menuWidth, slotHeight);
		CharacterScreen.drawStatRow(graphics, menuX + 10, menuY - slotHeight + 3, unit.name, unit.level, false);
		drawDialogFrame(graphics, menuX, menuY, menuWidth, barHeight);

		if (skillCount > 0) {
			int itemHeight = GameScreen.font.getHeight();
			int visibleCount = barHeight / itemHeight;
			int total = skillCount;
			int startIdx;
			int endIdx;
			// The list scrolls only once the selection passes the last visible row, and then the
			// selection stays on the bottom row. With barHeight 80 and a 16 px font, 5 rows fit,
			// so index 7 shows rows 3 to 7.
			if (index < visibleCount) {
				startIdx = 0;
				endIdx = startIdx + visibleCount < total ? startIdx + visibleCount : total;
			} else {
				startIdx = index - (visibleCount - 1);
				endIdx = startIdx + visibleCount < total ? startIdx + visibleCount : total;
			}
			int y = menuY + 3;
			for (int i = startIdx; i < endIdx; i++) {
				int skillId = unit.skillEntries[i][0];
				if (index == i) {
					// The cursor moves 3 px back and forth, switching every 6 frames.
					int cursorX = menuX + (frameCounter / 6 % 2) * 3;
					int cursorY = y + (itemHeight - cursorImage2.getHeight()) / 2;
					graphics.drawImage(cursorImage2, cursorX, cursorY, 0);
				}
				String text = SkillInfo.getSkillLabel(skillId, this) + "  \u6d88\u8017 " + SkillInfo.getSkillCost(unit.skillEntries[i][0], this);
				graphics.setColor(255, 255, 255);
				drawOutlinedText(graphics, text, menuX + 18, y, 16777215, 0);
				y += itemHeight;
			}
			if (startIdx > 0) {
				int arrowX = (canvas.getWidth() - 14) >> 1;
				int arrowY = menuY - 6 - (frameCounter / 6 % 2) * 2;
				Util.drawImageFrame(canvas, graphics, arrowImage2, arrowX, arrowY, 14, 8, 0);
			}
			if (endIdx < total) {
				int arrowX = (canvas.getWidth() - 14) >> 1;
				int arrowY = menuY + barHeight - 4 - (frameCounter / 6 % 2) * 2;
				Util.drawImageFrame(canvas, graphics, arrowImage2, arrowX, arrowY, 14, 8, 1);
			}

			// 描述区域
			int descX = 0;
			int descWidth = canvas.getWidth();
			int descHeight = itemHeight * 3 + 5;
			drawDialogFrame(graphics, descX, canvas.getHeight() - descHeight, descWidth, descHeight);

			// The description is wrapped only while textLines is null. It must be reset to null
			// when the selection changes, or the previous skill's text stays on screen.
			if (MenuScreen.textLines == null) {
				MenuScreen.textLines = Util.wrapText(SkillInfo.getSkillDescription(unit.skillEntries[index][0], instance), descWidth - 10, canvas);
				MenuScreen.textOffset = 0;
			}

			if (MenuScreen.textOffset > 0) {
				int leftArrowX = descX - 5 + (frameCounter / 4 % 2) * 2;
				int leftArrowY = canvas.getHeight() - descHeight + ((descHeight - sideArrowImage.getHeight()) >> 1);
				Util.drawImageFrame(canvas, graphics, sideArrowImage, leftArrowX, leftArrowY, 8, 14, 0);
			}
			if (MenuScreen.textOffset < MenuScreen.textLines.length - 1) {
				int rightArrowX = descX + descWidth - 3 - (frameCounter / 4 % 2) * 2;
				int rightArrowY = canvas.getHeight() - descHeight + ((descHeight - sideArrowImage.getHeight()) >> 1);
				Util.drawImageFrame(canvas, graphics, sideArrowImage, rightArrowX, rightArrowY, 8, 14, 1);
			}

			// descHeight is 3 rows plus 5, so 3 lines fit and 2 px are left over. That remainder
			// is split above the text. With a 16 px font: 53 high, 3 lines, 1 px shift.
			int lineCount = (descHeight - 3) / itemHeight;
			int remainder = descHeight - 3 - lineCount * itemHeight;
			int textX = 5;
			int textY = canvas.getHeight() - descHeight;
			graphics.setColor(255, 255, 255);
			for (int i = 0; i < lineCount; i++) {
				if (MenuScreen.textOffset + i < MenuScreen.textLines.length) {
					Util.drawTextLine(canvas, graphics, MenuScreen.textLines[MenuScreen.textOffset + i], textX + 5, textY + 3 + i * itemHeight + remainder / 2, 0);
				}
			}
		} else {
			String empty = "\u65e0\u7279\u6280";
			int emptyX = menuX + ((menuWidth - GameScreen.font.stringWidth(empty)) >> 1);
			drawOutlinedText(graphics, empty, emptyX, menuY + 20, 16777215, 0);
		}

		graphics.setColor(savedColor);
		drawControls(graphics, true, true);
	}

	/**
	 * Draws a number from digitSheet frames and returns the width used. Every glyph advances 8 px,
	 * so -45 draws a minus, 4 and 5 and returns 24.
	 */
	static int drawNumber(Graphics graphics, long value, int startX, int y) {
		int offset = 0;
		int x = startX;
		if (value < 0) {
			Util.drawImageFrame(canvas, graphics, digitSheet, x, y, 6, 9, 12); // minus sign
			offset += 8;
			x += 8;
		}
		// Only the magnitude is split into digits, because the sign has already been drawn as its
		// own glyph.
		String s = "" + Math.abs(value);
		int len = s.length();
		String digit = "";
		for (int i = 0; i < len; i++) {
			digit = s.substring(i, i + 1);
			Util.drawImageFrame(canvas, graphics, digitSheet, x, y, 6, 9, Integer.parseInt(digit));
			offset += 8;
			x += 8;
		}
		return offset;
	}

	void drawMessageBox(Graphics graphics) {
		int ScrollWidth = canvas.getWidth();
		// messageScroll 999 means no message is showing. A negative value is the slide-in: the box
		// starts at zero height and gains height as messageScroll rises toward 0. The text is
		// drawn only once it reaches 0 or more.
		int lineHeight = GameScreen.font.getHeight();
		// A message is wrapped once. Clear currentTextLines to show a new one.
		if (currentTextLines == null) {
			if (currentText == null) return;
			currentTextLines = Util.wrapText(currentText, ScrollWidth - 30, canvas);
			messageScroll = -1 * (currentTextLines.length * lineHeight + 10);
		}
		int boxHeight = currentTextLines.length * lineHeight + 10;
		// the box goes to the bottom while the player is in the upper half of the map
		int boxBottom;
		if (playerY <= map.rows * Grid.cellHeight / 2) {
			boxBottom = canvas.getHeight();
		} else boxBottom = 0;
		if (messageScroll < 0) {
			int drawHeight = boxHeight - Math.abs(messageScroll);
			drawDialogFrame(graphics, 0, boxBottom == 0 ? boxBottom : boxBottom - drawHeight, canvas.getWidth(), drawHeight);
		} else if (messageScroll != 999) {
			drawDialogFrame(graphics, 0, (boxBottom == 0 ? boxBottom : boxBottom - boxHeight), canvas.getWidth(), boxHeight);
			int textTotalHeight = lineHeight * currentTextLines.length;
			int textStartY = (boxBottom == 0 ? boxBottom : boxBottom - boxHeight);
			int textOffset = (boxHeight - textTotalHeight) >> 1;
			int savedColor = graphics.getColor();
			graphics.setColor(0);
			for (int i = 0; i < currentTextLines.length; i++) {
				graphics.drawString(currentTextLines[i], ((canvas.getWidth() - GameScreen.font.stringWidth(currentTextLines[i])) >> 1), textStartY + textOffset + (i * lineHeight), 0);
			}
			graphics.setColor(savedColor);
		}
	}

	/**
	 * True only when a cell-sized footprint at this point lies fully inside the grid. The
	 * neighbouring cells to the right and below are checked only when the point is not on a cell
	 * boundary. With 16 px cells, x 20 also checks column 2.
	 */
	boolean isInBounds(int worldX, int worldY) {
		// Map boundary
		if (worldX >= 0 && worldX <= Grid.cellWidth * map.columns && worldY >= 0 && worldY <= map.rows * Grid.cellHeight) {
			int cellX = worldX / Grid.cellWidth;
			int cellY = worldY / Grid.cellHeight;

			// -999 marks a neighbour that does not need checking.
			int cellX2 = -999, cellY2 = -999;		// (x + 1, y)
			int cellX3 = -999, cellY3 = -999;		// (x, y + 1)
			int cellX4 = -999, cellY4 = -999;		// (x + 1, y + 1)
			if (worldX % Grid.cellWidth > 0) {
				cellX2 = cellX + 1;
				cellY2 = cellY;
			}
			if (worldY % Grid.cellHeight > 0) {
				cellX3 = cellX;
				cellY3 = cellY + 1;
				cellX4 = cellX + 1;
				cellY4 = cellY + 1;
			}
			boolean result = true;
			if ((cellX != -999 || cellY != -999) && (cellX < 0 || cellX >= map.columns || cellY < 0 || cellY >= map.rows)) {
				result = false;
			}
			if ((cellX2 != -999 || cellY2 != -999) && (cellX2 < 0 || cellX2 >= map.columns || cellY2 < 0 || cellY2 >= map.rows)) {
				result = false;
			}
			if ((cellX3 != -999 || cellY3 != -999) && (cellX3 < 0 || cellX3 >= map.columns || cellY3 < 0 || cellY3 >= map.rows)) {
				result = false;
			}
			if ((cellX4 != -999 || cellY4 != -999) && (cellX4 < 0 || cellX4 >= map.columns || cellY4 < 0 || cellY4 >= map.rows)) {
				result = false;
			}
			return result;
		}
		return false;
	}

	/**
	 * Returns the cells in column-major order. On an axis where the origin lies on a cell
	 * boundary, only that one column or row is returned, whatever the size. With 16 px cells, x 20
	 * and width 16 give columns 1 and 2.
	 */
	int[][] getCoveredCells(int x, int y, int width, int height) {
		int firstColumn = x / Grid.cellWidth;
		int lastColumn;
		if (x % Grid.cellWidth == 0) {
			lastColumn = firstColumn;
		} else {
			lastColumn = (x + width) / Grid.cellWidth;
		}
		int firstRow = y / Grid.cellHeight;
		int lastRow;
		if (y % Grid.cellHeight == 0) {
			lastRow = firstRow;
		} else {
			lastRow = (y + height) / Grid.cellHeight;
		}
		int[][] cells = new int[(lastColumn - firstColumn + 1) * (lastRow - firstRow + 1)][2];
		int count = 0;
		for (int column = firstColumn; column <= lastColumn; column++) {
			for (int row = firstRow; row <= lastRow; row++) {
				cells[count][0] = column;
				cells[count][1] = row;
				count++;
			}
		}
		return cells;
	}

	String getEntryName(int id) {
		return manEntries[findEntryIndex(id)].name;
	}

	/**
	 * The dialog box grows for dialogTimer 0 to 5. At 0 its scale is 10 + 0 - 5 = 5 tenths, so it
	 * is half size. With width 240, the box is 120 wide at 0, 192 at 3 and 240 at 5.
	 */
	void drawDialog(Graphics graphics) {
		int boxHeight = GameScreen.font.getHeight() * 2 + 14;
		// the box grows until dialogTimer reaches 5
		drawTextBox(graphics, canvas.getWidth() - (dialogTimer == 5 ? canvas.getWidth() : canvas.getWidth() / 10 * (10 + dialogTimer - 5)) >> 1,
				canvas.getHeight() - (dialogTimer == 5 ? boxHeight : boxHeight / 10 * (10 + dialogTimer - 5)),
				dialogTimer == 5 ? canvas.getWidth() : canvas.getWidth() / 10 * (10 + dialogTimer - 5),
				dialogTimer == 5 ? boxHeight : boxHeight / 10 * (10 + dialogTimer - 5));
		if (ActorOnDialog != null && speakerImage != null) {
			if (speakerImage.getWidth() >= 50) {
				// The portrait's x is dialogTimer, so it slides in with the box.
				graphics.drawImage(speakerImage, dialogTimer, canvas.getHeight() - boxHeight - speakerImage.getHeight(), 0);
			} else {
				int previousColor = graphics.getColor();
				graphics.drawImage(speakerImage, dialogTimer, canvas.getHeight() - boxHeight - speakerImage.getHeight(), 0);
				graphics.setColor(previousColor);
			}
		}
		// ActorOnDialog is used here without a null check and must be set before the dialog is
		// drawn.
		String speaker = getEntryName(ActorOnDialog.entryId);
		int nameWidth = GameScreen.font.stringWidth(speaker) + 26;
		int nameX = canvas.getWidth() - nameWidth;
		int nameY = canvas.getHeight() - boxHeight - GameScreen.font.getHeight() - 18;
		drawDialogFrame(graphics, nameX, nameY, nameWidth, GameScreen.font.getHeight() + 5);
		int savedColor = graphics.getColor();
		drawOutlinedText(graphics, speaker, nameX + 13, nameY + 3, 0, 9282885);
		graphics.setColor(savedColor);
		int textWidth = canvas.getWidth() - 14;
		if (dialogPages == null) {
			// Each page is about two lines long: twice the line width less one glyph. The page is
			// wrapped again to single lines while it is typed out.
			dialogPages = Util.wrapText(dialogText, textWidth * 2 - GameScreen.font.stringWidth("\u4e00"), canvas);
			pageIndex = 0;
			typedLength = 0;
			// dialogText is cleared so that paging happens once. Setting dialogPages to null
			// starts a new dialog.
			dialogText = null;
		}
		if (dialogPages != null && dialogPages.length > 0) {
			graphics.setColor(0);
			GameScreen.font.getHeight();
			if (typedLength > 0) {
				// typedLength must not exceed the current page's length.
				String[] lines = Util.wrapText(dialogPages[pageIndex].substring(0, typedLength), textWidth, canvas);
				int lineY = canvas.getHeight() - boxHeight + 2;
				if (lines != null) {
					for (int i = 0; i < lines.length; i++) {
						Util.drawTextLine(canvas, graphics, lines[i], 7, lineY, 0);
						lineY += GameScreen.font.getHeight();
					}
				}
			}
			Util.drawImageFrame(canvas, graphics, promptImage, canvas.getWidth() - 14, canvas.getHeight() - 21, 14, 21, frameCounter / 5 % 2);
			graphics.setColor(savedColor);
		}
	}

	void setEntryText(int id, String text) {
		// Does nothing until the entries are loaded.
		if (manEntries != null) {
			manEntries[findEntryIndex(id)].text = text;
		}
	}

	void setEntryValue(int id, int value) {
		if (manEntries != null) {
			manEntries[findEntryIndex(id)].value = value;
		}
	}

	/**
	 * The drawing order matters. Turn events run before the actors are drawn, and they may set
	 * showPrompt, which is cleared right after being drawn. So the prompt shows only on frames
	 * where it is raised again.
	 */
	void drawScene(Graphics graphics) {
		int savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.setColor(savedColor);
		drawMap(graphics);
		int bannerWidth = GameScreen.font.stringWidth(banner) + 6;
		int bannerHeight = GameScreen.font.getHeight() + 6;
		drawDialogFrame(graphics, canvas.getWidth() - bannerWidth, 0, bannerWidth, bannerHeight);
		graphics.setColor(255, 255, 255);
		drawOutlinedText(graphics, banner, canvas.getWidth() - bannerWidth + 3, 3, 16777215, 0);
		if (screenState == 2) {
			processTurnEvents(graphics);
		}
		drawActors(graphics);
		if (letterboxVisible) {
			drawBars(graphics);
		}
		if (spotlightOn) {
			// This centres the viewColumns by viewRows view on a screen of a different size.
			int viewOffsetX = (viewColumns * Grid.cellWidth - canvas.getWidth()) / 2;
			int viewOffsetY = (viewRows * Grid.cellHeight - canvas.getHeight()) / 2;
			if (shadowAnim == null) {
				shadowAnim = new Animation("/shadow.ani");
			}
			int centerX = player.x - instance.cameraX - viewOffsetX;
			int centerY = player.y - instance.cameraY - viewOffsetY - 20;
			Animation.draw(shadowAnim, graphics, centerX, centerY, 0, 0, false);
			// darken everything outside the spotlight
			graphics.setColor(1052688);
			graphics.fillRect(0, 0, canvas.getWidth(), centerY - 52);
			graphics.fillRect(0, 0, centerX - 52, canvas.getHeight());
			graphics.fillRect(0, centerY + 52, canvas.getWidth(), canvas.getHeight() - (centerY + 52));
			graphics.fillRect(centerX + 52, 0, canvas.getWidth() - (centerX + 52), canvas.getHeight());
		}
		if (screenState == 3) {
			if (blankBackground) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			}
			drawDialog(graphics);
		} else if (showPrompt) {
			Util.drawImageFrame(canvas, graphics, promptImage, canvas.getWidth() - 14 >> 1, canvas.getHeight() - 21, 14, 21, frameCounter / 3 % 2);
			showPrompt = false;
		}
		drawForeground(graphics);
		if (screenState != 3) {
			drawControls(graphics, true, true);
		}
	}

	/**
	 * Element 1 equal to "1" makes a hit run at once. Otherwise only the prompt is shown.
	 */
	boolean isFlagSet(Vector vector) {
		return ((String) vector.elementAt(1)).equals("1");
	}

	/**
	 * Checks run in priority order: the player's own list, then markers, then other units, then
	 * items. The first hit sets currentList or currentItem and returns.
	 */
	void processTurnEvents(Graphics graphics) {
		int viewOffsetX = (viewColumns * Grid.cellWidth - canvas.getWidth()) / 2;
		int viewOffsetY = (viewRows * Grid.cellHeight - canvas.getHeight()) / 2;
		if ((player.args != null) && (player.args.size() > 0)) {
			player.setArgs(findUnclickedVector(player.args));
			if ((player.onHit != null) && (player.onHit.size() > 0)) {
				currentList = player.onHit;
				advancePath();
				return;
			}
		}

		int listSize = markers.size();
		Bounds tr = Animation.computeBounds(spriteOf((Actor) player), player.animSet, player.animIndex);

		for (int i = 0; i < listSize; i++) {
			Marker marker = (Marker) markers.elementAt(i);
			Vector args = findUnclickedVector(marker.args);
			// Element 3, the arrow or effect kind, is read only when the list has more than 4
			// entries.
			if (args != null && args.size() > 4) {
				int flag = Integer.parseInt((String) args.elementAt(3));
				if (flag > 0) {
					int baseX = marker.x - instance.cameraX - viewOffsetX + (marker.width - exitArrowImage.getWidth()) / 2;
					int baseY = marker.y - instance.cameraY - viewOffsetY + (marker.height - exitArrowImage.getHeight()) / 2;
					if (flag == 1) {
						int wobble = frameCounter / 3 % 2;
						int shift = (marker.height - exitArrowImage.getHeight()) / 2;
						Util.drawTransformedImage(graphics, exitArrowImage, 0, 0, exitArrowImage.getWidth(),
								exitArrowImage.getHeight(), 0, baseX, baseY + wobble + shift, 0);
					} else if (flag == 4) {
						int shift = -1 * (marker.width - exitArrowImage.getWidth()) / 2;
						int wobble = frameCounter / 3 % 2;
						Util.drawTransformedImage(graphics, exitArrowImage, 0, 0, exitArrowImage.getWidth(),
								exitArrowImage.getHeight(), 5, baseX + wobble + shift, baseY, 0);
					} else if (flag == 2) {
						int shift = -1 * (marker.height - exitArrowImage.getHeight()) / 2;
						int wobble = frameCounter / 3 % 2;
						Util.drawTransformedImage(graphics, exitArrowImage, 0, 0, exitArrowImage.getWidth(),
								exitArrowImage.getHeight(), 3, baseX, baseY + wobble + shift, 0);
					} else if (flag == 3) {
						int shift = (marker.width - exitArrowImage.getWidth()) / 2;
						int wobble = frameCounter / 3 % 2;
						Util.drawTransformedImage(graphics, exitArrowImage, 0, 0, exitArrowImage.getWidth(),
								exitArrowImage.getHeight(), 6, baseX + wobble + shift, baseY, 0);
					} else if (flag == 7) {
						// Kind 7 cycles through 6 steps but draws only the first 3, so the effect
						// blinks.
						int stepX = (marker.width - 9) / 2;
						int stepY = (marker.height - 9) / 2;
						int frame = (frameCounter / 5) % 6;
						if (frame < 3) {
							Util.drawImageFrame(canvas, graphics, effectImage,
									marker.x - instance.cameraX - viewOffsetX + stepX,
									marker.y - instance.cameraY - viewOffsetY + stepY, 9, 9, frame);
						}
					} else if (flag == 8) {
						int stepX = (marker.width - 13) >> 1;
						int stepY = (marker.height - 26) >> 1;
						int frame = (frameCounter / 5) % 3;
						Util.drawImageFrame(canvas, graphics, spellEffectImage,
								marker.x - instance.cameraX - viewOffsetX + stepX,
								marker.y - instance.cameraY - viewOffsetY + stepY, 13, 26, frame);
					}
				}
			}

			// A marker reacts to everyone when tagged "all", or else only when the player's facing
			// matches the tag.
			if (marker.groupTag.equals("all") || marker.groupTag.equals("" + player.facing)) {
				marker.setArgs(findUnclickedVector(marker.args));
				if (collides(playerX + tr.offsetX, playerY + tr.offsetY, tr.width, tr.height,
						marker.x, marker.y, marker.width, marker.height)
						&& (marker.onHit != null) && (marker.onHit.size() > 0)) {
					currentList = marker.onHit;
					if (isFlagSet(currentList)) {
						advancePath();
						return;
					}
					showPrompt = true;
					return;
				}
			}
		}
		if ((actors != null) && (actors.length > 0)) {
			for (int i = 0; i < actors.length; i++) {
				BattleUnit member = (BattleUnit) actors[i];
				if (isDefeated(member.unitId)) continue;
				if (hasPairKey(member.unitId, currentPlayer)) continue;
				if (member == player) continue;
				if (!member.visible) continue;
				Vector memberArgs = findUnclickedVector(member.args);
				Bounds tr2 = Animation.computeBounds(spriteOf((Actor) member), member.animSet, member.animIndex);
				member.setArgs(memberArgs);
				if (memberArgs != null && memberArgs.size() > 4) {
					// Element 2 equal to "1" lets this member notice the player from a distance.
					if (((String) memberArgs.elementAt(2)).equals("1")) {
						// the member sees 20 pixels ahead in the direction it faces
						int facing = member.facing;
						int ax = 0;
						int ay = 0;
						int reach = 20;
						switch (facing) {
						case -1:
							ax = -1 * reach;
							break;
						case 0:
							ay = -1 * reach;
							break;
						case 1:
							ax = reach;
							break;
						case 2:
							ay = reach;
							break;
						default:
							break;
						}
						if (collides(playerX + tr.offsetX, playerY + tr.offsetY, tr.width, tr.height,
								member.x + ax + tr2.offsetX, member.y + ay + tr2.offsetY,
								tr2.width + ax, tr2.height + ay)) {
							if ((member.onHit != null) && (member.onHit.size() > 0)) {
								currentList = member.onHit;
								advancePath();
								return;
							}
						}
					}
				}

				// The player's box is widened by 15 px on each side to find members close enough
				// to talk to.
				int edgeX = playerX + tr.offsetX - 15;
				int edgeY = playerY + tr.offsetY - 15;
				int edgeW = tr.width + 30;
				int edgeH = tr.height + 30;
				if (collides(edgeX, edgeY, edgeW, edgeH,
						member.x + tr2.offsetX, member.y + tr2.offsetY, tr2.width, tr2.height)) {
					// The direction from the player to the member is reversed, and the hit counts
					// only if the player is facing that way.
					int facing = compareDirection(player, member);
					// the player has to face the member
					if (facing == -1) {
						facing = 1;
					} else if (facing == 1) {
						facing = -1;
					} else if (facing == 0) {
						facing = 2;
					} else if (facing == 2) {
						facing = 0;
					}
					if (player.facing == facing) {
						if ((member.onHit != null) && (member.onHit.size() > 0)) {
							currentList = member.onHit;
							if (isFlagSet(currentList)) {
								advancePath();
								return;
							}
							showPrompt = true;
							return;
						}
					}
				}
			}
		}

		// Cleared so that no stale list stays from an earlier frame when nothing was hit.
		currentList = null;
		int itemCount = activeItems.size();
		for (int i = 0; i < itemCount; i++) {
			Spark spark = (Spark) activeItems.elementAt(i);
			if (collides(playerX + tr.offsetX, playerY + tr.offsetY, tr.width, tr.height,
					spark.x, spark.y, 16, 16)) {
				currentItem = spark;
				showPrompt = true;
				return;
			}
		}
		currentItem = null;
	}

	void drawBars(Graphics graphics) {
		int savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);
		canvas.getWidth();
		graphics.fillRect(0, 0, canvas.getWidth(), barHeight);
		graphics.fillRect(0, canvas.getHeight() - barHeight, canvas.getWidth(), barHeight);
		graphics.setColor(savedColor);
	}

	void drawUnitIcon(Graphics graphics, BattleUnit unit, int x, int y) {
		// An iconIndex of -1 hides the icon. Unit 1 drops its icon after more than 30 idle ticks.
		if (unit.iconIndex >= 0) {
			byte wobble = 0;
			// The icon bobs 1 px, switching every 3 frames.
			wobble = (byte) ((frameCounter / 3) % 2);
			Util.drawImageFrame(canvas, graphics, hudImage, x, y - wobble, 16, 15,
					unit.iconIndex);
			if (unit.unitId == 1 && unit.idleTicks > 30) {
				unit.iconIndex = -1;
			}
		}
	}
}
