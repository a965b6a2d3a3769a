/*
 * Drives the game's screens and board actions under MicroEmulator through Emu, one test per job,
 * by pressing the game's keys and reading or forcing its fields by reflection. Each test first
 * puts the canvas in a known state with Emu.fresh, Emu.load or Emu.board. Board tests then often
 * use Emu.landOn to plant a player on a tile of a chosen type, so the game thread resolves the
 * landing on its next frame. The MIDlet and its game thread are shared across tests and run
 * alongside them, so results are awaited with Emu.waitFor or Emu.waitState. Fixed sleeps appear
 * only where a test checks that something has not happened yet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** One test for each job the game offers, driven with the game's keys. */
public class JobsTest {

    /**
     * Looked up on every call, because Emu.fresh, and Emu.board after an exit, start a new MIDlet
     * with a new canvas.
     */
    private static Object game() {
        return Emu.canvas();
    }

    /**
     * May return null; the help test expects textMenu to be null again once the text screen is
     * left.
     */
    private static Object menu(String name) {
        return Emu.get(game(), name);
    }

    private static int selected(String menu) {
        return (Integer) Emu.call(menu(menu), "getSelected");
    }

    /**
     * Emu.fresh waits until the state has left 1 and at least two states have been recorded, so
     * the list holds the logo state and the next one.
     */
    @Test
    public void startShowsThreeLogosThenTheSoundPrompt() {
        Emu.fresh();
        List<Integer> seen;
        synchronized (Emu.states) {
            // Copied under the lock because the watcher thread keeps appending to Emu.states while
            // the test reads it.
            seen = new ArrayList<Integer>(Emu.states);
        }
        assertEquals(1, (int) seen.get(0));
        assertEquals(3, (int) seen.get(1));
        // The watcher polls every 5 ms, so the gap between the first two recorded times measures
        // the logo phase to within a few milliseconds plus emulator scheduling; the bounds leave
        // room for that.
        long logos = Emu.stateTimes.get(1) - Emu.stateTimes.get(0);
        assertTrue("logos took " + logos + " ms", logos >= 5800 && logos < 9000);
        assertEquals(3, Emu.num(game(), "introStep"));
    }

    /**
     * Each branch needs its own fresh MIDlet, because the prompt is shown only once after the
     * logos; the right soft key leaves soundOn true and SELECT leaves it false.
     */
    @Test
    public void soundPromptSetsTheMusicAndGoesOnToTheIntro() {
        Emu.fresh();
        Emu.key(Emu.SOFT_RIGHT);
        assertTrue((Boolean) Emu.get(game(), "soundOn"));
        Emu.waitState(23);
        Emu.fresh();
        Emu.key(Emu.SELECT);
        assertFalse((Boolean) Emu.get(game(), "soundOn"));
        Emu.waitState(23);
    }

    @Test
    public void introPlaysThenTheTitle() {
        Emu.fresh();
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitState(4);
        assertTrue(Emu.states.indexOf(23) > 0);
        assertTrue(Emu.num(game(), "introFrame") >= 70);
    }

    /**
     * animTick is reset so that the SELECT sent at tick 0 can be checked to leave state 4
     * unchanged; after eight paints the digit key '7' opens state 11.
     */
    @Test
    public void titleOpensTheMainMenuAfterEightPaints() {
        Emu.load(4);
        Emu.set(game(), "animTick", 0);
        Emu.key(Emu.SELECT);
        assertEquals(4, Emu.state());
        Emu.waitFor("eight paints", () -> Emu.num(game(), "animTick") >= 8);
        Emu.key('7');
        assertEquals(11, Emu.state());
    }

    /**
     * Setting state 11 directly skips the title's eight-paint wait that the test above checks.
     */
    private static void mainMenu() {
        Emu.load(4);
        Emu.set(game(), "state", 11);
    }

