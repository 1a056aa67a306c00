/*
 * Parses the game's plain-text data resources into static tables that other classes read. Each
 * load method fetches one resource as a string, reads an "@count" header, allocates the target
 * array to that size, and then walks the text with indexOf cursors, taking each field from "@key="
 * up to the next "|" or, for a record's last field, up to "\r\n". Most methods search each field
 * from the previous field's position, so fields must appear in the order the code searches for
 * them. No search result is checked, so a missing key or a short file either throws from parseInt
 * or substring, or picks up text from elsewhere in the file. No method reads a table that another
 * one writes, so the order in which they are called does not matter.
 */
import java.util.Vector;

public class GameDataLoader {

    /**
     * Supplies the resource text for loadMapMan, loadMan and loadGameConfig, and receives the logo
     * paths; every other loader takes its own GameScreen argument, which shadows this field inside
     * it.
     */
    GameScreen reader;

    /**
     * 建立載入器。
     */
    public GameDataLoader(GameScreen reader) {
        // Only stores the reader; nothing is parsed until a load method is called.
        this.reader = reader;
    }

    /*
     * 取地圖人物資料
     */
    void loadMapMan() {
        // Expects an "@count=N" line, then one line per record with "@mapman", then "@id=<int>|"
        // and later "@src=<text>" ending the line.
        String str = reader.readResourceText("/option/mapman.txt");
        int start = 0, end = 0;
        
        start = str.indexOf("@count=", 0);
        end = str.indexOf("\r\n", start);
        // The count is the text between "=" and the line break, so "@count=3\r\n" gives three
        // slots, and every one of them is filled by the loop.
        BattleScreen.mapSprites = new Chapter[Integer.parseInt(str.substring(str.indexOf("=", start) + 1, end))];
        
        for (int i = 0; i < BattleScreen.mapSprites.length; i++) {
            // The search for the next "@mapman" starts at end, which after each pass is the line
            // break closing the previous src, so records are read in file order and each is read
            // once.
            start = str.indexOf("=", str.indexOf("@id=", str.indexOf("@mapman", end)));
            int idEnd = str.indexOf("|", start);
            int id = Integer.parseInt(str.substring(start + 1, idEnd));
            start = str.indexOf("=", str.indexOf("@src=", idEnd));
            // src is the last field and runs to the line break; end then becomes the cursor for
            // the next record.
            end = str.indexOf("\r\n", start);
            String src = str.substring(start + 1, end);
            BattleScreen.mapSprites[i] = new Chapter();
            BattleScreen.mapSprites[i].id = id;
            BattleScreen.mapSprites[i].src = src;
        }
    }
    
    /*
     * 取人物資料
     */
    void loadMan() {
        String str = reader.readResourceText("/option/man.txt");
        int start = 0, end = 0;
                
        start = str.indexOf("@count=", 0);
        end = str.indexOf("\r\n", start);
        // The array gets one slot more than the count and the loop starts at 1, so slot 0 stays
        // null and the n-th record lands in slot n; a count of 5 gives slots 0 to 5 with records
        // in 1 to 5.
        BattleScreen.manEntries = new ManEntry[Integer.parseInt(str.substring(str.indexOf("=", start) + 1, end)) + 1];
        
        for (int i = 1; i < BattleScreen.manEntries.length; i++) {
            // The record marker must be written as "@man|" exactly; the following fields are
            // searched from the previous one's "=", so they must appear in the order id, mapManID,
            // headPath, name.
            start = str.indexOf("=", str.indexOf("@id=", str.indexOf("@man|", end)));
            int id = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@mapManID=", start));
            int mapManID = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@headPath=", start));
            String headPath = str.substring(start + 1, str.indexOf("|", start));
            start = str.indexOf("=", str.indexOf("@name=", start));
            end = str.indexOf("\r\n", start);
            // name closes the line, and end is left at its line break, so the next "@man|" search
            // begins past this record.
            String name = str.substring(start + 1, end);
            BattleScreen.manEntries[i] = new ManEntry();
            BattleScreen.manEntries[i].imagePath = headPath;
            BattleScreen.manEntries[i].name = name;
            BattleScreen.manEntries[i].id = id;
            BattleScreen.manEntries[i].mapManId = mapManID;
        }
    }

