package com.valsavan.quraan;

/**
 * Lookup tables that map enum constants to the case labels of switch statements.
 */
final class SwitchMapHolder {

  /**
   * Indexed by enum ordinal. A value of 1 or more selects a case, 0 selects none, so a constant
   * added later maps to 0.
   */
  static final int[] $SwitchMap$com$hamid$quraan$PlaybackOrder = new int[PlaybackOrder.values().length];
  static final int[] $SwitchMap$com$hamid$quraan$PlaylistStatus;
  static final int[] $SwitchMap$com$hamid$quraan$PlayerState;
  static final int[] $SwitchMap$com$hamid$quraan$RepeatMode;

  static {
    // Each entry has its own try, so a constant missing at run time leaves only its own slot at 0
    // instead of failing class setup.
    try {
      $SwitchMap$com$hamid$quraan$PlaybackOrder[PlaybackOrder.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    try {
      $SwitchMap$com$hamid$quraan$PlaybackOrder[PlaybackOrder.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    // Sized from values(), so the array covers every constant present at run time.
    $SwitchMap$com$hamid$quraan$PlaylistStatus = new int[PlaylistStatus.values().length];
    try {
      $SwitchMap$com$hamid$quraan$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    try {
      $SwitchMap$com$hamid$quraan$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    try {
      $SwitchMap$com$hamid$quraan$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    $SwitchMap$com$hamid$quraan$PlayerState = new int[PlayerState.values().length];
    try {
      $SwitchMap$com$hamid$quraan$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    try {
      $SwitchMap$com$hamid$quraan$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    try {
      $SwitchMap$com$hamid$quraan$PlayerState[PlayerState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    try {
      $SwitchMap$com$hamid$quraan$PlayerState[PlayerState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    $SwitchMap$com$hamid$quraan$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$com$hamid$quraan$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    try {
      $SwitchMap$com$hamid$quraan$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
      // No action required
    }
    try {
      $SwitchMap$com$hamid$quraan$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
      // No action required
    }
  }

}
