/*
 * Shows one combatant in a status view opened from the battle screen. There are three pages you
 * cycle through (stats, skills, equipment) and two overlay pages: a skill description (page 8) and
 * an equipment action menu (page 9). paintPage and handleKey both switch on page, so key handlers
 * only change page, cursor or menu state, and the next paint draws the result. Each page window
 * opens with the static BattleScreen.growStep animation, and list widgets are animated by
 * BattleScreen.frameCounter. The static lines and lineOffset hold the wrapped description shared
 * by pages 8 and 9: the overlay's paint fills lines when it is null, the arrow keys scroll it, and
 * leaving the overlay sets it back to null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CharacterScreen {
    /**
     * Battle screen that owns this view. It supplies skill counts, name labels, race and level
     * drawing, the inventory lists for unequipped gear, and closeUnitStatus to leave the view.
     */
    BattleScreen owner;
    /**
     * Unit being shown. Nearly every paint and key path reads it without a null check, so it must
     * be set before this view is painted or receives keys; release() sets it back to null.
     */
    Combatant character = null;
    /**
     * Two more values are used: 8 draws the skill list with its description box on top, and 9
     * draws the equipment action menu. Any other value paints nothing, and handleKey ignores keys
     * for it.
     */
    int page = 0;  // 0=属性, 1=技能, 2=装备
    /**
     * Animation drawn on the stats page. updateFrame reads the frame count of its row 0.
     */
    Animation sprite = null;
    /**
     * Gear chosen on the equipment page and the target of every menu action. showItemMenu sets it
     * and reset() clears it.
     */
    Item selectedItem = null;
    /**
     * Labels of the page 9 menu. executeMenuAction picks the action by comparing these exact
     * strings, so a label change must be made in both places.
     */
    String[] menuItems = null;
    /**
     * Row on the current page. On the skills page it is the index into skillSlots. On the
     * equipment page, 0 is primaryGear and n is the row of slotTypes[n - 1]. Every page switch
     * sets it back to 0.
     */
    int cursor = 0;
    /**
     * Index into menuItems for page 9. selectItem sets it to 0 before the menu opens.
     */
    int menuCursor = 0;
    /**
     * Static cache of the wrapped description for the open overlay. Null means the next paint of
     * page 8 or 9 wraps the text again.
     */
    static String[] lines = null;
    /**
     * Index of the first description line shown. It wraps around in both directions in the key
     * handlers and is set to 0 whenever lines is rebuilt.
     */
    static int lineOffset = 0;

    public CharacterScreen(BattleScreen owner) {
        this.owner = owner;
    }

    void updateFrame() {
        // Steps the unit's animation row once every 4 ticks and wraps at the frame count. For
        // example, frameCounter 37 with 5 frames gives 37 / 4 = 9 and 9 % 5 = 4.
        character.animRow = BattleScreen.frameCounter / 4 % Animation.frameCount(sprite, 0);
    }
    //绘制角色页面
    void paint(Graphics graphics) {
        // Only screen state 20 draws this view. In any other state this method draws nothing.
        switch (BattleScreen.screenState) {
            case 20:
                paintPage(graphics);
            default:
        }
    }
    //控制多个页面
    void paintPage(Graphics graphics) {
        switch (page) {
            case 0:
                paintStats(graphics);
                break;
            case 1:
                paintSkills(graphics);
                break;
            case 2:
                paintEquipment(graphics);
                break;
            // The description overlay is drawn after the full skill list, so the list stays
            // visible behind the box.
            case 8:
                paintSkills(graphics);
                paintSkillInfo(graphics);
                break;
            case 9:
                paintMenu(graphics);
                break;
        }
    }

    void handleKey(int key) {
        // Keys go to the handler of the current page, so a single key press acts on one page only.
        switch (page) {
            case 0:
                handleKeyMain(key);
                return;
            case 1:
                handleKeySkills(key);
                return;
            case 2:
                handleKeyEquipment(key);
                return;
            case 8:
                handleKeySkillInfo(key);
                return;
            case 9:
                handleKeyMenu(key);
                return;
        }
    }

    void release() {
        // The sprite is released only when the owner's enemyTeam is null; otherwise the reference
        // is kept. The unit reference and the item cache are always cleared, and a collection is
        // then requested.
        if (owner.enemyTeam == null) {
            Animation.release(sprite);
            sprite = null;
        }
        character = null;
        Item.clearCache();
        System.gc();
    }

    void reset() {
        // Leaves the item menu and returns to the equipment page. lines is set to null so the next
        // overlay wraps its own text. cursor is kept, so the same equipment row stays highlighted.
        menuItems = null;
        selectedItem = null;
        lines = null;
        page = 2;
    }

    /**
     * iconType picks a frame of the 23x12 labelImage strip, and unlisted types fall back to frame
     * 0, the same as type 10. The return value is the total width drawn: 25 plus the width of the
     * number.
     */
    static int drawLabeledValue(Graphics graphics, int x, int y, int value, int iconType) {
        int iconOffset = 0;
        int offset = 0;
        switch (iconType) {
            case 1:
                iconOffset = 2;
                break;
            case 2:
                iconOffset = 4;
                break;
            case 4:
                iconOffset = 1;
                break;
            case 5:
                iconOffset = 3;
                break;
            case 6:
                iconOffset = 5;
                break;
            case 7:
                iconOffset = 6;
                break;
            case 10:
                iconOffset = 0;
                break;
        }
        // Each frame of labelImage is 23 x 12. The number begins 25 px to the right (the 23 px
        // icon plus a 2 px gap) and 2 px lower.
        Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.labelImage, x, y, 23, 12, iconOffset);
        offset += 25;
        return offset + BattleScreen.drawNumber(graphics, (long) value, x + offset, y + 2);
    }

    //属性面板的显示界面
    void paintStats(Graphics graphics) {
        int panelX = 20;
        int panelY = 20;
        // The window is the canvas less 15 px on each side horizontally. panelHeight is the canvas
        // height less 40, so a 320 px canvas gives 280.
        int panelHeight = BattleScreen.canvas.getHeight() - 40;
        panelX = 15;
        panelY = 25;
        int boxWidth = BattleScreen.canvas.getWidth() - 30;
        // The panel grows from its centre over five paints, with growStep going from 0 to 5. For
        // example, with boxWidth 210 and step 2 the width is 84 and the x offset is (210 - 84) / 2
        // = 63. growStep is static and shared by all pages, and each paint adds one until it
        // reaches 5.
        panelX += (boxWidth - boxWidth * BattleScreen.growStep / 5) / 2;
        // The vertical placement uses the same centre-growth formula as the x offset above. At
        // growStep 5 the window is at full size, placed at (15, 25).
        BattleScreen.drawWindow(graphics, panelX, panelY + (panelHeight - panelHeight * BattleScreen.growStep / 5) / 2, boxWidth * BattleScreen.growStep / 5, panelHeight * BattleScreen.growStep / 5);
        if (BattleScreen.growStep < 5) {
            BattleScreen.growStep += 1;
        }
        // The header is drawn at a fixed y of 35 whatever the growth step, so it appears at full
        // size while the window is still growing.
        paintHeader(graphics);
        panelX += 5;
        int imageX = BattleScreen.canvas.getWidth() * 2 / 3;
        // The sprite is placed at two-thirds of the canvas width and two-thirds of the way down
        // the window, using the animCol and animRow that updateFrame advances.
        int imageY = panelY + (panelHeight / 3) * 2;
        Animation.draw(sprite, graphics, imageX, imageY, character.animCol, character.animRow, false);
        int startX = 0;
        // Stat rows start at x 20 and y 105, the window top 25 plus 80. Each later row sits 15 px
        // lower.
        panelX = 20;
        panelY = panelY + 80;

        // Attack uses icon type 1, which is labelImage frame 2. The returned width places the
        // change arrow 6 px past the value.
        int labelWidth = drawLabeledValue(graphics, panelX + 3, panelY + 3, character.attack, 1);
        // A negative difference from the base draws downArrowImage and a positive one draws
        // upArrowImage, each flipping between 2 frames every 3 ticks. The absolute value is drawn 8
        // px to the right. A zero difference draws nothing.
        int diff = character.attack - character.baseAttack;
        if (diff < 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.downArrowImage, panelX + 6 + labelWidth, panelY + 3, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3);
        } else if (diff > 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.upArrowImage, panelX + 6 + labelWidth, panelY + 3, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3);
        }
        // Defense uses icon type 5, which is frame 3.
        labelWidth = drawLabeledValue(graphics, panelX + 3, panelY + 3 + 15, character.defense, 5);
        diff = character.defense - character.baseDefense;
        if (diff < 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.downArrowImage, panelX + 6 + labelWidth, panelY + 3 + 15, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3 + 15);
        } else if (diff > 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.upArrowImage, panelX + 6 + labelWidth, panelY + 3 + 15, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3 + 15);
        }

        // Magic uses icon type 2, which is frame 4.
        labelWidth = drawLabeledValue(graphics, panelX + 3, panelY + 3 + 30, character.magic, 2);
        diff = character.magic - character.baseMagic;
        if (diff < 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.downArrowImage, panelX + 6 + labelWidth, panelY + 3 + 30, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3 + 30);
        } else if (diff > 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.upArrowImage, panelX + 6 + labelWidth, panelY + 3 + 30, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3 + 30);
        }

        // Resistance uses icon type 6, which is frame 5.
        labelWidth = drawLabeledValue(graphics, panelX + 3, panelY + 3 + 45, character.resistance, 6);
        diff = character.resistance - character.baseResistance;
        if (diff < 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.downArrowImage, panelX + 6 + labelWidth, panelY + 3 + 45, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3 + 45);
        } else if (diff > 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.upArrowImage, panelX + 6 + labelWidth, panelY + 3 + 45, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3 + 45);
        }

        // Speed uses icon type 7, which is frame 6.
        labelWidth = drawLabeledValue(graphics, panelX + 3, panelY + 3 + 60, character.speed, 7);
        diff = character.speed - character.baseSpeed;
        if (diff < 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.downArrowImage, panelX + 6 + labelWidth, panelY + 3 + 60, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3 + 60);
        } else if (diff > 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.upArrowImage, panelX + 6 + labelWidth, panelY + 3 + 60, 7, 9, BattleScreen.frameCounter / 3 % 2);
            BattleScreen.drawNumber(graphics, (long) Math.abs(diff), panelX + 6 + labelWidth + 8, panelY + 3 + 60);
        }

        graphics.setColor(255, 0, 0);
        // Red line naming the item type that Combatant.getWeaponType returns for this unit's
        // species.
        graphics.drawString("擅长" + Item.getTypeName(Combatant.getWeaponType(character.monsterId, owner)), panelX + 3, panelY + 78, 0);
        // Left and right arrows are centred vertically at (height - 14) >> 1. Each shifts 1 px
        // every 3 ticks, with frame 0 pointing left and frame 1 pointing right, matching the
        // page-switch keys.
        Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, startX + BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
        Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, BattleScreen.canvas.getWidth() - 8 - BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
        BattleScreen.drawControls(graphics, true, true);
    }

    int paintHeader(Graphics graphics) {
        // The caller's colour is saved and restored at the end, so drawing the header does not
        // change the colour the page draws with next.
        int color = graphics.getColor();
        int fontHeight = GameScreen.font.getHeight();
        int headerHeight = fontHeight * 4;
        // The header position is fixed. Text starts at (23, 38), and the name is drawn a further 5
        // px right at x 28.
        int panelY = 35;

        int marginX = 20;
        int textX = marginX + 3;
        int textY = panelY + 3;
        graphics.setColor(255, 255, 255);
        //绘制名字
        String label = owner.cardLabel(character, true);
        int nextX = textX + 5;
        BattleScreen.drawOutlinedText(graphics, label, nextX, textY, 16777215, 0);
        int labelWidth = GameScreen.font.stringWidth(label);
        //绘制兵种图标
        String faction = Combatant.factionName(Combatant.getFaction(character.monsterId, owner));
        // The race icon goes 10 px past the end of the name. Adding 36 to labelWidth leaves room
        // for the icon before the evolve label.
        int iconX = textX + labelWidth + 10;
        owner.drawRaceIcon(graphics, faction, iconX, textY);
        labelWidth = labelWidth + 36;
        //绘制可进化
        String evolveLabel = "";
        // "不可进化" is shown when the species id + 1 is a multiple of 3 (ids 2, 5, 8, ...) or when
        // the unit has evolved (evolutionCount non-zero). Every other species shows "可进化".
        if ((character.monsterId + 1) % 3 == 0 || character.evolutionCount != 0) {
            evolveLabel = "不可进化";
        } else {
            evolveLabel = "可进化";
        }
        BattleScreen.drawOutlinedText(graphics, evolveLabel, textX + labelWidth + 10, textY, 16777215, 0);
        graphics.setColor(255, 255, 255);
        //绘制HP条
        int hpWidth = drawStatRow(graphics, textX, textY + fontHeight, character.maxHp, character.hp, true);
        owner.drawLevel(graphics, character.level, nextX + hpWidth, textY + fontHeight);
        //绘制EP条
        int epWidth = drawStatRow(graphics, textX, textY + fontHeight * 2, character.maxMp, character.mp, false);
        // Returns four font heights. Name, HP and EP take three lines, so the fourth line is the
        // spare.
        owner.drawExpBar(graphics, nextX + epWidth, textY + fontHeight * 2, character.exp, character.expToNext);
        graphics.setColor(color);
        return headerHeight;
    }

    /**
     * Draws the icon (frame 0 when isHp is true, frame 1 otherwise), then value, then separator
     * frame 10 of digitSheet, then maxValue. The return value is 30 + width(value) + 6 +
     * width(maxValue).
     */
    static int drawStatRow(Graphics graphics, int x, int y, int maxValue, int value, boolean isHp) {
        int progress = 0;
        // Frame 0 is the HP icon and frame 1 is the EP icon.
        Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.labelImage, x, y, 23, 12, isHp ? 0 : 1);
        // The value starts 30 px past x, wider than the 25 px gap in drawLabeledValue.
        progress += 30;
        int offset = progress + BattleScreen.drawNumber(graphics, (long) value, x + progress, y + 2);
        // The separator is frame 10 of the 6 x 9 digitSheet, drawn 1 px below the row top.
        Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.digitSheet, x + offset, y + 1, 6, 9, 10);
        offset += 6;
        return offset + BattleScreen.drawNumber(graphics, (long) maxValue, x + offset, y + 2);
    }

    //绘制特技
    void paintSkills(Graphics graphics) {
        int color = graphics.getColor();
        int fontHeight = GameScreen.font.getHeight();
        int startY = 20;
        int indent = 30;
        int headerHeight = 40;
        // The list area is the canvas height less 60. For example, a 320 px canvas gives 260.
        int clearHeight = BattleScreen.canvas.getHeight() - startY - headerHeight;
        graphics.setColor(255, 255, 255);
        // The skill count comes from the owner on every paint, so it matches the count that
        // handleKeySkills uses for cursor wrapping.
        int skillCount = owner.countSkills(this.character);
        int areaHeight = clearHeight;

        int areaWidth = BattleScreen.canvas.getWidth() - 30;
        int panelX = 15;
        int panelY = 25;
        int left = 0;
        int listTop = startY;
        // The window grows from its centre in the same way as on the stats page, with height
        // areaHeight.
        panelX += (areaWidth - areaWidth * BattleScreen.growStep / 5) / 2;
        panelY += (areaHeight - areaHeight * BattleScreen.growStep / 5) / 2;
        BattleScreen.drawWindow(graphics, panelX, panelY, areaWidth * BattleScreen.growStep / 5, areaHeight * BattleScreen.growStep / 5);
        if (BattleScreen.growStep < 5) {
            BattleScreen.growStep += 1;
        }
        paintHeader(graphics);
        if (skillCount > 0) {
            // Number of visible rows. For example, 260 / 16 = 16 rows for a 16 px font.
            int visibleRows = areaHeight / fontHeight;
            int count = skillCount;
            int screenStart = 0;
            int screenEnd = 0;
            int scrollHeight = visibleRows;

            // 列表滚动：光标超出可见行数时从光标往上推
            if (this.cursor < scrollHeight) {
                screenStart = 0;
                if (screenStart + scrollHeight < count) {
                    screenEnd = screenStart + scrollHeight;
                } else {
                    screenEnd = count;
                }
            } else {
                // Keeps the cursor on the last visible row. For example, cursor 20 with 16 rows
                // gives screenStart 5. With 30 skills, 5 + 16 = 21 < 30, so screenEnd is 21 and
                // rows 5 to 20 are drawn.
                screenStart = this.cursor - (scrollHeight - 1);
                if (screenStart + scrollHeight < count) {
                    screenEnd = screenStart + scrollHeight;
                } else {
                    screenEnd = count;
                }
            }
            // List text starts at y 93, below the header. The equipment page uses the same row
            // positions.
            listTop += 70;
            int textY = listTop + 3;

            for (int i = screenStart; i < screenEnd; i++) {
                // Column 0 of each skillSlots row is the skill id that SkillInfo looks up.
                int skillId = this.character.skillSlots[i][0];
                if (this.cursor == i) {
                    // The pointer is centred vertically in the row and shifts 3 px every 6 ticks.
                    graphics.drawImage(BattleScreen.fingerImage, left + BattleScreen.frameCounter / 6 % 2 * 3, textY + (fontHeight - BattleScreen.fingerImage.getHeight()) / 2, 0);
                }
                String skillName = SkillInfo.nameOf(skillId, this.owner);
                // The label reads as the skill name followed by " 消耗 " and the skill's cost.
                String skillLabel = new StringBuffer(String.valueOf(skillName)).append(" 消耗 ").append(SkillInfo.getSkillCost(this.character.skillSlots[i][0], this.owner)).toString();
                graphics.setColor(255, 255, 255);
                int lightColor = 16777215;
                int shadowColor = 0;
                //绘制特技名+消耗
                int drawX = left + indent + 20;
                BattleScreen.drawOutlinedText(graphics, skillLabel, drawX, textY, lightColor, shadowColor);
                textY = textY + fontHeight;
            }

            if (screenStart > 0) {
                // The up arrow (frame 0) appears above the list only when rows above are hidden.
                // It bobs 2 px every 6 ticks.
                Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.upDownArrowImage, BattleScreen.canvas.getWidth() - 14 >> 1, listTop - 6 - BattleScreen.frameCounter / 6 % 2 * 2, 14, 8, 0);
            }
            if (screenEnd < count) {
                // The down arrow (frame 1) appears at listTop + areaHeight only when rows below
                // are hidden.
                Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.upDownArrowImage, BattleScreen.canvas.getWidth() - 14 >> 1, listTop + areaHeight - BattleScreen.frameCounter / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            String emptyLabel = "无特技";
            int emptyWidth = GameScreen.font.stringWidth(emptyLabel);
            // The placeholder is centred across areaWidth at y 40.
            int emptyX = left + (areaWidth - emptyWidth >> 1);
            int emptyY = listTop + 20;
            graphics.drawString(emptyLabel, emptyX, emptyY, 0);
        }

        Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, 0 + BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
        Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, BattleScreen.canvas.getWidth() - 8 - BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
        BattleScreen.drawControls(graphics, true, true);
        graphics.setColor(color);
        return;
    }
    //武器面板
    void paintEquipment(Graphics graphics) {
        int color = graphics.getColor();
        int fontHeight = GameScreen.font.getHeight();
        int startY = 20;
        int headerHeight = 40;
        // This uses the same window geometry as the skills page: the canvas height less 60, grown
        // from its centre.
        int clearHeight = BattleScreen.canvas.getHeight() - (startY) - headerHeight;
        int areaWidth = BattleScreen.canvas.getWidth() - 30;
        int panelX = 15;
        int panelY = 25;
        int top = startY;
        panelX += (areaWidth - areaWidth * BattleScreen.growStep / 5) / 2;
        panelY += ((clearHeight - clearHeight * BattleScreen.growStep / 5) / 2);
        
        BattleScreen.drawWindow(graphics, panelX, panelY, areaWidth * BattleScreen.growStep / 5, clearHeight * BattleScreen.growStep / 5);
        if (BattleScreen.growStep < 5) {
            BattleScreen.growStep += 1;
        }
        paintHeader(graphics);
        graphics.setColor(255, 255, 255);

        int textX = 50;
        // Rows start at y 93, and row n sits n font heights lower. This matches the pointer drawn
        // at 93 + cursor * fontHeight below.
        int textY = top + 53 + 20;
        Combatant unit = this.character;
        int lightColor = 16777215;
        int shadowColor = 0;
        BattleScreen.drawOutlinedText(graphics, "武器：", textX, textY, lightColor, shadowColor);
        textX += 5;
        // The item column starts 5 px past the measured label width.
        textX += GameScreen.font.stringWidth("武器:");

        if (unit.primaryGear != null) {
            // The gear icon is a 16 x 16 frame picked by item id. itemFrameImage is drawn over it
            // at the same spot.
            Util.drawFrame(BattleScreen.canvas, graphics, Item.getImage(unit.primaryGear.id, this.owner), textX, textY, 16, 16, Item.getIconFrame(unit.primaryGear.id));
            graphics.drawImage(this.owner.itemFrameImage, textX, textY, 0);
            textX += 18;
            // The three entries of the returned array are used as red, green and blue for the name
            // colour.
            int itemColor[] = Item.getNameColor(unit.primaryGear.id);
            graphics.setColor(itemColor[0], itemColor[1], itemColor[2]);
            String itemName = Item.getName(unit.primaryGear, unit.primaryGear.id);
            //绘制武器
            BattleScreen.drawOutlinedText(graphics, itemName, textX, textY, lightColor, shadowColor);

            graphics.setColor(255, 255, 255);
            textX += 5;
            int nameWidth = GameScreen.font.stringWidth(Item.getName(unit.primaryGear, unit.primaryGear.id));
            textX += nameWidth;
            // Centres 12 px digits in the row. For example, font 16 gives (16 - 12) / 2 = 2 px
            // down.
            int numberY = textY + (fontHeight - 12) / 2;
            BattleScreen.drawNumber(graphics, (long) unit.primaryGear.durability, textX, numberY);
        } else {
            BattleScreen.drawOutlinedText(graphics, "无装备", textX, textY, lightColor, shadowColor);
        }

        // One row for each entry in slotTypes, below the weapon row. Each row looks up its gear
        // through indexOfSlot by the slot's type.
        for (int i = 0; i < unit.slotTypes.length; i++) {
            int itemColor[] = null;
            textX = 50;
            textY += fontHeight;
            String slotLabel = Item.getTypeName(unit.slotTypes[i]) + "：";
            BattleScreen.drawOutlinedText(graphics, slotLabel, textX, textY, lightColor, shadowColor);
            textX += 5;
            textX += GameScreen.font.stringWidth(Item.getTypeName(unit.slotTypes[i]) + ":");
            int slotIndex = Combatant.indexOfSlot(unit, unit.slotTypes[i]);
            if (unit.gearSlots[slotIndex] != null) {
                Util.drawFrame(BattleScreen.canvas, graphics, Item.getImage(unit.gearSlots[slotIndex].id, this.owner), textX, textY, 16, 16, Item.getIconFrame(unit.gearSlots[slotIndex].id));
                graphics.drawImage(this.owner.itemFrameImage, textX, textY, 0);
                textX += 18;
                itemColor = Item.getNameColor(unit.gearSlots[slotIndex].id);
                graphics.setColor(itemColor[0], itemColor[1], itemColor[2]);
                String itemName = Item.getName(unit.gearSlots[slotIndex], unit.gearSlots[slotIndex].id);
                BattleScreen.drawOutlinedText(graphics, itemName, textX, textY, lightColor, shadowColor);
                graphics.setColor(255, 255, 255);
                textX += 5;
                int nameWidth = GameScreen.font.stringWidth(Item.getName(unit.gearSlots[slotIndex], unit.gearSlots[slotIndex].id));
                textX += nameWidth;
                int numberY = textY + (fontHeight - 12) / 2;
                BattleScreen.drawNumber(graphics, (long) unit.gearSlots[slotIndex].durability, textX, numberY);
            } else {
                BattleScreen.drawOutlinedText(graphics, "无装备", textX, textY, lightColor, shadowColor);
            }
        }
        //绘制光标
        graphics.drawImage(BattleScreen.fingerImage, 3 + BattleScreen.frameCounter / 3 % 2, 93 + this.cursor * fontHeight, 0);
        Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, 0 + BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
        Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, BattleScreen.canvas.getWidth() - 8 - BattleScreen.frameCounter / 3 % 2, BattleScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
        BattleScreen.drawControls(graphics, true, true);
        graphics.setColor(color);
    }

    //武器光标移动
    void handleKeyEquipment(int key) {
        switch (key) {
            // Each number key is paired with a negative device key code for the same action.
            case -7:
                // The back key leaves the whole status view.
                this.owner.closeUnitStatus();
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Opens the action menu for the highlighted row. An empty row leaves the page
                // unchanged.
                selectItem();
                return;
            case -4:
            case Canvas.KEY_NUM6:
                // Page wraps as 0, 1, 2, 0. cursor is set to 0 because each page gives its rows a
                // different meaning.
                this.page++;
                if (this.page >= 3) {
                    this.page = 0;
                }
                this.cursor = 0;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                this.page--;
                if (this.page < 0) {
                    this.page = 2;
                }
                this.cursor = 0;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                this.cursor++;
                // The valid range is 0 to slotTypes.length, one row more than there are slots
                // because of the weapon row. For example, 3 slots give rows 0 to 3.
                if (this.cursor >= this.character.slotTypes.length + 1) {
                    this.cursor = 0;
                    return;
                }
                return;
            case -1:
            case Canvas.KEY_NUM2:
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = this.character.slotTypes.length;
                    return;
                }
                return;
            default:
                return;
        }
    }

    //显示物品卸下栏
    void selectItem() {
        Item item;
        this.menuCursor = 0;
        switch (this.cursor) {
            case 0:
                // Row 0 is the weapon. Any other row n reads gearSlots[n - 1] directly.
                item = this.character.primaryGear;
                break;
            default:
                item = this.character.gearSlots[this.cursor - 1];
                break;
        }
        // A null item opens no menu, so the page stays on the equipment list.
        if (item != null) {
            showItemMenu(item);
        }
        return;
    }

    void showItemMenu(Item equipment) {
        // Unequip always comes first and back always comes last. Discard is added only when the
        // item's group has isDrop set, so the menu has 2 or 3 entries.
        this.selectedItem = equipment;
        Vector vector=new Vector();
        vector.addElement("卸下装备");
        if (Item.itemTypes[Item.groupOf(equipment.id)].isDrop) {//判定能否抛弃
            vector.addElement("丢弃装备");
        }
        vector.addElement("返回");
        this.menuItems = new String[vector.size()];
        vector.copyInto(this.menuItems);
        vector.removeAllElements();
        vector=null;
        // Switching to page 9 makes the next paint wrap this item's description, because lines is
        // null after reset() or from the last overlay exit.
        this.page = 9;
    }

    void handleKeySkills(int key) {
        // The count is taken again on every key, so the wrap limits follow the current skill list.
        int skillCount = owner.countSkills(this.character);
        switch (key) {
            case -7:
                this.owner.closeUnitStatus();
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (skillCount > 0) {
                    // Nulling lines makes paintSkillInfo wrap the description of the skill under
                    // the cursor. With no skills, confirm ends the unit's action instead.
                    this.page = 8;
                    lines = null;
                    return;
                } else {
                    this.owner.closeUnitStatus();
                    return;
                }
            case -4:
            case Canvas.KEY_NUM6:
                this.page++;
                if (this.page >= 3) {
                    this.page = 0;
                }
                this.cursor = 0;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                this.page--;
                if (this.page < 0) {
                    this.page = 2;
                }
                this.cursor = 0;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                // With no skills, up and down are ignored, which keeps cursor at 0.
                if (skillCount == 0) {
                    return;
                }
                this.cursor++;
                // The cursor wraps both ways. For example, with 4 skills, down from 3 goes to 0
                // and up from 0 goes to 3.
                if (this.cursor >= skillCount) {
                    this.cursor = 0;
                    return;
                }
                return;
            case -1:
            case Canvas.KEY_NUM2:
                if (skillCount == 0) {
                    return;
                }
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = skillCount - 1;
                    return;
                }
                return;
            default:
                return;
        }
    }
    //左右键切换属性、技能和武器页面
    void handleKeyMain(int key) {
        switch (key) {
            // Both the back and confirm keys leave the status view from the stats page.
            case -7:
                this.owner.closeUnitStatus();
                return;
            case -6:
            case Canvas.KEY_NUM5:
            case -5:
                this.owner.closeUnitStatus();
                return;
            case -4:
            // On this page, up and down also switch pages, the same as right and left, because the
            // page has no list.
            case -2:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                this.page++;
                if (this.page >= 3) {
                    this.page = 0;
                }
                this.cursor = 0;
                return;
            case -3:
            case Canvas.KEY_NUM4:
            case -1:
            case Canvas.KEY_NUM2:
                this.page--;
                if (this.page < 0) {
                    this.page = 2;
                }
                this.cursor = 0;
                return;
            default:
                return;
        }
    }
    //装备菜单按键处理
    void handleKeyMenu(int key) {
        switch (key) {
            case -7:
                // Back closes the menu and returns to the equipment page without acting.
                reset();
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                executeMenuAction();
                return;
            case -4:
            case Canvas.KEY_NUM6:
                // Left/right scroll the description one line at a time with wrap-around, while
                // up/down move the menu cursor. lines is filled by paintMenu, so this key
                // handling relies on a paint having happened first.
                CharacterScreen.lineOffset++;
                // This is the same wrap-around scrolling as on the skill description page.
                if (CharacterScreen.lineOffset >= CharacterScreen.lines.length) {
                    CharacterScreen.lineOffset = 0;
                    return;
                }
                return;
            case -3:
            case Canvas.KEY_NUM4:
                CharacterScreen.lineOffset--;
                if (CharacterScreen.lineOffset < 0) {
                    CharacterScreen.lineOffset = CharacterScreen.lines.length - 1;
                    return;
                }
                return;
            case -2:
            case Canvas.KEY_NUM8:
                this.menuCursor++;
                // The menu cursor wraps both ways over menuItems.
                if (this.menuCursor >= this.menuItems.length) {
                    this.menuCursor = 0;
                    return;
                }
                return;
            case -1:
            case Canvas.KEY_NUM2:
                this.menuCursor--;
                if (this.menuCursor < 0) {
                    this.menuCursor = this.menuItems.length - 1;
                    return;
                }
                return;
            default:
                return;
        }
    }
    

    void executeMenuAction() {
        // The chosen action is found by matching label text.
        String selected = this.menuItems[this.menuCursor];
        if (selected.equals("返回")) {
            reset();
        } else if (selected.equals("卸下装备")) {
            // The action runs only once BattleScreen.confirmed is true. Otherwise this asks for
            // confirmation and returns with the menu still open. The flag is cleared before acting
            // so the next action asks again.
            if (!BattleScreen.confirmed) {
                BattleScreen.askConfirm("是否确定卸下 " + Item.getName(this.selectedItem, this.selectedItem.id) + " ?");
                return;
            }
            BattleScreen.confirmed = false;
            int itemType = Item.groupOf(this.selectedItem.id);
            // A weapon occupies primaryGear. Other gear is cleared from the slot that indexOfSlot
            // finds for the item's group.
            if (Item.isWeapon(this.selectedItem.id)) {
                this.character.primaryGear = null;
            } else {
                int slot = Combatant.indexOfSlot(this.character, itemType);
                this.character.gearSlots[slot] = null;
            }
            // Stats are recalculated after the gear is removed, so values shown on the stats page
            // drop to match.
            Combatant.recalcStats(this.character);
            // Unequipped gear goes back to the owner's inventory list for its group. The discard
            // branch skips this step, so discarded gear is simply dropped.
            owner.itemsOfType(Item.groupOf(this.selectedItem.id)).addElement(this.selectedItem);
            // reset() returns to the equipment page before the message is queued.
            reset();
            BattleScreen.queueMessage("已经卸下放回行囊", null);
        } else if (selected.equals("丢弃装备")) {
            if (!BattleScreen.confirmed) {
                BattleScreen.askConfirm("是否确定丢弃 " + Item.getName(this.selectedItem, this.selectedItem.id) + " ?");
                return;
            }
            BattleScreen.confirmed = false;
            int itemType = Item.groupOf(this.selectedItem.id);
            if (Item.isWeapon(this.selectedItem.id)) {
                this.character.primaryGear = null;
            } else {
                int slot = Combatant.indexOfSlot(this.character, itemType);
                this.character.gearSlots[slot] = null;
            }
            // Recalculates stats as on unequip, but no inventory list receives the item.
            Combatant.recalcStats(this.character);
            reset();
            BattleScreen.queueMessage("已经丢弃", null);
        }
    }

    //装备操作菜单及物品说明
    void paintMenu(Graphics graphics) {
        int fontHeight = GameScreen.font.getHeight();
        // The width comes from the first label, which is always the unequip entry, plus 40 px.
        int panelWidth = GameScreen.font.stringWidth(this.menuItems[0]) + 40;
        int panelHeight = fontHeight * this.menuItems.length + 10;
        int panelX = ((BattleScreen.canvas.getWidth() - panelWidth) >> 1);
        // The menu is centred within the area above the 40 px description box at the bottom.
        int panelY = ((BattleScreen.canvas.getHeight() - 40 - panelHeight) >> 1);
        owner.drawScrollList(graphics, this.menuItems, panelX, panelY, panelWidth, panelHeight, this.menuCursor);
        BattleScreen.drawWindow(graphics, 0, BattleScreen.canvas.getHeight() - 40, BattleScreen.canvas.getWidth(), 40);
        // The description is wrapped once and cached until reset() or a page change nulls
        // lines.
        if (CharacterScreen.lines == null) {
            CharacterScreen.lines = Util.wrapText(Item.describe(this.selectedItem, this.selectedItem.id), BattleScreen.canvas.getWidth() - 10, BattleScreen.canvas);
            CharacterScreen.lineOffset = 0;
        }
        // The left arrow appears when earlier lines are hidden, and the right arrow when later
        // lines remain. Both bob 2 px every 4 ticks.
        if (CharacterScreen.lineOffset > 0) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, 5 + BattleScreen.frameCounter / 4 % 2 * 2, BattleScreen.canvas.getHeight() - 40 + ((40 - BattleScreen.sideArrowImage.getHeight()) >> 1), 8, 14, 0);
        }
        if (CharacterScreen.lineOffset < CharacterScreen.lines.length - 1) {
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, BattleScreen.canvas.getWidth() - 3 - BattleScreen.frameCounter / 4 % 2 * 2, BattleScreen.canvas.getHeight() - 40 + ((40 - BattleScreen.sideArrowImage.getHeight()) >> 1), 8, 14, 1);
        }
        // Rows that fit in the 37 px text area. For example, a 16 px font gives 2 rows and 5 spare
        // px, so the text starts 2 px lower.
        int rowsToDraw = (40 - 3) / fontHeight;
        int spare = 3;
        spare = (40 - 3) - (rowsToDraw * fontHeight);
        int rowX = 5;
        // panelX is reused here as the top y of the box, and panelY as the row counter.
        panelX = BattleScreen.canvas.getHeight() - 40;
        panelY = panelX;
        graphics.setColor(255, 255, 255);
        panelY = 0;
        while (panelY < rowsToDraw) {
            if (CharacterScreen.lineOffset + panelY < CharacterScreen.lines.length) {
                // Row r is drawn at box top + 3 + r * fontHeight + spare / 2, skipping rows past
                // the end of lines.
                Util.drawText(BattleScreen.canvas, graphics, CharacterScreen.lines[CharacterScreen.lineOffset + panelY], rowX + 5, panelX + 3 + (panelY * fontHeight) + spare / 2, 0);
            }
            panelY++;
        }
    }
    
    //非物品说明
    void handleKeySkillInfo(int key) {
        switch (key) {
            case -7:
            case -6:
            case Canvas.KEY_NUM5:
            case -5:
                // Any confirm or back key closes the description and returns to the skill list.
                // cursor is kept.
                this.page = 1;
                CharacterScreen.lines = null;
                return;
            case -4:
            case Canvas.KEY_NUM6:
                CharacterScreen.lineOffset++;
                if (CharacterScreen.lineOffset >= CharacterScreen.lines.length) {
                    CharacterScreen.lineOffset = 0;
                    return;
                }
                return;
            case -3:
            case Canvas.KEY_NUM4:
                CharacterScreen.lineOffset--;
                if (CharacterScreen.lineOffset < 0) {
                    CharacterScreen.lineOffset = CharacterScreen.lines.length - 1;
                    return;
                }
                return;
            default:
                return;
        }
    }
    //特技信息面板的展现
    void paintSkillInfo(Graphics graphics) {
        int fontHeight = GameScreen.font.getHeight();
        // The box holds three text lines plus 10 px and is centred on the canvas with 5 px side
        // margins.
        int panelHeight = fontHeight * 3 + 10;
        int panelWidth = BattleScreen.canvas.getWidth() - 10;
        int panelX = BattleScreen.canvas.getWidth() - panelWidth >> 1;
        int panelY = BattleScreen.canvas.getHeight() - (panelHeight) >> 1;
        int listY = 3;
        int listHeight = (panelHeight) - listY;
        BattleScreen.drawGold(graphics, panelX, panelY, panelWidth, panelHeight);
        if (CharacterScreen.lines == null) {
            // The skill is picked by cursor, so the cursor must still index a valid skill
            // row.
            CharacterScreen.lines = Util.wrapText(SkillInfo.getSkillDescription(this.character.skillSlots[this.cursor][0], this.owner), BattleScreen.canvas.getWidth() - 10, BattleScreen.canvas);
            CharacterScreen.lineOffset = 0;
        }
        int color = graphics.getColor();
        // Sets the text colour to black, drawn over the box from drawGold.
        char shadowColor = 0;
        graphics.setColor(shadowColor);
        if (CharacterScreen.lineOffset > 0) {
            int centerY = panelY + (panelHeight - BattleScreen.sideArrowImage.getHeight() >> 1);
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, panelX + BattleScreen.frameCounter / 4 % 2 * 2, centerY, 8, 14, 0);
        }
        if (CharacterScreen.lineOffset < CharacterScreen.lines.length - 1) {
            int rightX = BattleScreen.canvas.getWidth() - 8;
            int centerY = panelY + (panelHeight - BattleScreen.sideArrowImage.getHeight() >> 1);
            Util.drawFrame(BattleScreen.canvas, graphics, BattleScreen.sideArrowImage, rightX - BattleScreen.frameCounter / 4 % 2 * 2, centerY, 8, 14, 1);
        }
        // listHeight is panelHeight - 3 = 3 * fontHeight + 7, so exactly 3 rows fit. The 7 spare
        // px put the text 3 px lower.
        int rowsToDraw = listHeight / fontHeight;
        int spare = fontHeight;
        spare = listHeight - (rowsToDraw * fontHeight);
        int rowX = panelX;
        // panelX is reused as the top y of the text.
        panelX = panelY + listY;
        int i = 0;
        while (true) {
            int row = i;
            if (row < rowsToDraw) {
                if (CharacterScreen.lineOffset + row < CharacterScreen.lines.length) {
                    Util.drawText(BattleScreen.canvas, graphics, CharacterScreen.lines[CharacterScreen.lineOffset + row], rowX + 5, panelX + 3 + (row * fontHeight) + spare / 2, 0);
                }
                i = row + 1;
            } else {
                // After the last row, the caller's colour is restored and the control hints are
                // drawn over the overlay.
                graphics.setColor(color);
                BattleScreen.drawControls(graphics, true, true);
                return;
            }
        }
    }
}
