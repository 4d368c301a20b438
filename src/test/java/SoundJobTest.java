/*
 * Job 15 through the running game: with sound turned on at the prompt, the menu music plays, then
 * the level's music once a new game starts, then the battle music when the fight east of the
 * start begins. Music is an MMAPI player of MainCanvas (private, read by reflection) that is
 * started.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

@org.junit.runner.RunWith(InGame.class)
public class SoundJobTest {
    /** The sound whose player is started (there is at most one), or -1 when none plays. */
    static int music() {
        Player[] players = (Player[]) Game.hidden("players");
        int playing = -1;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                assertEquals("two sounds play", -1, playing);
                playing = i;
            }
        }
        if (playing >= 0) {
            assertEquals(playing, Game.hidden("currentSound"));
        }
        return playing;
    }

    @Test
    public void menuLevelAndBattleMusic() {
        Game.start();
        assertEquals(-1, music());
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the main menu", () -> MainCanvas.state == 4);
        assertEquals(0, music());
        Game.press(Game.FIRE);
        Game.waitFor("play on level 0", () -> MainCanvas.state == 7 && Unit.playerUnit != null);
        assertEquals(((byte[]) Game.hidden("levelSounds"))[0], music());
        Game.settle();
        // East of the start an event opens a dialog that ends in a fight.
        InGame.key(Game.RIGHT, true);
        Game.waitFor("the event east of the start", () -> !Game.free());
        InGame.key(Game.RIGHT, false);
        Game.waitFor("the battle's wipe", () -> {
            if (MainCanvas.wipeX >= 0 || MainCanvas.inBattle) {
                return true;
            }
            if (!Scene.active || MainCanvas.messageOpen) {
                Game.press(Game.FIRE);
            }
            return false;
        });
        assertEquals(1, music());
        Game.waitFor("the battle", () -> MainCanvas.inBattle && MainCanvas.wipeX < 0);
        assertEquals(1, music());
    }
}
