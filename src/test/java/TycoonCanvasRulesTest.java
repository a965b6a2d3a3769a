/*
 * Runs the game's rules inside a live game through Emu, mostly on a board set up by Emu.board(0,
 * 0), where player 0 is the human. Some checks call static canvas methods directly; others press
 * keys and wait for state numbers, where 17 is a message whose messageReturnState names the screen
 * it goes back to. Covered are money limits, card stacks, tolls, bank digit entry, the shop and
 * bank screens, turning at corners, the computer's choices, and the cards that act on plots and
 * players.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules that the board jobs rest on, run in the game as it plays. */
public class TycoonCanvasRulesTest {

    private static Object game() {
        return Emu.canvas();
    }

    private static Object human() {
        return Emu.player(0);
    }

    private static Class<?> canvasType() {
        return game().getClass();
    }

    @Test
    public void cashAndBankStayWithinTheirRange() {
        Emu.board(0, 0);
        Object p = human();
        String[] ways = {"addCash", "addBank"};
        String[] fields = {"cash", "bank"};
        for (int i = 0; i < 2; i++) {
            Emu.set(p, fields[i], 50);
            // addCash and addBank are static on the canvas class, so they are called on the class
            // with the player as an argument.
            Emu.call(canvasType(), ways[i], p, -100);
            // 50 − 100 is held at 0.
            assertEquals(0, Emu.num(p, fields[i]));
            Emu.call(canvasType(), ways[i], p, 1000000);
            assertEquals(1000000, Emu.num(p, fields[i]));
            Emu.call(canvasType(), ways[i], p, 1);
            // A balance of 1,000,000 plus 1 ends at 999,999, not 1,000,001.
            assertEquals(999999, Emu.num(p, fields[i]));
        }
    }

    @Test
    public void cardCountsStopAtNineAndEmptyTypesLeaveTheirSlot() {
        Emu.board(0, 0);
        Object p = human();
        Vector<?> cards = (Vector<?>) Emu.get(p, "cards");
        // Clears the hand so that every count starts at zero.
        cards.removeAllElements();
        // Twelve of type 4 stop at nine.
        Emu.call(game(), "addGoods", p, 4, 12);
        assertEquals(9, Emu.cards(p, 4));
        Emu.call(game(), "addGoods", p, 1, 8);
        // 8 + 3 of type 1 also stop at nine.
        Emu.call(game(), "addGoods", p, 1, 3);
        assertEquals(9, Emu.cards(p, 1));
        Emu.call(game(), "addGoods", p, 5, 1);
        for (int i = 0; i < 9; i++) {
            Emu.call(game(), "removeGoods", p, 1);
        }
        // Removing all nine type-1 cards takes their entry out of the vector, leaving type 4 and
        // then type 5, which now sits at index 1.
        assertEquals(2, cards.size());
        assertEquals(5, Emu.num(cards.elementAt(1), "x"));
        assertEquals(-1, (int) (Integer) Emu.call(canvasType(), "findGoodsIndex", p, 1));
    }

    @Test
    public void tollIsTheBasePriceTimesTheOwnersPlotsOfThatType() {
        Emu.board(0, 0);
        // Player 1 owns two plots from tile(7, …) and one from tile(8, 0); player 2 owns one from
        // tile(7, 2).
        Object mine = Emu.own(1, Emu.tile(7, 0));
        Emu.set(Emu.own(1, Emu.tile(7, 1)), "level", 3);
        Emu.own(1, Emu.tile(8, 0));
        Object theirs = Emu.own(2, Emu.tile(7, 2));
        // 800 is 400 × 2 for player 1's two plots; the level-3 plot counts once and the type-8
        // plot not at all.
        assertEquals(800, (int) (Integer) Emu.call(game(), "landValue", mine));
        assertEquals(400, (int) (Integer) Emu.call(game(), "landValue", theirs));
    }

    @Test
    public void bankEntryReadsSevenDigitsMostSignificantFirst() {
        Emu.launch();
        // Digits read as 1×10⁴ + 2×10³ = 12000; seven nines give 9,999,999.
        assertEquals(12000, (int) (Integer) Emu.call(game(), "bankValue", (Object) new int[] {0, 0, 1, 2, 0, 0, 0}));
        assertEquals(9999999, (int) (Integer) Emu.call(game(), "bankValue", (Object) new int[] {9, 9, 9, 9, 9, 9, 9}));
    }

