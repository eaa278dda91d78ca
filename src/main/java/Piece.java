/**
 * Represents a four-block piece as block positions plus an index into its type's table of rotation
 * frames. A piece built from a type constant starts at frame 0. Each move or rotation returns a
 * new Piece made by the copy constructor and leaves the original unchanged. Rotation moves each
 * block by the gap between its slot in the target frame and its slot in the current frame, so
 * shifts already made are kept.
 */
public class Piece {

    public static final int NUMBER_BLOCKS = 4;

    public static final int NUMBER_TYPES = 7;
    public static final int TYPE_I = 1;
    public static final int TYPE_J = 2;
    public static final int TYPE_L = 3;
    public static final int TYPE_O = 4;
    public static final int TYPE_S = 5;
    public static final int TYPE_T = 6;
    public static final int TYPE_Z = 7;
    
    /**
     * Each table has one row per rotation frame, and block i in one frame matches block i in every
     * other frame, which the rotation deltas rely on.
     */
    private static final Block[][] FRAMES_I = {
        {new Block(3, 1), new Block(4, 1), new Block(5, 1), new Block(6, 1)},
        {new Block(5, 0), new Block(5, 1), new Block(5, 2), new Block(5, 3)}};
    
    private static final Block[][] FRAMES_J = {
        {new Block(3, 1), new Block(4, 1), new Block(5, 1), new Block(5, 2)},
        {new Block(4, 0), new Block(4, 1), new Block(4, 2), new Block(3, 2)},
        {new Block(3, 1), new Block(3, 2), new Block(4, 2), new Block(5, 2)},
        {new Block(4, 0), new Block(5, 0), new Block(4, 1), new Block(4, 2)}};
    
    private static final Block[][] FRAMES_L = {
        {new Block(3, 1), new Block(4, 1), new Block(5, 1), new Block(3, 2)},
        {new Block(3, 0), new Block(4, 0), new Block(4, 1), new Block(4, 2)},
        {new Block(3, 2), new Block(4, 2), new Block(5, 2), new Block(5, 1)},
        {new Block(4, 0), new Block(4, 1), new Block(4, 2), new Block(5, 2)}};
    
    private static final Block[][] FRAMES_O = {
        {new Block(5, 1), new Block(4, 1), new Block(4, 2), new Block(5, 2)}};
    
    private static final Block[][] FRAMES_S = {
        {new Block(4, 1), new Block(5, 1), new Block(3, 2), new Block(4, 2)},
        {new Block(3, 0), new Block(3, 1), new Block(4, 1), new Block(4, 2)}};
    
    private static final Block[][] FRAMES_T = {
        {new Block(3, 1), new Block(4, 1), new Block(5, 1), new Block(4, 2)},
        {new Block(3, 1), new Block(4, 0), new Block(4, 1), new Block(4, 2)},
        {new Block(4, 1), new Block(3, 2), new Block(4, 2), new Block(5, 2)},
        {new Block(4, 0), new Block(4, 1), new Block(4, 2), new Block(5, 1)}};
    
    private static final Block[][] FRAMES_Z = {
        {new Block(3, 1), new Block(4, 1), new Block(4, 2), new Block(5, 2)},
        {new Block(5, 0), new Block(4, 1), new Block(5, 1), new Block(4, 2)}};
    
    /**
     * Current block positions; this starts as the shared frame-0 array itself, so it is only ever
     * written on fresh copies.
     */
    private Block[] blocks;
    private Block[][] frames;
    /**
     * Index into frames, kept between 0 and frames.length - 1 by the wrap checks in both
     * rotations.
     */
    private int rotationFrame;
    private int type;

    public Piece(int type) {
        initialise(type);
    }

    /**
     * Copies each block so moves on the new piece cannot reach the source; the frame tables are
     * only read, so they are shared.
     */
    public Piece(Piece piece) {
        blocks = new Block[NUMBER_BLOCKS];
        for (int i = 0; i < NUMBER_BLOCKS; i++) {
            blocks[i] = new Block(piece.blocks[i]);
        }
        frames = piece.frames;
        rotationFrame = piece.rotationFrame;
        type = piece.type;
    }

