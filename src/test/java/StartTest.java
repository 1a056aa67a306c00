import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: the host starts GameMidlet and a player reaches the title's main menu. */
public class StartTest {
    @Test
    public void startReachesTheTitleMenuThroughTheMusicQuestionAndTheLoadingBar() {
        GameDriver.toTitleMenu();
        assertTrue(GameDriver.screen.currentScreen instanceof MenuScreen);
        assertEquals(21, BattleScreen.screenState);
        assertEquals(2, MenuScreen.instance.menuState);
    }
}