    @Test
    public void shopBasketMustFitTheCash() {
        Emu.board(0, 0);
        // One short of the basket's price, which the second attempt shows to be 150.
        Emu.set(human(), "cash", 149);
        Emu.landOn(0, Emu.tile(3, 0));
        Emu.waitState(20);
        Emu.keys(Emu.LEFT, Emu.DOWN, Emu.RIGHT, Emu.SOFT_LEFT);
        // Refused with a message that returns to the shop, state 20, and the hand is unchanged.
        assertEquals(17, Emu.state());
        assertEquals(20, Emu.num(game(), "messageReturnState"));
        assertEquals(1, Emu.cards(human(), 1));
        Emu.key(Emu.SELECT);
        Emu.set(human(), "cash", 150);
        Emu.key(Emu.SOFT_LEFT);
        // With 150 the same basket is bought: cash falls to 0, a second type-1 card arrives and
        // play goes on to state 9.
        assertEquals(9, Emu.state());
        assertEquals(0, Emu.num(human(), "cash"));
        assertEquals(2, Emu.cards(human(), 1));
    }

    @Test
    public void bankRefusesMoreThanTheBankHolds() {
        Emu.board(0, 0);
        // The bank holds only 14, so the first withdrawal, larger than that, is refused and
        // returns to state 19 with nothing moved.
        Emu.set(human(), "bank", 14);
        Emu.landOn(0, Emu.tile(0, 0));
        Emu.waitState(18);
        Emu.keys(Emu.DOWN, Emu.SELECT, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.LEFT, Emu.UP, Emu.SOFT_LEFT);
        assertEquals(17, Emu.state());
        assertEquals(19, Emu.num(game(), "messageReturnState"));
        assertEquals(14, Emu.num(human(), "bank"));
        assertEquals(35000, Emu.num(human(), "cash"));
        Emu.keys(Emu.SELECT, Emu.RIGHT, Emu.DOWN, Emu.SOFT_LEFT);
        // The second entry takes exactly the 14, and cash rises from 35000 to 35014.
        assertEquals(0, Emu.num(human(), "bank"));
        assertEquals(35014, Emu.num(human(), "cash"));
    }

    /**
     * Places the human on a cell with the last position equal to the current one, sets direction,
     * reversed flag and steps to walk, then waits until no steps remain and action is 3 or less
     * before checking the end cell and the direction faced.
     */
    private static void walk(int[] from, int direction, boolean reversed, int steps, int[] to, int facing) {
        Emu.board(0, 0);
        Object p = human();
        Emu.set(p, "posX", from[0] * 32);
        Emu.set(p, "posY", from[1] * 32);
        Emu.set(p, "lastX", from[0] * 32);
        Emu.set(p, "lastY", from[1] * 32);
        Emu.set(p, "direction", direction);
        Emu.set(p, "reversed", reversed);
        Emu.set(p, "stepsLeft", steps);
        Emu.call(game(), "setPlayerFrame", p, direction + 4);
        Emu.waitFor("the walk", () -> Emu.num(p, "stepsLeft") == 0 && Emu.num(p, "action") <= 3);
        assertEquals(to[0] * 32, Emu.num(p, "posX"));
        assertEquals(to[1] * 32, Emu.num(p, "posY"));
        assertEquals(facing, Emu.num(p, "direction"));
    }

    @Test
    public void cornersTurnNormalAndReversedPlayers() {
        // (3, 15) is a left turn for the way round, (9, 12) a right turn.
        walk(new int[] {3, 13}, 3, false, 4, new int[] {5, 15}, 1);
        // Walking the first path backward from its end returns to its start, facing 2.
        walk(new int[] {5, 15}, 0, true, 4, new int[] {3, 13}, 2);
        // Both ways round the right-turn corner at (9, 12).
        walk(new int[] {11, 12}, 0, false, 4, new int[] {9, 10}, 2);
        walk(new int[] {9, 10}, 3, true, 4, new int[] {11, 12}, 1);
    }

    @Test
    public void computerBuysOnlyWithMoreCashThanThePrice() {
        Emu.board(0, 0);
        Object computer = Emu.player(1);
        // Cash equal to the price of 100 is not enough: no plot is recorded and the turn passes to
        // player 2.
        Emu.set(computer, "cash", 100);
        Emu.landOn(1, Emu.tile(5, 0));
        Emu.waitFor("the next turn", () -> Emu.num(game(), "currentPlayer") == 2);
        assertEquals(0, ((Vector<?>) Emu.get(game(), "landRecords")).size());
        Emu.board(0, 0);
        Emu.landOn(1, Emu.tile(5, 0));
        Emu.waitState(17);
        // At the starting cash the computer buys and pays 100.
        assertEquals(1, ((Vector<?>) Emu.get(game(), "landRecords")).size());
        assertEquals(35000 - 100, Emu.num(Emu.player(1), "cash"));
    }

