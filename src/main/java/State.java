/**
 * List of program states.
 *
 */
class State {

    /**
     * Each state needs a distinct value so states can be told apart.
     */
    public static final int MENU = 0;
    public static final int GAME = 1;
    public static final int OVER = 2;
}
