import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Screen {
    static GameScreen canvas = null;
    String name = null;
    Image sceneImage = null;
    boolean paused = false;
    boolean handleKeyPress = false;
    static int infoScroll = 0; // cursor row in the task list
    static int infoPage = 0; // cursor row in the advisor list
    int selectedIndex = 0;
    boolean active = false;
    static int frameCounter = 0; // drives blinking and arrow bobbing
    int size = 0;
    static int screenState = 0;
    int charIndex2;
    static Image arrowImage = null; // up/down scroll arrows
    Image attr = null; // portrait of the selected advisor
    static Image cursorImage = null; // cursor beside the selected list row
    static Image sideArrowImage = null; // left/right page arrows
    Image main = null;
    static Image badgeImage = null; // icon beside marked tasks
    int[] attrWidths = new int[slotCount];
    int[] field = new int[slotCount];
    String[] menuOptions = null;
    int menuOptionCount = 0;
    Unit currentCard;
    Unit selectedAdvisor;
    Unit targetCard = null;
    Vector advisorIds = new Vector(); // advisor ids as strings
    int enemyParty2 = 0;
    boolean busy = false;
    static Vector history = new Vector(); // entries of the form "state@0"
    BattleState battle = null;
    CharacterScreen activeHandler = null;
    int[] attrRows = null;
    Image moduleImage = null;
    int taskId = 0; // number of the "/task/" text shown in the task detail view
    Vector messageQueue = null;
    Vector pendingActions = null;
    static Figure clearAllActive = null;
    static int animFrame = 0; // size of the transition blocks on the wait screen
    static int growMode = 0; // transition pattern on the wait screen
    Vector activeTasks = new Vector();
    int animStep = 0;
    static int difficulty = 1;
    Animation animation = null;
    int targetIndex = -1;
    String[] attrLines = null;
    int attrScroll = 0;
    int pendingId;
    /**
     * Runs when the object is built, so the static canvas must already be set before any
     * BattleScreen is constructed. Starting at the screen height puts the first help line just
     * below the bottom edge.
     */
    int helpTextY = canvas.getHeight(); // y of the first help line
    String[] helpLines = null;
    int bgScroll = 0;
    Animation bgSprite;
    int bgFrame = 0;
    int bgTick = 0;
    Ornament[] obstacles = null;
    int columns = 5;
    static int growStep = 1; // panel opening animation, grows up to 5

    void paintTaskMenu(Graphics g) {
        int ocolor = g.getColor();
        drawBackground(g);
        g.setColor(0xFF, 0xFF, 0xFF);
        int lineHeight = GameScreen.font.getHeight();
        // title
        int titleH = 20;
        drawTitledPanel(g, 0, 0, canvas.getWidth(), titleH);
        String title = "主线任务";
        if (screenState == 107) {
            title = "战役系任务";
        } else if (screenState == 105) {
            title = "收集系任务";
        } else if (screenState == 106) {
            title = "历史系任务";
        }
        drawOutlinedText(g, title, (canvas.getWidth() - GameScreen.font.stringWidth(title)) / 2, (titleH - lineHeight) / 2, 0, 0x8DA545);

        // Integer division comes first: height 320 gives 320/3=106, times 2 is 212, not 213.
        int headerH = canvas.getHeight() / 3 * 2;
        int LineW = canvas.getWidth() - 20;
        int panelX = (canvas.getWidth() - LineW) / 2;
        // Puts the panel two thirds down the free space: (320-212)/3*2 = 72.
        int panelY = (canvas.getHeight() - headerH) / 3 * 2;

        // The panel grows from the centre by one fifth per paint until growStep reaches 5. E.g.
        // LineW 220 at step 2 is 88 wide at x offset 66. growStep is static, so the detail view
        // shares the same step.
        drawGold(g, panelX + (LineW - LineW * growStep / 5) / 2, panelY + (headerH - headerH * growStep / 5) / 2, LineW * growStep / 5, headerH * growStep / 5);
        if (growStep < 5) {
            growStep++;
        }
        Vector tasks = null;
        // State 39 lists activeTasks. The other task states ask tasksFor.
        if (screenState == 39) {
            tasks = activeTasks;
        } else {
            tasks = tasksFor(screenState);
        }

        int taskCount = tasks.size();
        if (taskCount > 0) {
            int count = headerH / lineHeight;

            int start = 0;
            int end = 0;
            int itemY = 0;       // Y offset within panel
            // While the cursor is inside the first page, the window starts at 0. Past it, the
            // window ends on the cursor. E.g. count 10 and infoScroll 12 give rows 3..12. end
            // never passes taskCount.
            if (infoScroll < count) {
                start = 0;
                int end1 = infoScroll;
                end = start + count < taskCount ? (start + count) : taskCount;
            } else {
                start = infoScroll - (count - 1);
                int end1 = count - 1;
                end = start + count < taskCount ? (start + count) : taskCount;
            }
            itemY = panelY + 3;

            int pageStartIdx = start;
            g.setColor(0xFF, 0xFF, 0xFF);
            for (int i = start; i < end; i++) {
                if (infoScroll == i) {
                    // The cursor shifts 3 px every 6 frames.
                    g.drawImage(cursorImage, panelX + frameCounter / 6 % 2 * 3, itemY + (lineHeight - cursorImage.getHeight()) / 2, 0);
                }
                Effect ef = (Effect) tasks.elementAt(i);
                String str = Effect.titleOf(ef.id, this);
                // The title is centred together with 12 px room for the badge drawn to its right.
                drawOutlinedText(g, str, panelX + 3 + (LineW - (GameScreen.font.stringWidth(str) + 12)) / 2, itemY, 0xFFFFFF, 0);
                if (ef.marked) {
                    Util.drawFrame(canvas, g, badgeImage, panelX + 3 + (LineW - (GameScreen.font.stringWidth(str) + 8)) / 2 + GameScreen.font.stringWidth(str), itemY, 12, 12, 1);
                }
                itemY += lineHeight;
            }
            // The up arrow shows when rows are hidden above, the down arrow when rows remain
            // below.
            if (pageStartIdx > 0) {
                Util.drawFrame(canvas, g, arrowImage, (canvas.getWidth() - 14) >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
            }
            if (end < taskCount) {
                Util.drawFrame(canvas, g, arrowImage, (canvas.getWidth() - 14) >> 1, panelY + headerH - frameCounter / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            String str = "暂无！";
            drawOutlinedText(g, str, (canvas.getWidth() - GameScreen.font.stringWidth(str)) >> 1, (canvas.getHeight() - GameScreen.font.getHeight()) >> 1, 0xFFFFFF, 0);
        }

        g.setColor(ocolor);
        drawControls(g, true, true);
    }

    void paintTaskDetail(Graphics g) {
        drawBackground(g);
        int lineHeight = GameScreen.font.getHeight();
        int winW = canvas.getWidth() - 10;
        int winH = canvas.getHeight() - 20;
        int winX = (canvas.getWidth() - winW) >> 1;
        int winY = (canvas.getHeight() - winH) >> 1;
        drawGold(g, winX + (winW - winW * growStep / 5) / 2, winY + (winH - winH * growStep / 5) / 2, winW * growStep / 5, winH * growStep / 5);
        if (growStep < 5) {
            growStep++;
        }
        int ocolor = g.getColor();
        g.setColor(0xFF, 0xFF, 0xFF);
        // the task text is loaded and wrapped once, then paged through
        if (CharacterScreen.listItems == null) {
            String taskStr = canvas.readResourceText("/task/" + String.valueOf(taskId));
            // The first character of the resource text is dropped. An empty text makes
            // substring(1, 0) throw.
            taskStr = taskStr.substring(1, taskStr.length());
            CharacterScreen.listItems = Util.wrapText(taskStr, canvas.getWidth() - 15, canvas);
            CharacterScreen.listIndex = 0;
        }
        // listIndex counts wrapped lines. The right arrow stays until the last line is at the top.
        if (CharacterScreen.listIndex > 0) {
            Util.drawFrame(canvas, g, sideArrowImage, winX + frameCounter / 4 % 2 * 2, winY + ((winH - sideArrowImage.getHeight()) >> 1), 8, 14, 0);
        }
        if (CharacterScreen.listIndex < CharacterScreen.listItems.length - 1) {
            Util.drawFrame(canvas, g, sideArrowImage, canvas.getWidth() - 8 - frameCounter / 4 % 2 * 2, winY + ((winH - sideArrowImage.getHeight()) >> 1), 8, 14, 1);
        }
        // Leftover height is split above and below the text. E.g. winH 300 and lineHeight 16 give
        // 18 lines and pad 9, so a 4 px offset.
        int lines = (winH - 3) / lineHeight;
        int pad = winH - 3 - lines * lineHeight;
        for (int i = 0; i < lines; i++) {
            if ((CharacterScreen.listIndex + i) < CharacterScreen.listItems.length) {
                g.setColor(0);
                Util.drawText(canvas, g, CharacterScreen.listItems[CharacterScreen.listIndex + i], winX + 5, winY + 3 + i * lineHeight + pad / 2, 0);
            }
        }

        g.setColor(ocolor);
        drawControls(g, true, true);
    }

    void paintHelpText(Graphics g) {
        int ocolor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int lineHeight = GameScreen.font.getHeight();
        g.setColor(0xFF, 0xFF, 0xFF);
        // helpLines must be set before state 91 is painted. Moving helpTextY scrolls all lines
        // together.
        for (int i = 0; i < helpLines.length; i++) {
            drawOutlinedText(g, helpLines[i], 5, helpTextY + i * lineHeight, 0xFFFFFF, 0x0);
        }
        g.setColor(ocolor);
        drawControls(g, true, true);
    }

    /** Screen blinking black and red behind an animation. */
    void paintFlash(Graphics g) {
        int centerX = canvas.getWidth() / 2;
        int centerY = canvas.getHeight() / 2;
        int sx = canvas.getWidth();
        int sy = canvas.getHeight();
        int ocolor = g.getColor();
        // The colour swaps every 2 frames.
        if ((frameCounter / 2) % 2 == 0) {
            g.setColor(0, 0, 0);
        } else {
            g.setColor(255, 0, 0);
        }
        // sy equals the screen height, so the fill always starts at y 0 and covers the whole
        // screen.
        g.fillRect(0, (canvas.getHeight() - sy) / 2, sx, sy);
        Animation.draw(animation, g, centerX, centerY, 0, targetIndex, false);
        g.setColor(ocolor);
    }
    void paintSideBars(Graphics g){
        int ocolor = g.getColor();
        // The bars close in from both sides. Once animFrame reaches half the width, the screen is
        // covered. The colour is whatever g already holds.
        g.fillRect(0, 0, animFrame, canvas.getHeight());
        g.fillRect(canvas.getWidth()-animFrame, 0, animFrame, canvas.getHeight());
        g.setColor(ocolor);
    }
    void paintVerticalStripes(Graphics g){
        int ocolor = g.getColor();
        int gridX = 20;
        int gridY = canvas.getHeight();
        g.setColor(0, 0, 0);
        // One extra stripe covers the partial column at the right. E.g. width 240 gives 13
        // stripes.
        int totalX = canvas.getWidth()/gridX + 1;
        for(int i = 0; i<totalX;i++){
            g.fillRect(i*gridX, 0, animFrame, gridY);
        }
        g.setColor(ocolor);
    }
    void paintCenteredDots(Graphics g){
        int ocolor = g.getColor();
        int gridX = 30;
        int gridY = 30;

        int totalX = canvas.getWidth()/gridX + 1;
        int totalY = canvas.getHeight()/gridY + 1;
        for(int i = 0; i<totalX;i++){
            for(int j =0; j< totalY; j++) {
                // Each square is centred in its 30 px cell. E.g. animFrame 10 sits 10 px in, and
                // 30 fills the cell.
                g.fillRect(i * gridX+(gridX- animFrame)/2, j * gridY+(gridY-animFrame)/2, animFrame, animFrame);
            }
        }

        g.setColor(ocolor);
    }
    void paintGridDots(Graphics g){
        int ocolor = g.getColor();
        int gridX = 30;
        int gridY = 30;

        int totalX = canvas.getWidth()/gridX + 1;
        int totalY = canvas.getHeight()/gridY + 1;
        for(int i = 0; i<totalX;i++){
            for(int j =0; j< totalY; j++) {
                // Squares grow from each cell's top-left corner.
                g.fillRect(i * gridX, j * gridY, animFrame, animFrame);
            }
        }

        g.setColor(ocolor);
    }
    /** "Please wait" screen over a transition pattern chosen by growMode. */
    void paintWaitScreen(Graphics g) {
        // Any growMode other than 0..3 draws only the text.
        switch (growMode) {
            case 0:
                paintGridDots(g);
                break;
            case 1:
                paintCenteredDots(g);
                break;
            case 2:
                paintVerticalStripes(g);
                break;
            case 3:
                paintSideBars(g);
                break;
            default:
                break;
        }

        int ocolor = g.getColor();
        String str = "请稍等";
        g.setColor(0xFF, 0xFF, 0xFF);
        // This still centres the text: subtraction binds tighter than the shift, so the x is
        // (width - textWidth) >> 1.
        drawOutlinedText(g, str, canvas.getWidth() - GameScreen.font.stringWidth(str) >> 1, (canvas.getHeight() - GameScreen.font.getHeight()) >> 1, 0xFFFFFF, 0);
        g.setColor(ocolor);
    }

    void paintSpriteBox(Graphics g) {
        int ocolor = g.getColor();
        int wide = canvas.getWidth();
        int high = Animation.frameBounds(bgSprite, bgFrame, bgTick)[1];
        boolean bDividing = false;
        // sprite scrolled out to the left: only the shrinking bar is drawn
        if (bgScroll < (-1) * Animation.frameBounds(bgSprite, bgFrame, bgTick)[0]) {
            high = Math.abs(high + (bgScroll + Animation.frameBounds(bgSprite, bgFrame, bgTick)[0]));
            bDividing = true;
        }
        int pannelX = 0;
        int pannelY = (canvas.getHeight() - high) / 2;
        drawGradientBar(g, pannelX, pannelY, wide, high, 250, 50, 50, 0x87, 7, 10, 1, 1, false);
        if (bDividing) {
            g.setColor(ocolor);
            return;
        }
        if (obstacles != null) {
            for (int i = 0; i < obstacles.length; i++) {
                obstacles[i].draw(g, 0, 0);
            }
        }
        // The sprite is anchored at the bottom edge of the bar.
        Animation.draw(bgSprite, g, bgScroll, pannelY + high, bgFrame, bgTick, false);
        g.setColor(ocolor);
    }

    // advisor list with the selected advisor's portrait and description
    void paintIntelMenu(Graphics g) {
        int ocolor = g.getColor();
        drawBackground(g);
        int unitPannelH = 100;
        int winW = canvas.getWidth() - 30;
        int listH = canvas.getHeight() - unitPannelH - 6;
        drawTitledPanel(g, 15, 20, winW, canvas.getHeight() - 40);
        int count = advisorIds.size();
        int lineHeight = GameScreen.font.getHeight();
        int panelY = 32;
        int itemX = 10;
        if (count > 0) {
            int total = listH / lineHeight;

            int start = 0;
            int end = 0;
            // Same windowing as the task list, driven by infoPage.
            if (infoPage < total) {
                start = 0;
                int end1 = selectedIndex;
                end = (start + total) < count ? (start + total) : count;
            } else {
                start = infoPage - (total - 1);
                int end1 = total - 1;
                end = (start + total) < count ? (start + total) : count;
            }
            int itemY = panelY + 3;
            int selectI = -1;
            int pageStartIdx = start;
            for (int i = start; i < end; i++) {
                // Each entry must be a decimal string, or parseInt throws NumberFormatException.
                int id = Integer.parseInt((String) advisorIds.elementAt(i));
                if (infoPage == i) {
                    selectI = id;
                    g.drawImage(
                            cursorImage,
                            itemX + frameCounter / 6 % 2 * 3,
                            itemY + (lineHeight - cursorImage.getHeight()) / 2,
                            0);
                }
                String str = TextUtil.advisorName(id);
                drawOutlinedText(g, str, itemX + (winW - GameScreen.font.stringWidth(str)) / 2, itemY, 0, 0x8DA545);
                itemY += lineHeight;
            }
            if (pageStartIdx > 0) {
                Util.drawFrame(canvas, g, arrowImage, (canvas.getWidth() - 14) >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
            }
            if (end < count) {
                Util.drawFrame(canvas, g, arrowImage, (canvas.getWidth() - 14) >> 1, panelY + unitPannelH - frameCounter / 6 % 2 * 2, 14, 8, 1);
            }
            if (selectI != -1) {
                int pX = 5;
                int pY = canvas.getHeight() - unitPannelH;
                // The portrait and the wrapped text are cached. When the selection moves, attr and
                // attrLines must be cleared, or the old advisor's portrait and text stay on
                // screen.
                if (attr == null) {
                    attr = Util.loadImage(attr, TextUtil.advisorImage(selectI));
                }
                int tmp = attr.getHeight();
                // Only the top 100 px of a taller portrait is drawn.
                if (tmp > unitPannelH) {
                    tmp = unitPannelH;
                }
                // The portrait is drawn 21 px above the description area.
                Util.drawRegion(g, attr, 0, 0, attr.getWidth(), tmp, 0, pX, pY - 21, 0);
                pX = attr.getWidth() + 5;
                pY += 3;
                int viewW = winW - attr.getWidth() - 10;
                if (attrLines == null) {
                    attrLines = Util.wrapText("智囊团属性&" + String.valueOf(TextUtil.advisorInfo(selectI)), viewW, canvas);
                    attrScroll = 0;
                }

                int lines = (unitPannelH - 3) / lineHeight;
                int pad = unitPannelH - 3 - lines * lineHeight;
                for (int i = 0; i < lines; i++) {
                    if ((attrScroll + i) < attrLines.length) {
                        drawOutlinedText(g, attrLines[attrScroll + i], pX, pY + i * lineHeight + pad / 2, 0xFFFFFF, 0);
                    }
                }
            }
        } else {
            String str = "无智囊团";
            drawOutlinedText(g, str, itemX + ((winW - GameScreen.font.stringWidth(str)) >> 1), panelY + 20, 0, 0x8DA545);
        }
        g.setColor(ocolor);
        drawControls(g, true, true);
    }

    // shows the card, then blinks between it and its next rank, then the next rank alone
    void paintCardAnimation(Graphics g) {
        // currentCard must be set, and rank + 1 must have a name and an animation.
        int curType = currentCard.rank;
        int nxtType = curType + 1;
        int w = 100, h = 100;
        drawTitledPanel(g, (canvas.getWidth() - w) >> 1, (canvas.getHeight() - h) >> 1, w, h);
        int ffh = 5 + GameScreen.font.getHeight() + 5;
        int sv4 = ((canvas.getHeight() - h) >> 1) - 5 - ffh;
        drawDialogFrame(g, (canvas.getWidth() - w) >> 1, sv4, w, ffh);
        String desc = "";
        int ocolor = g.getColor();
        g.setColor(0xFF, 0xFF, 0xFF);
        // animStep sets the phase. Up to 30 the current rank blinks. From 31 to 69 the current and
        // next rank swap every 2 steps, e.g. 32/2=16 shows current and 34/2=17 shows next. From 70
        // to 99 the next rank shows alone. From 100 on, only the panels are drawn.
        if (animStep <= 30) {
            desc = Unit.nameOf(curType, this);
            drawOutlinedText(g, desc, (canvas.getWidth() - GameScreen.font.stringWidth(desc)) >> 1, sv4 + 5, 0xFFFFFF, 0);
            if ((animStep / 2) % 2 == 0) {
                // The frame index wraps with the frame count, so an animation with zero frames
                // throws ArithmeticException.
                Animation.draw(Unit.animationOf(curType, this), g, canvas.getWidth() >> 1, ((canvas.getHeight() - h) >> 1) + h / 2 + 30, 0, frameCounter / 3 % Animation.frameCount(Unit.animationOf(curType, this), 0), false);
            }
        } else if ((animStep > 30) && (animStep < 70)) {
            if ((animStep / 2) % 2 == 0) {
                String desc1 = Unit.nameOf(currentCard.rank, this);
                drawOutlinedText(g, desc1, (canvas.getWidth() - GameScreen.font.stringWidth(desc1)) >> 1, sv4 + 5, 0xFFFFFF, 0);
                Animation.draw(Unit.animationOf(curType, this), g, canvas.getWidth() >> 1, ((canvas.getHeight() - h) >> 1) + h / 2 + 30, 0, frameCounter / 3 % Animation.frameCount(Unit.animationOf(curType, this), 0), false);
            } else {
                String desc1 = Unit.nameOf(currentCard.rank + 1, this);
                drawOutlinedText(g, desc1, (canvas.getWidth() - GameScreen.font.stringWidth(desc1)) >> 1, sv4 + 5, 0xFFFFFF, 0);
                Animation.draw(Unit.animationOf(nxtType, this), g, canvas.getWidth() >> 1, ((canvas.getHeight() - h) >> 1) + h / 2 + 30, 0, frameCounter / 3 % Animation.frameCount(Unit.animationOf(nxtType, this), 0), false);
            }
        } else if ((animStep >= 70) && (animStep < 100)) {
            String desc1 = Unit.nameOf(currentCard.rank + 1, this);
            drawOutlinedText(g, desc1, (canvas.getWidth() - GameScreen.font.stringWidth(desc1)) >> 1, sv4 + 5, 0xFFFFFF, 0);
            Animation.draw(Unit.animationOf(nxtType, this), g, canvas.getWidth() >> 1, ((canvas.getHeight() - h) >> 1) + h / 2 + 30, 0, frameCounter / 3 % Animation.frameCount(Unit.animationOf(nxtType, this), 0), false);
        }

        g.setColor(ocolor);
    }

    /**
     * A null unit pushes the current state as "state@0" for popState to restore. A non-null unit
     * is kept instead and nothing is pushed. enter(null) leaves clearAllActive as it was.
     */
    void enter(int figureId, Figure unit) {
        pendingId = figureId;
        if (unit != null) {
            clearAllActive = unit;
        } else {
            // remember the current state so it can be restored later
            String str = String.valueOf(screenState) + "@0";
            history.addElement(str);
        }
        // State 104 shows the creature info for pendingId.
        screenState = 104;
    }

    /**
     * The path is chosen by clearAllActive, not by how enter was called. Unit.resetAll always runs
     * first, on both paths.
     */
    void leave() {
        Unit.resetAll();
        if (clearAllActive != null) {
            clearCallback(clearAllActive);
            advance();
        } else {
            popState();
        }
    }

    public void paint(Graphics g) {
        // Cases that return skip the message box check at the end. Cases that break fall through
        // to it.
        switch (screenState) {
            case 7:
            case 8:
                drawMessage(g);
                return;

            case 10:
                drawNotice(g);
                return;

            case 12:
                drawEventMessage(g);
                return;

            case 13:
                drawBackground(g);
                drawSkillMenu(g, selectedAdvisor, infoPage);
                break;

            case 15:
                drawInfoPanel(g);
                return;

            case 16:
                currentPlayer().drawChoices(g);
                break;

            case 17:
                currentPlayer().drawDropdown(g);
                break;

            case 18:
                currentPlayer().drawConfirm(g);
                break;

            case 19:
                drawSkillMenu(g, currentCard, selectedIndex);
                break;

            case 20:
                if (sceneImage != null) {
                    drawSceneImage(g);
                }
                activeHandler.draw(g);
                break;

            case 21:
            case 99:
                drawBattleScreen(g);
                break;

            case 22:
                drawUnitList(g);
                break;

            case 23:
            case 29:
            case 30:
                drawSelectionFrame(g);
                break;

            case 24:
                drawCollectionProgress(g);
                break;

            case 27:
            case 28:
                drawEquipPanel(g);
                break;

            case 31:
            case 32:
                break;

            case 33:
                drawRandomBackdrop(g);
                break;

            case 34:
                currentPlayer().drawTargetSelect(g);
                break;

            case 36:
                paintCardAnimation(g);
                break;

            case 38:
                drawTabMenu(g);
                break;

            case 39:
            case 105:
            case 106:
            case 107:
                paintTaskMenu(g);
                break;

            case 41:
                paintTaskDetail(g);
                break;

            case 72:
                Game.current.draw(g);
                break;

            case 74:
            case 75:
                battle.draw(g);
                break;

            case 78:
            case 79:
                MenuScreen.paintHelp(g);
                break;

            case 80:
                MenuScreen.paintSoundOptions(g);
                return;

            case 83:
                new GameShopMenu().drawHintBox(g);
                break;

            case 84:
                new GameShopMenu().drawMenu(g, this);
                break;

            case 88:
                currentPlayer().drawSummary(g);
                break;

            case 91:
                paintHelpText(g);
                break;

            case 95:
                paintFlash(g);
                break;

            case 96:
                paintWaitScreen(g);
                break;

            case 97:
                paintSpriteBox(g);
                break;

            case 98:
                paintText(g);
                break;

            case 101:
                paintOverlay(g);
                break;

            case 102:
                paintIntelMenu(g);
                break;

            case 103:
                currentPlayer().drawReview(g);
                break;

            case 104:
                drawCreatureInfo(g, Unit.animationOf(pendingId, this), pendingId);
                break;

            default:
                drawScene(g);
                // Only state 2 adds the ticker over the scene.
                if (screenState == 2) {
                    drawTicker(g);
                }
                break;
        }
        // A null pendingActions counts as empty, so the box shows whenever keys are handled and
        // nothing is queued.
        if (handleKeyPress && (busy || pendingActions == null || pendingActions.size() <= 0)) {
            drawMessageBox(g);
        }
    }

}
