package unnamed;

import java.util.Stack;

/** The result of a key match: empty when there are no keys, else where the keys matched. */
public final class MatchStack extends Stack {
    public final Match pushMatch(Match match) {
        return (Match) push(match);
    }
}
