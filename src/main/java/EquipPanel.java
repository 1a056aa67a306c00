/*
 * Shows one combatant's status page inside a battle screen: a stats page, a skill list and an
 * equipment list, plus two overlays for a skill's description and an action menu for an equipped
 * item. The field tab picks both the painter (paintTab) and the key handler (handleKey). Both
 * switches use the same values, 0 to 2 for the pages and 8 and 9 for the overlays. Wrapped
 * description text is kept in the static lines and lineOffset. The overlay painters build it
 * lazily, and key handlers set it to null to force a rebuild. Unequipping or discarding through
 * runAction edits the combatant's gear, recalculates its stats and, for unequip, returns the item
 * to the owner's item list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the paging state for one combatant at a time; character and sprite must be set before any
 * paint or key method runs, since each dereferences them.
 */
public class EquipPanel {
   BattleScreen owner;
   Combatant character = null;
   /**
    * Values 0, 1 and 2 are the stats, skill and equipment pages cycled by left/right keys; 8 is
    * the skill description overlay and 9 the item action menu.
    */
   int tab = 0;
   Animation sprite = null;
   Item selectedItem = null;
   String[] options = null;
   /**
    * Row index on the current page; on the equipment page 0 is the primary gear row and n is the
    * nth slot row, so it ranges 0 to slotTypes.length.
    */
   int cursor = 0;
   /**
    * Selected row of the item action menu, indexing options.
    */
   int menuCursor = 0;
   /**
    * Static, so the skill overlay and the item menu share one wrapped text buffer; null means it
    * must be rewrapped on the next paint.
    */
   static String[] lines = null;
   /**
    * Index of the first wrapped line shown; key handlers wrap it around between 0 and lines.length
    * - 1.
    */
   static int lineOffset = 0;

   public EquipPanel(BattleScreen owner) {
      this.owner = owner;
   }

   /**
    * Steps the sprite row once every 4 ticks of the shared frame counter and wraps it at the frame
    * count of animation 0. For example, with 6 frames, counter 30 gives 30 / 4 = 7 and 7 % 6 = 1.
    */
   void animate() {
      this.character.animRow = BattleScreen.frameCounter / 4 % Animation.frameCount(this.sprite, 0);
   }

   void paintState(Graphics g) {
      // Draws only while the battle screen is in state 20; every other state leaves the panel
      // undrawn.
      switch(BattleScreen.screenState) {
      case 20:
         this.paintTab(g);
      default:
      }
   }

