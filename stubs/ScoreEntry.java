/**
 * Stand-in: one row of a ranking list of the online high-score service, which is outside code
 * the game cannot have. Connection (also a stand-in) fills these from the scores it keeps.
 */
public class ScoreEntry {
    /** Place in the list, 1 for the best time. */
    public int rank;
    /** Player name as it was when the score was sent (10 characters, space-padded). */
    public String name;
    /** Race time in milliseconds; lower is better. */
    public int score;
}
