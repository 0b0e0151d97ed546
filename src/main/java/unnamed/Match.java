package unnamed;

/** Where typed keys matched a text: the first matching character and the number matched. */
public final class Match {
    public final int start;
    public final int length;

    public Match(int start, int length) {
        this.start = start;
        this.length = length;
    }
}