   /**
    * Stats page: the header on top, then the sprite on the left two-fifths and the five stat rows
    * on the right. For example, a 240 px wide canvas gives leftWidth 240 / 5 * 2 = 96 and
    * rightWidth 144.
    */
   void paintHero(Graphics g) {
      byte left = 0;
      int top = this.paintHeader(g);
      int leftWidth = BattleScreen.canvas.getWidth() / 5 * 2;
      int rightWidth = BattleScreen.canvas.getWidth() - leftWidth;
      int panelHeight = BattleScreen.canvas.getHeight() - top;
      int right = left + leftWidth;
      BattleScreen.drawGradient(g, left, top, leftWidth, panelHeight, 100, 0, 100, 255, 100, 100, 2, 2, false);
      int spriteX = leftWidth / 2;
      // Clamps the sprite's x so that a very narrow canvas still puts it at least 2 px from the
      // edge.
      if (spriteX < 2) {
         spriteX = 2;
      }

      // Places the sprite's anchor two-thirds of the way down the left panel.
      int spriteY = top + panelHeight / 3 * 2;
      Animation.draw(this.sprite, g, spriteX, spriteY, this.character.animCol, this.character.animRow, false);
      BattleScreen.drawGradient(g, right, top, rightWidth, panelHeight, 100, 0, 100, 255, 100, 100, 2, 2, false);
      // Each stat row uses drawStatLine's returned width so the change marker sits 3 px past the
      // number. Stat code 1 selects label frame 2.
      int labelWidth = drawStatLine(g, right + 3, top + 3, this.character.attack, 1);
      // The change is the current value minus the base value: negative draws a blinking down
      // arrow, positive a blinking up arrow, and zero draws nothing. Only the magnitude is
      // printed, 8 px right of the arrow.
      int diff = this.character.attack - this.character.baseAttack;
      if (diff < 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.downArrowImage, right + 6 + labelWidth, top + 3, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3);
      } else if (diff > 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upArrowImage, right + 6 + labelWidth, top + 3, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3);
      }

      // Rows are 15 px apart; stat codes 5, 2, 6 and 7 map to label frames 3, 4, 5 and 6 in
      // drawStatLine.
      labelWidth = drawStatLine(g, right + 3, top + 3 + 15, this.character.defense, 5);
      diff = this.character.defense - this.character.baseDefense;
      if (diff < 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.downArrowImage, right + 6 + labelWidth, top + 3 + 15, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3 + 15);
      } else if (diff > 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upArrowImage, right + 6 + labelWidth, top + 3 + 15, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3 + 15);
      }

      labelWidth = drawStatLine(g, right + 3, top + 3 + 30, this.character.magic, 2);
      diff = this.character.magic - this.character.baseMagic;
      if (diff < 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.downArrowImage, right + 6 + labelWidth, top + 3 + 30, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3 + 30);
      } else if (diff > 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upArrowImage, right + 6 + labelWidth, top + 3 + 30, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3 + 30);
      }

      labelWidth = drawStatLine(g, right + 3, top + 3 + 45, this.character.resistance, 6);
      diff = this.character.resistance - this.character.baseResistance;
      if (diff < 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.downArrowImage, right + 6 + labelWidth, top + 3 + 45, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3 + 45);
      } else if (diff > 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upArrowImage, right + 6 + labelWidth, top + 3 + 45, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3 + 45);
      }

      labelWidth = drawStatLine(g, right + 3, top + 3 + 60, this.character.speed, 7);
      diff = this.character.speed - this.character.baseSpeed;
      if (diff < 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.downArrowImage, right + 6 + labelWidth, top + 3 + 60, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3 + 60);
      } else if (diff > 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upArrowImage, right + 6 + labelWidth, top + 3 + 60, 7, 9, BattleScreen.frameCounter / 3 % 2);
         BattleScreen.drawNumber(g, (long)Math.abs(diff), right + 6 + labelWidth + 8, top + 3 + 60);
      }

      g.setColor(255, 0, 0);
      // Shows the label followed by the name of the weapon type this monster id favours, as looked
      // up through Combatant and Item.
      g.drawString("擅长".concat(String.valueOf(Item.getTypeName(Combatant.getWeaponType(this.character.monsterId, this.owner)))), right + 3, top + 78, 0);
      // Left and right page arrows are centred vertically and shift 1 px every 3 ticks; these two
      // calls, with frames 0 and 1, also end the skill and equipment pages.
      Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, 0 + BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
      Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, BattleScreen.canvas.getWidth() - 8 - BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
      BattleScreen.drawControls(g, true, true);
   }

   /**
    * Frees the sprite only when the owner has no enemy team; otherwise it is kept. The character
    * reference and the item cache are always cleared, and then a garbage collection is requested.
    */
   void release() {
      if (this.owner.enemyTeam == null) {
         Animation.release(this.sprite);
         this.sprite = null;
      }

      this.character = null;
      Item.clearCache();
      System.gc();
   }

   /**
    * Draws the four-line header shared by all three pages and returns its height, which the
    * callers use as the top of their own panels. The graphics colour is restored before returning.
    */
   int paintHeader(Graphics g) {
      int color = g.getColor();
      int width = BattleScreen.canvas.getWidth();
      int lineHeight = GameScreen.font.getHeight();
      int headerHeight = lineHeight * 4;
      byte left = 0;
      byte top = 0;
      BattleScreen.drawGradient(g, left, top, width, headerHeight, 100, 0, 100, 255, 100, 100, 2, 2, true);
      int x = left + 3;
      int y = top + 3;
      g.setColor(255, 255, 255);
      String text = this.owner.cardLabel(this.character, true);
      g.drawString(text, x + 5, y, 0);
      int textWidth = GameScreen.font.stringWidth(text);
      // The race icon is placed 10 px after the name, looked up from the faction of the monster
      // id.
      String faction = Combatant.factionName(Combatant.getFaction(this.character.monsterId, this.owner));
      this.owner.drawRaceIcon(g, faction, x + textWidth + 10, y);
      // Reserves 36 px for the race icon, so the evolution text starts at x + nameWidth + 46.
      textWidth += 36;
      // Evolvable only when the monster id is not the last of a group of three and the unit has
      // not evolved yet. For example, id 4 gives 5 % 3 = 2, so it can evolve if evolutionCount is
      // 0, while id 5 gives 6 % 3 = 0, so it cannot.
      text = ((this.character.monsterId + 1) % 3 != 0 && this.character.evolutionCount == 0) ? "可进化" : "不可进化";
      g.drawString(text, x + textWidth + 10, y, 0);
      g.setColor(255, 255, 255);
      // HP bar on the second line, followed by the level; the returned bar width positions the
      // level 5 px further right.
      int barWidth = drawStatBar(g, x, y + lineHeight, this.character.maxHp, this.character.hp, true);
      this.owner.drawLevel(g, this.character.level, x + 5 + barWidth, y + lineHeight);
      // MP bar on the third line, followed by the experience bar at the same offset rule.
      barWidth = drawStatBar(g, x, y + lineHeight * 2, this.character.maxMp, this.character.mp, false);
      this.owner.drawExpBar(g, x + 5 + barWidth, y + lineHeight * 2, this.character.exp, this.character.expToNext);
      g.setColor(color);
      return headerHeight;
   }

   /**
    * Draws label frame 0 (primary) or 1, then current, then frame 10 of the digit sheet, then max.
    * Returns the total width: 30 plus the width of the current number, plus 6, plus the width of
    * the max number.
    */
   static int drawStatBar(Graphics g, int x, int y, int max, int current, boolean primary) {
      int offset = 0;
      Util.drawFrame(BattleScreen.canvas, g, BattleScreen.labelImage, x, y, 23, 12, primary ? 0 : 1);
      offset += 30;
      offset += BattleScreen.drawNumber(g, (long)current, x + offset, y + 2);
      Util.drawFrame(BattleScreen.canvas, g, BattleScreen.digitSheet, x + offset, y + 1, 6, 9, 10);
      offset += 6;
      offset += BattleScreen.drawNumber(g, (long)max, x + offset, y + 2);
      return offset;
   }

   /**
    * Skill page: a list of skill name and cost rows that scrolls so the cursor row stays visible,
    * or a centred placeholder when the combatant has no skills.
    */
   void paintSkills(Graphics g) {
      int color = g.getColor();
      int lineHeight = GameScreen.font.getHeight();
      int top = this.paintHeader(g);
      int listHeight = BattleScreen.canvas.getHeight() - top;
      g.setColor(255, 255, 255);
      int count = this.owner.countSkills(this.character);
      int width = BattleScreen.canvas.getWidth();
      byte left = 0;
      byte baseY = 0;
      int listTop = baseY + top;
      BattleScreen.drawGradient(g, left, listTop, width, listHeight, 100, 0, 100, 255, 100, 100, 2, 2, false);
      if (count > 0) {
         // Rows that fit below the header; the list window is [first, end), and end never exceeds
         // count.
         int visible = listHeight / lineHeight;
         int first;
         int end;
         // Until the cursor passes the first window the list starts at 0. After that the cursor is
         // kept on the bottom row. For example, with visible 5, count 10 and cursor 7, the window
         // is first 3 and end 8.
         if (this.cursor < visible) {
            first = 0;
            end = first + visible < count ? first + visible : count;
         } else {
            first = this.cursor - (visible - 1);
            end = first + visible < count ? first + visible : count;
         }

         int rowY = listTop + 3;

         for(int i = first; i < end; ++i) {
            // Column 0 of each skill slot holds the skill id used for the name, cost and later the
            // description.
            int skillId = this.character.skillSlots[i][0];
            if (this.cursor == i) {
               // The pointer sits beside the cursor row, centred on the line height, and jitters 3
               // px every 6 ticks.
               g.drawImage(BattleScreen.fingerImage, left + BattleScreen.frameCounter / 6 % 2 * 3, rowY + (lineHeight - BattleScreen.fingerImage.getHeight()) / 2, 0);
            }

            String label = String.valueOf((new StringBuffer(String.valueOf(SkillInfo.nameOf(skillId, this.owner)))).append(" 消耗 ").append(SkillInfo.getSkillCost(this.character.skillSlots[i][0], this.owner)));
            g.setColor(255, 255, 255);
            g.drawString(label, left + 30 + 20, rowY, 0);
            rowY += lineHeight;
         }

         // Up and down scroll markers appear only when rows are hidden above or below the window.
         if (first > 0) {
            Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upDownArrowImage, BattleScreen.canvas.getWidth() - 14 >> 1, listTop - 6 - BattleScreen.frameCounter / 6 % 2 * 2, 14, 8, 0);
         }

         if (end < count) {
            Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upDownArrowImage, BattleScreen.canvas.getWidth() - 14 >> 1, listTop + listHeight - BattleScreen.frameCounter / 6 % 2 * 2, 14, 8, 1);
         }
      } else {
         String empty = "无特技";
         g.drawString(empty, left + (width - GameScreen.font.stringWidth(empty) >> 1), listTop + 20, 0);
      }

      Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, 0 + BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
      Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, BattleScreen.canvas.getWidth() - 8 - BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
      BattleScreen.drawControls(g, true, true);
      g.setColor(color);
   }

   /**
    * Equipment page: one row for the primary gear, then one row per entry of slotTypes, each
    * showing an icon, a coloured name and the durability. The rows are lineHeight apart, starting
    * at top + 3.
    */
   void paintEquip(Graphics g) {
      int color = g.getColor();
      int lineHeight = GameScreen.font.getHeight();
      int top = this.paintHeader(g);
      int panelHeight = BattleScreen.canvas.getHeight() - top;
      byte left = 0;
      int width = BattleScreen.canvas.getWidth();
      byte baseY = 0;
      int y = baseY + top;
      BattleScreen.drawGradient(g, left, y, width, panelHeight, 100, 0, 100, 255, 100, 100, 2, 2, false);
      g.setColor(255, 255, 255);
      int x = 20;
      y += 3;
      Combatant unit = this.character;
      g.drawString("武器：", x, y, 0);
      x += 5;
      int itemX = x + GameScreen.font.stringWidth("武器:");
      int slot;
      int[] rgb;
      // An empty primary gear shows the placeholder text instead of the icon and name.
      if (unit.primaryGear != null) {
         Util.drawFrame(BattleScreen.canvas, g, Item.getImage(unit.primaryGear.id, this.owner), itemX, y, 16, 16, Item.getIconFrame(unit.primaryGear.id));
         g.drawImage(this.owner.itemFrameImage, itemX, y, 0);
         itemX += 18;
         rgb = Item.getNameColor(unit.primaryGear.id);
         g.setColor(rgb[0], rgb[1], rgb[2]);
         g.drawString(Item.getName(unit.primaryGear, unit.primaryGear.id), itemX, y, 0);
         g.setColor(255, 255, 255);
         itemX += 5;
         int numberX = itemX + GameScreen.font.stringWidth(Item.getName(unit.primaryGear, unit.primaryGear.id));
         // Durability is drawn right after the name, vertically centred by assuming 12 px tall
         // digits.
         BattleScreen.drawNumber(g, (long)unit.primaryGear.durability, numberX, y + (lineHeight - 12) / 2);
      } else {
         g.drawString("无装备", itemX, y, 0);
      }

      for(int i = 0; i < unit.slotTypes.length; ++i) {
         x = 20;
         y += lineHeight;
         g.drawString(String.valueOf(Item.getTypeName(unit.slotTypes[i])).concat("："), x, y, 0);
         x += 5;
         itemX = x + GameScreen.font.stringWidth(String.valueOf(Item.getTypeName(unit.slotTypes[i])).concat(":"));
         // Row i draws the gear slot that indexOfSlot finds for slot type i, not necessarily
         // gearSlots[i].
         slot = Combatant.indexOfSlot(unit, unit.slotTypes[i]);
         if (unit.gearSlots[slot] != null) {
            Util.drawFrame(BattleScreen.canvas, g, Item.getImage(unit.gearSlots[slot].id, this.owner), itemX, y, 16, 16, Item.getIconFrame(unit.gearSlots[slot].id));
            g.drawImage(this.owner.itemFrameImage, itemX, y, 0);
            itemX += 18;
            rgb = Item.getNameColor(unit.gearSlots[slot].id);
            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawString(Item.getName(unit.gearSlots[slot], unit.gearSlots[slot].id), itemX, y, 0);
            g.setColor(255, 255, 255);
            itemX += 5;
            int numberX = itemX + GameScreen.font.stringWidth(Item.getName(unit.gearSlots[slot], unit.gearSlots[slot].id));
            BattleScreen.drawNumber(g, (long)unit.gearSlots[slot].durability, numberX, y + (lineHeight - 12) / 2);
         } else {
            g.drawString("无装备", itemX, y, 0);
         }
      }

      // The pointer's y matches the rows' y because both start at top + 3 and step by lineHeight
      // per cursor step.
      g.drawImage(BattleScreen.fingerImage, 3 + BattleScreen.frameCounter / 3 % 2, top + 3 + this.cursor * lineHeight, 0);
      Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, 0 + BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
      Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, BattleScreen.canvas.getWidth() - 8 - BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
      BattleScreen.drawControls(g, true, true);
      g.setColor(color);
   }

   /**
    * Tabs with no case here draw nothing.
    */
   void paintTab(Graphics g) {
      switch(this.tab) {
      case 0:
         this.paintHero(g);
         break;
      case 1:
         this.paintSkills(g);
         break;
      case 2:
         this.paintEquip(g);
         break;
      case 8:
         this.paintSkillInfo(g);
         break;
      case 9:
         this.paintActionMenu(g);
      }

   }

   /**
    * Skill description overlay: a box three lines tall plus 10 px, centred on the canvas, showing
    * the wrapped description of the skill under the cursor.
    */
   void paintSkillInfo(Graphics g) {
      int lineHeight = GameScreen.font.getHeight();
      int boxWidth = BattleScreen.canvas.getWidth() - 10;
      int boxHeight = lineHeight * 3 + 10;
      int boxX = BattleScreen.canvas.getWidth() - boxWidth >> 1;
      int boxY = BattleScreen.canvas.getHeight() - boxHeight >> 1;
      BattleScreen.drawGradient(g, boxX, boxY, boxWidth, boxHeight, 100, 0, 100, 255, 100, 100, 2, 2, false);
      int color = g.getColor();
      g.setColor(255, 255, 255);
      // Wraps the text only once per entry into the overlay; handleKeySkills sets lines to null
      // before switching to tab 8 so that the text of the current skill is used.
      if (lines == null) {
         lines = Util.wrapText(SkillInfo.getSkillDescription(this.character.skillSlots[this.cursor][0], this.owner), BattleScreen.canvas.getWidth() - 10, BattleScreen.canvas);
         lineOffset = 0;
      }

      // Left and right markers show that earlier or later lines exist. The right marker shows
      // while lineOffset is below the last line, even if the rest already fits.
      if (lineOffset > 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, boxX + BattleScreen.frameCounter / 4 % 2 * 2, boxY + (boxHeight - BattleScreen.sideArrowImage.getHeight() >> 1), 8, 14, 0);
      }

      if (lineOffset < lines.length - 1) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, BattleScreen.canvas.getWidth() - 8 - BattleScreen.frameCounter / 4 % 2 * 2, boxY + (boxHeight - BattleScreen.sideArrowImage.getHeight() >> 1), 8, 14, 1);
      }

      // With lineHeight 20, boxHeight is 70, so 67 / 20 gives 3 visible lines and 7 px spare; half
      // of the spare, 3 px, centres the text vertically.
      int visibleLines = (boxHeight - 3) / lineHeight;
      int spare = boxHeight - 3 - visibleLines * lineHeight;
      int textX = boxX;
      int textY = boxY + 3;

      for(int i = 0; i < visibleLines; ++i) {
         if (lineOffset + i < lines.length) {
            Util.drawText(BattleScreen.canvas, g, lines[lineOffset + i], textX + 5, textY + 3 + i * lineHeight + spare / 2, 0);
         }
      }

      g.setColor(color);
      BattleScreen.drawControls(g, true, true);
   }

   /**
    * Item action menu: the option list is centred above a 40 px description strip at the bottom,
    * and the strip shows the wrapped description of selectedItem.
    */
   void paintActionMenu(Graphics g) {
      int lineHeight = GameScreen.font.getHeight();
      // The menu width comes from the first option plus 40 px; the vertical centring leaves out
      // the description strip.
      int menuWidth = GameScreen.font.stringWidth(this.options[0]) + 40;
      int menuHeight = lineHeight * this.options.length + 10;
      int menuX = BattleScreen.canvas.getWidth() - menuWidth >> 1;
      int descHeight = 40;
      int menuY = BattleScreen.canvas.getHeight() - descHeight - menuHeight >> 1;
      this.owner.drawScrollList(g, this.options, menuX, menuY, menuWidth, menuHeight, this.menuCursor);
      BattleScreen.drawGradient(g, 0, BattleScreen.canvas.getHeight() - descHeight, BattleScreen.canvas.getWidth(), descHeight, 100, 0, 100, 255, 100, 100, 2, 2, true);
      // Built on the first paint after entering tab 9; handleKeyActionMenu reads lines.length, so
      // this paint must come before the arrow keys are handled.
      if (lines == null) {
         lines = Util.wrapText(Item.describe(this.selectedItem, this.selectedItem.id), BattleScreen.canvas.getWidth() - 10, BattleScreen.canvas);
         lineOffset = 0;
      }

      if (lineOffset > 0) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, 5 + BattleScreen.frameCounter / 4 % 2 * 2, BattleScreen.canvas.getHeight() - descHeight + (descHeight - BattleScreen.sideArrowImage.getHeight() >> 1), 8, 14, 0);
      }

      if (lineOffset < lines.length - 1) {
         Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, BattleScreen.canvas.getWidth() - 3 - BattleScreen.frameCounter / 4 % 2 * 2, BattleScreen.canvas.getHeight() - descHeight + (descHeight - BattleScreen.sideArrowImage.getHeight() >> 1), 8, 14, 1);
      }

      // With lineHeight 16 the strip fits (40 - 3) / 16 = 2 lines with 5 px spare, of which 2 px
      // goes above the text.
      int visibleLines = (descHeight - 3) / lineHeight;
      int spare = descHeight - 3 - visibleLines * lineHeight;
      byte textX = 5;
      int textY = BattleScreen.canvas.getHeight() - descHeight;
      g.setColor(255, 255, 255);

      for(int i = 0; i < visibleLines; ++i) {
         if (lineOffset + i < lines.length) {
            Util.drawText(BattleScreen.canvas, g, lines[lineOffset + i], textX + 5, textY + 3 + i * lineHeight + spare / 2, 0);
         }
      }

   }

   /**
    * Maps a stat code to a frame of the label strip, draws that 23 px label and then the value 25
    * px to its right. Returns 25 plus the number's width, which the caller uses to place the
    * change arrow. Codes 0, 3, 8, 9, 10 and unknown codes all use frame 0.
    */
   static int drawStatLine(Graphics g, int x, int y, int value, int statType) {
      int offset = 0;
      int frame = 0;
      switch(statType) {
      case 0:
      case 3:
      case 8:
      case 9:
      default:
         break;
      case 1:
         frame = 2;
         break;
      case 2:
         frame = 4;
         break;
      case 4:
         frame = 1;
         break;
      case 5:
         frame = 3;
         break;
      case 6:
         frame = 5;
         break;
      case 7:
         frame = 6;
         break;
      case 10:
         frame = 0;
      }

      Util.drawFrame(BattleScreen.canvas, g, BattleScreen.labelImage, x, y, 23, 12, frame);
      offset += 25;
      offset += BattleScreen.drawNumber(g, (long)value, x + offset, y + 2);
      return offset;
   }

   /**
    * Stats page keys: the key codes -7, -6, -5 and KEY_NUM5 all close the status view, while both
    * the directional codes and the number keys turn the page. Each page turn resets cursor to 0.
    */
   void handleKeyTab(int key) {
      switch(key) {
      case -7:
         this.owner.closeUnitStatus();
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         this.owner.closeUnitStatus();
         break;
      case -4:
      case -2:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
         // Pages wrap around: 2 + 1 gives 0 and 0 - 1 gives 2, so tabs 8 and 9 are never reached
         // by paging.
         ++this.tab;
         if (this.tab >= 3) {
            this.tab = 0;
         }

         this.cursor = 0;
         break;
      case -3:
      case -1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
         --this.tab;
         if (this.tab < 0) {
            this.tab = 2;
         }

         this.cursor = 0;
         break;
      }

   }

   /**
    * Equipment page keys: confirm opens the action menu for the row under the cursor. -2/KEY_NUM8
    * and -1/KEY_NUM2 move the cursor through slotTypes.length + 1 rows with wraparound.
    */
   void handleKeyEquip(int key) {
      switch(key) {
      case -7:
         this.owner.closeUnitStatus();
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         this.selectItem();
         break;
      case -4:
      case Canvas.KEY_NUM6:
         ++this.tab;
         if (this.tab >= 3) {
            this.tab = 0;
         }

         this.cursor = 0;
         break;
      case -3:
      case Canvas.KEY_NUM4:
         --this.tab;
         if (this.tab < 0) {
            this.tab = 2;
         }

         this.cursor = 0;
         break;
      case -2:
      case Canvas.KEY_NUM8:
         ++this.cursor;
         // The extra row is the primary gear, so with 3 slot types the cursor cycles through 0 to
         // 3.
         if (this.cursor >= this.character.slotTypes.length + 1) {
            this.cursor = 0;
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         --this.cursor;
         if (this.cursor < 0) {
            this.cursor = this.character.slotTypes.length;
         }
         break;
      }

   }

   /**
    * Skill page keys; the skill count is read fresh on each key so the cursor bounds follow the
    * current skill list.
    */
   void handleKeySkills(int key) {
      int count = this.owner.countSkills(this.character);
      switch(key) {
      case -7:
         this.owner.closeUnitStatus();
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         // Confirm opens the description overlay only when there are skills, clearing lines so
         // that it wraps the selected skill; with no skills it closes the status view.
         if (count > 0) {
            this.tab = 8;
            lines = null;
         } else {
            this.owner.closeUnitStatus();
         }
         break;
      case -4:
      case Canvas.KEY_NUM6:
         ++this.tab;
         if (this.tab >= 3) {
            this.tab = 0;
         }

         this.cursor = 0;
         break;
      case -3:
      case Canvas.KEY_NUM4:
         --this.tab;
         if (this.tab < 0) {
            this.tab = 2;
         }

         this.cursor = 0;
         break;
      case -2:
      case Canvas.KEY_NUM8:
         // With no skills the cursor keys do nothing, which avoids taking count - 1 = -1 as a wrap
         // target.
         if (count == 0) {
            return;
         }

         ++this.cursor;
         if (this.cursor >= count) {
            this.cursor = 0;
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         if (count == 0) {
            return;
         }

         --this.cursor;
         if (this.cursor < 0) {
            this.cursor = count - 1;
         }
      }

   }

   /**
    * Builds the option list: unequip always comes first, discard only when the item's type group
    * is marked droppable, and return always comes last. The Vector is copied into a fresh array
    * and emptied, and tab is set to 9.
    */
   void openItemMenu(Item item) {
      this.selectedItem = item;
      Vector entries = new Vector();
      entries.addElement("卸下装备");
      if (Item.itemTypes[Item.groupOf(item.id)].isDrop) {
         entries.addElement("丢弃装备");
      }

      entries.addElement("返回");
      this.options = new String[entries.size()];
      entries.copyInto(this.options);
      entries.removeAllElements();
      this.tab = 9;
   }

   /**
    * Maps the equipment cursor to an item: 0 is the primary gear and n reads gearSlots[n - 1]
    * directly. An empty slot opens nothing, and menuCursor is reset before the menu opens.
    */
   void selectItem() {
      Item item;
      this.menuCursor = 0;
      switch(this.cursor) {
      case 0:
         item = this.character.primaryGear;
         break;
      default:
         item = this.character.gearSlots[this.cursor - 1];
      }

      if (item != null) {
         this.openItemMenu(item);
      }
   }

   /**
    * Description overlay keys: the confirm and back codes return to the skill page and clear
    * lines; left and right scroll lineOffset with wraparound over the wrapped lines.
    */
   void handleKeySkillInfo(int key) {
      switch(key) {
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         this.tab = 1;
         lines = null;
         break;
      case -4:
      case Canvas.KEY_NUM6:
         ++lineOffset;
         if (lineOffset >= lines.length) {
            lineOffset = 0;
         }
         break;
      case -3:
      case Canvas.KEY_NUM4:
         --lineOffset;
         if (lineOffset < 0) {
            lineOffset = lines.length - 1;
         }
         break;
      }

   }

   /**
    * Closes the action menu back to the equipment page, dropping the option list, the selected
    * item and the wrapped text; the equipment cursor is kept.
    */
   void reset() {
      this.options = null;
      this.selectedItem = null;
      lines = null;
      this.tab = 2;
   }

   /**
    * Action menu keys: -7 backs out, confirm runs the chosen option, left/right scroll the
    * description and up/down move menuCursor with wraparound.
    */
   void handleKeyActionMenu(int key) {
      switch(key) {
      case -7:
         this.reset();
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         this.runAction();
         break;
      case -4:
      case Canvas.KEY_NUM6:
         ++lineOffset;
         if (lineOffset >= lines.length) {
            lineOffset = 0;
         }
         break;
      case -3:
      case Canvas.KEY_NUM4:
         --lineOffset;
         if (lineOffset < 0) {
            lineOffset = lines.length - 1;
         }
         break;
      case -2:
      case Canvas.KEY_NUM8:
         ++this.menuCursor;
         if (this.menuCursor >= this.options.length) {
            this.menuCursor = 0;
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         --this.menuCursor;
         if (this.menuCursor < 0) {
            this.menuCursor = this.options.length - 1;
         }
      }

   }

   /**
    * Sends the key to the handler for the current tab, mirroring paintTab; other tab values ignore
    * the key.
    */
   void handleKey(int key) {
      switch(this.tab) {
      case 0:
         this.handleKeyTab(key);
         break;
      case 1:
         this.handleKeySkills(key);
         break;
      case 2:
         this.handleKeyEquip(key);
         break;
      case 8:
         this.handleKeySkillInfo(key);
         break;
      case 9:
         this.handleKeyActionMenu(key);
      }

   }

   /**
    * Matches the chosen option by its exact text, so these strings must stay identical to those
    * added in openItemMenu. Unequip and discard take two steps: the first call only asks for
    * confirmation, and the action runs on the next call once BattleScreen.confirmed is true, which
    * is cleared here.
    */
   void runAction() {
      String choice = this.options[this.menuCursor];
      if (choice.equals("返回")) {
         this.reset();
      } else if (choice.equals("卸下装备")) {
         if (!BattleScreen.confirmed) {
            BattleScreen.askConfirm(String.valueOf((new StringBuffer("是否确定卸下 ")).append(Item.getName(this.selectedItem, this.selectedItem.id)).append(" ?")));
         } else {
            BattleScreen.confirmed = false;
            int category = Item.groupOf(this.selectedItem.id);
            // Weapons occupy the primary gear; any other item is removed from the slot that
            // indexOfSlot gives for its type group.
            if (Item.isWeapon(this.selectedItem.id)) {
               this.character.primaryGear = null;
            } else {
               int slot = Combatant.indexOfSlot(this.character, category);
               this.character.gearSlots[slot] = null;
            }

            // Stats are recalculated after the removal so that the stats page shows the lowered
            // values and their differences from base.
            Combatant.recalcStats(this.character);
            // The item is returned to the owner's list for its group before reset, because reset
            // sets selectedItem to null.
            this.owner.itemsOfType(Item.groupOf(this.selectedItem.id)).addElement(this.selectedItem);
            this.reset();
            BattleScreen.queueMessage("已经卸下放回行囊", null);
         }
      } else if (choice.equals("丢弃装备")) {
         if (!BattleScreen.confirmed) {
            BattleScreen.askConfirm(String.valueOf((new StringBuffer("是否确定丢弃 ")).append(Item.getName(this.selectedItem, this.selectedItem.id)).append(" ?")));
         } else {
            BattleScreen.confirmed = false;
            int category = Item.groupOf(this.selectedItem.id);
            if (Item.isWeapon(this.selectedItem.id)) {
               this.character.primaryGear = null;
            } else {
               int slot = Combatant.indexOfSlot(this.character, category);
               this.character.gearSlots[slot] = null;
            }

            // Discarding recalculates stats like unequip but does not put the item in any list, so
            // it leaves the inventory.
            Combatant.recalcStats(this.character);
            this.reset();
            BattleScreen.queueMessage("已经丢弃", null);
         }
      }
   }
}
