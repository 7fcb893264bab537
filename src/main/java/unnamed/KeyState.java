package unnamed;

/**
 * Two-phase input system for player key state.
 *
 * <p>Maintains parallel pending (buffered) and flushed
 * (consumed by game logic) key state.  Also tracks fixed key
 * sequences entered within a time limit.
 */
public class KeyState {

  // Raw keycode -> key mask mapping (J2ME keypad)
  private static final int[][] keyCodeMap = {
    {48, 1},
    {49, 2},
    {50, 4},
    {51, 8},
    {52, 16},
    {53, 32},
    {54, 64},
    {55, 128},
    {56, 256},
    {57, 512},
    {35, 1024},
    {42, 2048},
    {-1, 4096},
    {-2, 8192},
    {-3, 16384},
    {-4, 32768},
    {-5, 65536},
    {-13, 131072},
    {-14, 262144},
    {11, 524288},
    {12, 1048576},
    {-6, 2097152},
    {-7, 4194304},
    {-8, 8388608},
    {-11, 16777216}
  };

  // Game action key mask tables
  private static int[] keyMasks;
  /**
   * Indexed by game action; each entry ORs the key bits that trigger that action.
   */
  private static final int[] gameMasksA = {
    65568, 2048, 1, 4100, 8448, 16400, 32832, 2162720,
    4194304, 2097152, 4100, 8448, 16400, 32832, 0, 4096, 8192
  };
  private static final int[] gameMasksB = {
    196640, 2048, 1, 16400, 32832, 8448, 4100, 327712,
    4194304, 262144, 16400, 32832, 8448, 4100, 0, 16384, 32768
  };

  // Key sequences: {sequence length, progress, completed flag, key masks...}
  private static int[][] repeatTable = new int[][]{
    {5, 0, 0, 1024, 4, 1, 1, 32},
    {5, 0, 0, 1024, 64, 1, 128, 128},
    {5, 0, 0, 1024, 4, 1, 1, 4},
    {5, 0, 0, 1024, 4, 1, 1, 2},
    {5, 0, 0, 1024, 2, 512, 512, 512},
    {5, 0, 0, 1024, 4, 1, 1, 128},
    {5, 0, 0, 1024, 4, 1, 1, 64},
    {5, 0, 0, 1024, 4, 1, 1, 16},
  };

  private long lastRepeatTime;
  private int heldKeys;        // keys currently held down
  private int pressedKeys;     // keys pressed since the previous flush
  private int pendingPress;    // buffered presses
  private int pendingRelease;  // buffered releases
  private boolean enabled;

  /**
   * The argument is ignored; table A is always chosen, and since keyMasks is static this also
   * affects other instances.
   */
  public KeyState(boolean cornerOnedge) {
    keyMasks = gameMasksA;
    enabled = true;
  }

  /** Buffers a key press. */
  public void pressKey(int keyCode) {
    if (enabled) {
      int maskBits = keyToMask(keyCode);
      if (maskBits != -1) {
        // Unknown key codes map to -1 and are ignored.
        pendingPress |= maskBits;
      }
    }
  }

  /** Buffers a key release. */
  public void releaseKey(int keyCode) {
    if (enabled) {
      int maskBits = keyToMask(keyCode);
      if (maskBits != -1) {
        pendingRelease |= maskBits;
      }
    }
  }

  /** Clear both pending and flushed state. */
  public void clearKeys() {
    heldKeys = 0;
    pressedKeys = 0;
    pendingPress = 0;
    pendingRelease = 0;
  }

  /** Flush pending input to current key state. */
  public void flushKeys() {
    // pressedKeys holds only presses from this frame, while heldKeys persists; a press and release
    // in one frame counts as pressed but not held.
    pressedKeys = pendingPress;
    heldKeys |= pendingPress; //keys pressed before flush
    heldKeys &= ~pendingRelease; //keys released before flush
    pendingPress = 0;
    pendingRelease = 0;
  }

  /**
   * Advance the key sequence trackers.  Progress is reset when no
   * matching key was pressed for a second; a sequence whose length
   * is reached is marked completed.
   */
  public void updateRepeats() {
    long now = System.currentTimeMillis();
    // The timeout uses the last matching key across all sequences, so a match in one sequence
    // keeps the others alive.
    if (now - lastRepeatTime >= 1000L) {
      for (int i = 0; i < 8; i++) {
        repeatTable[i][1] = 0;
      }
    }

    for (int i = 0; i < 8; i++) {
      int[] entry = repeatTable[i];
      // A completed sequence stops advancing until resetRepeat clears it.
      if (!isRepeating(i)) {
        int count = entry[1];
        if (pressedKeys != 0) {
          // Compares against the next expected key at offset 3 plus progress; a wrong key restarts
          // that sequence at zero.
          if ((pressedKeys & entry[3 + count]) != 0) {
            count++;
            entry[1] = count;
            if (count == entry[0]) {
              entry[2] = 1;
              // Progress is reset on completion so the sequence can be entered again after a
              // reset.
              entry[1] = 0;
            }
            lastRepeatTime = System.currentTimeMillis();
          } else {
            entry[1] = 0;
          }
        }
      }
    }
  }

  /** True if key sequence {@code i} has been completed. */
  public boolean isRepeating(int i) {
    return repeatTable[i][2] != 0;
  }

  /** Global any-key pressed test. */
  public boolean anyPressed() {
    return pressedKeys != 0;
  }

  /** Given a keyMask, return true if any of its corresponding keys
   *  were pressed.
   *
   *  @param mask Key code mask to check.
   */
  public boolean isPressed(int mask) {
    return (pressedKeys & mask) != 0;
  }

  /** Resets the completed state of key sequence {@code i}. */
  public void resetRepeat(int i) {
    repeatTable[i][2] = 0;
  }

  /** Check if a game action was pressed since the previous flush. */
  public boolean isActionPressed(int action) {
    return (pressedKeys & keyMasks[action]) != 0;
  }

  /** Consume pressed state (clear pressedKeys). */
  public void clearPressed() {
    pressedKeys = 0;
  }

  /** Check if a game action is being held. */
  public boolean isHeld(int action) {
    return (heldKeys & keyMasks[action]) != 0;
  }

  /**
   * Linear search over the table; returns -1 when the key code is not listed.
   */
  private int keyToMask(int keyCode) {
    for (int i = 0; i < keyCodeMap.length; i++) {
      if (keyCode == keyCodeMap[i][0]) {
        return keyCodeMap[i][1];
      }
    }
    return -1;
  }
}
