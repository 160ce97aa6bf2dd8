import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Each kind of shipped resource, read by the game's own loaders after boot. */
@RunWith(MidletRunner.class)
public class ResourcesTest {
    private Phone phone;

    @Before
    public void boot() throws Exception {
        phone = Phone.start();
        assertTrue(phone.toMenu());
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void layoutTableImagePackAndMapLoad() throws Exception {
        GameState game = phone.game;
        // a map: the prologue's, as LevelLoader reads it for a new game
        phone.press('5');
        assertTrue(phone.waitState(3));
        assertEquals(40, game.tileTypeMap.length);
        assertEquals(20, game.tileTypeMap[0].length);
        assertEquals("floor row", 0, game.tileTypeMap[0][18]);
        assertEquals(1, game.npcs.length);
        // an image pack: the 36 HUD frames of /jm.bin
        for (int i = 0; i < game.jmImages.length; i++) {
            assertNotNull("jm " + i, game.jmImages[i]);
        }
        // a layout: the item shop, with the label that shows the gold
        game.hud.loadLayout("buyitem.uid");
        assertNotNull(game.hud.screen.findChild("label34"));
        // a numeric table: one enemy-type list per level
        short[][][] enemies = new ShortArrayReader(getClass().getResourceAsStream("/enemyShu.txt")).readShortArray3();
        assertEquals(80, enemies[2].length);
    }
}
