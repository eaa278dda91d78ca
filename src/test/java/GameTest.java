import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * One test a job, each run the way a player runs it: the MIDlet started in MicroEmulator, keys
 * and commands given through its display, results read off the screen and the saved record.
 */
public class GameTest
{
   private static final String[] MENU
      = { "New Game", "Hi Score", "Help", "Exit" };
   private static final String[] MENU_IN_GAME
      = { "Resume", "New Game", "Hi Score", "Help", "Exit" };

   @Test
   public void startShowsTheMenuWithoutResume() throws Exception
   {
      Phone.start( null );
      assertEquals( "TileDrop", Phone.current().getTitle() );
      assertArrayEquals( MENU, Phone.menu() );
   }

   @Test
   public void playMovesRotatesDropsAndDealsTheNextPiece() throws Exception
   {
      Phone.start( null );
      Phone.pick( "New Game" );
      Phone.waitUntil( "the first piece", () -> blocks().size() == 4 );
      final List<int[]> first = blocks();
      final int type = first.get( 0 )[ 2 ];

      hold( Canvas.KEY_NUM4, () -> left( blocks() ) == left( first ) - 1 );
      assertEquals( shape( first ), shape( blocks() ) );
      // Held against the wall until the piece has fallen a row, it stays at column 0.
      final int top = blocks().get( 0 )[ 1 ];
      hold( Canvas.KEY_NUM4, () -> left( blocks() ) == 0
                                   && blocks().get( 0 )[ 1 ] > top );
      assertEquals( 0, left( blocks() ) );
      hold( Canvas.KEY_NUM6, () -> left( blocks() ) == 1 );

      hold( Canvas.KEY_NUM5, () -> blocks().size() == 4
                                   && !shape( blocks() ).equals( shape( first ) ) );
      hold( Canvas.KEY_NUM2, () -> blocks().size() == 4
                                   && shape( blocks() ).equals( shape( first ) ) );

      // 8 drops the piece to the floor sooner than it could fall there by itself, a row every
      // 48 frames of at least 16 ms, and it locks; the next piece then falls in its place.
      final int next = Phone.next();
      final int rows = 18 - blocks().get( 3 )[ 1 ];
      final long time = System.currentTimeMillis();
      hold( Canvas.KEY_NUM8, () -> blocks().size() == 8 );
      assertTrue( System.currentTimeMillis() - time < ( rows - 1 ) * 48 * 16 );
      final List<int[]> blocks = blocks();
      assertEquals( next, blocks.get( 0 )[ 2 ] );
      assertEquals( type, blocks.get( 7 )[ 2 ] );
      assertEquals( 18, blocks.get( 7 )[ 1 ] );
   }

   @Test
   public void clearingRowsDropsTheRowsAboveAndScores() throws Exception
   {
      // Rows 15, 16 and 18 lack column 9 and row 17 columns 8 and 9; a vertical I drops into
      // column 9, at level 2 with 19 lines.
      final Phone.Record record = game( Piece.TYPE_I, 1, 9, 15 );
      for( int column = 0; column < 9; column++ ) {
         record.cells[ column ][ 15 ] = 2;
         record.cells[ column ][ 16 ] = 3;
         record.cells[ column ][ 17 ] = column < 8 ? 5 : 0;
         record.cells[ column ][ 18 ] = 7;
      }
      record.cells[ 0 ][ 14 ] = 6;
      record.score = 10;
      record.hiScore = 10;
      record.lines = 19;
      record.level = 2;
      Phone.start( record.bytes() );
      Phone.pick( "Resume" );
      // Three rows go; row 17 with the I in column 9 falls to row 18, row 14 to row 17.
      Phone.waitUntil( "the rows to clear", () -> at( 0, 17 ) == 6 );
      exit();

      final Phone.Record saved = Phone.Record.read( Phone.saved() );
      assertEquals( 10 + 5 * 2, saved.score );
      assertEquals( 22, saved.lines );
      assertEquals( 3, saved.level );
      assertEquals( 20, saved.hiScore );
      final int[] row18 = { 5, 5, 5, 5, 5, 5, 5, 5, 0, 1 };
      for( int column = 0; column < 10; column++ ) {
         assertEquals( row18[ column ], saved.cells[ column ][ 18 ] );
         assertEquals( column == 0 ? 6 : 0, saved.cells[ column ][ 17 ] );
         assertEquals( 0, saved.cells[ column ][ 16 ] );
      }
   }

   @Test
   public void gameOverReturnsToTheMenuAndKeepsOnlyTheHiScore() throws Exception
   {
      // Column 4 is full to the top, so no next piece fits; the O at the bottom left locks.
      final Phone.Record record = game( Piece.TYPE_O, 0, 1, 17 );
      for( int row = 1; row < 19; row++ ) {
         record.cells[ 4 ][ row ] = 2;
      }
      record.score = 40;
      record.hiScore = 30;
      Phone.start( record.bytes() );
      Phone.pick( "Resume" );
      Phone.waitUntil( "the top-out", () -> at( 4, 18 ) == Phone.GREY );
      hold( Canvas.KEY_NUM4, () -> Phone.current() instanceof javax.microedition.lcdui.List );
      assertArrayEquals( MENU, Phone.menu() );

      Phone.pick( "Exit" );
      assertEquals( 5, Phone.saved().length );
      final Phone.Record saved = Phone.Record.read( Phone.saved() );
      assertTrue( saved.gameOver );
      assertEquals( 40, saved.hiScore );
   }