    /*
     * 任務
     */
    void loadTasks(GameScreen reader) {
        int start = 0, end = 0;
        String str = reader.readResourceText("/option/task.txt");

        start = str.indexOf("=", str.indexOf("@count", 0));
        end = str.indexOf("\r\n", start);
        Effect.tasks = new TaskEntry[Integer.parseInt(str.substring(start + 1, end))];
        for (int i = 0; i < Effect.tasks.length; i++) {
            // Records are found through "@task|" after the previous record's line break, and
            // within a record the order id, sw, name, intro is required.
            start = str.indexOf("=", str.indexOf("@id=", str.indexOf("@task|", end)));
            int id = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@sw=", start));
            // The number stored under "@sw" is kept as the entry's reputation.
            int reputation = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@name=", start));
            String name = str.substring(start + 1, str.indexOf("|", start));
            start = str.indexOf("=", str.indexOf("@intro=", start));
            end = str.indexOf("\r\n", start);
            // intro closes the record line and moves end forward for the next record.
            String intro = str.substring(start + 1, end);
            Effect.tasks[i] = new TaskEntry();
            Effect.tasks[i].id = id;
            Effect.tasks[i].reputation = reputation;
            Effect.tasks[i].name = name;
            Effect.tasks[i].intro = intro;
        }
    }

    /*
     * 物品類型
     */
    void loadItemTypes(GameScreen reader) {
        int start = 0, end = 0;
        String str = reader.readResourceText("/option/itemType.txt");

        start = str.indexOf("=", str.indexOf("@count", 0));
        end = str.indexOf("\r\n", start);
        // The item-type count also sets how many bag slots exist.
        Item.itemTypes = new ItemType[Integer.parseInt(str.substring(start + 1, end))];
        // bag gets one empty Vector per item type, so bag[i] pairs with itemTypes[i]; running this
        // method again replaces every bag with an empty one.
        BattleScreen.bag = new Vector[Item.itemTypes.length];

        for (int i = 0; i < BattleScreen.bag.length; i++) {
            BattleScreen.bag[i] = new Vector();
        }
        
        // Two header lines, "@imgPath" and "@onePrice", must follow the count line and come before
        // the first "@itemType|"; searching from end finds these header keys before any per-type
        // "|@imgPath=".
        start = str.indexOf("=", str.indexOf("@imgPath", end));
        end = str.indexOf("\r\n", start);
        Item.defaultImagePath = str.substring(start + 1, end);
        start = str.indexOf("=", str.indexOf("@onePrice", end));
        end = str.indexOf("\r\n", start);
        Item.priceUnit = Integer.parseInt(str.substring(start + 1, end));
        
        for (int i = 0; i < Item.itemTypes.length; i++) {
            // The "@id" key is matched without "=", so the first "@id" text after the type marker
            // is taken.
            start = str.indexOf("=", str.indexOf("@id", str.indexOf("@itemType|", end)));
            int typeId = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));

            start = str.indexOf("=", str.indexOf("@isU=", start));
            String usableText = str.substring(start + 1, str.indexOf("|", start));
            // A value other than "true" or "false" keeps the false default. equip and weapon below
            // follow the same rule.
            boolean usable = false;
            if (usableText.equals("false")) {
                usable = false;
            } else if (usableText.equals("true")) {
                usable = true;
            }

            start = str.indexOf("=", str.indexOf("@isE=", start));
            String equipText = str.substring(start + 1, str.indexOf("|", start));
            boolean equip = false;
            if (equipText.equals("false")) {
                equip = false;
            } else if (equipText.equals("true")) {
                equip = true;
            }

            start = str.indexOf("=", str.indexOf("@isW=", start));
            String weaponText = str.substring(start + 1, str.indexOf("|", start));
            boolean weapon = false;
            if (weaponText.equals("false")) {
                weapon = false;
            } else if (weaponText.equals("true")) {
                weapon = true;
            }

            start = str.indexOf("=", str.indexOf("@isDrop=", start));
            String dropText = str.substring(start + 1, str.indexOf("|", start));
            // Only the exact text "true" sets drop; anything else, including other spellings,
            // gives false.
            boolean drop = false;
            if (dropText.equals("true")) {
                drop = true;
            } else {
                drop = false;
            }
            
            start = str.indexOf("=", str.indexOf("@isShopShow=", start));
            String shopShowText = str.substring(start + 1, str.indexOf("|", start));
            // Unlike usable, equip and weapon, shopShow starts true, so an unrecognized value
            // leaves the type shown in the shop.
            boolean shopShow = true;
            if (shopShowText.equals("false")) {
                shopShow = false;
            } else if (shopShowText.equals("true")) {
                shopShow = true;
            }

            start = str.indexOf("=", str.indexOf("@imgID=", start));
            int imageId = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            // These keys are searched with a leading "|", so they must directly follow a field
            // separator on the type line.
            start = str.indexOf("=", str.indexOf("|@name=", start));
            String name = str.substring(start + 1, str.indexOf("|", start));
            start = str.indexOf("=", str.indexOf("|@imgPath=", start));
            String imagePath = str.substring(start + 1, str.indexOf("|", start));
            start = str.indexOf("=", str.indexOf("|@itemCount", start));
            end = str.indexOf("\r\n", start);
            // itemCount is the last field of the type line and sets how many detail records follow
            // it before the next type.
            int detailCount = Integer.parseInt(str.substring(start + 1, end));

