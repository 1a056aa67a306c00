import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen
  implements Screen
{
  static BattleScreen instance = null;
  
  static GameScreen canvas = null;
  
  public static int highlightLimit = 5;
  
  String name = null;
  
  boolean dirty = false;
  
  static String message = null;
  
  static int fadeRed = -1;
  
  static int fadeGreen = -1;
  
  static int fadeBlue = -1;
  
  static String[] currentChoices = null;
  
  static int infoScroll = 0;
  
  static int infoPage = 0;
  
  int bottomMargin = 50;
  
  int selectedIndex = 0;
  
  int kind;
  
  boolean active2 = false;
  
  static Random random = new Random();
  
  static int frameCounter = 0;
  
  static int screenState = 0;
  
  int tickCount;
  
  static Image arrowImage2 = null;
  
  static Image iconImage = null;
  
  Image coinIcon = null;
  
  static Image cursorImage2 = null;
  
  Image iconImage2 = null;
  
  static Image digitSheet = null;
  
  Image fontImage = null;
  
  int[] slotValues = new int[slotCount];
  
  String[] battleItems = null;
  
  Unit[] myTeam = new Unit[slotCount];
  
  Unit targetCard = null;
  
  Vector party = new Vector();
  
  int count = 0;
  
  static Vector history = new Vector();
  
  BattleState battle = null;
  
  CharacterScreen activeHandler = null;
  
  String[] menuItems = null;
  
  String[] contextItems = null;
  
  Unit hoveredEntity = null;
  
  int[] completion = null;
  
  int pendingState = 0;
  
  int[][] grid = null;
  
  static int animFrame = 0;
  
  int currentPlayer = 0;
  
  Vector activeTasks = new Vector();
  
  Vector allItems = new Vector();
  
  Vector highlightRects = null;
  
  String[] dialogChoices = null;
  
  int choiceIndex = 0;
  
  static int gold = 0;
  
  int targetIndex = -1;
  
  Image backgroundImage = null;
  
  int pageSize = 10;
  
  static int animStep2 = 1;
  
  void drawMessageBox2(Graphics g)
  {
    int w = canvas.getWidth() - 26;
    
    int fontHeight = GameScreen.font.getHeight();
    if (dialogChoices == null) {
      return;
    }
    int lineHeight = 15;
    if (currentChoices == null) {
      if (message == null) {
        return;
      }
      // The wrapped lines are cached in currentChoices, so wrapping happens only while it is null.
      // A new message keeps showing the old lines until currentChoices is set back to null.
      currentChoices = Util.wrapText(message, w - 10, canvas);
    }
    // Height is wrapped lines plus 25px padding plus one row per option. For 3 lines, 2 options
    // and a 12px font: 36 + 20 + 5 + 24 = 85.
    int messageHeight = currentChoices.length * fontHeight + 20;
    messageHeight += 5;
    int optionCount = dialogChoices == null ? 0 : dialogChoices.length;
    messageHeight += optionCount * fontHeight;
    // Shift binds looser than subtraction, so this is (width - w) / 2, which centres the box. The
    // same pattern centres things throughout this class.
    int x0 = canvas.getWidth() - w >> 1;
    int y0 = canvas.getHeight() - messageHeight >> 1;
    int y = y0;
    drawTitledPanel(g, x0, y0, w, messageHeight);
    int oldColor = g.getColor();
    g.setColor(fadeRed, fadeGreen, fadeBlue);
    y += lineHeight;
    for (int i = 0; i < currentChoices.length; i++) {
      drawOutlinedText(g, currentChoices[i], canvas.getWidth() - GameScreen.font.stringWidth(currentChoices[i]) >> 1, y, 16777215, 0);
      
      y += fontHeight;
    }
    y += 5;
    for (int i = 0; i < dialogChoices.length; i++) {
      // The centre is shifted 10px right to leave room for the cursor drawn 20px left of the text.
      // For a 240px canvas and a 60px option, optionX = (240 - 40) / 2 = 100.
      int optionX = canvas.getWidth() - (GameScreen.font.stringWidth(dialogChoices[i]) - 20) >> 1;
      drawOutlinedText(g, dialogChoices[i], optionX, y, 16777215, 0);
      if (i == choiceIndex) {
        // frameCounter / 3 % 2 alternates 0 and 1 every three frames, so the cursor nudges by one
        // pixel.
        g.drawImage(cursorImage2, optionX - 20 + frameCounter / 3 % 2, y, 0);
      }
      
      y += fontHeight;
    }
    g.setColor(oldColor);
  }
  
  void drawSlotRects(Graphics g)
  {
    int len = highlightRects.size();
    for (int i = 0; i < len; i++) {
      int[] rect = (int[])highlightRects.elementAt(i);
      // rect holds x, y, width and height in 0..3. Element 5 picks the colour: 0 gives blue,
      // anything else yellow.
      if (rect[5] == 0) {
        g.setColor(0, 0, 255);
      } else {
        g.setColor(255, 255, 0);
      }
      g.fillRect(rect[0], rect[1], rect[2], rect[3]);
    }
  }
  
  // true for a recruited unit that is not in the team
  boolean isReserve(Unit r)
  {
    if ((r == null) || (!r.recruited)) {
      return false;
    }
    int count = myTeam.length;
    for (int i = 0; i < count; i++) {
      if (r == myTeam[i]) {
        return false;
      }
    }
    return true;
  }
  
  int countSkills(Unit r)
  {
    int num = 0;
    for (int j = 0; j < r.skills.length; j++) {
      // A skill entry whose first value is -1 counts as an empty slot.
      if (r.skills[j][0] != -1) {
        num++;
      }
    }
    return num;
  }
  
  void switchState(int id) {
    // The target id is kept in pendingState while the screen passes through state 41.
    pendingState = id;
    // History entries are "state@0" strings pushed before every state change.
    history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
    screenState = 41;
    CharacterScreen.listItems = null;
    // Resetting animStep2 to 1 restarts the slide or grow-in animation of the next screen.
    animStep2 = 1;
  }
  
  void resetState() {
    history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
    screenState = 39;
    infoScroll = 0;
    animStep2 = 1;
  }
  
  void switchToState(int id) {
    history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
    screenState = id;
    infoScroll = 0;
    animStep2 = 1;
  }
  
  void beginUnitMove(Unit r) {
    if (activeHandler == null) {
      // The handler is reused if one is already open, and only its character, page and resources
      // are replaced.
      activeHandler = new CharacterScreen(this);
    }
    activeHandler.character = r;
    history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
    screenState = 20;
    activeHandler.page = 0;
    activeHandler.resources = Unit.resourcesFor(r.typeId, this);
  }
  
  void endUnitAction() {
    // Requires a handler from beginUnitMove. It is released and dropped before the previous state
    // is restored.
    activeHandler.release();
    activeHandler = null;
    popState();
  }
  
  void drawBattleScreen(Graphics g)
  {
    if (screenState == 21) {
      drawScene(g);
    } else if (screenState == 99) {
      SceneView.current.draw(g);
    }
    // Width comes from menuItems[0] only, and menuItems must hold at least one entry.
    int w = GameScreen.font.stringWidth(menuItems[0]) + 60;int h = GameScreen.font.getHeight() * menuItems.length + 10;
    int xx = canvas.getWidth() - w - 15;
    int yy = canvas.getHeight() - h >> 1;
    // Slides the list in from the right edge as animStep2 goes from 1 to 5. With width 240 and xx
    // 150 it starts at 150 + 90 - 18 = 222 and ends at 150.
    drawScrollList(g, menuItems, xx + (canvas.getWidth() - xx) - (canvas.getWidth() - xx) * animStep2 / 5, yy, w, h, selectedIndex);
    if (animStep2 < 5) animStep2++;
    BattleState.drawOverlay(g);
    int alyTop = 30;
    drawDialogFrame(g, 0, alyTop, 80, 23);
    g.drawImage(fontImage, 3, alyTop + 2, 0);
    
    drawNumber(g, gold, 40, alyTop + 5);
    drawControls(g, true, true);
  }
  
  void drawUnitList(Graphics g) {
    drawBackground(g);
    int oldColor = g.getColor();
    g.setColor(255, 255, 255);
    
    int h = GameScreen.font.getHeight();
    int topY = 0;int count = party.size();
    
    int panelHeight = canvas.getHeight() - topY - bottomMargin - 30;
    int panelWidth = canvas.getWidth() - 30;
    int panelX = (canvas.getWidth() - panelWidth) / 2;
    int panelY = topY + 10;
    // Grows the panel from its centre, at animStep2 / 5 of its full size each frame. Rows are
    // drawn only once the step reaches 5.
    drawGold(g, panelX + (panelWidth - panelWidth * animStep2 / 5) / 2, panelY + (panelHeight - panelHeight * animStep2 / 5) / 2, panelWidth * animStep2 / 5, panelHeight * animStep2 / 5);
    
    if (animStep2 < 5) animStep2++;
    if (animStep2 >= 5) {
      if (count > 0) {
        int m = panelHeight / h;int n = 0;
        if (count > m) {
          n = m;
        } else {
          n = count;
        }
        int a = 0;int c = 0;int b = 0;
        // Scroll window of m rows. The selection stays in view; once past the first page it is
        // pinned to the last visible row. With m = 8 and selectedIndex = 10: a = 3 and c = min(11,
        // count).
        if (selectedIndex < m) {
          a = 0;
          b = selectedIndex;
          c = a + m < count ? a + m : count;
        } else {
          a = selectedIndex - (m - 1);
          b = selectedIndex - a;
          c = a + m < count ? a + m : count;
        }
        
        int y = panelY + 3;
        // reserve units are counted from the first visible row
        int i = a;
        
        for (int j = a; j < c; j++) {
          Unit r = (Unit)party.elementAt(j);
          if ((selectedIndex == j) && (screenState == 22)) {
            g.drawImage(cursorImage2, panelX + frameCounter / 6 % 2 * 3, y + (h - cursorImage2.getHeight()) / 2, 0);
          }
          
          String name = cardLabel(r, true);
          name = new StringBuffer().append(name).append(" LV:").append(r.level).toString();
          if (isReserve(r)) {
            if (hoveredEntity == r) {
              drawOutlinedText(g, name, panelX + 18, y, 16776960, 0);
            } else if (i < highlightLimit) {
              // Only the first highlightLimit visible reserve units get the highlight colour. The
              // hovered unit's colour takes precedence.
              drawOutlinedText(g, name, panelX + 18, y, 16711680, 0);
            } else {
              drawOutlinedText(g, name, panelX + 18, y, 16777215, 0);
            }
            i++;
          } else if (hoveredEntity == r) {
            drawOutlinedText(g, name, panelX + 18, y, 16776960, 0);
          } else {
            drawOutlinedText(g, name, panelX + 18, y, 14474460, 0);
          }
          
          y += h;
        }
        if (a > 0) {
          Util.drawRegion(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
        }
        
        if (c < count) {
          Util.drawRegion(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, panelY + panelHeight - frameCounter / 6 % 2 * 2, 14, 8, 1);
        }
      }
      else
      {
        String banner = "无战士";
        drawOutlinedText(g, banner, panelX + (panelWidth - GameScreen.font.stringWidth(banner) >> 1), panelY + 20, 16777215, 0);
      }
    }
    
    if (count > 0) {
      // Drawn even while the panel is still growing. selectedIndex must be below party.size().
      drawCreatureInfo(g, (Unit)party.elementAt(selectedIndex), -1);
    }
    
    g.setColor(oldColor);
    
    drawControls(g, true, true);
  }
  
  boolean unequipSlot(Unit r, int slot)
  {
    Item oldItem = null;
    if (Item.types[slot].weapon) {
      oldItem = r.rune;
      r.rune = null;
    }
    else if (Item.types[slot].wearable) {
      int index = Unit.slotIndex(r, slot);
      if (index != -1) {
        oldItem = r.equipment[index];
        r.equipment[index] = null;
      }
    }
    // Stats are recalculated even when the slot was already empty. The method returns true in
    // every case.
    Unit.recalcStats(r);
    if (oldItem != null) {
      // A removed item goes back to the list for its slot, so it can be equipped again.
      slotItems(slot).addElement(oldItem);
      oldItem = null;
    }
    return true;
  }
  
  boolean equipItem(Unit r, Item i)
  {
    // Items with no quantity left are refused before anything changes.
    if (i.quantity <= 0) {
      return false;
    }
    Item oldItem; if (Item.isEquippable(i.typeId, this)) {
      int slot = Item.slotOf(i.typeId, this);
      oldItem = null;
      if (Item.isWeaponType(i.typeId, this)) {
        oldItem = r.rune;
        r.rune = i;
      } else {
        int index = Unit.slotIndex(r, slot);
        // No -1 check here, unlike unequipSlot, so the unit must have a slot of this item's type.
        oldItem = r.equipment[index];
        r.equipment[index] = i;
      }
      Unit.recalcStats(r);
      Vector v = slotItems(slot);
      // The equipped item leaves its slot list and any displaced item joins the same list. The
      // count of items stays the same.
      v.removeElement(i);
      if (oldItem != null) {
        v.addElement(oldItem);
      }
      oldItem = null;
      return true;
    }
    return false;
  }
  
  void drawSelectionFrame(Graphics g)
  {
    // States 29 and 30 show the equipment panel under the popup, while other states show the unit
    // list.
    if ((screenState != 29) && (screenState != 30)) {
      drawUnitList(g);
    } else {
      drawEquipPanel(g);
    }
    // The popup is sized for four wide characters plus 40px.
    int w = GameScreen.font.stringWidth("一二三四") + 40;int h = GameScreen.font.getHeight() * contextItems.length + 10;
    int xx = canvas.getWidth() - w >> 1;
    int yy = canvas.getHeight() - h >> 1;
    drawScrollList(g, contextItems, xx, yy, w, h, infoScroll);
    drawControls(g, true, true);
  }
  
  int countCompleted() {
    int count = 0;
    for (int i = 0; i < completion.length; i++) {
      if (completion[i] == 1) {
        count++;
      }
    }
    return count;
  }
  
  void drawCollectionProgress(Graphics g) {
    int oldColor = g.getColor();
    drawBackground(g);
    
    g.setColor(255, 255, 255);
    
    int h = GameScreen.font.getHeight();
    // Integer percentage, rounded down: 7 of 30 completed gives 23%. completion must not be empty.
    String t = new StringBuffer().append("当前图鉴完成度").append(countCompleted() * 100 / completion.length).append("%").toString();
    drawDialogFrame(g, 0, 0, canvas.getWidth(), 20);
    
    drawOutlinedText(g, t, (canvas.getWidth() - GameScreen.font.stringWidth(t)) / 2, (20 - h) / 2, 16777215, 0);
    
    int panelHeight = canvas.getHeight() / 3 * 2;
    int panelWidth = canvas.getWidth() - 20;
    int panelX = (canvas.getWidth() - panelWidth) / 2;
    // Two thirds of the free space goes above the panel. On a 320px screen the 212px panel starts
    // at y = 72.
    int panelY = (canvas.getHeight() - panelHeight) / 3 * 2;
    drawTitledPanel(g, panelX, panelY, panelWidth, panelHeight);
    int count = Unit.catalog.length;int m = 0;int n = 0;
    m = panelHeight / h;
    if (count > m) {
      n = m;
    } else {
      n = count;
    }
    int a = 0;int c = 0;int b = 0;
    if (selectedIndex < m) {
      a = 0;
      b = selectedIndex;
      c = a + m < count ? a + m : count;
    } else {
      a = selectedIndex - (m - 1);
      b = selectedIndex - a;
      c = a + m < count ? a + m : count;
    }
    
    int y = panelY + 3;
    
    for (int j = a; j < c; j++) {
      if (selectedIndex == j) {
        g.drawImage(cursorImage2, panelX + frameCounter / 6 % 2 * 3, y + (h - cursorImage2.getHeight()) / 2, 0);
      }
      
      String name = new StringBuffer().append(j + 1).append(":").toString();
      // An entry of 0 hides the name. completion must be at least as long as Unit.catalog.
      if (completion[j] == 0) {
        g.setColor(0);
        name = new StringBuffer().append(name).append("??未知??").toString();
      } else {
        g.setColor(255, 0, 0);
        name = new StringBuffer().append(name).append(Unit.nameOf(j, this)).toString();
      }
      int x = panelX + 3 + (panelWidth - GameScreen.font.stringWidth(name)) / 2;
      g.drawString(name, x, y, 0);
      drawCardIcon(g, Unit.iconFor(Unit.kindOf(j, this)), x + GameScreen.font.stringWidth(name) + 3, y);
      
      y += h;
    }
    if (a > 0) {
      Util.drawRegion(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
    }
    
    if (c < count) {
      Util.drawRegion(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, panelY + panelHeight - frameCounter / 6 % 2 * 2, 14, 8, 1);
    }
    
    g.setColor(oldColor);
    
    drawControls(g, true, true);
  }
  
  void drawEquipPanel(Graphics g)
  {
    drawBackground(g);
    int oldColor = g.getColor();
    g.setColor(255, 255, 255);
    
    int h = GameScreen.font.getHeight();int i = 0;int count = party.size();
    
    int mPaneY = 0;
    int mPaneH = 0;int mPaneX = 0;
    // i is still 0 here, so the pane is three text rows plus 5px: one for the weapon and up to two
    // for slots.
    mPaneH = i + 3 * h + 5;
    int panelHeight = canvas.getHeight() - mPaneH - 5;
    int panelWidth = canvas.getWidth() - 20;
    int panelX = (canvas.getWidth() - panelWidth) / 2;
    int panelY = 0 + 2;
    drawTitledPanel(g, panelX, panelY, panelWidth, panelHeight);
    if (count > 0) {
      int m = panelHeight / h;int n = 0;
      if (count > m) {
        n = m;
      } else {
        n = count;
      }
      int a = 0;int c = 0;int b = 0;
      if (selectedIndex < m) {
        a = 0;
        b = selectedIndex;
        c = a + m < count ? a + m : count;
      } else {
        a = selectedIndex - (m - 1);
        b = selectedIndex - a;
        c = a + m < count ? a + m : count;
      }
      
      int y = panelY + 3;
      
      for (int j = a; j < c; j++) {
        Unit r = (Unit)party.elementAt(j);
        if ((selectedIndex == j) && ((screenState == 27) || (screenState == 28)))
        {
          g.drawImage(cursorImage2, panelX + frameCounter / 6 % 2 * 3, y + (h - cursorImage2.getHeight()) / 2, 0);
        }
        
        String name = cardLabel(r, true);
        name = new StringBuffer().append(name).append(" LV:").append(r.level).toString();
        
        g.setColor(255, 255, 255);
        drawOutlinedText(g, name, panelX + 18, y, 16777215, 0);
        
        if (battle != null) {
          String use = "";
          int code = battle.item.typeId;
          Item.slotOf(code, this);
          if (Item.isEquippable(code, this)) {
            if (Item.isWeaponType(code, this))
            {
              // An item fits if the unit has no weapon type (-1) or that type matches the item's
              // slot.
              if ((Unit.weaponTypeOf(r.typeId, this) != Item.slotOf(code, this)) && (Unit.weaponTypeOf(r.typeId, this) != -1)) {
                use = "无法装";
              } else
                use = "可以装";
            } else {
              use = "可以装";
            }
            drawOutlinedText(g, use, panelX + 20 + GameScreen.font.stringWidth(name), y, 16777215, 0);
          }
        }
        
        y += h;
      }
      if (a > 0) {
        Util.drawRegion(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
      }
      
      if (c < count) {
        Util.drawRegion(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, panelY + panelHeight - frameCounter / 6 % 2 * 2, 14, 8, 1);
      }
    } else
    {
      String banner = "无战士";
      drawOutlinedText(g, banner, panelX + (panelWidth - GameScreen.font.stringWidth(banner) >> 1), panelY + 20, 16777215, 0);
    }
    
    mPaneY = canvas.getHeight() - mPaneH;
    drawTitledPanel(g, mPaneX, mPaneY, canvas.getWidth(), mPaneH);
    if (count > 0) {
      mPaneY = mPaneY + 3;
      Unit r = (Unit)party.elementAt(selectedIndex);
      g.setColor(255, 255, 255);
      mPaneX = 3;
      drawOutlinedText(g, "武器：", mPaneX, mPaneY, 16777215, 0);
      mPaneX += 5;mPaneX += GameScreen.font.stringWidth("武器:");
      if (r.rune != null) {
        Util.drawRegion(canvas, g, Item.iconOf(r.rune.typeId, this), mPaneX, mPaneY, 16, 16, Item.frameOf(r.rune.typeId, this));
        
        g.drawImage(instance.iconFrame, mPaneX, mPaneY, 0);
        // Skips the 16px icon plus a 2px gap.
        mPaneX += 18;
        int[] color = Item.colorOf(r.rune.typeId, this);
        g.setColor(color[0], color[1], color[2]);
        color = null;
        drawOutlinedText(g, Item.nameOf(r.rune, r.rune.typeId, this), mPaneX, mPaneY, 16777215, 0);
      }
      else
      {
        drawOutlinedText(g, "无装备", mPaneX, mPaneY, 16777215, 0);
      }
      // Capped at two slots so the lines fit the three-row pane.
      for (int j = 0; (j < 2) && (j < r.slotTypes.length); j++) {
        mPaneX = 3;
        mPaneY += h;
        drawOutlinedText(g, new StringBuffer().append(Item.slotName(r.slotTypes[j])).append("：").toString(), mPaneX, mPaneY, 16777215, 0);
        
        mPaneX += 5;
        mPaneX += GameScreen.font.stringWidth(new StringBuffer().append(Item.slotName(r.slotTypes[j])).append(":").toString());
        int slot = Unit.slotIndex(r, r.slotTypes[j]);
        if (r.equipment[slot] != null) {
          Util.drawRegion(canvas, g, Item.iconOf(r.equipment[slot].typeId, this), mPaneX, mPaneY, 16, 16, Item.frameOf(r.equipment[slot].typeId, this));
          
          g.drawImage(instance.iconFrame, mPaneX, mPaneY, 0);
          mPaneX += 18;
          int[] color = Item.colorOf(r.equipment[slot].typeId, this);
          g.setColor(color[0], color[1], color[2]);
          color = null;
          drawOutlinedText(g, Item.nameOf(r.equipment[slot], r.equipment[slot].typeId, this), mPaneX, mPaneY, 16777215, 0);
        }
        else
        {
          drawOutlinedText(g, "无装备", mPaneX, mPaneY, 16777215, 0);
        }
      }
      
      r = null;
    }
    g.setColor(oldColor);
    
    drawControls(g, true, true);
  }
  
  void drawRandomBackdrop(Graphics g)
  {
    // A backdrop is chosen again on every call, so repeated draws switch between scene, white and
    // black.
    int type = Util.nextInt(random, 3);
    int oldColor = g.getColor();
    if (type == 0) {
      // Kind 2 draws this screen's own scene instead of the current SceneView.
      if (kind == 2) {
        drawScene(g);
      } else if (SceneView.current != null) {
        SceneView.current.draw(g);
      }
    } else if (type == 1) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    } else if (type == 2) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }
    g.setColor(oldColor);
  }
  
  int drawCoinBar(Graphics g, int x, int y, int gold, int diamond)
  {
    int neededWidth = 0;int xx = x;int yy = y;
    g.drawImage(coinIcon, xx, yy, 0);
    xx += coinIcon.getWidth() + 2;
    neededWidth += coinIcon.getWidth() + 2;
    int nn = drawNumber(g, gold, xx, yy);
    xx += nn;
    neededWidth += nn;
    Util.drawRegion(canvas, g, digitSheet, xx, yy, 6, 9, 10);
    xx += 6;
    neededWidth += 6;
    nn = drawNumber(g, diamond, xx, yy);
    xx += nn;
    neededWidth += nn;
    return neededWidth;
  }
  
  int computeUnitPower(Unit r, int lv) { int power = 0;
    // Tier outweighs level by 20 to 1: level 5 at tier 2 gives 120 * (5 + 40) = 5400.
    power = 120 * (lv + 20 * r.tier);
    return power;
  }
  
  int countUnlockedItems()
  {
    int num = 0;
    int s0 = activeTasks.size();
    for (int i = 0; i < s0; i++) {
      if (((Effect)activeTasks.elementAt(i)).completed) {
        num++;
      }
    }
    int s1 = allItems.size();
    for (int i = 0; i < s1; i++) {
      if (((Effect)allItems.elementAt(i)).completed) {
        num++;
      }
    }
    return num;
  }
  
  void drawTabMenu(Graphics g) { drawBackground(g);
    String[] menuItem = { "主线任务", "收集系任务", "战争系任务", "历史系任务", "取消" };
    
    // The width is twice the widest label, and infoPage marks the selected row.
    int maxItemWidth = GameScreen.font.stringWidth("收集系任务") * 2;
    int ih = GameScreen.font.getHeight();
    int panelH = menuItem.length * ih + 10;
    drawScrollList(g, menuItem, canvas.getWidth() - maxItemWidth >> 1, canvas.getHeight() - panelH >> 1, maxItemWidth, panelH, infoPage);
    
    menuItem = null;
    drawControls(g, true, true);
  }
}
