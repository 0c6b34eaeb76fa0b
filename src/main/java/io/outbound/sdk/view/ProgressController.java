/*
 * Controls whether a progress view, its indicator and its text are shown.
 */
package io.outbound.sdk.view;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

public interface ProgressController {

  void show(boolean show);

  void showIndicator(boolean show);

  void showText(boolean show);

  /**
   * Takes a string resource id, not literal text.
   */
  void setText(@StringRes int text);

  void setTextColor(@ColorRes int color);

}