            Item.itemTypes[i] = new ItemType();
            Item.itemTypes[i].id = typeId;
            Item.itemTypes[i].imagePath = imagePath;
            Item.itemTypes[i].isEquip = equip;
            Item.itemTypes[i].name = name;
            Item.itemTypes[i].imageId = imageId;
            Item.itemTypes[i].isWeapon = weapon;
            // A count of zero gives an empty details array; the inner loop then reads nothing and
            // end stays at this type's own line break.
            Item.itemTypes[i].details = new ItemDetail[detailCount];
            Item.itemTypes[i].isShopShow = shopShow;
            Item.itemTypes[i].isUsable = usable;
            Item.itemTypes[i].isDrop = drop;

            for (int j = 0; j < Item.itemTypes[i].details.length; j++) {

                // The first detail is searched from the itemCount position, and each later one
                // from the previous detail's intro, so details are read in order; after the loop
                // end sits at the last detail's line break, where the next "@itemType|" search
                // begins.
                start = str.indexOf("=", str.indexOf("@id=", str.indexOf("@itemDetail|", start)));
                int id = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
                
                start = str.indexOf("=", str.indexOf("|@isShow=", start));
                String showText = str.substring(start + 1, str.indexOf("|", start));
                // Like shopShow, show starts true, so only an exact "false" hides the entry.
                boolean show = true; // 是否顯示該項物品
                if (showText.equals("true")) {
                    show = true;
                } else if (showText.equals("false")) {
                    show = false;
                }
                
                start = str.indexOf("=", str.indexOf("|@isStone=", start));
                String stoneText = str.substring(start + 1, str.indexOf("|", start));
                // Only an exact "true" marks the detail as a stone.
                boolean stone = false;
                if (stoneText.equals("true")) {
                    stone = true;
                } else {
                    stone = false;
                }
                
                start = str.indexOf("=", str.indexOf("|@duanCount=", start));
                // The number under "duanCount" is stored as forgeLimit.
                int forgeLimit = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));

                start = str.indexOf("=", str.indexOf("@att=", start));
                String attributes = str.substring(start + 1, str.indexOf("|", start));

                // att takes seven comma-separated ints: "1,2,3,4,5,6,7" fills att with 1 to 7.
                // Values after the seventh are dropped, because the seventh value stops at the
                // next comma. With fewer than seven, start2 moves past the end and substring
                // throws.
                int[] att = new int[7];
                int start2 = 0, end2 = 0;

                for (int k = 0; k < att.length; k++) {
                    end2 = attributes.indexOf(",", start2);
                    if (end2 == -1) {
                        end2 = attributes.length();
                    }

                    String value = attributes.substring(start2, end2);
                    start2 = end2 + 1;

                    att[k] = Integer.parseInt(value);
                }

                start = str.indexOf("=", str.indexOf("|@magic=", start));
                String magicBonuses = str.substring(start + 1, str.indexOf("|", start));
                Attributes mBonus = null;

                // An empty magic field leaves magicBonus null; a non-empty one always yields an
                // Attributes object.
                if (magicBonuses != null && !magicBonuses.equals("")) {
                    start2 = 0;
                    end2 = 0;

                    Vector vector = new Vector();

                    // Collects each piece before an "&", and the remainder is added afterward, so
                    // n ampersands give n+1 pieces; an empty piece among the first four fails in
                    // parseInt.
                    while ((end2 = magicBonuses.indexOf("&", start2)) != -1) {
                        vector.addElement(magicBonuses.substring(start2, end2));
                        start2 = end2 + 1;
                    }

                    vector.addElement(magicBonuses.substring(start2, magicBonuses.length()));

                    mBonus = new Attributes();
                    int vectorLen = vector.size();

                    // At most four "&"-separated values are used, and missing ones become 0. "5&3"
                    // gives type=5, chance=3, turns=0, percent=0; a fifth value is ignored.
                    for (int z = 0; z < 4; z++) {
                        int number = 0;
                        if (z < vectorLen) {
                            number = Integer.parseInt((String) vector.elementAt(z));
                        }

                        switch (z) {
                            case 0:
                                mBonus.type = number;
                                break;
                            case 1:
                                mBonus.chance = number;
                                break;
                            case 2:
                                mBonus.turns = number;
                                break;
                            case 3:
                                mBonus.percent = number;
                                break;
                        }
                    }

                    vector = null;
                }
                
                // "@useCount" is matched without "=", so the first key starting with that text
                // after att and magic is used.
                start = str.indexOf("=", str.indexOf("@useCount", start));
                int useCount = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
                // The leading "|" keeps this lookup on the separator before the detail's own imgID
                // field.
                start = str.indexOf("=", str.indexOf("|@imgID=", start));
                int img = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
                start = str.indexOf("=", str.indexOf("@r=", start));
                int r = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
                start = str.indexOf("=", str.indexOf("@g=", start));
                int g = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
                start = str.indexOf("=", str.indexOf("@b=", start));
                int b = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
                start = str.indexOf("=", str.indexOf("@price=", start));
                int price = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
                start = str.indexOf("=", str.indexOf("@name=", start));
                String detailName = str.substring(start + 1, str.indexOf("|", start));
                start = str.indexOf("=", str.indexOf("@intro=", start));
                end = str.indexOf("\r\n", start);
                // intro ends the detail line, and end is left at its line break.
                String intro = str.substring(start + 1, end);
                
                // Every detail gets its own att array and Attributes object, built inside this
                // loop pass, so no two details share them.
                Item.itemTypes[i].details[j] = new ItemDetail();
                Item.itemTypes[i].details[j].id = id;
                Item.itemTypes[i].details[j].red = r;
                Item.itemTypes[i].details[j].green = g;
                Item.itemTypes[i].details[j].blue = b;
                Item.itemTypes[i].details[j].forgeLimit = forgeLimit;
                Item.itemTypes[i].details[j].attributes = att;
                Item.itemTypes[i].details[j].name = detailName;
                Item.itemTypes[i].details[j].isStone = stone;
                Item.itemTypes[i].details[j].intro = intro;
                Item.itemTypes[i].details[j].magicBonus = mBonus;
                Item.itemTypes[i].details[j].useCount = useCount;
                Item.itemTypes[i].details[j].price = price;
                Item.itemTypes[i].details[j].imageId = img;
                Item.itemTypes[i].details[j].isShow = show;
            }            
        }
    }

    /*
     * 怪物資料
     */
    void loadMonsters(GameScreen reader) {
        int start = 0, end = 0;
        String str = reader.readResourceText("/option/monster.txt");
        
        start = str.indexOf("=", str.indexOf("@count", 0));
        end = str.indexOf("\r\n", start);
        Combatant.monsters = new Monster[Integer.parseInt(str.substring(start + 1, end))];

        for (int i = 0; i < Combatant.monsters.length; i++) {
            // start marks this record's "@monster" marker, found after the previous record's line
            // break.
            start = str.indexOf("@monster", end);
            
            // Each field here is looked up from the record marker rather than from the previous
            // field, so fields may appear in any order within the record; an absent key would
            // match the same key in a later record.
            int id = Integer.parseInt(str.substring(str.indexOf("=", str.indexOf("@id", start)) + 1, str.indexOf("|", str.indexOf("@id", start))));
            int type = Integer.parseInt(str.substring(str.indexOf("=", str.indexOf("@type", start)) + 1, str.indexOf("|", str.indexOf("@type", start))));
            String name = str.substring(str.indexOf("=", str.indexOf("@name", start)) + 1, str.indexOf("|", str.indexOf("@name", start)));
            int useWID = Integer.parseInt(str.substring(str.indexOf("=", str.indexOf("@useWID", start)) + 1, str.indexOf("|", str.indexOf("@useWID", start))));
            
            int imgID = Integer.parseInt(str.substring(str.indexOf("=", str.indexOf("@monsterimgID=", start)) + 1, str.indexOf("|", str.indexOf("@monsterimgID=", start))));
            
            // baseAtt follows the same seven-value comma rule as item att: extra values are
            // dropped and too few make substring throw.
            String baseAtt = str.substring(str.indexOf("=", str.indexOf("@baseAtt=", start)) + 1, str.indexOf("|", str.indexOf("@baseAtt=", start)));
            int[] baseStats = new int[7];
            int start2 = 0, end2 = 0;

            for (int k = 0; k < baseStats.length; k++) {
                end2 = baseAtt.indexOf(",", start2);
                if (end2 == -1) {
                    end2 = baseAtt.length();
                }

                String value = baseAtt.substring(start2, end2);
                start2 = end2 + 1;

                baseStats[k] = Integer.parseInt(value);
            }

            // The item list runs to the line break, so it must be the last field on the record
            // line.
            String items = str.substring(str.indexOf("=", str.indexOf("@item=", start)) + 1, str.indexOf("\r\n", str.indexOf("@item=", start)));
            int[][] drops = null;

            if (items != null && !items.equals("")) {
                Vector vector = new Vector();
                end2 = 0;
                start2 = 0;

                // Splits the list on commas, then each piece on "&": "3&50,7&20" gives {3,50} and
                // {7,20}; a piece without "&" makes indexOf return -1, and substring(0, -1)
                // throws.
                while ((end2 = items.indexOf(",", start2)) != -1) {
                    String s = items.substring(start2, end2);
                    int[] pair = new int[2];
                    int end3 = s.indexOf("&", 0);
                    pair[0] = Integer.parseInt(s.substring(0, end3));
                    pair[1] = Integer.parseInt(s.substring(end3 + 1, s.length()));
                    vector.addElement(pair);
                    pair = null;

                    start2 = end2 + 1;
                }
                
                // The while loop exits only when end2 is -1, so this branch always runs and adds
                // the piece after the last comma.
                if (end2 == -1) {
                    String s = items.substring(start2, items.length());
                    int[] pair = new int[2];
                    int end3 = s.indexOf("&", 0);
                    pair[0] = Integer.parseInt(s.substring(0, end3));
                    pair[1] = Integer.parseInt(s.substring(end3 + 1, s.length()));
                    vector.addElement(pair);
                    pair = null;
                }

                int vLen = vector.size();
                // A non-empty list always yields at least one pair, so drops is null only when the
                // item field is empty.
                if (vLen > 0) {
                    drops = new int[vLen][2];

                    for (int k = 0; k < vLen; k++) {
                        drops[k] = (int[]) vector.elementAt(k);
                    }
                }

                vector = null;
            }
            
            // The next "@monster" search starts past this line. Because "@monsterimgID=" also
            // contains "@monster", each record must sit on a single line for the cursor to land on
            // the next record marker.
            end = str.indexOf("\r\n", start);
            
            Combatant.monsters[i] = new Monster();
            Combatant.monsters[i].name = name;
            Combatant.monsters[i].type = type;
            Combatant.monsters[i].id = id;
            Combatant.monsters[i].imageId = imgID;
            Combatant.monsters[i].useWid = useWID;
            Combatant.monsters[i].baseAttributes = baseStats;
            Combatant.monsters[i].drops = drops;

            drops = null;
            baseStats = null;
        }
    }

    /*
     * 大世界地圖
     */
    void loadWorldMap(GameScreen reader) {
        int start = 0, end = 0;
        String str = reader.readResourceText("/option/bigWorldMap.txt");
        
        start = str.indexOf("=", str.indexOf("@count=", 0));
        end = str.indexOf("\r\n", start);
        Game.worldMap = new WorldMapEntry[Integer.parseInt(str.substring(start + 1, end))];
        
        for (int i = 0; i < Game.worldMap.length; i++) {
            // Records are found through "@world|", and within a record the order id, x, y, name,
            // sID, dx, dy, dir is required.
            start = str.indexOf("=", str.indexOf("@id=", str.indexOf("@world|", end)));
            int id = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@x=", start));
            int x = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@y=", start));
            int y = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@name=", start));
            String name = str.substring(start + 1, str.indexOf("|", start));
            start = str.indexOf("=", str.indexOf("@sID=", start));
            // The value under "@sID" is kept as sceneId.
            int sceneId = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@dx=", start));
            int dx = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@dy=", start));
            int dy = Integer.parseInt(str.substring(start + 1, str.indexOf("|", start)));
            start = str.indexOf("=", str.indexOf("@dir=", start));
            end = str.indexOf("\r\n", start);
            String dir = str.substring(start + 1, end);
            // Maps dir to up 0, left -1, right 1, down 2; any other text keeps 0, the same as
            // "up".
            int direction = 0;

            if (dir.equals("up")) {
                direction = 0;
            } else if (dir.equals("left")) {
                direction = -1;
            } else if (dir.equals("right")) {
                direction = 1;
            } else if (dir.equals("down")) {
                direction = 2;
            }
            
            Game.worldMap[i] = new WorldMapEntry();
            Game.worldMap[i].name = name;
            Game.worldMap[i].id = id;
            Game.worldMap[i].x = x;
            Game.worldMap[i].y = y;
            Game.worldMap[i].sceneId = sceneId;
            Game.worldMap[i].dx = dx;
            Game.worldMap[i].dy = dy;
            Game.worldMap[i].direction = direction;
        }
    }

    /*
     * 怪物圖
     */
    void loadMonsterImages(GameScreen reader) {
        String str = reader.readResourceText("/option/monsterimg.txt");
        int start = 0, end = 0;
        
        start = str.indexOf("=", str.indexOf("@count", 0));
        end = str.indexOf("\r\n", start);
        MonsterImageData.entries = new ItemRef[Integer.parseInt(str.substring(start + 1, end))];
        
        for (int i = 0; i < MonsterImageData.entries.length; i++) {
            // The search starts from start, which is the count's "=" on the first pass and the
            // previous record's src "=" after that, so records are read in file order.
            int idStart = str.indexOf("=", str.indexOf("@id=", str.indexOf("@monsterimg", start)));
            int id = Integer.parseInt(str.substring(idStart + 1, str.indexOf("|", idStart)));
            // src must follow id, after a "|", and runs to the line break.
            start = str.indexOf("=", str.indexOf("|@src=", idStart));
            end = str.indexOf("\r\n", start);
            String src = str.substring(start + 1, end);
            
            ItemRef entry = new ItemRef();
            entry.id = id;
            entry.src = src;
            
            MonsterImageData.entries[i] = entry;
        }
    }
    
    /*
     * 地圖資訊
     */
    void loadMapValues(GameScreen reader) {
        int start = 0, end = 0;
        String str = reader.readResourceText("/option/mapValue.txt");
        
        start = str.indexOf("=", str.indexOf("@count", 0));
        end = str.indexOf("\r\n", start);
        int len = Integer.parseInt(str.substring(start + 1, end));
        // The two arrays are parallel: slot i of tilesetNames and blockTypes come from the same
        // map record.
        Grid.tilesetNames = new String[len];
        Grid.blockTypes = new int[len][];
        
        for (int i = 0; i < len; i++) {
            // Each map record has three lines, "@mapName=", "@mapTileCount=" and "@detail=", in
            // that order; the search begins at the previous record's detail line break.
            int start2 = str.indexOf("=", str.indexOf("@mapName=", end));
            String mapName = str.substring(start2 + 1, str.indexOf("\r\n", start2));
            Grid.tilesetNames[i] = mapName;
            
            int start3 = str.indexOf("=", str.indexOf("@mapTileCount=", start2));
            int mapTileCount = Integer.parseInt(str.substring(start3 + 1, str.indexOf("\r\n", start3)));
            Grid.blockTypes[i] = new int[mapTileCount];
            
            int start4 = str.indexOf("=", str.indexOf("@detail=", start3));
            end = str.indexOf("\r\n", start4);
            String detail = str.substring(start4 + 1, end);
            int start5 = 0, end2 = 0;
            
            // detail holds comma-separated "key:value" entries, and only the part after ":" is
            // kept: "3:1,4:0" gives 1 then 0. An entry without ":" gives indexOf -1, so the whole
            // entry is parsed. Fewer entries than mapTileCount make substring throw, as in the att
            // parsing.
            for (int j = 0; j < mapTileCount; j++) {
                end2 = detail.indexOf(",", start5);
                if (end2 == -1) {
                    end2 = detail.length();
                }
                
                String value = detail.substring(start5, end2);
                start5 = end2 + 1;
                
                int start6 = 0, end3 = 0;
                // end3 is still 0 here, so ":" is searched from the start of the entry.
                start6 = value.indexOf(":", end3);
                end3 = value.length();
                
                int mapTile = Integer.parseInt(value.substring(start6 + 1, end3));
                Grid.blockTypes[i][j] = mapTile;
            }
        }
    }
    
    /*
     * 載入提示文字
     */
    void loadHints(GameScreen reader) {
        int start = 0, end = 0;
        String str = reader.readResourceText("/option/hinttxt.txt");
        
        start = str.indexOf("=", str.indexOf("@count=", 0));
        // The count must be on the "@count=" line that precedes all hints, because the first hint
        // search starts from this position.
        int count = Integer.parseInt(str.substring(start + 1, str.indexOf("\r\n", start)));
        BattleScreen.tipLines = new String[count];
        
        for (int i = 0; i < count; i++) {
            // Each search begins at the previous hint's "=", so hints are read in file order, one
            // line each.
            start = str.indexOf("=", str.indexOf("@hinttxt=", start));
            end = str.indexOf("\r\n", start);
            String hint = str.substring(start + 1, end);
            
            BattleScreen.tipLines[i] = hint;
        }
    }

    /*
     * 離開連結
     */
    void loadExitUrls(GameScreen reader) {
        int start = 0, end = 0;
        // This resource sits at the resource root rather than under /option.
        String str = reader.readResourceText("/exiturl.txt");
        
        start = str.indexOf("=", str.indexOf("@count", 0));
        end = str.indexOf("\r\n", start);
        int len = Integer.parseInt(str.substring(start + 1, end));
        // The three arrays are parallel: slot i of images, URLs and texts comes from one record.
        MenuScreen.storyImages = new String[len];
        MenuScreen.storyUrls = new String[len];
        MenuScreen.storyTexts = new String[len];
        
        for (int i = 0; i < len; i++) {
            // Each record has three lines in the order img, url, intro, and the search for a
            // record begins at the previous intro's line break.
            int start2 = str.indexOf("=", str.indexOf("@img=", end));
            String storyImg = str.substring(start2 + 1, str.indexOf("\r\n", start2));
            
            int start3 = str.indexOf("=", str.indexOf("@url=", start2));
            String linkUrl = str.substring(start3 + 1, str.indexOf("\r\n", start3));
            
            int start4 = str.indexOf("=", str.indexOf("@intro=", start3));
            end = str.indexOf("\r\n", start4);
            String storyText = str.substring(start4 + 1, end);
            
            MenuScreen.storyImages[i] = storyImg;
            MenuScreen.storyUrls[i] = linkUrl;
            MenuScreen.storyTexts[i] = storyText;
        }
    }

    /*
     * 技能
     */
    void loadMagic(GameScreen reader) {
        int start = 0, end = 0;
        String str = reader.readResourceText("/option/magic.txt");
        
        start = str.indexOf("=", str.indexOf("@count=", 0));
        end = str.indexOf("\r\n", start);
        SkillInfo.entries = new MagicEntry[Integer.parseInt(str.substring(start + 1, end))];
        
        for (int i = 0; i < SkillInfo.entries.length; i++) {
            // The search for "@magic" starts from start, which after each pass is the previous
            // record's intro "=", so records are read in order; fields must then follow in the
            // order id, atID, useType, mApp, attack, value, name, script, magicCost, intro.
            int pos = str.indexOf("=", str.indexOf("|@id=", str.indexOf("@magic", start)));
            int id = Integer.parseInt(str.substring(pos + 1, str.indexOf("|", pos)));
            pos = str.indexOf("=", str.indexOf("|@atID=", pos));
            int atId = Integer.parseInt(str.substring(pos + 1, str.indexOf("|", pos)));
            pos = str.indexOf("=", str.indexOf("|@useType=", pos));
            int useType = Integer.parseInt(str.substring(pos + 1, str.indexOf("|", pos)));
            pos = str.indexOf("=", str.indexOf("|@mApp=", pos));
            int animType = Integer.parseInt(str.substring(pos + 1, str.indexOf("|", pos)));
            // "@attack" is matched without "|" or "=", so the first key beginning with that text
            // after mApp is used.
            pos = str.indexOf("=", str.indexOf("@attack", pos));
            int attack_type = Integer.parseInt(str.substring(pos + 1, str.indexOf("|", pos)));
            pos = str.indexOf("=", str.indexOf("|@value=", pos));
            String value1 = str.substring(pos + 1, str.indexOf("|", pos));

            // 格式為 v1[&v2[&magicCount]]
            int v1 = 0, v2 = 0, magicCount = 10;
            String valueStr = value1;
            int start2 = 0, end2 = 0;
            // Both cursors hold the first "&"; end2 keeps it while start2 moves on to look for a
            // second one.
            start2 = valueStr.indexOf("&");
            end2 = valueStr.indexOf("&");

            // "12" gives v1=12, v2=0 and count 10; "12&5" gives 12, 5 and 10; "12&5&3" gives 12, 5
            // and 3. Any text after a third "&" is folded into the count and goes through
            // parseInt.
            if (start2 != -1) {
                v1 = Integer.parseInt(valueStr.substring(0, start2));

                start2 = valueStr.indexOf("&", start2 + 1);
                if (start2 == -1) {
                    v2 = Integer.parseInt(valueStr.substring(end2 + 1, valueStr.length()));
                } else {
                    v2 = Integer.parseInt(valueStr.substring(end2 + 1, start2));
                    magicCount = Integer.parseInt(valueStr.substring(start2 + 1, valueStr.length()));
                }
            } else {
                v1 = Integer.parseInt(valueStr);
            }
            
            pos = str.indexOf("=", str.indexOf("|@name=", pos));
            String name = str.substring(pos + 1, str.indexOf("|", pos));
            pos = str.indexOf("=", str.indexOf("|@script=", pos));
            String script = str.substring(pos + 1, str.indexOf("|", pos));
            pos = str.indexOf("=", str.indexOf("|@magicCost", pos));
            int magicCost = Integer.parseInt(str.substring(pos + 1, str.indexOf("|", pos)));
            // start is moved to the intro so that the next "@magic" search begins past this
            // record.
            start = str.indexOf("=", str.indexOf("|@intro=", pos));
            end = str.indexOf("\r\n", start);
            String intro = str.substring(start + 1, end);
            
            MagicEntry magic = new MagicEntry();
            magic.attackType = attack_type;
            magic.id = id;
            magic.atId = atId;
            magic.value = v1;
            magic.secondValue = v2;
            magic.intro = intro;
            magic.count = magicCount;
            magic.name = name;
            magic.script = script;
            magic.animType = animType;
            magic.useType = useType;
            magic.cost = magicCost;
            
            SkillInfo.entries[i] = magic;
        }
    }

    /*
     * 載入基本設定
     */
    void loadGameConfig() {
        // Each setting sits on its own "@key=value" line ending in "\r\n".
        String allData = reader.readResourceText("tt");
        int start = 0;
        int end = 0;

        // The game name is searched from the start of the text; its line break becomes the
        // starting point for the "@s=" lookup.
        start = allData.indexOf("=", allData.indexOf("@gamename=", end));
        end = allData.indexOf("\r\n", start);
        GameScreen.gameName = allData.substring(start + 1, end);

        start = allData.indexOf("=", allData.indexOf("@s=", end));

        String numbersText = allData.substring(start + 1, allData.indexOf("\r\n", start));
        Vector numberParts = new Vector();
        start = 0;

        // Splits on the two-character separator "&&": "a&&b&&c" gives three parts, text with no
        // "&&" gives one, and an empty value gives a single empty string.
        while ((end = numbersText.indexOf("&&", start)) != -1) {
            numberParts.addElement(numbersText.substring(start, end));
            start = end + 2;
        }

        numberParts.addElement(numbersText.substring(start, numbersText.length()));

        int len = numberParts.size();
        String[] numbers = new String[len];

        // Copies the parts into a plain String array so that the Vector can be emptied and
        // dropped.
        for (int i = 0; i < len; i++) {
            numbers[i] = (String) numberParts.elementAt(i);
        }

        numberParts.removeAllElements();
        numberParts = null;

        end = 0;
        // end is reset, so @c= is found from the start of the text. @s= must come after
        // @gamename=, but @c, @pp, @onePrice, @logo, @needmore and @url may appear in any order.
        start = allData.indexOf("=", allData.indexOf("@c=", end));

        String contentsText = allData.substring(start + 1, allData.indexOf("\r\n", start));
        Vector contentParts = new Vector();
        start = 0;

        // Uses the same "&&" split as the numbers, with the same results for text that has no
        // separator or is empty.
        while ((end = contentsText.indexOf("&&", start)) != -1) {
            contentParts.addElement(contentsText.substring(start, end));
            start = end + 2;
        }

        contentParts.addElement(contentsText.substring(start, contentsText.length()));

        int len2 = contentParts.size();
        String[] contents = new String[len2];

        for (int i = 0; i < len2; i++) {
            contents[i] = (String) contentParts.elementAt(i);
        }

        contentParts.removeAllElements();
        contentParts = null;

        // numbers and contents are stored as separate arrays; nothing here checks that they have
        // the same length.
        GameShopMenu.smsNumbers = numbers;
        GameShopMenu.smsTexts = contents;

        end = 0;
        start = allData.indexOf("=", allData.indexOf("@pp=", end));
        String promptText = allData.substring(start + 1, allData.indexOf("\r\n", start));
        // This is searched from 0 in this text and is separate from the @onePrice in itemType.txt
        // that feeds Item.priceUnit.
        start = allData.indexOf("=", allData.indexOf("@onePrice=", 0));
        // smsPrice must be a plain integer; any other text makes parseInt throw.
        GameShopMenu.smsPrice = Integer.parseInt(allData.substring(start + 1, allData.indexOf("\r\n", start)));

        end = 0;
        // The logo line is required even when it is empty, because its line break ends the
        // substring.
        start = allData.indexOf("=", allData.indexOf("@logo=", end));
        String logo_str = allData.substring(start + 1, allData.indexOf("\r\n", start));

        end = 0;
        start = allData.indexOf("=", allData.indexOf("@needmore=", end));
        String need_more = allData.substring(start + 1, allData.indexOf("\r\n", start));

        boolean isNeedMore = false;
        // Only the exact value "1" turns needMore on. @url is read only in that case, so it may
        // be absent otherwise.
        if (need_more != null && need_more.equals("1")) {
            isNeedMore = true;
        } else {
            isNeedMore = false;
        }

        // needMore is stored before the @url lookup below, which reads the stored flag.
        GameScreen.needMore = isNeedMore;

        if (GameScreen.needMore) {
            end = 0;
            start = allData.indexOf("=", allData.indexOf("@url=", end));
            GameScreen.moreUrl = allData.substring(start + 1, allData.indexOf("\r\n", start));
        }

        GameShopMenu.payPrompt = promptText;

        Vector vector = new Vector();
        // An empty logo value leaves the Vector empty, so logoPaths becomes a zero-length array;
        // "a&&b" gives two paths.
        if (logo_str != null && !logo_str.equals("")) {
            start = 0;
            while ((end = logo_str.indexOf("&&", start)) != -1) {
                String str = logo_str.substring(start, end);
                start = end + 2;

                vector.addElement(str);
            }

            vector.addElement(logo_str.substring(start, logo_str.length()));
        }

        // The array is sized to the Vector, so copyInto fills every slot.
        reader.logoPaths = new String[vector.size()];
        vector.copyInto(reader.logoPaths);
        vector.removeAllElements();
        vector = null;
    }

}
