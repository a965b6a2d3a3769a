/**
 * The integrity table that every guard compares with. TycoonCanvas reads entries 0..7 as values
 * (guardConst0..7), TileMap and TextMenu read entries 8..17 as codes (verifyCode8..17).
 */
final class ChecksumTable {

    static final int[] values = {
        42515, 58104, 57861, 7757, 11233, 62384, 26028, 19972,
        7824, 31048, 15126, 39197, 30946, 52589, 38768, 57861, 28168, 14245
    };
    static final int[] codes = values;
}
