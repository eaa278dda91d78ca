import java.util.Random;

class Util
{
   private static final Random RANDOM = new Random();

   /**
    * Returns a random int from min up to, but not including, max.
    */
   public static int getRandomInt( final int min, final int max )
   {
      return min + RANDOM.nextInt( max - min );
   }
}
