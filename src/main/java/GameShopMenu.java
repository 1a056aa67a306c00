import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The super shop (超级商店, screen state 84) and the paid prompts, paid by SMS. The code makes a
 * new GameShopMenu for each call, so the constructor does nothing and all state is static.
 *
 * A prompt sets its flag (or reviveTarget / pendingHero / pendingItemId) and opens the yes/no
 * dialog (state 8) with BattleScreen.askConfirm. Key 5 there calls the confirm handler of the
 * first pending flag (BattleScreen.handlePromptKey); each handler clears its own flag. An offer
 * with no flag of its own comes back to handleKey with BattleScreen.confirmed set.
 *
 * Every purchase sends the SMS pairs of tt (number smsNumbers[i], text smsTexts[i]) at the price
 * smsPrice (@onePrice) to the billing (SmsBilling). Unpaid, nothing is granted and the player is
 * told (pay), or the prompt takes the branch its caller has for no (send).
 */
class GameShopMenu {
    static boolean flyModeFlag = false;
    static boolean heroUnlockFlag = false;
    static boolean coinPackFlag = false;
    static boolean skillGridFullFlag = false;
    static boolean winBattleFlag = false;
    static boolean coinBonusFlag = false;
    static boolean captureFlag = false;
    static boolean lockPickFlag = false;
    /** The fallen party member offered a paid revive. */
    static Combatant reviveTarget = null;
    /** The unit at the level cap offered a paid unlock. */
    static Combatant pendingHero = null;
    /** An item Game offers for money; -1 means none. */
    static int pendingItemId = -1;
    /** The offer under the cursor in the super shop. */
    static int selectedOffer = 0;
    /** From tt: SMS numbers (@s), SMS texts (@c), the price (@onePrice) and the prompt (@pp). */
    static String[] smsNumbers = null;
    static String[] smsTexts = null;
    static int smsPrice = 0;
    static String payPrompt = null;

    static final int COIN_PACK = 5000;
    static final int COIN_BONUS = 20000;

    static final String[] OFFERS = {
        "开启飞行",
        "金币礼包",
        "开锁技能",
        "金币大礼",
        "解除等级上限",
        "特技格子全开"
    };
    static final String[] OFFER_TEXTS = {
        "开启飞行模式，按9键起飞，可越过障碍",
        "获得" + COIN_PACK + "金币",
        "学会开锁技能，以后无需钥匙即可开启宝箱",
        "获得" + COIN_BONUS + "金币",
        "队伍全体解除等级上限",
        "队伍全体特技格子全开，学习特技无需替换"
    };

    public GameShopMenu() {
    }

    /** The price line added to every prompt: the @pp text and the price in yuan. */
    static String priceText() {
        return (payPrompt == null ? "" : payPrompt) + " 资费" + smsPrice + "元";
    }

    /**
     * Sends every SMS pair of tt to the billing; the purchase is paid only when each one is.
     * Unpaid, the player is told and false is returned.
     */
    static boolean pay() {
        boolean paid = send();
        if (!paid) {
            BattleScreen.queueMessage("短信发送失败，购买未成功", null);
        }
        return paid;
    }

    /** pay() without the notice, for the prompts whose not-paid branch tells the player itself. */
    static boolean send() {
        // The yes/no dialog set confirmed on the way here; the purchase answers it. It also
        // answers the offer tickRandomEvent opened, so shopReturnState no longer stands.
        BattleScreen.confirmed = false;
        BattleScreen.instance.shopReturnState = -1;
        boolean paid = smsNumbers != null && smsNumbers.length > 0;
        for (int i = 0; paid && i < smsNumbers.length; i++) {
            String text = smsTexts != null && i < smsTexts.length ? smsTexts[i] : "";
            paid = SmsBilling.send(smsNumbers[i], text, smsPrice);
        }
        return paid;
    }

    void open(BattleScreen bs) {
        BattleScreen.history.addElement(new StringBuffer(String.valueOf(BattleScreen.screenState)).append("@").append(0).toString());
        BattleScreen.screenState = 84;
        selectedOffer = 0;
    }

