/*
 * Renders upload progress as a bracketed text bar and a percent string. Callers set the total with
 * setTotal and feed byte counts through addProgress. Both renderBar and getPercentText get their
 * value from computePercent on each call, so nothing is cached between calls.
 */
package io.mpos.accessories.miura;

/**
 * Progress bar written as string.
 */
public final class TextProgressBar {

    /**
     * Both counters start at 0. progress changes only through addProgress, and setTotal leaves it
     * as it is.
     */
    private int total;
    private int progress;
    private final int innerWidth;

    public TextProgressBar(int lineWidth) {
        // Two characters are reserved here and two more for the brackets in renderBar, so the bar
        // uses lineWidth - 4 cells; for a width of 20 that is 16.
        this.innerWidth = lineWidth - 2;
    }

    private int computePercent() {
        // With nothing to upload the bar shows full, which also avoids dividing by zero.
        if (total == 0) {
            return 100;
        }
        if (progress > total) {
            return 100;
        }
        // Integer division, so for example 7 of 9 bytes gives 77; progress * 100 can overflow for
        // progress above about 21 million.
        return progress * 100 / total;
    }

    /**
     * Returns a string in the form "[========>       ]"
     *
     * @return progress as string.
     */
    public final String renderBar() {
        final int percent = computePercent();
        final int barWidth = innerWidth - 2;
        // For 50% and 16 cells the arrow sits at cell 8, after eight '=' signs.
        final int arrow = percent * barWidth / 100;
        // Once complete, the arrow cell is drawn as '=' so a full bar has no arrow; at 100% the
        // arrow index equals barWidth and is never drawn.
        final boolean complete = progress >= total;

        // With lineWidth 20, total 200 and progress 50, the percent is 25 and the arrow index is
        // 4, giving "[====>           ]": four '=', then the '>', then eleven spaces.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // A lineWidth below 4 makes barWidth zero or negative, so the loop is skipped and the
        // result is just "[]".
        for (int i = 0; i < barWidth; i++) {
            String c;
            if (i < arrow) {
                c = "=";
            } else if (i == arrow) {
                if (!complete) {
                    c = ">";
                } else {
                    c = "=";
                }
            } else {
                c = " ";
            }
            builder.append(c);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Set total number of bytes scheduled for upload
     *
     * @param total number of bytes.
     */
    public final void setTotal(int total) {
        this.total = total;
    }

    /**
     * Returns the percentage of progress, e.g. "70%"
     *
     * @return the percentage as a string.
     */
    public final String getPercentText() {
        // Uses the same percent as the bar, so total 3 and progress 1 return "33%", and total 0
        // returns "100%".
        return Integer.toString(computePercent()) + "%";
    }

    /**
     * Add number of uploaded bytes.
     *
     * @param i number of uploaded bytes.
     */
    public final void addProgress(int i) {
        // Adds to the running count. Any amount beyond total just holds the percent at 100.
        progress += i;
    }
}
