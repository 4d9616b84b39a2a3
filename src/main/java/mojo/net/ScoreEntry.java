package mojo.net;

/**
 * One row of a score table.
 */
public final class ScoreEntry {

  /** Zero-based. */
  public int rank;
  public String name;
  public int score;
  /** Seconds since the score was submitted. */
  public int age;
}