    void handleKey(int key, BattleScreen bs) {
        switch (key) {
            case -7:
                heroUnlockFlag = false;
                BattleScreen.popState();
                break;
            case -2:
            case Canvas.KEY_NUM8:
                selectedOffer++;
                if (selectedOffer >= OFFERS.length) {
                    selectedOffer = 0;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                selectedOffer--;
                if (selectedOffer < 0) {
                    selectedOffer = OFFERS.length - 1;
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (!BattleScreen.confirmed) {
                    switch (selectedOffer) {
                        case 0:
                            flyModeFlag = true;
                            break;
                        case 1:
                            coinPackFlag = true;
                            break;
                        case 2:
                            lockPickFlag = true;
                            break;
                        case 3:
                            coinBonusFlag = true;
                            break;
                        case 4:
                            heroUnlockFlag = true;
                            break;
                    }
                    BattleScreen.askConfirm("是否购买 " + OFFERS[selectedOffer] + " ？" + OFFER_TEXTS[selectedOffer] + "。" + priceText());
                    return;
                }
                // Offers 4 and 5 have no confirm branch in the dialog, so the confirmed key comes
                // back here.
                BattleScreen.confirmed = false;
                heroUnlockFlag = false;
                if (pay()) {
                    for (int i = 0; i < bs.party.size(); i++) {
                        Combatant unit = (Combatant) bs.party.elementAt(i);
                        if (selectedOffer == 4) {
                            unit.levelUnlocked = true;
                        } else {
                            unit.skillLocked = true;
                        }
                    }
                    BattleScreen.queueMessage(OFFERS[selectedOffer] + " 购买成功！", null);
                }
                break;
            default:
                break;
        }
    }

    void drawMenu(Graphics g, BattleScreen bs) {
        int color = g.getColor();
        int width = BattleScreen.canvas.getWidth();
        int height = BattleScreen.canvas.getHeight();
        int fontHeight = GameScreen.font.getHeight();
        // The offer's text, wrapped, and the price stand in a box at the foot of the screen.
        String[] lines = Util.wrapText(OFFER_TEXTS[selectedOffer], width - 10, BattleScreen.canvas);
        int footHeight = (lines.length + 1) * fontHeight + 6;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        int boxHeight = OFFERS.length * fontHeight + fontHeight + 20;
        int boxY = (height - footHeight - boxHeight) >> 1;
        BattleScreen.drawWindow(g, 10, boxY, width - 20, boxHeight);
        BattleScreen.drawOutlinedText(g, "超级商店", (width - GameScreen.font.stringWidth("超级商店")) >> 1, boxY + 5, 16776960, 0);
        int rowY = boxY + 10 + fontHeight;
        for (int i = 0; i < OFFERS.length; i++) {
            if (i == selectedOffer) {
                g.drawImage(BattleScreen.fingerImage, 20 + BattleScreen.frameCounter / 6 % 2 * 3, rowY + (fontHeight - BattleScreen.fingerImage.getHeight()) / 2, 0);
            }
            BattleScreen.drawOutlinedText(g, OFFERS[i], 45, rowY, i == selectedOffer ? 16776960 : 16777215, 0);
            rowY += fontHeight;
        }
        BattleScreen.drawWindow(g, 0, height - footHeight, width, footHeight);
        g.setColor(255, 255, 255);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 5, height - footHeight + 3 + i * fontHeight, 0);
        }
        g.drawString(priceText(), 5, height - footHeight + 3 + lines.length * fontHeight, 0);
        BattleScreen.drawControls(g, true, true);
        g.setColor(color);
    }

    /**
     * The box shown while an SMS is being sent (state 83, here and on the title screen). Only the
     * Graphics is given, so the box is sized from its clip.
     */
    void drawHintBox(Graphics g) {
        int color = g.getColor();
        String text = "正在发送短信，请稍候……";
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        int fontHeight = GameScreen.font.getHeight();
        int boxWidth = GameScreen.font.stringWidth(text) + 20;
        int boxHeight = fontHeight + 20;
        int x = g.getClipX() + ((width - boxWidth) >> 1);
        int y = g.getClipY() + ((height - boxHeight) >> 1);
        g.setColor(0, 0, 100);
        g.fillRect(x, y, boxWidth, boxHeight);
        g.setColor(255, 255, 255);
        g.drawRect(x, y, boxWidth, boxHeight);
        g.drawString(text, x + 10, y + 10, 0);
        g.setColor(color);
    }

