import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rotation rules that play rests on, each case a saved game resumed from the menu, where 5
 * (or 2) is held until the piece turns or locks and the next piece, an O, comes in.
 */
public class RulesTest
{
   private static final int STACK = 7;

   @Test
   public void aBlockedRotationKicksOneColumnRightBeforeLeftButNotForTheI()
      throws Exception
   {
      // An L standing over column 4 turns flat into row 10; a block at (5, 9) is in the way.
      final Phone.Record l = GameTest.game( Piece.TYPE_L, 1, 3, 8 );
      l.cells[ 5 ][ 9 ] = STACK;
      assertEquals( "6,9 4,10 5,10 6,10", turn( l, "3,8 4,8 4,9 4,10" ) );
      // With (6, 10) taken as well, it goes one column left.
      l.cells[ 6 ][ 10 ] = STACK;
      assertEquals( "4,9 2,10 3,10 4,10", turn( l, "3,8 4,8 4,9 4,10" ) );
      // 2 turns it the other way, flat into row 9, where (5, 9) leaves room one column left.
      assertEquals( "2,9 3,9 4,9 2,10",
                    turn( l, Canvas.KEY_NUM2, "3,8 4,8 4,9 4,10" ) );
      // A flat I resting on (5, 11) cannot stand up in column 5; column 6 would be free.
      final Phone.Record i = GameTest.game( Piece.TYPE_I, 0, 3, 10 );
      i.cells[ 5 ][ 11 ] = STACK;
      assertEquals( "3,10 4,10 5,10 6,10", turn( i, "3,10 4,10 5,10 6,10" ) );
   }

   @Test
   public void lJAndTDoNotTurnAgainstTheStack() throws Exception
   {
      // Each rests flat on (4, 11), under its middle block; kicked a column aside, each would fit.
      final Phone.Record l = GameTest.game( Piece.TYPE_L, 0, 3, 10 );
      l.cells[ 4 ][ 11 ] = STACK;
      assertEquals( "3,10 4,10 5,10 3,11", turn( l, "3,10 4,10 5,10 3,11" ) );
      final Phone.Record j = GameTest.game( Piece.TYPE_J, 0, 3, 10 );
      j.cells[ 4 ][ 11 ] = STACK;
      assertEquals( "3,10 4,10 5,10 5,11", turn( j, "3,10 4,10 5,10 5,11" ) );
      // The T rests on (4, 12) under its stem, with a block at (4, 9) over its middle.
      final Phone.Record t = GameTest.game( Piece.TYPE_T, 0, 3, 10 );
      t.cells[ 4 ][ 9 ] = STACK;
      t.cells[ 4 ][ 12 ] = STACK;
      assertEquals( "3,10 4,10 5,10 4,11", turn( t, "3,10 4,10 5,10 4,11" ) );
   }

   /**
    * Resumes the game, holds the key (5 unless named) until its piece has left the cells given or
    * the O has come in, and returns the cells of the piece's type on screen.
    */
   private static String turn( final Phone.Record record, final String before )
      throws Exception
   {
      return turn( record, Canvas.KEY_NUM5, before );
   }

   private static String turn( final Phone.Record record, final int key,
                               final String before ) throws Exception
   {
      Phone.start( record.bytes() );
      Phone.pick( "Resume" );
      GameTest.hold( key, () -> {
         final String now = cells( record.piece );
         return now.split( " " ).length == 4 && !now.equals( before )
                || !cells( Piece.TYPE_O ).isEmpty();
      } );
      return cells( record.piece );
   }

   private static String cells( final int type )
   {
      String cells = "";
      for( final int[] block : GameTest.blocks() ) {
         if( block[ 2 ] == type ) {
            cells += ( cells.isEmpty() ? "" : " " ) + block[ 0 ] + "," + block[ 1 ];
         }
      }
      return cells;
   }
}
