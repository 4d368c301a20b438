import org.junit.Test;
import static org.junit.Assert.*;

@org.junit.runner.RunWith(InGame.class)
public class SmokeTest {
    @Test
    public void startsAndPlays() {
        Game.newGame();
        assertEquals(0, MainCanvas.currentLevel);
        System.out.println("leader at " + Unit.playerUnit.posX + "," + Unit.playerUnit.posY);
    }
}