    // ---- prompts: each sets its flag and opens the yes/no dialog ----

    void showFlyPrompt() {
        flyModeFlag = true;
        BattleScreen.askConfirm("尚未开启飞行模式，是否开启？开启后按9键起飞，可越过障碍。" + priceText());
    }

    void showNoKeyPrompt(BattleScreen bs) {
        lockPickFlag = true;
        BattleScreen.askConfirm("是否学会开锁技能？以后无需钥匙即可开启宝箱。" + priceText());
    }

    void showWinBattlePrompt(BattleScreen bs) {
        winBattleFlag = true;
        BattleScreen.askConfirm("是否直接获得本场战斗的胜利？" + priceText());
    }

    void showSkillGridFull() {
        skillGridFullFlag = true;
        BattleScreen.askConfirm("特技格子已满，是否开启全部特技格子，并获得1000金币？" + priceText());
    }

    void showLevelCapReached(BattleScreen bs, Combatant unit) {
        pendingHero = unit;
        BattleScreen.askConfirm(bs.cardLabel(unit, true) + " 已达到等级上限，是否解除？" + priceText());
    }

    static void showGoldShortagePrompt() {
        coinPackFlag = true;
        BattleScreen.askConfirm("金币不足！是否购买" + COIN_PACK + "金币？" + priceText());
    }

    static void showFallenPrompt(BattleScreen bs, Combatant unit) {
        reviveTarget = unit;
        BattleScreen.askConfirm(bs.cardLabel(unit, true) + " 倒下了，是否立即复活？" + priceText());
    }

    // ---- confirm handlers (key 5 in the dialog); each clears its own flag ----

    /**
     * The skill grid: paid, the caller grants the gold and learns the skill; unpaid, it opens the
     * skill replace screen and says why (a notice of ours queued first would return past it).
     */
    boolean confirmSkillGrid() {
        skillGridFullFlag = false;
        return send();
    }

    /**
     * The battle prompt: paid, the script takes the win branch; unpaid, it takes the branch of
     * no, as -7 does, and the script that runs on there is the player's answer.
     */
    void finishPurchase(BattleScreen bs) {
        winBattleFlag = false;
        bs.queueChoice(bs.offerWinId, bs.offerLoseId, BattleScreen.activeCommand, send());
    }

    void enableFlyFeature(BattleScreen bs) {
        flyModeFlag = false;
        if (pay()) {
            bs.canFly = true;
            BattleScreen.queueMessage("飞行模式已开启，按9键起飞", null);
        }
    }

    void grantCoinBonus(BattleScreen bs) {
        coinBonusFlag = false;
        if (pay()) {
            BattleScreen.gold += COIN_BONUS;
            BattleScreen.queueMessage("金币增加 " + COIN_BONUS + " !", null);
        }
    }

    /**
     * The item Game offers: paid, the caller has Game use it; unpaid, the caller hands it back
     * with pendingItemId, so the id is cleared only when paid.
     */
    boolean applyPendingItem(BattleScreen bs) {
        if (pay()) {
            pendingItemId = -1;
            return true;
        }
        return false;
    }

    void grantCoinPack(BattleScreen bs) {
        coinPackFlag = false;
        if (pay()) {
            BattleScreen.gold += COIN_PACK;
            BattleScreen.queueMessage("金币增加 " + COIN_PACK + " !", null);
        }
    }

    /** The revive: paid, the caller revives reviveTarget and clears it. */
    boolean confirmRevive(BattleScreen bs) {
        return pay();
    }

    boolean confirmCapture() {
        captureFlag = false;
        return pay();
    }

    void enableLockPicking(BattleScreen bs) {
        lockPickFlag = false;
        if (pay()) {
            BattleScreen.canPickLocks = true;
            BattleScreen.queueMessage("已学会开锁技能", null);
        }
    }

    void removeLevelCap(BattleScreen bs) {
        Combatant unit = pendingHero;
        pendingHero = null;
        if (pay()) {
            unit.levelUnlocked = true;
            BattleScreen.queueMessage(bs.cardLabel(unit, true) + " 已解除等级上限", null);
        }
    }
}
