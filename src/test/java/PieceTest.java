/*
 * Checks Piece rotation: for every type, as many clockwise turns as it has frames bring back its
 * blocks and frame 0, and a clockwise and a counter turn, in either order, undo each other without
 * changing the piece they start from.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PieceTest {

    /**
     * Indexed by type minus 1, in the loop's order from TYPE_I to TYPE_Z.
     */
    private static final int[] FRAMES = {2, 4, 4, 1, 2, 4, 2}; // I, J, L, O, S, T, Z

    @Test
    public void rotationTurnsBothWaysAndBack() {
        for (int type = Piece.TYPE_I; type <= Piece.TYPE_Z; type++) {
            final Piece piece = new Piece(type).shiftedDown(5).shiftedRight();
            final String start = blocks(piece);
            Piece turned = piece;
            for (int i = 0; i < FRAMES[type - 1]; i++) {
                turned = turned.rotatedClockwise();
            }
            assertEquals("a full turn of type " + type, start, blocks(turned));
            assertEquals(0, turned.getFrame());
            assertEquals(start, blocks(piece.rotatedClockwise().rotatedCounter()));
            assertEquals(start, blocks(piece.rotatedCounter().rotatedClockwise()));
            assertEquals("rotation leaves the piece as it was", start, blocks(piece));
        }
        final Piece t = new Piece(Piece.TYPE_T);
        assertEquals("3,1 4,0 4,1 4,2", blocks(t.rotatedClockwise()));
        assertEquals("4,0 4,1 4,2 5,1", blocks(t.rotatedCounter()));
        // One counter turn from frame 0 wraps round to the T's last frame, 3.
        assertEquals(3, t.rotatedCounter().getFrame());
    }

    /**
     * Gives each block as "column,row" in block order, such as "3,1 4,0 4,1 4,2".
     */
    private static String blocks(Piece piece) {
        String blocks = "";
        for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
            final Block block = piece.getBlock(i);
            blocks += (i > 0 ? " " : "") + block.column + "," + block.row;
        }
        return blocks;
    }
}