    /**
     * Five entries with wrapping: UP from 0 goes to 4, DOWN twice goes 4 to 0 to 1, then UP
     * returns to 0, whose SELECT leads to state 12.
     */
    @Test
    public void mainMenuBrowsesFiveEntriesAndStartsAGame() {
        mainMenu();
        Emu.key(Emu.UP);
        assertEquals(4, selected("mainMenu"));
        Emu.keys(Emu.DOWN, Emu.DOWN);
        assertEquals(1, selected("mainMenu"));
        Emu.keys(Emu.UP, Emu.SELECT);
        Emu.waitState(12);
    }

    /**
     * Entry 1 flips soundOn on each SELECT, so two presses must restore the starting value.
     */
    @Test
    public void soundEntryTogglesTheMusic() {
        mainMenu();
        Emu.key(Emu.DOWN);
        boolean before = (Boolean) Emu.get(game(), "soundOn");
        Emu.key(Emu.SELECT);
        assertEquals(!before, Emu.get(game(), "soundOn"));
        Emu.key(Emu.SELECT);
        assertEquals(before, Emu.get(game(), "soundOn"));
    }

    /**
     * Entry 2 opens the wrapped help text in state 5. The three DOWNs reach entry 3 only if the
     * selection is back at 0 after returning; had it stayed at 2, they would wrap to entry 0.
     */
    @Test
    public void helpAndAboutShowWrappedTextUntilTheRightSoftKey() {
        mainMenu();
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.SELECT);
        assertEquals(5, Emu.state());
        String[] lines = (String[]) Emu.get(menu("textMenu"), "items");
        assertEquals("方向键/数字键2468：", lines[0]);
        assertEquals("移动光标", lines[1]);
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(11, Emu.state());
        assertNull(menu("textMenu"));
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.SELECT);
        lines = (String[]) Emu.get(menu("textMenu"), "items");
        assertEquals("示例工作室出品", lines[2]);
        assertEquals("support@mail.example", lines[6]);
    }

    /**
     * UP from entry 0 wraps to entry 4, which ends the MIDlet. On the board, the left soft key
     * opens the system menu, where UP wraps to its last entry. Emu.board relaunches because the
     * first exit leaves Emu.running false.
     */
    @Test
    public void exitEndsTheMidletFromBothMenus() {
        mainMenu();
        Emu.keys(Emu.UP, Emu.SELECT);
        Emu.waitFor("the MIDlet to end", () -> !Emu.running());
        Emu.board(0, 0);
        Emu.keys(Emu.SOFT_LEFT, Emu.UP, Emu.SELECT);
        Emu.waitFor("the MIDlet to end", () -> !Emu.running());
    }

    /**
     * Three characters wrap: LEFT from 0 gives 2, RIGHT gives 0, and RIGHT then SELECT stores 1 in
     * selectedPlayer and moves on to state 10; the right soft key goes back to the title.
     */
    @Test
    public void playerSelectPicksACharacter() {
        Emu.load(12);
        Emu.key(Emu.LEFT);
        assertEquals(2, selected("playerMenu"));
        Emu.key(Emu.RIGHT);
        assertEquals(0, selected("playerMenu"));
        Emu.keys(Emu.RIGHT, Emu.SELECT);
        Emu.waitState(10);
        assertEquals(1, Emu.num(game(), "selectedPlayer"));
        Emu.load(12);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitState(4);
    }

    /**
     * Two RIGHTs from 0 choose map 2 and SELECT loads the board in state 9; the right soft key
     * here goes back to player select, state 12.
     */
    @Test
    public void mapSelectLoadsTheChosenBoard() {
        Emu.load(10);
        Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.SELECT);
        Emu.waitState(9);
        assertEquals(2, Emu.num(game(), "selectedMap"));
        Emu.load(10);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitState(12);
    }

    /**
     * startPositions is indexed by map, then by player layer, in 32-pixel cells. The human is
     * always player 0, and its layer equals the chosen character. The final checks need the human
     * inside the 240 by 320 camera window.
     */
    @Test
    public void boardSetUpOnEachMap() {
        int[][][] starts = (int[][][]) Emu.get(game(), "startPositions");
        for (int map = 0; map < 3; map++) {
            Emu.board(map, 2);
            assertEquals(0, Emu.num(game(), "currentPlayer"));
            assertEquals(2, Emu.num(Emu.player(0), "layer"));
            for (int i = 0; i < 3; i++) {
                Object p = Emu.player(i);
                int[] start = starts[map][Emu.num(p, "layer")];
                assertEquals(start[0] * 32, Emu.num(p, "posX"));
                assertEquals(start[1] * 32, Emu.num(p, "posY"));
                assertEquals(35000, Emu.num(p, "cash"));
                assertEquals(300000, Emu.num(p, "bank"));
                assertEquals(6, ((Vector<?>) Emu.get(p, "cards")).size());
            }
            Object map0 = Emu.get(game(), "gameMap");
            int camX = Emu.num(map0, "camX");
            int camY = Emu.num(map0, "camY");
            Object human = Emu.player(0);
            assertTrue(Emu.num(human, "posX") >= camX && Emu.num(human, "posX") < camX + 240);
            assertTrue(Emu.num(human, "posY") >= camY && Emu.num(human, "posY") < camY + 320);
        }
    }

    private static Object human() {
        return Emu.player(0);
    }

    /**
     * slowTurns 2 forces a one-step roll; expectSteps 0 accepts any roll from 1 to 6. The first
     * wait catches the dice settling. The second waits until no steps are left and action has
     * fallen back to 3 or less. On map 0 with character 1, the walk stays at x 96 and goes
     * straight down, 32 pixels per step.
     */
    private static void walkAfterRoll(int expectSteps) {
        Emu.board(0, 1);
        Object human = human();
        int startY = Emu.num(human, "posY");
        if (expectSteps == 1) {
            Emu.set(human, "slowTurns", 2);
        }
        Emu.key(Emu.SELECT);
        assertTrue((Boolean) Emu.get(Emu.get(game(), "rollingSprite"), "visible"));
        Emu.waitFor("the dice", () -> Emu.num(human, "stepsLeft") > 0);
        int steps = Emu.num(human, "stepsLeft");
        Emu.waitFor("the walk", () -> Emu.num(human, "stepsLeft") == 0 && Emu.num(human, "action") <= 3);
        assertTrue(steps >= 1 && steps <= 6);
        if (expectSteps > 0) {
            assertEquals(expectSteps, steps);
        }
        assertEquals(96, Emu.num(human, "posX"));
        assertEquals(startY + steps * 32, Emu.num(human, "posY"));
    }

    @Test
    public void rollWalksTheDiceStepsAndATurtleOne() {
        walkAfterRoll(0);
        walkAfterRoll(1);
    }

    /**
     * A tile of type 5 is an unowned plot. With cash 100 the purchase is refused, because it costs
     * exactly 100, and state 15 stays with no record.
     */
    @Test
    public void unownedPlotIsBoughtOnlyWithMoreCashThanThePrice() {
        Emu.board(0, 0);
        Object human = human();
        Object map = Emu.get(game(), "gameMap");
        int[] cell = Emu.tile(5, 0);
        Emu.set(human, "cash", 100);
        Emu.landOn(0, cell);
        Emu.waitState(15);
        Emu.key(Emu.SELECT);
        assertEquals(15, Emu.state());
        assertEquals(0, ((Vector<?>) Emu.get(game(), "landRecords")).size());
        // With 35000 the same SELECT buys the plot: cash drops by 100 to 34900 and a record for
        // player 0 appears.
        Emu.set(human, "cash", 35000);
        Emu.key(Emu.SELECT);
        assertEquals(17, Emu.state());
        assertEquals(34900, Emu.num(human, "cash"));
        Object record = ((Vector<?>) Emu.get(game(), "landRecords")).elementAt(0);
        assertEquals(0, Emu.num(record, "owner"));
        // landSideAt picks the neighbouring cell for the building: 0 up, 1 down, 2 left, 3 right.
        // For example, side 3 on cell (64, 96) gives x 64+32+16 = 112 and y 96+0+32 = 128, the
        // bottom centre of a cell whose tile type is -1.
        int side = (Integer) Emu.call(map, "landSideAt", cell[0], cell[1]);
        int[][] offsets = {{0, -32}, {0, 32}, {-32, 0}, {32, 0}};
        assertEquals(cell[0] + offsets[side][0] + 16, Emu.num(record, "x"));
        assertEquals(cell[1] + offsets[side][1] + 32, Emu.num(record, "y"));
        assertEquals(-1, (int) (Integer) Emu.call(map, "tileTypeAt", Emu.num(record, "x") - 16, Emu.num(record, "y") - 32));

        // The second board declines with RIGHT then SELECT, which returns to state 9, passes the
        // turn to player 1 and records nothing.
        Emu.board(0, 0);
        Emu.landOn(0, Emu.tile(5, 0));
        Emu.waitState(15);
        Emu.keys(Emu.RIGHT, Emu.SELECT);
        assertEquals(9, Emu.state());
        assertEquals(1, Emu.num(game(), "currentPlayer"));
        assertEquals(0, ((Vector<?>) Emu.get(game(), "landRecords")).size());
    }

    /**
     * Owning the plot of type 6 and landing on it offers an upgrade in state 16; SELECT raises
     * level 2 to 3 for 300 and ends the turn.
     */
    @Test
    public void ownPlotIsUpgradedForThePrice() {
        Emu.board(0, 0);
        int[] cell = Emu.tile(6, 0);
        Object record = Emu.own(0, cell);
        Emu.set(record, "level", 2);
        Emu.landOn(0, cell);
        Emu.waitState(16);
        Emu.key(Emu.SELECT);
        assertEquals(3, Emu.num(record, "level"));
        assertEquals(35000 - 300, Emu.num(human(), "cash"));
        assertEquals(1, Emu.num(game(), "currentPlayer"));
    }

    /**
     * Player 1 owns the first two road cells of type 7, and the toll on the first comes to 800;
     * the owner's cash rises by that sum.
     */
    private static void toll(int humanCash) {
        Emu.board(0, 0);
        int owner = Emu.num(Emu.player(1), "layer");
        int[] cell = Emu.tile(7, 0);
        Emu.own(owner, cell);
        Emu.own(owner, Emu.tile(7, 1));
        Emu.set(human(), "cash", humanCash);
        Emu.landOn(0, cell);
        Emu.waitState(17);
        assertTrue(((String) Emu.get(game(), "messageText")).endsWith("800"));
        assertEquals(35000 + 800, Emu.num(Emu.player(1), "cash"));
    }

    /**
     * With 799 in cash, below the 800 toll, the toll is taken from the bank and the cash stays
     * untouched.
     */
    @Test
    public void tollIsPaidFromCashElseFromTheBank() {
        toll(35000);
        assertEquals(35000 - 800, Emu.num(human(), "cash"));
        assertEquals(300000, Emu.num(human(), "bank"));
        toll(799);
        assertEquals(799, Emu.num(human(), "cash"));
        assertEquals(300000 - 800, Emu.num(human(), "bank"));
    }

    @Test
    public void eventTileGainsOrLosesAHundredsAmount() {
        Emu.board(0, 0);
        Emu.landOn(0, Emu.tile(1, 0));
        Emu.waitState(17);
        String text = (String) Emu.get(game(), "messageText");
        // Stripping every non-digit also drops any minus sign, so the amount is compared with the
        // absolute change in cash.
        int amount = Integer.parseInt(text.replaceAll("[^0-9]", ""));
        assertTrue(amount >= 100 && amount <= 900 && amount % 100 == 0);
        assertEquals(amount, Math.abs(Emu.num(human(), "cash") - 35000));
    }

    /**
     * The six starting entries sum to six cards, so one card more makes seven. The message is the
     * two-character prefix followed by one of cardNames.
     */
    @Test
    public void cardTileGivesOneCard() {
        Emu.board(0, 0);
        Emu.landOn(0, Emu.tile(2, 0));
        Emu.waitState(17);
        int total = 0;
        for (int type = 0; type < 6; type++) {
            total += Emu.cards(human(), type);
        }
        assertEquals(7, total);
        String[] names = (String[]) Emu.get(game(), "cardNames");
        String text = (String) Emu.get(game(), "messageText");
        assertTrue(text.startsWith("获得") && java.util.Arrays.asList(names).contains(text.substring(2)));
    }

    /**
     * The keys leave two more cards of type 0 and one more of type 1 in the shop basket. The left
     * soft key pays 2 × 100 + 150 = 350, ends the turn and returns to the board.
     */
    @Test
    public void shopSellsTheBasketAndEndsTheTurn() {
        Emu.board(0, 0);
        Emu.landOn(0, Emu.tile(3, 0));
        Emu.waitState(20);
        Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.SOFT_LEFT);
        assertEquals(9, Emu.state());
        assertEquals(35000 - 2 * 100 - 150, Emu.num(human(), "cash"));
        assertEquals(3, Emu.cards(human(), 0));
        assertEquals(2, Emu.cards(human(), 1));
        assertEquals(1, Emu.num(game(), "currentPlayer"));
    }

    /**
     * SELECT in state 18 opens amount entry in state 19, where the key sequence types 15. The left
     * soft key moves that sum from cash to bank and ends the turn.
     */
    @Test
    public void bankDepositsATypedAmount() {
        Emu.board(0, 0);
        Emu.landOn(0, Emu.tile(0, 0));
        Emu.waitState(18);
        Emu.key(Emu.SELECT);
        assertEquals(19, Emu.state());
        Emu.keys(Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.LEFT, Emu.UP, Emu.SOFT_LEFT);
        assertEquals(35000 - 15, Emu.num(human(), "cash"));
        assertEquals(300000 + 15, Emu.num(human(), "bank"));
        assertEquals(9, Emu.state());
        assertEquals(1, Emu.num(game(), "currentPlayer"));
    }

    /**
     * RIGHT then SELECT opens the card menu in state 21, and the second RIGHT then SELECT picks
     * card type 1. The target menu lists three rows. DOWN then SELECT targets player 1, giving it
     * slowTurns 4 and actionOffset 8. Once the count of type 1 reaches 0, its entry leaves the
     * cards vector, six entries to five.
     */
    @Test
    public void turtleCardSlowsTheChosenTarget() {
        Emu.board(0, 0);
        Emu.keys(Emu.RIGHT, Emu.SELECT);
        assertEquals(21, Emu.state());
        Emu.keys(Emu.RIGHT, Emu.SELECT);
        assertEquals(22, Emu.state());
        assertEquals(3, Emu.num(menu("targetMenu"), "totalRows"));
        Emu.keys(Emu.DOWN, Emu.SELECT);
        assertEquals(17, Emu.state());
        assertEquals(4, Emu.num(Emu.player(1), "slowTurns"));
        assertEquals(8, Emu.num(Emu.player(1), "actionOffset"));
        assertEquals(0, Emu.cards(human(), 1));
        assertEquals(5, ((Vector<?>) Emu.get(human(), "cards")).size());
    }

    /**
     * Landing on a tile of type 4 ends the human's turn without a prompt. The 60-second waits
     * cover two computer turns, and each computer must have moved from where it stood.
     */
    @Test
    public void computersPlayTheirTurnsByThemselves() {
        Emu.board(0, 0);
        int[][] before = new int[3][];
        for (int i = 1; i < 3; i++) {
            before[i] = new int[] {Emu.num(Emu.player(i), "posX"), Emu.num(Emu.player(i), "posY")};
        }
        Emu.landOn(0, Emu.tile(4, 0));
        Emu.waitFor("both computers' turns", 60000, () -> Emu.num(game(), "currentPlayer") == 2);
        Emu.waitFor("the human's turn", 60000, () -> Emu.num(game(), "currentPlayer") == 0);
        for (int i = 1; i < 3; i++) {
            Object p = Emu.player(i);
            assertFalse(before[i][0] == Emu.num(p, "posX") && before[i][1] == Emu.num(p, "posY"));
        }
    }

    /**
     * The system menu's entry 1 toggles the sound, and the right soft key resumes the board. The
     * board's third option, RIGHT RIGHT then SELECT, reopens the system menu. DOWN DOWN then
     * SELECT there leads to the title in state 4.
     */
    @Test
    public void systemMenuTogglesSoundResumesAndLeaves() {
        Emu.board(0, 0);
        boolean sound = (Boolean) Emu.get(game(), "soundOn");
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(6, Emu.state());
        Emu.keys(Emu.DOWN, Emu.SELECT);
        assertEquals(!sound, Emu.get(game(), "soundOn"));
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(9, Emu.state());
        Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.SELECT);
        assertEquals(6, Emu.state());
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.SELECT);
        Emu.waitState(4);
    }

    /**
     * While paused, the left soft key and SELECT are ignored and only the right soft key resumes.
     * Showing another Displayable pauses the game by itself, state 7, which the right soft key
     * again clears.
     */
    @Test
    public void pauseHoldsTheBoardUntilTheRightSoftKey() {
        Emu.board(0, 0);
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(7, Emu.state());
        Emu.keys(Emu.SOFT_LEFT, Emu.SELECT);
        assertEquals(7, Emu.state());
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(9, Emu.state());
        Display display = Display.getDisplay(Emu.midlet());
        display.setCurrent(new Form("other"));
        Emu.waitState(7);
        display.setCurrent((javax.microedition.lcdui.Displayable) game());
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(9, Emu.state());
    }

    /**
     * With no cards, the card key shows a message in state 17 instead of the card menu. The
     * message is still open after 300 ms and then closes by itself to state 9 with the turn
     * unchanged. A landing message closed by SELECT instead passes the turn to player 1.
     */
    @Test
    public void messagesCloseByThemselvesOrOnSelectThenTheTurnPasses() {
        Emu.board(0, 0);
        ((Vector<?>) Emu.get(human(), "cards")).removeAllElements();
        Emu.keys(Emu.RIGHT, Emu.SELECT);
        assertEquals(17, Emu.state());
        Emu.sleep(300);
        assertEquals(17, Emu.state());
        Emu.waitState(9);
        assertEquals(0, Emu.num(game(), "currentPlayer"));
        Emu.landOn(0, Emu.tile(2, 0));
        Emu.waitState(17);
        Emu.key(Emu.SELECT);
        assertEquals(9, Emu.state());
        Emu.waitFor("the next turn", () -> Emu.num(game(), "currentPlayer") == 1);
    }

    /**
     * With cash and bank both 0, the game reaches state 13, and LEFT returns to the title. In the
     * second game, player 1 goes bankrupt during its forced turn and is skipped when the human's
     * turn ends. Marking player 2 bankrupt as well leads to state 14.
     */
    @Test
    public void endLosesWithoutMoneyAndWinsOverTwoBankrupts() {
        Emu.board(0, 0);
        Emu.set(human(), "bank", 0);
        Emu.set(human(), "cash", 0);
        Emu.waitState(13);
        Emu.key(Emu.LEFT);
        Emu.waitState(4);
        Emu.board(0, 0);
        Emu.set(Emu.player(1), "cash", 0);
        Emu.set(Emu.player(1), "bank", 0);
        Emu.set(Emu.player(1), "turnDone", true);
        Emu.set(game(), "currentPlayer", 1);
        Emu.waitFor("the human's turn", 60000, () -> Emu.num(game(), "currentPlayer") == 0);
        assertTrue((Boolean) Emu.get(Emu.player(1), "bankrupt"));
        Emu.set(human(), "turnDone", true);
        Emu.waitFor("the turn to pass the bankrupt player", () -> Emu.num(game(), "currentPlayer") == 2);
        Emu.set(Emu.player(2), "bankrupt", true);
        Emu.waitState(14);
        Emu.key(Emu.LEFT);
        Emu.waitState(4);
    }
}
