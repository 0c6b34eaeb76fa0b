/*
 * Callback through which an implementer receives an entered PIN string.
 */
package io.outbound.sdk.activity;

public interface AdminController {

  void onPin(String pin);

}