   @Test
   public void menuDuringPlayAndResumeGoOnWithTheSameGame() throws Exception
   {
      final Phone.Record record = game( Piece.TYPE_T, 0, 3, 1 );
      record.cells[ 0 ][ 18 ] = 7;
      record.cells[ 9 ][ 18 ] = 5;
      Phone.start( record.bytes() );
      assertArrayEquals( MENU_IN_GAME, Phone.menu() );
      Phone.pick( "Resume" );
      Phone.waitUntil( "the game", () -> at( 9, 18 ) == 5 );

      Phone.command( "Menu" );
      assertArrayEquals( MENU_IN_GAME, Phone.menu() );
      Phone.pick( "Resume" );
      Phone.waitUntil( "the same game", () -> Phone.current() instanceof Game
         && at( 0, 18 ) == 7 && at( 9, 18 ) == 5
         && blocks().size() == 6 );
      // and goes on: the piece falls again.
      Phone.waitUntil( "the piece to fall", () -> blocks().get( 0 )[ 1 ] > 1 );
   }

   @Test
   public void hiScoreAndHelpShowTheirTextAndReturnToTheMenu() throws Exception
   {
      final Phone.Record record = new Phone.Record();
      record.gameOver = true;
      record.hiScore = 1234;
      Phone.start( record.bytes() );

      Phone.pick( "Hi Score" );
      final Form hiScore = form( "Hi Score" );
      final StringItem score = (StringItem) hiScore.get( 0 );
      assertEquals( "1234 pts", score.getLabel() + score.getText() );
      Phone.command( "OK" );
      assertArrayEquals( MENU, Phone.menu() );

      Phone.pick( "Help" );
      final Form help = form( "Help" );
      String text = "";
      for( int i = 0; i < help.size(); i++ ) {
         text += ( (StringItem) help.get( i ) ).getText();
      }
      assertEquals( "Rotate: 2,5\nLeft: 4\nRight: 6\nDrop: 8\n", text );
      Phone.command( "OK" );
      assertArrayEquals( MENU, Phone.menu() );
   }

   @Test
   public void exitSavesAndTheNextStartOffersResume() throws Exception
   {
      final Phone.Record record = game( Piece.TYPE_T, 0, 3, 1 );
      record.cells[ 8 ][ 18 ] = 3;
      record.score = 12;
      record.lines = 3;
      record.hiScore = 77;
      Phone.start( record.bytes() );
      Phone.pick( "Resume" );
      hold( Canvas.KEY_NUM6, () -> left( blocks() ) == 4 );
      exit();
      final byte[] saved = Phone.saved();
      final Phone.Record game = Phone.Record.read( saved );
      assertFalse( game.gameOver );
      assertEquals( 4, game.column );
      assertEquals( 12, game.score );
      assertEquals( 77, game.hiScore );

      // The next start loads the game; saved again untouched, it is the same to the byte.
      Phone.start( saved );
      assertArrayEquals( MENU_IN_GAME, Phone.menu() );
      Phone.pick( "Hi Score" );
      assertEquals( "77 ", ( (StringItem) form( "Hi Score" ).get( 0 ) ).getLabel() );
      Phone.command( "OK" );
      Phone.pick( "Exit" );
      assertArrayEquals( saved, Phone.saved() );
   }

   // Helpers ----------------------------------------------------------------

   /** A game in progress with this piece at level 1 on an empty field; the next piece is O. */
   static Phone.Record game( final int piece, final int frame,
                             final int column, final int row )
   {
      final Phone.Record record = new Phone.Record();
      record.piece  = piece;
      record.next   = Piece.TYPE_O;
      record.frame  = frame;
      record.column = column;
      record.row    = row;
      return record;
   }

   /** Holds the key until the screen shows what it should do, then lets it go. */
   static void hold( final int key, final Callable<Boolean> done )
      throws Exception
   {
      Phone.press( key );
      try {
         Phone.waitUntil( "key " + (char) key + " to act", done );
      }
      finally {
         Phone.release( key );
      }
   }

   /** Menu, then Exit, which saves. */
   static void exit() throws Exception
   {
      Phone.command( "Menu" );
      Phone.pick( "Exit" );
   }

   /** The blocks on screen as { column, row, value }, in reading order. */
   static List<int[]> blocks()
   {
      final int[][] field = Phone.field();
      final List<int[]> blocks = new ArrayList<int[]>();
      for( int row = 0; field != null && row < 19; row++ ) {
         for( int column = 0; column < 10; column++ ) {
            if( field[ column ][ row ] != 0 ) {
               blocks.add( new int[] { column, row, field[ column ][ row ] } );
            }
         }
      }
      return blocks;
   }

   /** What the screen shows at a cell of the field, 0 when no field is shown. */
   static int at( final int column, final int row )
   {
      final int[][] field = Phone.field();
      return field == null ? 0 : field[ column ][ row ];
   }

   static int left( final List<int[]> blocks )
   {
      int left = 10;
      for( final int[] block : blocks ) {
         left = Math.min( left, block[ 0 ] );
      }
      return left;
   }

   /** The blocks moved to the top left corner. */
   static String shape( final List<int[]> blocks )
   {
      final int left = left( blocks );
      String shape = "";
      for( final int[] block : blocks ) {
         shape += ( block[ 0 ] - left ) + ","
                  + ( block[ 1 ] - blocks.get( 0 )[ 1 ] ) + " ";
      }
      return shape;
   }

   private static Form form( final String title ) throws Exception
   {
      Phone.waitUntil( "the form " + title, () -> Phone.current() instanceof Form
                                                  && title.equals( Phone.current().getTitle() ) );
      return (Form) Phone.current();
   }
}