    /**
     * Returns a copy so callers cannot move this piece's blocks.
     */
    public Block getBlock(int index) {
        return new Block(blocks[index]);
    }
    
    public int getType() {
        return type;
    }

    public int getFrame() {
        return rotationFrame;
    }

    public Piece shiftedLeft() {
        Piece piece = new Piece(this);
        for (int i = 0; i < NUMBER_BLOCKS; i++) {
            piece.blocks[i].column = blocks[i].column - 1;
        }
        return piece;
    }

    public Piece shiftedRight() {
        Piece piece = new Piece(this);
        for (int i = 0; i < NUMBER_BLOCKS; i++) {
            piece.blocks[i].column = blocks[i].column + 1;
        }
        return piece;
    }

    /**
     * Adds rowOffset to each block's row, whereas the sideways shifts always move by exactly one
     * column.
     */
    public Piece shiftedDown(int rowOffset) {
        Piece piece = new Piece(this);
        for (int i = 0; i < NUMBER_BLOCKS; i++) {
            piece.blocks[i].row = blocks[i].row + rowOffset;
        }
        return piece;
    }

    public Piece rotatedClockwise() {
        Piece piece = new Piece(this);
        int nextFrame = rotationFrame + 1;
        // Wraps past the last frame; for the one-frame O table, nextFrame becomes 0 again, every
        // delta is zero and the piece is returned unmoved.
        if (nextFrame == frames.length) nextFrame = 0;
        for (int i = 0; i < NUMBER_BLOCKS; i++) {
            // Deltas come from the frame tables rather than absolute positions, so earlier shifts
            // and drops carry over.
            int columnDelta = frames[nextFrame][i].column - frames[rotationFrame][i].column;
            int rowDelta = frames[nextFrame][i].row - frames[rotationFrame][i].row;
            piece.blocks[i].column += columnDelta;
            piece.blocks[i].row += rowDelta;
        }
        // Ends on the same frame as nextFrame, e.g. a T piece in frame 3 of its four frames goes
        // to frame 0.
        piece.rotationFrame += 1;
        if (piece.rotationFrame == frames.length) piece.rotationFrame = 0;
        return piece;
    }

    public Piece rotatedCounter() {
        Piece piece = new Piece(this);
        int prevFrame = rotationFrame - 1;
        // Wraps below frame 0 to the last frame, e.g. frame 0 of the two-frame S table goes to
        // frame 1.
        if (prevFrame < 0) prevFrame = frames.length - 1;
        for (int i = 0; i < NUMBER_BLOCKS; i++) {
            int columnDelta = frames[prevFrame][i].column - frames[rotationFrame][i].column;
            int rowDelta = frames[prevFrame][i].row - frames[rotationFrame][i].row;
            piece.blocks[i].column += columnDelta;
            piece.blocks[i].row += rowDelta;
        }
        piece.rotationFrame -= 1;
        if (piece.rotationFrame < 0) piece.rotationFrame = frames.length - 1;
        return piece;
    }

    private void initialise(int type) {
        this.type = type;
        rotationFrame = 0;
        switch (type) {
            case TYPE_I: frames = Piece.FRAMES_I; break;
            case TYPE_J: frames = Piece.FRAMES_J; break;
            case TYPE_L: frames = Piece.FRAMES_L; break;
            case TYPE_O: frames = Piece.FRAMES_O; break;
            case TYPE_S: frames = Piece.FRAMES_S; break;
            case TYPE_T: frames = Piece.FRAMES_T; break;
            case TYPE_Z: frames = Piece.FRAMES_Z; break;
            // An unknown type leaves frames null, so the frames[0] read below throws
            // NullPointerException.
            default: frames = null; break;
        }
        blocks = frames[0];
    }
}