    @Test
    public void computerMovesATenthAtTheBankAndSkipsTheShop() {
        Emu.board(0, 0);
        Object computer = Emu.player(1);
        Emu.landOn(1, Emu.tile(0, 0));
        Emu.waitFor("the next turn", () -> Emu.num(game(), "currentPlayer") == 2);
        // The computer moves a tenth of the gap between bank and cash: (300000 − 35000) / 10 =
        // 26500.
        assertEquals(35000 + 26500, Emu.num(computer, "cash"));
        assertEquals(300000 - 26500, Emu.num(computer, "bank"));
        Emu.board(0, 0);
        Emu.landOn(1, Emu.tile(3, 0));
        Emu.waitFor("the next turn", () -> Emu.num(game(), "currentPlayer") == 2);
        // Since the last state 9 the shop screen, state 20, never appeared.
        assertFalse(Emu.states.subList(Emu.states.lastIndexOf(9), Emu.states.size()).contains(20));
    }

    /**
     * Emu.tile gives pixel coordinates, so they go straight into posX and posY.
     */
    private static int[] standOnAPlot(Object p) {
        int[] cell = Emu.tile(9, 0);
        Emu.set(p, "posX", cell[0]);
        Emu.set(p, "posY", cell[1]);
        return cell;
    }

    @Test
    public void plotCardsActOnThePlotUnderThePlayer() {
        Emu.board(0, 0);
        Object p = human();
        int[] cell = standOnAPlot(p);
        Object record = Emu.own(Emu.num(Emu.player(1), "layer"), cell);
        // Card 0 hands the plot to the user and is used up.
        Emu.call(game(), "useCard", p, 0);
        assertEquals(0, Emu.num(record, "owner"));
        assertEquals(0, Emu.cards(p, 0));
        Emu.set(record, "level", 1);
        int build = (Integer) Emu.call(canvasType(), "findGoodsIndex", p, 3);
        // Build raises level 1 to 2 and demolish lowers it back; both cards are consumed and cash
        // is untouched.
        Emu.call(game(), "useCard", p, build);
        assertEquals(2, Emu.num(record, "level"));
        int demolish = (Integer) Emu.call(canvasType(), "findGoodsIndex", p, 2);
        Emu.call(game(), "useCard", p, demolish);
        assertEquals(1, Emu.num(record, "level"));
        assertEquals(0, Emu.cards(p, 2) + Emu.cards(p, 3));
        assertEquals(35000, Emu.num(p, "cash"));
    }

    @Test
    public void cardThatCannotApplySaysSoAndStays() {
        Emu.board(0, 0);
        Object p = human();
        standOnAPlot(p);
        // Played through the menu on a plot with no owner record, card 0 brings a message that
        // returns to state 21 and stays in the hand.
        Emu.keys(Emu.RIGHT, Emu.SELECT, Emu.SELECT);
        assertEquals(17, Emu.state());
        assertEquals(21, Emu.num(game(), "messageReturnState"));
        assertEquals(1, Emu.cards(p, 0));
        Emu.key(Emu.SELECT);
        assertEquals(21, Emu.state());
    }

    @Test
    public void taxOnlyTargetsOpponentsAndReverseTurnsTheTarget() {
        Emu.board(0, 0);
        Object p = human();
        Emu.keys(Emu.RIGHT, Emu.SELECT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.SELECT);
        // The target menu lists only the two opponents.
        assertEquals(2, Emu.num(Emu.get(game(), "targetMenu"), "totalRows"));
        Emu.keys(Emu.DOWN, Emu.SELECT);
        // Tax moves a tenth of player 2's 35000, which is 3500, to the user.
        assertEquals(35000 + 3500, Emu.num(p, "cash"));
        assertEquals(35000 - 3500, Emu.num(Emu.player(2), "cash"));
        Object computer = Emu.player(1);
        int direction = Emu.num(computer, "direction");
        int reverse = (Integer) Emu.call(canvasType(), "findGoodsIndex", p, 5);
        Emu.call(game(), "useCard", computer, reverse);
        assertTrue((Boolean) Emu.get(computer, "reversed"));
        // XOR with 1 swaps 0 with 1 and 2 with 3, so the computer now faces the opposite way.
        assertEquals(direction ^ 1, Emu.num(computer, "direction"));
    }
}
