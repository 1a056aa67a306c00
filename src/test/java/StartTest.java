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

        // The title's fade-in ends only when every pixel has reached its alpha: one opaque pixel
        // among transparent ones.
        MenuScreen title = MenuScreen.instance;
        GameDriver.paused(() -> {
            for (int i = 0; i < title.mainPixels.length; i++) {
                title.mainPixels[i] &= 0xFFFFFF;
                title.mainAlpha[i] = 0;
            }
            title.mainAlpha[0] = 255;
            title.menuState = 0;
        });
        GameDriver.waitFor("the end of the fade-in", () -> title.menuState != 0);
        assertTrue(title.mainPixels[0] >>> 24 >= 245);
    }
}
