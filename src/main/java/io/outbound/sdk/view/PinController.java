/*
 * Lets a caller ask an implementer to reset its own state.
 */
package io.outbound.sdk.view;

public interface PinController {

  void reset();

}
