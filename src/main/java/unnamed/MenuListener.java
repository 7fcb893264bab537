package unnamed;

import java.util.Vector;

/**
 * Receives menu state and navigation events; each call is a notification with no return value.
 */
public interface MenuListener {

  public void setTitle(String text);
  public void setLevel(int levelId);
  public void setIndex(int index);
  public void setItems(Vector items);
  public void selectItem(String id);

  public void onStart();
  public void onResume();
  public void onStop();
  public void onBack();
  public void onExit();
  public void onNext();
  public void onPrevious();

  public void setVolume(int level);
  public void setSpeed(int speed);

  public void showMessage(int messageId, String text);
}
