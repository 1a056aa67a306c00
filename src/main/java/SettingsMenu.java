/*
 * Builds an LCDUI form for the host's current screen mode and handles its commands: a sound on/off
 * choice when screenId is 4, or a short name entry when it is 9. showMenu must run first, because
 * it creates the form and the commands that commandAction compares against. Confirming the sound
 * form updates the shared sound flag and starts or stops playback. Confirming a non-empty name
 * renames the last party member. Either command then drops the form references, clears the
 * singleton, resets screenId to 0 and makes the host screen current again.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SettingsMenu implements CommandListener {
  GameScreen host;
  static SettingsMenu instance = null;
  public Form form;
  Command backCommand;
  Command okCommand;
  ChoiceGroup soundGroup = null;
  TextField nameField;

  public SettingsMenu(GameScreen host) {
    this.host = host;
  }

  /**
   * Creates the shared instance on first use. Later calls reuse it and ignore the host passed to
   * them until cleanupForm sets the instance back to null.
   */
  public static SettingsMenu getInstance(GameScreen host) {
    if (instance == null) {
      instance = new SettingsMenu(host);
    }
    return instance;
  }

  public void showMenu() {
    this.backCommand = new Command("\u8fd4\u56de", Command.SCREEN, 1);
    switch (host.screenId) {
      case 4:
        buildSoundForm();
        break;
      case 9:
        buildNameForm();
        break;
    }
   form.addCommand(this.backCommand);
    form.setCommandListener(this);
  }

  void buildNameForm() {
    this.form = new Form("\u8bf7\u8f93\u5165\u4f60\u7684\u6218\u58eb\u540d\u5b57");
    this.okCommand = new Command("\u786e\u5b9a", Command.SCREEN, 1);
    // The name field accepts at most 3 characters of any kind.
    this.nameField = new TextField("\u540d\u5b57", "", 3, TextField.ANY);
    form.append(this.nameField);
    form.addCommand(this.okCommand);
  }

  void buildSoundForm() {
    this.form = new Form("\u6e38\u620f\u8bbe\u7f6e");
    this.okCommand = new Command("\u786e\u5b9a", Command.SCREEN, 1);
    this.soundGroup = new ChoiceGroup("\u58f0\u97f3\u5f00\u5173", ChoiceGroup.EXCLUSIVE);
    soundGroup.append("\u5f00", null);
    soundGroup.append("\u5173", null);
    // Preselects the option that matches the current flag: index 0 when sound is on, index 1 when
    // it is off.
    if (BattleScreen.soundOn) {
      soundGroup.setSelectedIndex(0, true);
    } else {
      soundGroup.setSelectedIndex(1, true);
    }

    form.append(this.soundGroup);
    form.addCommand(this.okCommand);
  }

  public void commandAction(Command c, Displayable s) {
    switch (host.screenId) {
      case 4:
        if (c.equals(okCommand)) {
          // Selection 0 turns sound on and starts playback; the other option turns it off and
          // stops playback.
          BattleScreen.soundOn = soundGroup.getSelectedIndex() == 0;
          if (BattleScreen.soundOn) {
            BattleScreen.sound.play(-1);
          } else {
            BattleScreen.sound.stop();
          }
        }
        // the form closes as the name form does
      case 9:
        // Both the back and ok commands reach this call, so either one closes the form.
        closeForm(c, s);
        break;
    }
  }

  void closeForm(Command c, Displayable s) {
    // The name is read only when ok is pressed on the name form; the sound form's ok has already
    // been handled in commandAction.
    if (c.equals(okCommand) && host.screenId == 9) {
      String name = nameField.getString().trim();
      // An input that is blank after trimming, such as three spaces, keeps the existing label. A
      // non-empty name is written to the last party element, so the party must not be empty.
      if (!name.equals("")) {
        ((Combatant)BattleScreen.instance.party.elementAt(BattleScreen.instance.party.size() - 1)).label = name;
      }
    }
    // Must run before screenId is reset to 0, because cleanupForm decides which references to
    // clear from the current screenId.
    cleanupForm();
    host.screenId = 0;
    host.setFullScreenMode(true);
    host.midlet.display.setCurrent(host);
  }
  private void cleanupForm() {
    switch (host.screenId) {
      case 4:
        clearSoundRefs();
        break;
      case 9:
        clearNameRefs();
        break;
    }
    form = null;
    // With the singleton cleared, the next getInstance builds a new menu for whichever host it is
    // given.
    instance = null;

    // Asks for garbage collection once the form and its items are no longer referenced.
    System.gc();
  }

  private void clearNameRefs() {
    okCommand = null;
    nameField = null;
  }

  private void clearSoundRefs() {
    okCommand = null;
    soundGroup = null;
  }
}
