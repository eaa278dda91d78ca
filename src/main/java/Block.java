/**
 * One cell of a piece; Piece moves it by changing column and row in place.
 */
public class Block {

    public int column;
    public int row;

    public Block(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public Block(Block block) {
        this(block.column, block.row);
    }
}
