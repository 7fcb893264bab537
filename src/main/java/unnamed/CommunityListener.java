package unnamed;

import java.util.Vector;

/**
 * Receives the community service's answers to the game's requests; each call is a notification
 * with no return value.
 */
public interface CommunityListener {

  public void setTitle(String text);
  public void setLevel(int levelId);
  public void onSignInError(int code);
  public void onNews(Vector news);
  public void onUserKnown(String name);

  /**
   * The Failed callbacks carry no detail, while sign-in errors and a missing user pass a code.
   */
  public void onScoreFailed();
  public void onHighscoresFailed();
  public void onHighscores();
  public void onRanking();
  public void onRankingFailed();
  public void onNewsFailed();
  public void onSignedIn();

  public void onNoUser(int code);
  public void onProgress(int step);

  public void onScoreSubmitted(int place, String text);
}
